/*
 * Uses one signed-in session. It reads the balance, attempts purchases that are never paid, and
 * places the balance button. Purchases go through PurchaseFlowTest.until, once as a nativefn call
 * and once as a sphybrid URL. Each creates a transaction on the server but ends with error 10002,
 * so the close path is never requested. The button is shown, hidden and shown again by both kinds
 * of call. Page coordinates are mapped to frame coordinates at scale 2.25 with a 75 px offset on
 * top. Neither a balance label nor any other plain ImageView is added to the frame.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Balance, purchases (unpaid), balance button (nativefn and sphybrid), balance label, bank dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseBalanceTest {
    @Test
    public void balancePurchaseAndBalanceButton() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page", "nativefn ralnevanLogin{\"callback\":1}", "click Sign in", "wait 300");
            // Runs getBalance until callback 2 shows up in the output.
            String out = PurchaseFlowTest.until(host, "callCallback(2,", "nativefn getBalance{\"callback\":2}");
            assertTrue(out, out.contains("callCallback(2, { \"success\":true,\"balance\":\"100\"});"));

            out = PurchaseFlowTest.until(host, "callCallback(3,", 
                    PurchaseFlowTest.buy(3, "api/transaction/create", "api/transaction/close", "gem100"));
            assertTrue(out, out.contains("server: GET /api/transaction/create -> 200 transaction tx1 created for gem100"));
            // The transaction is created, but the payment is not completed. The purchase answers
            // error 10002 with an empty result string, and the close path is never called.
            assertTrue(out, out.contains("callCallback(3, {\"err\":{\"errorCode\":10002}, \"resultString\":''});"));
            assertFalse(out, out.contains("/api/transaction/close"));

            // The sphybrid form carries the billing parameters URL-encoded; the item id gem500 is
            // read back from them.
            out = PurchaseFlowTest.until(host, "dispatchCompleteEvent(", "sphybrid sphybrid:///purchase_item#create_transaction_path=api/transaction/create"
                    + "&close_transaction_path=api/transaction/close&billing_params=%7B%22itemId%22%3A%22gem500%22%7D&cbid=0");
            assertTrue(out, out.contains("transaction tx2 created for gem500"));
            // Sphybrid purchases answer through dispatchCompleteEvent with the cbid "0", the same
            // code 10002, and a message.
            assertTrue(out, out.contains("dispatchCompleteEvent(\"0\",10002,'PlatformError(0): payment not completed (billing unavailable)','');"));

            ViewGroup frame = host.dot().getGameViewController().getFrameView();
            host.play("nativefn showBalanceButton{\"left\":10,\"top\":20,\"width\":100,\"height\":30}", "wait 100");
            BalanceButton button = balanceButton(frame);
            assertEquals("100", button.getText().toString());
            // Traced: 10×2.25=22.5→22; 20×2.25+75=120; 100×2.25=225; 30×2.25=67.5→67. The
            // fractions are dropped.
            assertPlaced(button, 22, 120, 225, 67); // 720x1280, status bar 50: scale 2.25, letterbox top 75
            host.play("nativefn hideBalanceButton{}");
            assertEquals(View.INVISIBLE, button.getVisibility());
            host.play("sphybrid sphybrid:///show_balance_button#left=200&top=0&width=120&height=40");
            assertEquals(View.VISIBLE, button.getVisibility());
            // Traced: 200×2.25=450; 0+75=75; 120×2.25=270; 40×2.25=90. It is the same button
            // object, now visible again.
            assertPlaced(button, 450, 75, 270, 90);

            host.play("nativefn showBalanceLabel{\"left\":10,\"top\":60,\"width\":100,\"height\":30,\"alpha\":1,"
                    + "\"red\":255,\"green\":255,\"blue\":255,\"align\":\"center\"}", "wait 100", "nativefn hideBalanceLabel{}");
            // Checked by exact class, so subclasses of ImageView do not count.
            for (int i = 0; i < frame.getChildCount(); i++) {
                assertFalse(frame.getChildAt(i).getClass() == ImageView.class); // the platform gives no label
            }

            out = host.play("nativefn openBankDialog{}", "click Close");
            assertTrue(out, out.contains("dialog: \"Bank\" [Close]"));
        } finally {
            host.close();
        }
    }

    /**
     * Returns the frame's single BalanceButton, or null if there is none. A second one fails the
     * assertion.
     */
    static BalanceButton balanceButton(ViewGroup frame) {
        BalanceButton found = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BalanceButton) {
                assertNull("one balance button", found);
                found = (BalanceButton) frame.getChildAt(i);
            }
        }
        return found;
    }

    static void assertPlaced(View v, int x, int y, int width, int height) {
        WGFAbsoluteLayout.LayoutParams p = (WGFAbsoluteLayout.LayoutParams) v.getLayoutParams();
        // Compared as one string, so a mismatch shows all four values at once.
        assertEquals(x + "," + y + " " + width + "x" + height, p.left + "," + p.top + " " + p.width + "x" + p.height);
    }
}
