/*
 * Builds and drives the game screen. It is a frame layout holding a WebView, a top-right community
 * button, a centred loading spinner, an optional balance button, an optional balance label image
 * and a touch-blocking mask. The constructor creates the views in stacking order and defers sizing
 * to layoutWidgets on the UI queue. The balance label is fetched through PlatformProxy as a base64
 * image, then tinted and drawn into a bitmap of the target rect. It is redrawn whenever the
 * platform reports a balance change, through one static listener. destroy tears down the WebView,
 * and webView is null afterwards.
 */
package com.ralnevan.android.sphybrid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.io.IOException;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.platform.PlatformBalanceButton;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

public class GameViewController
{
    private static String TAG = "DashboardViewController";

    /**
     * Only TOP_RIGHT is acted on by showRalnevanButton; the other corners are accepted but do
     * nothing.
     */
    public static enum CornerType { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    private WGFAbsoluteLayout frameView;
    private WGFWebView webView;
    private WGFWebViewClient webViewClient;
    private PlatformBalanceButton balanceButton;
    private WGFAbsoluteLayout progressView;
    private ProgressBar progressBar;
    private Dialog popupDialog;
    private Dialog offerwall;
    private Dot activity;

    /**
     * Side length in pixels of the community button, computed once in setupRalnevanButtons and
     * reused by layoutWidgets.
     */
    private int iconSize;
    /**
     * Full-frame overlay that swallows touches; it is created in the constructor but attached only
     * between addMaskView and removeMaskView.
     */
    private WGFAbsoluteLayout maskView;
    private WGFImageButton ralnevanButtonTopRight;

    // for balance label
    private ImageView balanceLabel;

    //callback for balance label updates
    private static PlatformSuccessCallback balanceListener = null;

