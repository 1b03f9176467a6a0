/*
 * An Activity that shows the page whose URL the starting Intent carries under urlSetKey, with a
 * bottom bar of back, reload and close buttons. The layout and every view are found by resource
 * name at runtime through getIdentifier. Button clicks and WebView callbacks reach private
 * handlers through webBrowserController, which onCreate sets to this activity. A keyboard listener
 * hides the bottom bar while the soft keyboard is up, and closing reports RESULT_OK before
 * finishing.
 */
package jp.obtarel.dot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnevan.android.sphybrid.utils.Log;

/**
 * Simple webview client for dot on Android platform
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebBrowser extends Activity {
    private static final String TAG = "WebBrowser";

    /**
     * Intent extra key whose string value onCreate loads as the first page, so callers starting
     * this activity put the URL under this name.
     */
    public static final String urlSetKey = "requiredURL";

    private ImageButton backButton;
    private ImageButton reloadButton;
    private ImageButton closeButton;
    private LinearLayout bottomLayout;

    private WebView webView;

    /**
     * Null until onCreate assigns this activity, so each listener below does nothing if its
     * callback arrives before that.
     */
    private WebBrowser webBrowserController;

    /**
     * Registered on the detectable layout in onCreate; the bottom button bar is hidden while the
     * keyboard is reported shown and made visible again when it is hidden.
     */
    private DetectableKeyboardEventLayout.KeyboardListener listener = new DetectableKeyboardEventLayout.KeyboardListener() {
		
		@Override
		public void onKeyboardShown() {
			hideControllButton ();
		}
		
		@Override
		public void onKeyboardHidden() {
			showControllButton ();
		}
	};
    
    /**
     * Listener for back button.
     * 
     */
    private View.OnClickListener backButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onBackButtonClicked();
            }
        }

    };

    /**
     * Listener for reload button.
     * 
     */
    private View.OnClickListener reloadButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onReloadButtonClicked();
            }
        }

    };

    /**
     * Listener for close button.
     * 
     */
    private View.OnClickListener closeButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onCloseButtonClicked();
            }
        }

    };

    /**
     * A finished page refreshes the back button's enabled state, and a load error raises an alert
     * dialog.
     */
    private WebViewClient webViewCloent = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
        	DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onPageFinished();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	DotCrittercism.enterFunction();
            if (webBrowserController != null) {
                webBrowserController.onReceivedError(description);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	DotCrittercism.enterFunction();
        webBrowserController = this;

        // Window features must be requested before any content view is set, or Android throws, so
        // this runs ahead of setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

		// getIdentifier looks the layout up by name and returns 0 when no resource has that name.
		int web_browser = getResources().getIdentifier("web_browser", "layout", getPackageName());

		this.setContentView(getLayoutInflater().inflate(web_browser, null));

		// The cast needs the view with this id to be a DetectableKeyboardEventLayout; a different
		// view type throws ClassCastException.
		DetectableKeyboardEventLayout detectableLayout = (DetectableKeyboardEventLayout)findViewById(getResources().getIdentifier("detectable_layout", "id", getPackageName()));
		detectableLayout.setKeyboardListener(listener);
		
		webView = (WebView)findViewById(getResources().getIdentifier("webView1", "id", getPackageName()));
		// Page scripts need JavaScript; the matching lint warning is suppressed on the class.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewCloent);

		backButton = (ImageButton)findViewById(getResources().getIdentifier("backButton", "id", getPackageName()));
		backButton.setOnClickListener(backButtonListener);

		reloadButton = (ImageButton)findViewById(getResources().getIdentifier("reloadButton", "id", getPackageName()));
		reloadButton.setOnClickListener(reloadButtonListener);

		closeButton = (ImageButton)findViewById(getResources().getIdentifier("closeButton", "id", getPackageName()));
		closeButton.setOnClickListener(closeButtonListener);

        bottomLayout = (LinearLayout)findViewById(getResources().getIdentifier("layoutBottom", "id", getPackageName()));

		// getStringExtra gives null when the extra is absent, and that null is passed on to the
		// WebView as it is.
		Intent intent = this.getIntent();

		if (intent != null) {
			loadUrl(intent.getStringExtra(urlSetKey));
		}

        // Sets the back button from canGoBack before any page has finished; onPageFinished
        // refreshes it after each load.
        updateBackButton();
        showControllButton();
	}

    /**
     * Load specified URL.
     * 
     * @param url  URL to be loaded.
     */
    public void loadUrl(String url) {
    	DotCrittercism.enterFunction();
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * When back button is clicked, direct back to the previous page.
     */
    private void onBackButtonClicked() {
    	DotCrittercism.enterFunction();
        // With no history, canGoBack is false and the click does nothing, so the activity is never
        // left this way.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * When reloaded button is clicked, reload current page.
     */
    private void onReloadButtonClicked() {
    	DotCrittercism.enterFunction();
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * When close button is clicked, go back to the Activity of the game.
     */
    private void onCloseButtonClicked() {
    	DotCrittercism.enterFunction();
        close();
    }

    /**
     * Close the WebView, go back to the Activity of the game.
     */
    private void close() {
    	// RESULT_OK reaches a caller that started this activity for a result; finish then returns
    	// to the previous activity.
    	DotCrittercism.enterFunction();
		setResult(RESULT_OK);
        finish();
    }

    /**
     * When the view is loaded, update the back button.
     */
    private void onPageFinished() {
    	DotCrittercism.enterFunction();
        if (webView != null) {
            updateBackButton();
        }
    }

    /**
     * When error occurred in the WebView, show an AlertDialog with the error message.
     * 
     * @param errorMessage  description of the error reported by the WebView.
     */
    private void onReceivedError(String errorMessage) {
    	// The dialog uses the fixed network_error_title and network_error_message strings; the
    	// WebView's description only appears in the debug log.
    	DotCrittercism.enterFunction();
    	if (Log.isShowDebugLog()) {
    		Log.w(TAG, "webView onRecieveError:" + errorMessage);
    	}

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int network_error_title = getResources().getIdentifier("network_error_title", "string", getPackageName());
		String title = getString(network_error_title);

		int network_error_message = getResources().getIdentifier("network_error_message", "string", getPackageName());
		String message = getString(network_error_message);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.create();
		builder.show();
    }

    /**
     * Control the clickable state of the back button.
     */
    private void updateBackButton() {
    	// Enabled exactly when the WebView has an earlier page to go back to.
    	DotCrittercism.enterFunction();
        if (backButton != null && webView != null) {
            backButton.setEnabled(webView.canGoBack());
        }
    }

    private void hideControllButton() {
    	DotCrittercism.enterFunction();
        if (bottomLayout != null) {
            // INVISIBLE keeps the bar's space in the layout, unlike GONE, so the web view does not
            // resize.
            bottomLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void showControllButton() {
    	DotCrittercism.enterFunction();
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

}
