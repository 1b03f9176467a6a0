package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.Map;

import jp.obtarel.dot.Dot;

/**
 * Shows the platform balance button at the given rectangle (in DOT units), as the
 * showBalanceButton native function does.
 */
public class ShowBalanceButtonCommand implements Command {
    private static String TAG = "ShowBalanceButtonCommand";

    /** 
     * Provide js interface script to access
     * this feature.
     * 
     * @return JS codes to access this feature.
     */
    @Override
    public String getJSInterface() {
        return
           "(function(){" +
               "window.sphybrid.showBalanceButton = function(left, top, width, height){" +
               "    location.href=\"sphybrid://" + this.getName() + "#"
               + "left=\" + left + \"&"
               + "top=\" + top + \"&"
               + "width=\" + width + \"&"
               + "height=\" + height;" +
               "  };" +
           "})();";
    }

    /** 
     * Show the balance button.
     * 
     * @param params left, top, width and height
     */
    @Override
    public void execute(Dot activity, Map<String,String> params) {
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "input" + params.toString());
        }
        int left = Integer.parseInt(params.get("left"));
        int top = Integer.parseInt(params.get("top"));
        int width = Integer.parseInt(params.get("width"));
        int height = Integer.parseInt(params.get("height"));

        activity.getGameViewController().showBalanceButton(new WGFViewRect(left, top, width, height));
    }

    /** 
     * Get the name of this command.
     * 
     * @return the name of this command.
     */
    @Override
    public String getName() {
        return "/show_balance_button";
    }
}
