/*
 * Checks the Ralnevan.PlatformListener that PlatformProxy.setPlatformProxyListener registers, by
 * calling its methods directly and recording what reaches the PlatformSuccessCallback. The static
 * PlatformProxyUtil.Logined flag, set by hand here, decides whether login results are passed on.
 * The listener's binding is followed through RalnevanPlatform's listener snapshot: making another
 * activity current with Ralnevan.onStart empties it until PlatformProxy.start binds the same
 * listener again. A later setPlatformProxyListener call redirects results to the newest callback
 * without a new listener.
 */
package jp.obtarel.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.sphybrid.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.obtarel.dot.PlatformProxyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** PlatformProxy's platform listener: the Logined guards, the login dialog on REQUIRED, the binding per activity, the latest callback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlatformProxyListenerTest {

    @Test
    public void listenerGuardsAndBinding() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.init(a);
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "1", a, false);
        List<String> calls = new ArrayList<>();
        PlatformProxy.setPlatformProxyListener(a, new PlatformSuccessCallback() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onError(PlatformError e) {
                calls.add("error " + e.getDescription());
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        });
        // Exactly one listener is registered, and the rest of the test calls it directly instead
        // of going through a real login.
        Set<Ralnevan.PlatformListener> listeners = RalnevanPlatform.getInstance().getListenerSnapshot();
        assertEquals(1, listeners.size());
        Ralnevan.PlatformListener listener = listeners.iterator().next();

        PlatformProxyUtil.Logined = true; // signed in already: repeated completions and cancels are dropped
        listener.onLoginComplete("p1");
        listener.onSplashComplete();
        listener.onLoginCancel();
        // onSplashComplete also leaves no trace while Logined is true.
        assertEquals(List.of(), calls);
        PlatformProxyUtil.Logined = false;
        // With Logined false each result passes through in order: completion gives success, cancel
        // gives cancel, and the error's description follows "error ".
        listener.onLoginComplete("p1");
        listener.onLoginCancel();
        // Written in full because the bare name Error resolves to java.lang.Error in this file.
        com.ralnevan.android.Error error = new com.ralnevan.android.Error();
        error.setDescription("refused");
        listener.onLoginError(error);
        assertEquals(List.of("success", "cancel", "error refused"), calls);

        listener.onLoginRequired();
        // Idled before the dialog is read, in case onLoginRequired posts it rather than showing it
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sign in", shadowOf(dialog).getTitle().toString());

        assertTrue(RalnevanPlatform.getInstance().getListenerSnapshot().contains(listener));
        Ralnevan.onStart(b); // b is current and has no listener until PlatformProxy.start binds it
        assertTrue(RalnevanPlatform.getInstance().getListenerSnapshot().isEmpty());
        PlatformProxy.start(b);
        // start(b) binds the very same listener object, so the snapshot equals exactly that
        // one-element set.
        assertEquals(Set.of(listener), RalnevanPlatform.getInstance().getListenerSnapshot());

        PlatformProxy.setPlatformProxyListener(b, new PlatformSuccessCallback() { // a new screen's callback takes the results
            @Override
            public void onCancel() {
                calls.add("cancel for b");
            }
        });
        // The listener object is unchanged, yet the cancel now reaches b's callback, so it looks
        // up the latest callback when each result arrives.
        listener.onLoginCancel();
        assertEquals(List.of("success", "cancel", "error refused", "cancel for b"), calls);
    }
}
