package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.GamesActivityResultCodes;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.platform.PlatformSuccessCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** GPGSDKBridge's connect flag: kept by a sign-in, read at the next start, cleared by failure or reconnect-required. */
@RunWith(RobolectricTestRunner.class)
public class GPGSDKBridgeTest {

    @Test
    public void connectFlagDrivesTheNextStartAndIsClearedOnFailureOrReconnectRequired() {
        Dot dot = Robolectric.buildActivity(Dot.class).get();
        GPGSDKBridge unset = new GPGSDKBridge();
        unset.storeConnectFlag(true); // no app yet: nothing is written
        unset.initialize(dot);
        assertFalse(unset.hasConnectFlag());
        assertFalse(GPGSDKBridge.havingGameHelper()); // no flag: no helper, no connection at start

        unset.storeConnectFlag(true);
        GPGSDKBridge bridge = new GPGSDKBridge();
        ReflectionHelpers.setStaticField(DotBootController.class, "googleGameBridge", bridge);
        bridge.initialize(dot); // the next start: the flag connects it
        GPGSDKBridge.onStartGPG(dot);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.isConnected());

        GPGSDKBridge.onActivityResultGPG(dot, 1234, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertTrue(bridge.isConnected()); // only a result of the Play Games screens (RC_UNUSED) counts
        assertTrue(bridge.hasConnectFlag());
        GPGSDKBridge.onActivityResultGPG(dot, GPGSDKBridge.RC_UNUSED, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(bridge.isConnected());
        assertFalse(bridge.hasConnectFlag());

        List<Boolean> answers = new ArrayList<>();
        bridge.signIn(dot, new PlatformSuccessCallback() {
            @Override public void onSuccess(boolean isConnected) {
                answers.add(isConnected);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.hasConnectFlag());
        bridge.disconnect();
        GPGSDKBridge.onActivityResultGPG(dot, GPGSDKBridge.RC_RESOLVE, Activity.RESULT_CANCELED, null); // sign-in given up
        assertEquals("[true, false]", answers.toString());
        assertFalse(bridge.hasConnectFlag());
    }
}
