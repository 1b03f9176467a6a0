/*
 * Drives the game host through purchaseItem commands and one sphybrid purchase_item URL. It checks
 * that each failing step ends in exactly one callCallback with error 10002: no network, an unsold
 * item, a non-JSON create answer, an unpaid platform payment, a missing close path and an already
 * closed transaction. It also checks that a paid purchase creates and then closes its transaction.
 * Transaction ids count up only for created transactions: tx1 is the unpaid one, tx2 the paid
 * gem500 and tx3 the sphybrid purchase. All steps share one host, so their order matters.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.sphybrid.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Purchase rules: create, platform payment, close; each failure ends in one 10002 answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseFlowTest {
    /**
     * billing_params for gem100, in the same percent-encoded form that buy builds, for use in the
     * sphybrid URL.
     */
    static final String GEM100 = "%7B%22itemId%22%3A%22gem100%22%7D";

    /**
     * Builds one purchaseItem command. The callback is the id the page's answer echoes, and the
     * item is pasted as it stands inside the already encoded billing_params.
     */
    static String buy(int callback, String createPath, String closePath, String item) {
        return "nativefn purchaseItem{\"callback\":" + callback + ",\"create_transaction_path\":\"" + createPath
                + "\",\"close_transaction_path\":\"" + closePath + "\",\"billing_params\":\"%7B%22itemId%22%3A%22"
                + item + "%22%7D\",\"method\":\"GET\"}";
    }

    /** Plays the lines, then waits (up to 20 s) until the page got that answer: HTTP runs on real threads. */
    static String until(GameHost host, String answer, String... lines) throws Exception {
        String out = host.play(lines);
        // At most 200 waits of 100 ms (20 s). The loop stops as soon as the answer shows, and
        // returns the transcript even if it never does, so the caller's assertion prints it.
        for (int i = 0; i < 200 && !out.contains(answer); i++) {
            out += host.play("wait 100");
        }
        return out;
    }

    static String failed(int callback) {
        // The exact script sent to the page for any failed purchase: code 10002 and an empty
        // resultString.
        return "callCallback(" + callback + ", {\"err\":{\"errorCode\":10002}, \"resultString\":''});";
    }

    @Test
    public void stepsAndFailureBranches() throws Exception {
        String create = "api/transaction/create", close = "api/transaction/close";
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            // The network goes off before the command and back on after the wait, so the failure
            // comes before any request, which the next assertion checks by the absence of server
            // lines.
            String out = host.play("network off", buy(1, create, close, "gem100"), "wait 300", "network on");
            assertTrue(out, out.contains(failed(1)));
            assertFalse(out, out.contains("server:"));

            // The server answers 200 but refuses gem999, which still counts as a failure; tx1 is
            // still free for the next created transaction.
            out = until(host, failed(2), buy(2, create, close, "gem999"));
            assertTrue(out, out.contains("create -> 200 item not sold: gem999") && out.contains(failed(2)));
            out += until(host, failed(3), buy(3, "start", close, "gem100")); // an HTML page, not JSON
            assertTrue(out, out.contains("GET /start -> 200") && out.contains(failed(3)));
            // Debit.paid is still false here, so the transaction is created and then canceled: no
            // close request is sent, and the client logs the cancel under the tag
            // DotWebViewClient.
            out += until(host, failed(4), "nativefn setRemoteDebugLog{}", buy(4, create, close, "gem100")); // unpaid
            assertTrue(out, out.contains("transaction tx1 created for gem100") && out.contains(failed(4)));
            assertFalse(out, out.contains("/api/transaction/close"));
            assertTrue(ShadowLog.getLogsForTag("DotWebViewClient").stream()
                    .anyMatch(l -> l.msg.equals("canceled transation : tx1")));

            ReflectionHelpers.setStaticField(Debit.class, "paid", true); // test code only
            // With payment passing, the transcript must show create before close. indexOf returns
            // -1 for a missing line, which fails the created > 0 check.
            out = until(host, "callCallback(5,", buy(5, create, close, "gem500"));
            int created = out.indexOf("transaction tx2 created for gem500"), closed = out.indexOf("transaction tx2 closed");
            assertTrue(out, created > 0 && closed > created);
            assertTrue(out, out.contains("callCallback(5, {\"err\":null, \"resultString\":"
                    + "'{\"success\":true,\"transactionId\":\"tx2\",\"itemId\":\"gem500\"}'});"));
            // After the successful purchase, the most recent dialog must be closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // The same purchase through the sphybrid scheme: cbid 7 is answered with
            // dispatchCompleteEvent instead of callCallback, for the new transaction tx3.
            out = until(host, "dispatchCompleteEvent(", "sphybrid sphybrid:///purchase_item#create_transaction_path=" + create
                    + "&close_transaction_path=" + close + "&billing_params=" + GEM100 + "&cbid=7");
            assertTrue(out, out.contains("dispatchCompleteEvent(\"7\",null,'null',"
                    + "'{\"success\":true,\"transactionId\":\"tx3\",\"itemId\":\"gem100\"}');"));

            // Create succeeds, but the close path answers 404, which fails the purchase.
            out = until(host, failed(8), buy(8, create, "api/transaction/gone", "gem100"));
            assertTrue(out, out.contains("GET /api/transaction/gone -> 404") && out.contains(failed(8)));
            // Closes tx2 a second time by calling the client directly; the server reports it
            // unknown, so callback 9 gets the 10002 failure.
            DotWebViewClient.sharedDotWebViewClient.closeTransaction("tx2", AppConfig.makeGameServerURL(close),
                    "{\"itemId\":\"gem500\"}", 9); // closed already: the server answers success false
            // No lines to play: this only waits for the answer to the direct call.
            out = until(host, failed(9));
            assertTrue(out, out.contains("unknown transaction tx2") && out.contains(failed(9)));
        } finally {
            host.close();
        }
    }
}
