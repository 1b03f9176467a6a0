/*
 * Boots the game. bootGame clears web storage when the boot mode changes, sets the credential
 * flags from the game server, and starts the content proxy. It then initializes the platform SDK
 * once and builds the game view and Cocos2d-x surface once, before either logging in through the
 * platform or loading the start page directly. The views, video controller and bridges live in
 * static fields that the lifecycle methods and getters read; the lifecycle methods skip their work
 * while these are null. Console and alert messages from the page that begin with "nativefn:" are
 * routed to native functions.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformNotification;
import jp.obtarel.platform.PlatformNotificationCenterCallback;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.ServerType;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class DotBootController {
    /**
     * Design resolution in pixels, which getAutofitFrame scales to fit the screen.
     */
    public static final int DESIGN_WIDTH = 320;
    public static final int DESIGN_HEIGHT = 480;
    private static final String TAG = "DotBootController";

    /**
     * Created in setupGameViewIfNeeded; it is null before the first boot, which the lifecycle
     * methods check.
     */
    private static TranslucentGLSurfaceView mGLView;
    private static VideoViewController videoViewController;
    private static TwitterBridge twitterBridge;
    private static GPGSDKBridge googleGameBridge;
    
	// DUAL-BOOT PROTECTION
	public static int dotProcessID;
	public static boolean dualBootProtectionFlag;
	
    public static void onPause() {
        if (mGLView != null) {
            mGLView.onPause();
            Cocos2dxHelper.onPause();
        }
        if (videoViewController != null) {
            videoViewController.pause();
        }
    }

    /**
     * Counterpart of onPause: it resumes the GL surface and Cocos2d-x and replays the video.
     * onResume below only reloads sound effects.
     */
    protected static void resumeCocos2dx() {
        if (mGLView != null) {
        	mGLView.onResume();
            Cocos2dxHelper.onResume();
        }
        if (videoViewController != null) {
        	videoViewController.replay();
        }
    }

    public static void onResume() {
        if (mGLView != null) {
            Cocos2dxHelper.reloadEffects();
        }
    }

    public static void onDestroy() {
        if (mGLView != null) {
            Cocos2dxHelper.end();
        }
    }

    public static void bootGame(final Dot dot) {
    	DotCrittercism.enterFunction();
    	// Runs first, so storage is cleared before the proxy, cookies and web view are set up.
    	clearStorageIfBootModeChanged(dot);

    	String server = AppConfig.getGameServer();
		// Matched by prefix. The else branch clears isHanoi but leaves isPunch as it was, which
		// Credentials reads only when isHanoi is true.
		if (server.startsWith("dev-server-a.example")) {
			Credentials.isHanoi = true;
		} else if (server.startsWith("dev-server-b.example")){
			Credentials.isHanoi = true;
			Credentials.isPunch = true;
		} else {
			Credentials.isHanoi = false;
		}

		String cdnRoot = AppConfig.getCDNRoot();
    	String gameServerURL = AppConfig.makeGameServerURL("");
    	// A cdnRoot of "cdn" gives the prefix "cdn/"; an empty root gives "".
    	String differentialUrlPrefix = cdnRoot.isEmpty() ? "" : cdnRoot + "/";
		String additionalDDFromBase = AppConfig.getServerStaticContentUrl();
    	String differentialDataURL = gameServerURL + additionalDDFromBase;
    	String tokenType1Dummy = "";
		String obtainApiEndpointServerUrl = AppConfig.getApiEndpoint();

    	CProxyManager.initialize(
                dot.getApplicationContext(),
                AppConfig.getClientContentDirectoryPath(),
                differentialDataURL,
                true,
                gameServerURL,
                differentialUrlPrefix,
                tokenType1Dummy,
				obtainApiEndpointServerUrl,
				AppConfig.getCdnEndpoint());
        // Started before the game view is built, because the user agent built there records
        // CProxyManager.isRunning().
        CProxyManager.start();
        
        Dot.setContentDirectoryPath();

	    // Initialize Ralnevan if it is not yet initialized.
        initializeRalnevanIfNotYet(dot);

        // Prepare Cocos2d-x components
	    setupGameViewIfNeeded(dot);

	    // Platform login runs when the client may start login or the tutorial is done; otherwise
	    // the start page loads without login.
	    if (AppConfig.canStartLoginFromClient()) {
	    	bootGameWithRalnevan(dot);
	    } else if (isTutorialDone()) {
			bootGameWithRalnevan(dot);
		} else {
			bootGameWithoutRalnevan(dot);
		}
    }

    /**
     * Compares the current boot mode with the one saved in the "boot" preferences. A change clears
     * platform storage, and so does a first run, when nothing is saved yet. A null current mode
     * skips both the clear and the save. commit writes synchronously, so the new mode is stored
     * before booting goes on.
     */
    private static void clearStorageIfBootModeChanged(Dot dot) {
    	DotCrittercism.enterFunction();

    	String KEY_LAST_BOOT_MODE = "lastBootMode";
    	SharedPreferences pref = dot.getSharedPreferences("boot", Context.MODE_PRIVATE);
    	String lastBootMode = pref.getString(KEY_LAST_BOOT_MODE, null);
        String currentBootMode = AppConfig.getBootMode();

        if (currentBootMode != null) {
	        if (!currentBootMode.equals(lastBootMode)) {
	            PlatformBridge.storageClear();
	        }
	    	SharedPreferences.Editor editor = pref.edit();
	    	editor.putString(KEY_LAST_BOOT_MODE, currentBootMode);
	    	editor.commit();
        }
    }

    public static boolean isTutorialDone() {
        DotCrittercism.enterFunction();
    	// The tutorial counts as done only when the cookie value is exactly "1"; a missing cookie
    	// counts as not done.
    	String tutorialEndCookieValue = PersistentCookie.getValueInOurDomain(AppConfig.getCookieNameOfTutorialEnd());
    	return tutorialEndCookieValue != null && tutorialEndCookieValue.equals("1");
    }
    
    private static void initializeRalnevanIfNotYet(final Dot appController) {
        DotCrittercism.enterFunction();

    	// Skipped once the platform is initialized, so repeated bootGame calls do not register the
    	// logout observer again.
    	if (!PlatformProxy.isInitialized()) {
    		try {
                ServerType type = AppConfig.isRalnevanSandbox() ? ServerType.SERVERTYPE_SANDBOX : ServerType.SERVERTYPE_PRODUCTION;
    			String packageName = appController.getPackageName();
    			PackageInfo packageInfo = appController.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
    			
    			Bundle metaData = MetaDataUtils.getAppMetaData(appController);
    			// A numeric meta-data value is stored as an integer, so getString returns null and
    			// the value is read with getInt instead; for example, 12345 becomes "12345".
    			String ralnevanApplicationId = metaData.getString("appId");
    			if (ralnevanApplicationId == null)
    				ralnevanApplicationId = String.valueOf(metaData.getInt("appId"));
    			
                PlatformProxy.platformInitialize(
                        appController,
                        metaData.getInt("region"),
                        type,
                        String.valueOf(packageInfo.versionCode),
                        ralnevanApplicationId,
                        AppConfig.getConsumerKey(),
                        AppConfig.getConsumerSecret(),
                        false);
                
                // A platform logout is passed on to DotLoginSession.didLogout.
                PlatformProxy.addObserver_AuthNotifications_UserLogout(new PlatformNotificationCenterCallback() {
                    @Override
                    public void onPlatformNotificationReceived(PlatformNotification notification) {
                        DotLoginSession.didLogout(appController);
                    }
                });
    		} catch (PackageManager.NameNotFoundException e) {
    			// An unknown package name is only printed, and the platform stays uninitialized.
    			e.printStackTrace();
    		}
    	}
    }

    private static void bootGameWithRalnevan(final Dot appController) {
        DotCrittercism.enterFunction();
        // Cookies and login run only in the callback: after the ad ID lookup, or at once when
        // Adjust is disabled.
        DotAdjust.retrieveGpsAdid(appController, new DotAdjust.OnGpsAdidRetrievedListener() {
            @Override
            public void onRetrieved() {
                setClientInfoToCookie(appController);
                DotLoginSession.tryLogin(appController, AppConfig.getStartPageURL());
            }
        });
    }
    
    public static void bootGameWithoutRalnevan(final Dot dot) {
        DotCrittercism.enterFunction();
    	final String startURL = AppConfig.getStartPageURL();
    	loadURL(dot, startURL);
    }

    public static void loadURL(final Dot dot, final String startURL) {
        DotCrittercism.enterFunction();

    	// A null or empty URL does nothing. Otherwise running animations are stopped before the
    	// load, and nothing loads when there is no game view controller.
    	if (startURL != null && !startURL.isEmpty()) {
            PlatformProxyUtil.mWebViewClient.destroyAllAnimation();
    		if (dot.getGameViewController() != null) {
    			dot.getGameViewController().loadURL(startURL);
    		}
    	}
    }    

    public static Dot.AutofitFrame getAutofitFrame() {
    	Dot.AutofitFrame autofitFrame = new Dot.AutofitFrame();

    	int screenWidth = ScreenUtils.getScreenWidth();
    	// The status bar height is taken off so the frame fits below it.
    	int screenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight();
    	
    	float widthRatio = screenWidth / (float)DESIGN_WIDTH;
    	float heightRatio = screenHeight / (float)DESIGN_HEIGHT;
    	
    	// The smaller ratio keeps the whole design visible. For a 1080x1920 screen with a 72 px
    	// status bar, the height is 1848 and the ratios are 3.375 and 3.85, so the ratio is 3.375.
    	// That gives a 1080x1620 view at left 0, top 114.
    	float ratio = Math.min(widthRatio, heightRatio);
    	autofitFrame.viewScale = ratio;
    	
    	autofitFrame.viewRect.width = (int)(DESIGN_WIDTH * ratio);
    	autofitFrame.viewRect.height = (int)(DESIGN_HEIGHT * ratio);
    	autofitFrame.viewRect.left = (screenWidth - autofitFrame.viewRect.width) / 2;
    	autofitFrame.viewRect.top = (screenHeight - autofitFrame.viewRect.height) / 2;
    	
    	return autofitFrame;
    }
    
    public static ViewGroup.LayoutParams createAutofitLayoutParams(Dot.AutofitFrame autofitFrame) {
    	return new WGFAbsoluteLayout.LayoutParams(autofitFrame.viewRect.left, autofitFrame.viewRect.top, autofitFrame.viewRect.width, autofitFrame.viewRect.height);
    }
    
    private static void setClientInfoToCookie(final Dot dot) {
        DotCrittercism.enterFunction();
    	Map<String, String> clientInfo = ClientInfo.getClientInfo(dot, false);
    	
    	for (Map.Entry<String, String> entry : clientInfo.entrySet()) {
		    PersistentCookie.setCookie(entry.getKey(), entry.getValue());
		}
    }
    
    public static void syncPersistentCookies(final Dot dot) {
    	PersistentCookie.loadCookies();
    	setClientInfoToCookie(dot);
    }
    
    private static void setupGameViewIfNeeded(final Dot dot) {
        DotCrittercism.enterFunction();
    	// The game view is built only once; later bootGame calls reuse it.
    	if(dot.getGameViewController() != null) {
    		return;
    	}
    	
    	final Dot.AutofitFrame autofitFrame = getAutofitFrame();

        Dot.gameViewController = new GameViewController(dot, autofitFrame);
        
        // Prepare Cocos2d-x components
        mGLView = new TranslucentGLSurfaceView(dot);
        // Places the GL surface above its window, including the web view, so Cocos2d-x drawing
        // stays visible.
        mGLView.setZOrderOnTop(true);

        videoViewController = new VideoViewController(
        	dot,
        	Dot.gameViewController.getFrameView(),
        	createAutofitLayoutParams(autofitFrame),	
        	null
		);

        twitterBridge = new TwitterBridge(dot);
        googleGameBridge = new GPGSDKBridge();

		final WGFWebView webView = dot.getGameViewController().getWebView();

		// Kept in a static field so the chrome client below and loadURL can reach the same client.
		PlatformProxyUtil.mWebViewClient = new DotWebViewClient(
				dot,
				dot.getGameViewController(),
				webView,
				mGLView,
				videoViewController,
				twitterBridge,
				googleGameBridge
		);

        // Specific code for facebook
        try {
        	// Looked up by resource name. A missing resource throws, and the error is only logged
        	// when debug logging is on.
        	PlatformProxyUtil.mWebViewClient.setApplicationId(dot.getResources().getString(dot.getResources().getIdentifier("facebookApplicationId", "string", dot.getPackageName())));
        } catch (Exception e) {
        	if (Log.isShowDebugLog()) {
        		Log.e(TAG, e.toString());
        	}
        }
        
		dot.getGameViewController().getWebViewClient().setDecorator(PlatformProxyUtil.mWebViewClient);
		webView.setWebChromeClient(new WebChromeClient() {

            private boolean dispatchIfPossible(String message) {
                // Strips the 9-character "nativefn:" prefix, so "nativefn:foo" is dispatched as
                // "foo".
                if (message != null && message.indexOf("nativefn:") == 0) {
                    PlatformProxyUtil.mWebViewClient.dispatchNativeFunctions(message.substring(9));
                    return true;
                } else {
                    return false;
                }
            }

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if (!dispatchIfPossible(consoleMessage.message()) && Log.isShowDebugLog()) {
					Log.i(TAG, consoleMessage.message() + " line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
				}

				// Returning true marks every console message as handled, including those that are
				// not logged.
				return true;
			}

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Empty alerts and "nativefn:" alerts are cancelled without a dialog. Other alerts
                // return false, so WebView shows its default dialog.
                if (message == null || message.isEmpty()) {
                    result.cancel();
                    return true;
                } else {
                    if (dispatchIfPossible(message)) {
                        result.cancel();
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        });

		WebSettings settings = webView.getSettings();

        // For targets of KitKat and later the scale is divided by screen density; for example,
        // 3.375 at density 3 gives 1.125. Any exception leaves the view scale unchanged.
        float osScale = autofitFrame.viewScale;
        try {
            int targetSdkVersion = dot.getApplicationContext().getApplicationInfo().targetSdkVersion;
            if (targetSdkVersion >= Build.VERSION_CODES.KITKAT)
                osScale /= ScreenUtils.getScreenDensity();
        } catch (Exception e) {
        }

        // Appends JSON such as {"version":28,"scale":1.12500,"cproxy":true} to the user agent.
        // Locale.US keeps the decimal point a dot.
        String osExt = String.format(Locale.US, "{\"version\":%d,\"scale\":%.5f,\"cproxy\":%b}", android.os.Build.VERSION.SDK_INT, osScale, CProxyManager.isRunning());
		settings.setUserAgentString(String.format(Locale.US, "%s _android=%s", settings.getUserAgentString(), osExt));
		settings.setDatabasePath(dot.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath());
		
    	// Cookies are loaded and client info is written before any page loads, as
    	// syncPersistentCookies also does.
    	PersistentCookie.loadCookies();
    	setClientInfoToCookie(dot);
    	
        WGFAbsoluteLayout absoluteLayout = dot.getGameViewController().getFrameView();
        // Uses the same frame as the video view, so both line up with the autofit area.
        mGLView.setLayoutParams(createAutofitLayoutParams(autofitFrame));
        mGLView.setCocos2dxRenderer(new Cocos2dxRenderer(false));
        absoluteLayout.addView(mGLView);
        Cocos2dxHelper.init(dot, dot);

        dot.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Index 0 puts the frame view behind the root view's other children.
        dot.rootView.addView(dot.getGameViewController().getFrameView(), 0);
        dot.showGLBrodge(false);
    }
    
    public static VideoViewController getVideoViewController() {
    	return videoViewController;
    }

    public static void runOnGLThread(final Runnable runnable) {
		// Queues the runnable on the GL thread. There is no null check, so setupGameViewIfNeeded
		// must already have run.
		mGLView.queueEvent(runnable);
    }


    private static double getIntervalTime() {
        String[] noneIntervalModels = {"SC-02C", "ISW11SC", "SC-05D", "GT-I9100", "SGH-T989", "GT-N7000"};
        String[] low15FpsModels = {"F-05E"};

        // The default is 60 fps, the F-05E gets 15, and pre-Honeycomb devices not listed above get
        // 30. The return value is seconds per frame, so 30 gives about 0.0333.
        int interval = 60;
        String model = Build.MODEL;
        int version = Build.VERSION.SDK_INT;
        if (Arrays.asList(low15FpsModels).contains(model)) {
            interval = 15;
        } else if (version < Build.VERSION_CODES.HONEYCOMB && !Arrays.asList(noneIntervalModels).contains(model)){
            interval = 30;
        }

        return 1.0d / (double) interval;
    }

    public static void setAnimationInterval() {
        Cocos2dxRenderer.setAnimationInterval(getIntervalTime());
    }

    public static TwitterBridge geTwitterBridge() {
    	return twitterBridge;
    }

    public static GPGSDKBridge getGpgsdkBridge() {
        return googleGameBridge;
    }
}