    /**
     * Children are added in drawing order: webView at the bottom, then the community button, then
     * the progress view on top. maskView is not attached here.
     */
    public GameViewController(final Dot activity, Dot.AutofitFrame autofitFrame) {
        this.activity = activity;

        frameView = new WGFAbsoluteLayout(activity);
        webView = new WGFWebView(activity);
        webView.setWebChromeClient(new WebChromeClient());

        webViewClient = new WGFWebViewClient(activity);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        frameView.addView(webView);

        // Runs before progressView is added, so the spinner draws above the button.
        setupRalnevanButtons(activity, frameView);

        progressView = new WGFAbsoluteLayout(activity);
        frameView.addView(progressView);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        progressView.addView(progressBar);
        // Both gradient stops are the same colour, which gives a flat translucent black backing
        // with rounded corners behind the spinner.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x66000000, 0x66000000});
        drawable.setCornerRadius(4);
        progressView.setBackgroundDrawable(drawable);

        // Layout is posted to the UI message queue, so it runs after the constructor returns;
        // until then the children have no frame.
        frameView.post(new Runnable() {
            @Override
            public void run() {
                layoutWidgets(autofitFrame);
            }
        });

        maskView = new WGFAbsoluteLayout(activity);
        maskView.setBackgroundColor(0x99000000);
        // Returning true consumes every touch, so views under the mask receive none while it is
        // attached.
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    protected WGFWebViewClient createWebViewClient()
    {
        return new WGFWebViewClient(activity);
    }

    protected void setupRalnevanButtons(Context context, WGFAbsoluteLayout frameView) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();
        // the icon size is a fixed ratio of the shorter screen side
        if (width > height)
        {
            iconSize = (int) (height * 0.11875);
        }
        else
        {
            iconSize = (int) (width * 0.11875);
        }

        // Example: a 720-pixel shorter side gives iconSize 85, which is above 64 but not above
        // 128, so the 128 medium set is used. A 1080 side gives exactly 128 and still picks the
        // medium set.
        String baseFolder = "CommunityBtn-64-LowRez/";
        if (iconSize > 64) baseFolder = "CommunityBtn-128-MedRez/";
        if (iconSize > 128) baseFolder = "CommunityBtn-192-HiRez/";
        ralnevanButtonTopRight = new WGFImageButton(context);
        // A failed image load is only printed; the button is still added, without those images.
        try
        {
            ralnevanButtonTopRight.loadImage(baseFolder + "top-right.png", WGFImageButton.State.Normal);
            ralnevanButtonTopRight.loadImage(baseFolder + "top-right-down.png", WGFImageButton.State.Pressed);
        }
        catch (WGFImageButton.UnsupportedStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        ralnevanButtonTopRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCommunityUI();
            }
        });
        frameView.addView(ralnevanButtonTopRight);
        // The button starts hidden until showRalnevanButton(TOP_RIGHT) is called.
        hideRalnevanButton();
    }


    /**
     * Places the frame and mask on the autofit view rect and the children relative to it. The
     * webView null check keeps this usable after destroy.
     */
    public void layoutWidgets(Dot.AutofitFrame autofitFrame)
    {
        int x = autofitFrame.viewRect.left;
        int y = autofitFrame.viewRect.top;
        int width = autofitFrame.viewRect.width;
        int height = autofitFrame.viewRect.height;

        frameView.setFrameRect(x, y, width, height);
        maskView.setFrameRect(x, y, width, height);

        if (webView != null)
        {
            webView.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(x, y, width, height));
        }

        // The spinner box is 60 pixels and centred. For a 1080x1920 rect at (0,0) it lands at
        // (510, 930), and the bar inside is inset 4 pixels per side, so it is 52x52.
        int img_width = 60;
        progressView.setFrameRect(x + (width - img_width)/2, y + (height - img_width)/2, img_width, img_width);
        progressBar.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(4, 4, img_width-8, img_width-8));

        // The button sits flush with the rect's top-right corner, one iconSize square.
        ralnevanButtonTopRight.setLayoutParams(
            new WGFViewRect(x + width - iconSize, y, iconSize, iconSize).getLayoutParams());
    }

    public WGFWebView getWebView() {
        return webView;
    }

    /**
     * Bar and container are toggled together so neither is left showing alone.
     */
    public void showProgressView() {
        progressBar.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgressView() {
        progressBar.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
    }

    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    public WGFWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public WGFAbsoluteLayout getFrameView() {
        return frameView;
    }

    public Dialog getPopupDialog() {
        return popupDialog;
    }

    public void setPopupDialog(Dialog dialog) {
        this.popupDialog = dialog;
    }

    public Dialog getOfferwall() {
        return offerwall;
    }

    public void setOfferwall(Dialog offerwall) {
        this.offerwall = offerwall;
    }


    /**
     * Converts the caller's rect itself, not a clone. The first call asks PlatformProxy for the
     * button asynchronously and adds it to the frame in the callback. Later calls, once
     * balanceButton is set, only show it again and move it.
     */
    public void showBalanceButton(final WGFViewRect viewRect)
    {
        //convert DOT units to screen size
        viewRect.convertDOTtoScreenSize();

        if (balanceButton == null)
        {
            PlatformProxy.getBalanceButton(activity, viewRect, new PlatformSuccessCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onSuccess(PlatformBalanceButton button) {
                    balanceButton = button;
                    balanceButton.setLayoutParams(viewRect.getLayoutParams());
                    frameView.addView(balanceButton.Button);
                }

                @Override
                public void onError(PlatformError error) {
                }
            });
        }
        else
        {
            balanceButton.setVisibility(View.VISIBLE);
            balanceButton.setLayoutParams(viewRect.getLayoutParams());
        }

    }

    /**
     * Does nothing until the asynchronous request has delivered a button.
     */
    public void hideBalanceButton()
    {
        if (balanceButton != null) balanceButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Refreshes only when a button exists and the network is connected or connecting.
     */
    public void updateBalanceButton()
    {
        if ( balanceButton != null
          && NetworkUtil.isNetworkConnectedOrConnecting(activity))
        {
            balanceButton.update();
        }
    }

    /**
     * The label's image payload follows the "base64," marker. The decoded bitmap is aligned or
     * scaled into viewRect, tinted, and drawn into a new viewRect-sized ARGB bitmap that becomes
     * balanceLabel's image. balanceLabel must exist and be detached from frameView, as
     * showBalanceLabel ensures, because it is added again at the end.
     */
    private void drawBalanceLabel(String label, WGFViewRect viewRect, float a, float r, float g, float b, String align){

        // Adding 7 skips the marker's own characters so decoding starts at the payload.
        int offset = label.indexOf("base64,") + 7;
        String base64Label = label.substring(offset);
        byte[] balanceLabelData = Base64.decode(base64Label, Base64.DEFAULT);
        Bitmap originalBitmap = BitmapFactory.decodeByteArray(balanceLabelData, 0, balanceLabelData.length);

        Bitmap scaledBitmap = null;

        // Apply formats
        int freeWidth = viewRect.width - originalBitmap.getWidth();
        int left = 0, top = 0;

        // Example: a 200-wide rect and a 150-wide image leave freeWidth 50, so left is 0 for
        // "left", 25 for "center" and 50 for any other align.
        if (freeWidth > 0)
        {
            if (align.equals("left")) left = 0;
            else if (align.equals("center")) left = (int) (freeWidth / 2.0);
            else /* assume right */
                left = freeWidth;
        }
        else
        {
            // A too-wide or exactly fitting image is scaled to the rect width, keeping its aspect.
            // For example, 400x100 into 200 gives scale 0.5 and a 200x50 bitmap. A zero-width
            // image keeps scale 1.
            float scale = 1.0f;

            if (originalBitmap.getWidth() != 0)
                scale = (float) viewRect.width / (float) originalBitmap.getWidth();

            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
                    (int) (originalBitmap.getWidth() * scale),
                    (int) (scale * originalBitmap.getHeight()),
                    true);
            //always anchor as left
            left = 0;

            originalBitmap = scaledBitmap;
        }
        // center vertically
        top = (int) ((viewRect.height - originalBitmap.getHeight()) / 2.0);

        // The vertical offset centres the image; it is negative when the image is taller than the
        // rect, so equal parts of the top and bottom are cut off.
        Bitmap bitmap = Bitmap.createBitmap(viewRect.width, viewRect.height, Bitmap.Config.ARGB_8888);
        Paint alphaPaint = new Paint();
        // The lighting filter multiplies the image's colour channels by r, g and b used as 0–255
        // values, with nothing added; a is treated as a 0–1 fraction and scaled to 255.
        alphaPaint.setColorFilter(new LightingColorFilter(Color.argb((int) (a * 255), (int) r, (int) g, (int) b), 0));
        Canvas can = new Canvas(bitmap);
        can.drawBitmap(originalBitmap, left, top, alphaPaint);

        balanceLabel.setImageBitmap(bitmap);
        frameView.addView(balanceLabel, viewRect.getLayoutParams());
    }

    /**
     * Registers at most one static observer for the whole class; while it is set, later calls
     * return at once. Each balance update redraws the label with the arguments of the first
     * registration. It uses the unconverted rect because showBalanceLabel converts its own copy.
     */
    private void addPlatformBalanceObserver(final WGFViewRect viewRect, final float alpha, final float red, final float green, final float blue, final String align){

        if (balanceListener == null)
        {
            balanceListener =  new PlatformSuccessCallback() {
                @Override
                public void onSuccess() {
                    showBalanceLabel(viewRect,alpha,red,green,blue,align);
                }
            };
            PlatformProxy.addPlatformBalanceUpdateObserver(balanceListener);
        }
    }

    /**
     * Works on a clone, so the caller's rect stays in DOT units for the observer's repeat calls.
     * On success the old label view is removed before redrawing, because drawBalanceLabel adds it
     * again; the observer is then registered if not yet. On error the static listener is cleared,
     * so a later success creates and registers a new one.
     */
    public void showBalanceLabel(final WGFViewRect viewRect, final float a, final float r, final float g, final float b, final String align) {

        final WGFViewRect newViewRect = viewRect.clone();
        //convert DOT units to screen size
        newViewRect.convertDOTtoScreenSize();

        PlatformProxy.getBalanceLabel(activity,newViewRect, new PlatformSuccessCallback(){
            @Override
            public void onSuccess(String dataString) {
                if (balanceLabel == null)
                {
                    balanceLabel = new ImageView(activity);
                }
                else
                {
                    frameView.removeView(balanceLabel);
                }

                drawBalanceLabel(dataString, newViewRect, a, r, g, b, align);

                addPlatformBalanceObserver(viewRect, a, r, g, b, align);
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(PlatformError error) {
                if (balanceListener!=null){
                    balanceListener = null;
                }
            }
        });
    }

    /**
     * Unregisters the platform observer, detaches and drops the label view, and clears the static
     * listener. The next showBalanceLabel therefore starts with a new ImageView and a new
     * observer.
     */
    public void hideBalanceLabel(){
        PlatformProxy.removePlatformBalanceUpdateObserver();
        if (balanceLabel!=null) {
            balanceLabel.setVisibility(View.INVISIBLE);
            frameView.removeView(balanceLabel);
            balanceLabel = null;
        }
        if (balanceListener != null) {
            balanceListener = null;
        }
    }


    public void showRalnevanButton(CornerType cornderType)
    {
        switch (cornderType)
        {
            case TOP_RIGHT:
                if (ralnevanButtonTopRight != null)
                {
                    ralnevanButtonTopRight.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    public void hideRalnevanButton()
    {
        if (ralnevanButtonTopRight != null)
        {
            ralnevanButtonTopRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The indexOfChild checks make adding and removing idempotent; an added mask lands above all
     * children present at that moment.
     */
    public void addMaskView()
    {
        if (frameView.indexOfChild(maskView) == -1)
        {
            frameView.addView(maskView);
        }
    }

    public void removeMaskView()
    {
        if (frameView.indexOfChild(maskView) != -1)
        {
            frameView.removeView(maskView);
        }
    }

    /**
     * Success, dismissal and errors from the community screen are only logged, and only when debug
     * logging is on.
     */
    public void openCommunityUI() {

        PlatformProxy.showCommunity(activity, new PlatformSuccessCallback(){
            @Override
            public void onSuccess() {
                if (Log.isShowDebugLog()) Log.i(TAG, "Success");
            }

            @Override
            public void onDismiss() {
                if (Log.isShowDebugLog()) Log.i(TAG, "Dismissed");
            }

            @Override
            public void onError(PlatformError error) {
                if (Log.isShowDebugLog()) Log.i(TAG, error.getDescription());
            }
        });
    }

    public void openBankDialog() {
        PlatformProxy.openBankDialog(activity, new PlatformSuccessCallback(){
            @Override
            public void onSuccess() {
            }

            @Override
            public void onDismiss() {
                if (Log.isShowDebugLog()) Log.i(TAG, "Dismissed");
            }
        });
    }

    /**
     * Stops loading and detaches both clients before destroying, so no further page callbacks
     * reach the controller. Afterwards webView is null and getWebView returns null. Any exception
     * is caught and logged only in debug mode.
     */
    public void destroy() {
        try {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            frameView.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Exception e) {
            if (Log.isShowDebugLog()) Log.e(TAG, "failed in setting progress: " + e.getMessage());
        }
    }

}
