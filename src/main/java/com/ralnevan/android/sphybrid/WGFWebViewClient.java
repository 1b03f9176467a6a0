/*
 * WebView client for the game page. It shows the spinner while pages load, and hides the page and
 * offers a reload after a load error. It routes URLs starting with sphybrid to a CommandExecutor
 * that runs native commands registered by path. After each page that finishes without error, it
 * injects a JS namespace and the executor's interface script. Several callbacks are also passed to
 * an optional decorator, which can claim ordinary navigations too.
 */
package com.ralnevan.android.sphybrid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.sphybrid.command.CommandExecutor;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.GetRemoteNotificationsEnabledCommand;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.command.SetRemoteNotificationsEnabledCommand;
import com.ralnevan.android.sphybrid.command.ShowBalanceButtonCommand;
import com.ralnevan.android.sphybrid.command.UnsupportedCommandException;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotWebViewClient;

public class WGFWebViewClient extends WebViewClient
{
    private static String TAG = "WGFWebViewClient";

    /**
     * Set by onReceivedError, which makes onPageFinished hide the page; cleared when the user
     * confirms the error dialog.
     */
    private boolean didReceiveError = false;

    /**
     * Captured in onPageStarted, so notifyError and onPageFinished rely on a page having started
     * first.
     */
    private WGFWebView webView;
    private Dot activity;
    protected CommandExecutor commandExecutor; 

    private WebViewClient decorator;
    
    public WGFWebViewClient(Dot activity)
    {
        this.activity = activity;
        this.commandExecutor = new CommandExecutorImpl(activity);
        
        // register commands to the executor
        registerCommand(this.commandExecutor);
        
        this.decorator = null;
    }

    /**
     * register commands to the executor
     */
    protected void registerCommand(CommandExecutor executor) {
        // Register commands here
        executor.register("/purchase_item", new PurchaseItemCommand());
        // Keys are the paths of sphybrid command URLs; subclasses can override registerCommand to
        // add more.
        executor.register("/show_balance_button", new ShowBalanceButtonCommand());
        executor.register("/get_remote_notifications_enabled", new GetRemoteNotificationsEnabledCommand());
        executor.register("/set_remote_notifications_enabled", new SetRemoteNotificationsEnabledCommand());
    }   

    protected Dot getActivity() {
        return activity;
    }
    
    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon)
    {
        webView = (WGFWebView) webview;
        // The cache flag is a one-shot request shared through DotWebViewClient. It is reset before
        // clearing, so later pages keep their cache.
        if (DotWebViewClient.getCacheStatus()) {
            // clear the cache once when requested
            DotWebViewClient.setCacheStatus(false);
            webView.clearCache(true);
        }
        activity.getGameViewController().showProgressView();

        if (decorator != null) {
            decorator.onPageStarted(webview, url, favicon);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        if (decorator != null) {
            decorator.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }
    
    @Override
    public void onPageFinished(WebView view, String url)
    {
        activity.getGameViewController().hideProgressView();
        // The balance button is hidden after every page finish.
        activity.getGameViewController().hideBalanceButton();
        // After an error the page stays hidden and no JS is injected, and the decorator is not
        // told.
        if (didReceiveError) {
            webView.setVisibility(View.GONE);
            return;
        }

        setupElements((WGFWebView)view);

        webView.setVisibility(View.VISIBLE);

        if (decorator != null) {
            decorator.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        didReceiveError = true;
        notifyError(failingUrl);
    }
    
    private void notifyError(final String failingUrl) {
        new AlertDialog.Builder(activity)
        .setTitle("We're not able to connect")
        .setMessage("Please check your network settings and try again.")
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                didReceiveError = false;
                // Reloads the configured start page if there is one, otherwise the URL that
                // failed.
                webView.loadUrl(AppConfig.getStartPageURL() != null ? AppConfig.getStartPageURL() : failingUrl);
            }
        })
        .show();
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Every path returns true, so no navigation leaves this WebView.
        if (url != null && url.startsWith("sphybrid")) 
        {
            // bridge commands are run only for pages of the game server
            if (view.getUrl() == null || !view.getUrl().startsWith(AppConfig.makeGameServerURL(""))) {
                // Command URLs from pages outside the game server are swallowed without running.
                return true;
            }
            try {
                commandExecutor.execute(url);
            }
            catch (UnsupportedCommandException e)
            {
                if(Log.isShowDebugLog())
                    Log.i(TAG, "Unsupported sphybrid command: " + url);
            }
            return true;
        }

        // Unless the decorator claims it, the URL is loaded in this same WebView.
        if (decorator != null && decorator.shouldOverrideUrlLoading(view, url)) {
            return true;
        }

        if(Log.isShowDebugLog()) Log.i(TAG, url);
        view.loadUrl(url);
        return true;
    }

    /**
     * The window.sphybrid namespace and its callback registry are created first, then the
     * executor's interface script runs in the same page.
     */
    public void setupElements(WGFWebView webView) {
        // create callback registry
        webView.invokeJS("window.sphybrid = {};"
                + "window.sphybrid.callbackRegistry = [];");

        // inject js interface
        webView.invokeJS(commandExecutor.getJSInterfaces());
    }

    public void setDecorator(WebViewClient decorator) {
        this.decorator = decorator;
    }
}
