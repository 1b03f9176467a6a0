package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.webkit.WebView;

/**
 * The game's main web view.
 */
public class WGFWebView extends WebView
{
    public WGFWebView(Context context)
    {
        super(context);
    }

    /**
     * Runs a script in the current page.
     */
    public void invokeJS(String js)
    {
        loadUrl("javascript:" + js);
    }
}
