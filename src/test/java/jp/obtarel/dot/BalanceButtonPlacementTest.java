package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Balance button placement from DOT units (320x480) on a wide screen, where the game view is pillarboxed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class BalanceButtonPlacementTest {

    @Test
    public void dotUnitsScaleToTheAutofitView() {
        ScreenUtils.init(Robolectric.buildActivity(Activity.class).setup().get());
        // 1280x720, status bar 50: the view is 446x670 at x 417; no left padding, so x is not offset
        assertEquals("WGFViewRect (13,27-139,41)", new WGFViewRect(10, 20, 100, 30).convertDOTtoScreenSize().toString());
    }
}
