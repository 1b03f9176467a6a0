/*
 * Invokes UnityProxy's static calls through the host's call command in three phases: before any
 * setup, after grant, and after initialize with new platform settings. Each phase checks the
 * virtual currency name, the sign-in dialog, the remote notification flag or the app id. Sign-in
 * goes through the same stub server as SignInSessionTest and reuses its until helper.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.UnityProxy;
import com.ralnevan.android.fcm.RemoteNotificationController;
import com.ralnevan.android.social.BalanceButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The SDK calls of a Unity host (UnityProxy), before and after initialize. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UnityProxyTest {
    /**
     * Prefix for calling UnityProxy's static methods by name; arguments follow after spaces.
     */
    private static final String CALL = "call com.ralnevan.android.UnityProxy.";

    @Test
    public void unityHostCallsReachTheSdk() throws Exception {
        GameHost host = new GameHost().start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Before grant, every call still returns, with an empty result for the currency name.
            String out = host.play(CALL + "GetvcNameStr", CALL + "setupLoginDialog", CALL + "dismissLoginDialog"); // not initialized yet
            assertTrue(out, out.contains("result: \n"));
            UnityProxy.addBalanceButton(new BalanceButton(app));

            host.play("grant", "wait 500");
            // Once set on the login controller, this name is what GetvcNameStr returns next.
            LoginController.getInstance().setVcName("Coin");
            // setupLoginDialog lets the login show the Sign in dialog, and dismissLoginDialog
            // closes it again.
            out = host.play(CALL + "GetvcNameStr", CALL + "setupLoginDialog", "nativefn ralnevanLogin{\"path\":\"start\"}", CALL + "dismissLoginDialog");
            assertTrue(out, out.contains("result: Coin"));
            assertTrue(out, out.contains("dialog: \"Sign in\""));
            Dialog signIn = ShadowDialog.getLatestDialog();
            assertFalse(signIn.isShowing());
            out = host.play(CALL + "onSplashComplete", "click Sign in") + SignInSessionTest.until(host, "webview: http"); // login required: the dialog again
            assertTrue(out, out.contains("dialog: \"Sign in\""));
            assertTrue(out, out.contains("session created for player player-1"));

            // With the c2dm preferences cleared, registerForRemoteNotification alone turns the
            // enabled flag on.
            app.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit().clear().commit();
            host.play(CALL + "registerForRemoteNotification");
            assertTrue(RemoteNotificationController.isRemoteNotificationEnabled(app));

            // initialize takes its settings as space-separated arguments. Afterwards the app id is
            // unity-1 and the FCM sender id is the sandbox value. The currency name is empty
            // because a new login controller replaced the one holding Coin.
            out = host.play(CALL + "initialize JP SANDBOX key secret unity-1", CALL + "GetvcNameStr",
                    "nativefn ralnevanLogin{\"path\":\"start\"}") + SignInSessionTest.until(host, "webview: http");
            assertEquals("unity-1", RalnevanPlatform.getInstance().getAppId());
            assertEquals("YOUR_SANDBOX_FCM_SENDER_ID", RalnevanPlatform.getFcmSenderId(app));
            assertTrue(out, out.contains("result: \n")); // a new login controller
            assertTrue(out, out.contains("session created for player player-1"));
        } finally {
            host.close();
        }
    }
}
