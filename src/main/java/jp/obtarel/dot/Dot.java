/*
 * Hosts a hybrid game in a single activity. It asks for phone-state and storage permissions, then
 * shows a splash screen and hands off to DotBootController, which boots the game into a black
 * FrameLayout root. onCreate registers a call-state listener, finishes a second launch in the same
 * process, and finishes on devices without OpenGL ES 2.0. It then publishes the instance through
 * the statics appController and currentActivity. Lifecycle callbacks forward to the platform,
 * tracking, proxy and analytics helpers, and tell page JavaScript about background and foreground
 * changes. Web-view requests such as checkInstalled and canOpenExternalURL are answered with a
 * JSON-like string and the caller's notification id through PlatformProxyUtil.callCallbackWebView.
 */
package jp.obtarel.dot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameSplashScreen;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.List;
import java.util.Locale;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformTrackingReceiver;

import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Engine requests for dialogs, edit boxes and GL-thread work arrive here through
 * Cocos2dxHelperListener. The system's answer to the permission prompt comes back through
 * OnRequestPermissionsResultCallback to onRequestPermissionsResult.
 */
@SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Dot extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG                 = "Dot";

    // Key in the private "boot" SharedPreferences file that holds the user's hardware-acceleration
    // choice. DEFAULT_HARDWAREPREF is returned while nothing has been stored.
    private static final String USEHARDWAREACCELERATION_STORAGE_KEY = "currentHardwarePrefKey";
    private static final boolean DEFAULT_HARDWAREPREF = true;

    // Activity Request Code.
    private static final int BOOT_MODE_SELECTOR_REQUEST_CODE = 8007;
    // onActivityResult swallows results with this code without further action.
    private static final int WEB_BROWSER_REQUEST_CODE = 8008;

    private static final String SHOWING_SETTINGS_KEY = "Showing settings";

    public static final boolean INTERNAL_BUILD = false;

    // Assigned in onCreate only after the notification, duplicate-launch and bookkeeping checks.
    // requestPermissions and startApplivationSettings use it as the context for permission checks
    // and dialogs.
    public static Activity currentActivity = null;
    private static Dot appController = null;

    // Shared web-view controller, torn down and set to null in onDestroy. Code here checks it for
    // null before touching the web view.
    public static GameViewController gameViewController = null;

    // Created in onCreate and set as the content view. The splash view is added to it and removed
    // from it later.
    public ViewGroup rootView   = null;

    // Built once by showSplash. While it is non-null, onPause hides its progress view and onResume
    // shows it again.
    public GameSplashScreen gameSplash = null;

    // A single instance, so onResume, onPause and the receiver itself all register and unregister
    // the same object.
    private UnLockReceiver receiver = new UnLockReceiver();
    // Kept so onDestroy can pass the same listener with LISTEN_NONE to stop call-state updates.
    private PhoneStateListener phoneStateListener;

    static {
        // Runs once when the class loads, before any instance exists. The native methods declared
        // further down bind to these libraries.
        PlatformProxy.loadLibrary();
        System.loadLibrary("game");
    }

    private final Handler handler = new Handler();
    // Becomes true only when PlatformProxy.setRemoteNotificationListener accepts this activity. If
    // it refuses, onCreate does not pass the launch intent to handleIntent.
    private boolean started       = false;

    public static final int TITLE_VIEW_TIME = 3000;
    // Created in onCreate. showEditTextDialog posts through it, so engine calls before onCreate
    // would find it null.
    private Cocos2dxHandler mHandler = null;
    private boolean isPaused = false;
    // Set through setWasSentToOS. handleIntent reads it to label a notification "background" or
    // "notrunning".
    private boolean wasSentToOS = false;
    // Replaced by each handleIntent call whose intent has extras. It is read through
    // getRemoteNotificationInfo and reset by clearRemoteNotificationInfo.
    private RemoteNotificationInfo notificationInfo = null;
    // Static, so a query stored by one instance stays visible to later instances until it is
    // overwritten.
    private static UrlschemeInfo urlschemeInfo = null;
    // True only after the listener reports CALL_STATE_IDLE. Ringing, off-hook and every onPause
    // reset it to false.
    private boolean callState = false;

    // Keeps showSplash from building a second splash or booting twice in one instance.
    private boolean isSplashShown = false;
    // True from the moment the pre-permission dialog is shown until onRequestPermissionsResult
    // runs. It stops onStart and onActivityResult from stacking more dialogs.
    private boolean isRequestPermissionsShown = false;
    static final int REQUEST_PERMISSIONS_CODE = 1;
    // Only attached as an extra to the settings intent. That intent is started with startActivity,
    // so no result carries this code back.
    static final int REQUEST_SETTINGS = 2;

    // Resolves a string resource by name at runtime. getIdentifier returns 0 for an unknown name,
    // and getString(0) then throws Resources.NotFoundException.
    private int getResourceStringId(String name){
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    // Any exception from the package manager is swallowed and yields null, which the callers pass
    // straight to setIcon.
    public static Drawable getGameIcon(Activity activity) {
        Drawable drawable = null;
        try {
            drawable = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
        } catch (Exception e) {
        }
        return drawable;
    }

    // Runs after the user declined the system prompt. It checks both permissions again and returns
    // when both are now granted. Otherwise it shows a dialog that cannot be cancelled and whose
    // only button opens this app's system settings page. On return, onRestart and onStart call
    // requestPermissions again, which shows the splash if the user granted access there.
    private void startApplivationSettings(){
        boolean hasPhoneStatePermission = false;
        boolean hasWriteExternalStoragePermission = false;

        int res;
        res = ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_PHONE_STATE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            hasPhoneStatePermission = true;
        }
        res = ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            hasWriteExternalStoragePermission = true;
        }

        // Both permissions were granted in the meantime, so no dialog is needed.
        if (hasPhoneStatePermission && hasWriteExternalStoragePermission) return;

        Log.i(TAG, "requestPermissions: hasPhoneStatePermission=" + hasPhoneStatePermission);
        Log.i(TAG, "requestPermissions: hasWriteExternalStoragePermission=" + hasWriteExternalStoragePermission);
        AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        dialog.setTitle(getString(getResourceStringId("permission_denied_dialog_title")));
        // Message choice: both missing uses the _all text, only phone state missing uses
        // _contacts, and only storage missing uses _storage.
        if (!hasPhoneStatePermission && !hasWriteExternalStoragePermission) {
            dialog.setMessage(getString(getResourceStringId("permission_denied_dialog_txt_all")));
        } else if (!hasPhoneStatePermission) {
            dialog.setMessage(getString(getResourceStringId("permission_denied_dialog_txt_contacts")));
        } else {
            dialog.setMessage(getString(getResourceStringId("permission_denied_dialog_txt_storage")));
        }
        dialog.setIcon(getGameIcon(Dot.this));
        dialog.setNeutralButton(getString(getResourceStringId("permission_denied_dialog_button_label")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 詳細画面を表示する.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                intent.putExtra("requestCode", REQUEST_SETTINGS);
                startActivity(intent);
            }
        });
        // Back cannot dismiss the dialog, so the settings button is the only way forward.
        dialog.setCancelable(false);
        dialog.show();
    }

    // Returns true only when both permissions are already held, after starting the splash. It
    // returns false while a prompt is pending or has just been opened, and onActivityResult stops
    // on that false.
    private boolean requestPermissions() {
        if (isRequestPermissionsShown) {
            return false;
        }

        boolean hasPhoneStatePermission = false;
        boolean hasWriteExternalStoragePermission = false;

        // PermissionCheck
        int res;
        res = ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.READ_PHONE_STATE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            hasPhoneStatePermission = true;
        }
        res = ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            hasWriteExternalStoragePermission = true;
        }

        // Both granted: showSplash boots the game directly, and its own flag keeps repeated
        // onStart calls from booting twice.
        if (hasPhoneStatePermission && hasWriteExternalStoragePermission) {
            showSplash();
            return true;
        }

        // Final copies captured by the click listener below.
        final boolean phoneStateGranted = hasPhoneStatePermission;
        final boolean storageGranted = hasWriteExternalStoragePermission;

        Log.i(TAG, "requestPermissions: hasPhoneStatePermission=" + hasPhoneStatePermission);
        Log.i(TAG, "requestPermissions: hasWriteExternalStoragePermission=" + hasWriteExternalStoragePermission);
        AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        dialog.setTitle(getString(getResourceStringId("pre_permission_request_dialog_title")));
        if (!hasPhoneStatePermission && !hasWriteExternalStoragePermission) {
            dialog.setMessage(getString(getResourceStringId("pre_permission_request_dialog_txt_all")));
        } else if (!hasPhoneStatePermission) {
            dialog.setMessage(getString(getResourceStringId("pre_permission_request_dialog_txt_contacts")));
        } else {
            dialog.setMessage(getString(getResourceStringId("pre_permission_request_dialog_txt_storage")));
        }
        dialog.setIcon(getGameIcon(Dot.this));
        dialog.setNeutralButton(getString(getResourceStringId("pre_permission_request_dialog_button_label")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // permission
                String[] permissions;
                // Only the missing permissions are requested. For example, with phone state
                // granted and storage missing, the array is just WRITE_EXTERNAL_STORAGE.
                if (!phoneStateGranted && !storageGranted) {
                    permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else if (!phoneStateGranted) {
                    permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                // The answer arrives in onRequestPermissionsResult with REQUEST_PERMISSIONS_CODE.
                ActivityCompat.requestPermissions(currentActivity, permissions, REQUEST_PERMISSIONS_CODE);

            }
        });
        dialog.setCancelable(false);
        dialog.show();

        // Set after the dialog is shown, so every later call returns false until the result clears
        // it.
        isRequestPermissionsShown = true;

        return false;
    }

    // Ignores other request codes. A full grant shows the splash and boots the game. Anything else
    // falls back to the settings dialog.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == REQUEST_PERMISSIONS_CODE){
            // PERMISSION
            boolean granted = grantResults.length > 0;
            // Any single denial fails the whole request. An empty grantResults array (an
            // interrupted request) is not a grant.
            for(int gr : grantResults){
                if(gr != PackageManager.PERMISSION_GRANTED){
                    granted = false;
                    break;
                }
            }
            if(granted){
                showSplash();
            }else{
                startApplivationSettings();
            }
            // Cleared whatever the outcome, so the next onStart may prompt again if permissions
            // are still missing.
            isRequestPermissionsShown = false;
        }
    }

    // Builds the splash sized by DotBootController's autofit frame and adds it over the hidden GL
    // view. It then fixes the boot mode and boots through the static appController, which onCreate
    // has set to this instance.
    private void showSplash() {
        if (isSplashShown) return;
        isSplashShown = true;

        gameSplash = new GameSplashScreen(this, DotBootController.createAutofitLayoutParams(DotBootController.getAutofitFrame()));
        gameSplash.loadBackground("game_splash.png");
        gameSplash.showProgressView(); // この時点でAndroid用ProgressBarを表示する
        // gameSplash must be assigned first, because showGameSplash adds its view to rootView.
        showGameSplash();

        // The boot mode is set before bootGame so the boot uses this mode.
        AppConfig.setBootMode("production_dot_aws");
        DotBootController.bootGame(getAppController());
    }

    // Order matters here. requestWindowFeature must precede setContentView, which throws
    // AndroidRuntimeException otherwise. The early finishes come before the statics are assigned.
    // CookieSyncManager.createInstance must precede the getInstance calls in the other lifecycle
    // methods.
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "onCreate called");
        }

        super.onCreate(savedInstanceState);

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is assigned to the field inside the call, so onDestroy unregisters exactly
        // this object.
        telManager.listen(phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Other states leave callState unchanged.
                switch(state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        callState = true;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        callState = false;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        callState = false;
                        break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

        // ログ出力のモードを指定
        Log.setDebugLogFlag(Log.printLocation.printLog_None);

        // The app id comes from the application meta-data read by MetaDataUtils.
        if (DotCrittercism.useCrittercism) {
            DotCrittercism.enable(getApplicationContext(), MetaDataUtils.getAppMetaData(Dot.this).getString("crittercismAppID"));
        }
        DotCrittercism.enterFunction();

        if (DotAdjust.useAdjust) {
            DotAdjust.enable(getApplicationContext(), MetaDataUtils.getAppMetaData(Dot.this).getString("adjustToken"));
        }

        mHandler = new Cocos2dxHandler(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        PlatformTrackingReceiver.onCreate(this);
        // When LocalNotificationReceiver handles the launch itself, the activity finishes before
        // any shared state is touched.
        if (LocalNotificationReceiver.fromOnCreate(this)) {
            DotCrittercism.Log.i(TAG, "Finish LocalNotificationReceiver.fromOnCreate");
            this.finish();
            return;
        }
        // Proxy-activity extras are stored even when this launch turns out to be a duplicate and
        // finishes below.
        handleIntentFromProxyActivity(getIntent());

        /** 同じアプリの2重起動を抑制する
         * (このactivityを複数回起動しようとする場合、アプリ自体も2重に起動しているのでアプリを終了させる)
         */
        ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this package's process entry. If its pid equals the stored
        // DotBootController.dotProcessID and this activity is not the task root, a second Dot has
        // started on top of a running one in the same process, and it finishes. Otherwise the pid
        // is recorded and the loop stops.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (packageName.equals(process.processName)) {
                if (DotBootController.dotProcessID == process.pid && !isTaskRoot()) {
                    DotCrittercism.Log.i(TAG, "Don't create an activity, when it've already created.");
                    /** 2重起動しても初期化処理をさせないための処置
                     *  onDestroy関数内で、初期化済みか否かのフラグを法として利用して
                     *  破棄しようとするときに、初期化していない場合は
                     *  何もさせないようにする*/
                    this.finish();
                    // finish() only schedules onDestroy, so the flag is set in time. There it
                    // makes onDestroy skip the teardown that would harm the running instance.
                    DotBootController.dualBootProtectionFlag = true;
                    return;
                } else {
                    DotBootController.dotProcessID = process.pid;
                    break;
                }
            }
        }

        // The statics are set after the duplicate-launch check, so a duplicate instance leaves the
        // running instance in them. getHardwareAccelerationSetting and other callers reach the
        // activity through appController.
        appController = this;
        currentActivity = this;

        // Login state is reset on each real creation, before the platform login started from
        // onStart.
        PlatformProxyUtil.loginSuccess = false;
        PlatformProxyUtil.Logined = false;
        PlatformProxyUtil.LoginCallbackId = 0;

        // Devices whose GL ES version is below 2.0 cannot run the engine, so the activity closes.
        if (!detectOpenGLES20()) {
            DotCrittercism.Log.i("activity", "don't support gles2.0");
            this.finish();
            return;
        }

        // AppConfig.init runs before getHardwareAccelerationSetting, which consults
        // AppConfig.useHardwareAccelerated.
        AppConfig.init(this);
        boolean useHardwareAccelerated = getHardwareAccelerationSetting();
        if(useHardwareAccelerated){
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        ScreenUtils.init(this);

        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
        // run. onPause, onResume and onStop rely on this call.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();

        // The application context is stored instead of the activity, so these statics do not hold
        // this activity after it is destroyed.
        PlatformBridge.context = this.getApplicationContext();
        PersistentCookie.context = this.getApplicationContext();

        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.BLACK);
        this.setContentView(rootView);

        if (!started) {
            if (PlatformProxy.setRemoteNotificationListener(this)) {
                handleIntent(getIntent());
                started = true;
            }
        }

        GASDKBridge.initializeGa(this);

        DotCrittercism.exitFunction();
    }

    // Opens the boot-mode picker for a result. onActivityResult opens it again after a cancel or
    // an out-of-range choice.
    private void showBootModeSelector() {
        DotCrittercism.enterFunction();

        Intent intent = new Intent(this, BootModeSelector.class);
        startActivityForResult(intent, BOOT_MODE_SELECTOR_REQUEST_CODE);
    }

    // Passes the URL as the "requiredURL" extra. The result comes back under
    // WEB_BROWSER_REQUEST_CODE and is ignored.
    public void showWebBrowser(String requiredURL) {
        DotCrittercism.enterFunction();
        Intent intent = new Intent(this, WebBrowser.class);
        intent.putExtra("requiredURL", requiredURL);
        startActivityForResult(intent, WEB_BROWSER_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    // PlatformProxy sees every result first and ends handling when it claims one. Boot-mode
    // results need permissions, then a valid index into the "bootModes" string array. For example,
    // bootMode 2 with three entries boots bootModes[2], while -1 or 3 reopens the picker.
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        DotCrittercism.enterFunction();
        if (PlatformProxy.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        switch (requestCode) {
            case BOOT_MODE_SELECTOR_REQUEST_CODE: {
                // With permissions missing, the selection is dropped and the permission dialog
                // takes over.
                if (!requestPermissions()) {
                    return;
                }
                if (resultCode != RESULT_OK) {
                    showBootModeSelector();
                    return;
                }
                // -1 stands for no choice when data is null, and the range check below rejects it.
                int bootMode = -1;
                if (data != null) {
                    bootMode = data.getIntExtra("bootMode", -1);
                }

                int resId = getResources().getIdentifier("bootModes", "array", getPackageName());
                String[] bootModes = getResources().getStringArray(resId);
                if (bootMode >= 0 && bootModes.length > bootMode) {
                    AppConfig.setBootMode(bootModes[bootMode]);
                    DotBootController.bootGame(this);
                } else {
                    showBootModeSelector();
                }
                break;
            }
            case WEB_BROWSER_REQUEST_CODE:
                break;
            // Unknown codes go to the superclass and to GPGSDKBridge.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                GPGSDKBridge.onActivityResultGPG(this, requestCode, resultCode, data);
        }
        return;
    }

    // Flushes cookies, pauses the platform and tracking helpers, and saves persistent cookies
    // while a game controller exists. It then tells the page it went to the background before
    // DotBootController pauses.
    @Override
    protected void onPause() {
        DotCrittercism.Log.i(TAG, "onPause called");
        CookieSyncManager.getInstance().sync();
        PlatformProxyUtil.pause(this);
        PlatformTrackingReceiver.onPause(this);
        DotLoginSession.cancel();

        if (gameSplash != null ) {
            gameSplash.hideProgressView();
        }

        if (gameViewController != null) {
            PersistentCookie.saveCookies();
        }

        // The flag is false after any pause until the listener next reports CALL_STATE_IDLE.
        callState = false;
        // A receiver still waiting for the unlock goes; onResume registers it again while locked.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }

        // The hook runs only when the page defines kickmotor and its androidApplicationBackground
        // function; other pages do nothing.
        String js = "" +
                "if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidApplicationBackground) kickmotor.nativefn.androidApplicationBackground(); }";
        safeInvokeJS(js);

        DotBootController.onPause();
        super.onPause();
        DotAdjust.onPause();

        // Set last, so isPaused() reads false until the whole pause sequence has run.
        isPaused = true;
    }

    // handleIntent calls setIntent, so getIntent afterwards returns this newer intent.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LocalNotificationReceiver.fromOnNewIntent(this, intent);
        handleIntent(intent);
    }

    public boolean getCallState(){
        return callState;
    }

    // Returns -1 until the platform is initialized and a controller exists. After that it returns
    // the web view's load progress, 0 to 100.
    public int getWebViewProgress(){
        if(PlatformProxy.isInitialized() && gameViewController != null){
            return gameViewController.getWebView().getProgress();
        }else{
            return -1;
        }
    }

    @Override
    protected void onResume() {
        DotCrittercism.Log.i(TAG, "Dot.onResume called");
        super.onResume();
        DotAdjust.onResume();

        CookieSyncManager.getInstance().startSync();

        PlatformTrackingReceiver.onResume(this);
        PlatformProxyUtil.resume(this);

        // The balance button is refreshed only once the platform and the controller are both
        // ready.
        if(PlatformProxy.isInitialized() && gameViewController != null){
            gameViewController.updateBalanceButton();
        }

        if( gameSplash != null ) {
            gameSplash.showProgressView();
        }

        // Prefers kickmotor's foreground hook and falls back to $.nativefn.onApplicationForeground
        // when that hook is absent.
        String js = "" +
                "if (typeof kickmotor !== 'undefined') { " +
                "if(kickmotor.nativefn.androidApplicationForeground) kickmotor.nativefn.androidApplicationForeground(); " +
                "else $.nativefn.onApplicationForeground(); }";
        safeInvokeJS(js);

        // On a locked screen the engine resume waits for ACTION_USER_PRESENT, which UnLockReceiver
        // handles. Otherwise Cocos2dx resumes at once.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            DotCrittercism.Log.i(TAG, "Screen locked.");
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            registerReceiver(receiver, filter);
        } else{
            DotBootController.resumeCocos2dx();
        }
        DotBootController.onResume();

        // Screen URLs load only once, while AppConfig.screenUrls is still null and the analytics
        // tracker is usable.
        if (GASDKBridge.canUseGaTracker() && AppConfig.screenUrls == null) {
            AppConfig.loadScreenUrls(appController);
        }

        isPaused = false;
    }

    // requestPermissions runs on every start, including the return from the settings page. That is
    // how a grant given in settings leads on to the splash.
    @Override
    public void onStart() {
        DotCrittercism.Log.i(TAG, "onStart called");
        super.onStart();
        CProxyManager.start();
        requestPermissions();
        PlatformProxyUtil.excutePlatformLogin(this);
        GASDKBridge.activityStart(this);
        GPGSDKBridge.onStartGPG(this);
    }

    // Stops the helpers started in onStart. CookieSyncManager stops syncing until onResume starts
    // it again.
    @Override
    public void onStop() {
        DotCrittercism.Log.i(TAG, "onStop called");
        CookieSyncManager.getInstance().stopSync();
        PlatformProxyUtil.stop(this);
        PlatformTrackingReceiver.onStop(this);
        CProxyManager.lingerStop();
        GASDKBridge.activityStop(this);
        GPGSDKBridge.onStopGPG();
        super.onStop();
    }

    // The platform session restarts only when a login happened and either the tutorial is done or
    // AppConfig.canStartLoginFromClient allows it.
    @Override
    public void onRestart() {
        DotCrittercism.Log.i(TAG, "onRestart called");
        super.onRestart();
        PlatformTrackingReceiver.onRestart(this);
        if (PlatformProxyUtil.Logined && ( DotBootController.isTutorialDone() || AppConfig.canStartLoginFromClient() )){
            DotCrittercism.Log.i(TAG, "call PlatformProxyUtil.restart(this)");
            PlatformProxyUtil.restart(this);
        }
    }

    @Override
    protected void onDestroy() {
        DotCrittercism.Log.i(TAG, "onDestroy called");
        DotCrittercism.enterFunction();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // A set dualBootProtectionFlag marks the duplicate instance finished in onCreate. That
        // instance skips the teardown so the running instance keeps its controller, platform and
        // proxy, and clears the flag for the next launch.
        if (!DotBootController.dualBootProtectionFlag) {
			PlatformProxyUtil.loginSuccess = false;
            if (gameViewController != null) {
                gameViewController.destroy();
                gameViewController = null;
            }

            DotBootController.onDestroy();

            PlatformProxyUtil.destroy(this);
            PlatformTrackingReceiver.onDestroy(this);
            CProxyManager.shutdown();
        } else {
            /** 2重起動しても初期化処理をさせないための処置
             * 2重部同の突破フラグを除去する */
            DotBootController.dualBootProtectionFlag = false;
        }
        super.onDestroy();
    }

    // Also asks the native layer to drop its cached data.
    @Override
    public void onLowMemory() {
        DotCrittercism.Log.i(TAG, "onLowMemory called");
        DotCrittercism.enterFunction();
        super.onLowMemory();
        purgeCachedData();
    }

    // Back never calls super, so it never closes the activity. Without a web view it does nothing.
    // On a game-server page it forwards to the page's onBackKey; elsewhere it steps back through
    // the web view's history when possible.
    @Override
    public void onBackPressed() {
        DotCrittercism.enterFunction();
        if (gameViewController == null || gameViewController.getWebView() == null) {
            return;
        }
        if (doesWebViewShowGamePage()) {
            String js = "" +
                    "if ($ && $.nativefn && $.nativefn.onBackKey) { $.nativefn.onBackKey(); }";
            safeInvokeJS(js);
        } else if (gameViewController.getWebView().canGoBack()) {
            gameViewController.getWebView().goBack();
        }
    }

    // Engine dialog requests are only logged, never shown.
    @Override
    public void showDialog(String title, String message) {
        DotCrittercism.Log.w(TAG, "Not supported: showDialog " + title + " " + message);
    }

    // Packs the edit-box parameters into an EditBoxMessage and posts it to mHandler, which handles
    // HANDLER_SHOW_EDITBOX_DIALOG.
    @Override
    public void showEditTextDialog(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength, boolean multiline) {
        Message msg = new Message();
        msg.what = Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG;
        msg.obj = new Cocos2dxHandler.EditBoxMessage(title, content, inputMode, inputFlag, returnType, maxLength, multiline);
        mHandler.sendMessage(msg);
    }

    // GL work goes to DotBootController, which runs it on the engine's GL thread.
    @Override
    public void runOnGLThread(final Runnable r) {
        DotBootController.runOnGLThread(r);
    }

    // Native methods bound to the libraries loaded in the static block.
    private static native void showGL(boolean show);
    private static native void purgeCachedData();
    private static native void setContentPath(String path, String staticContentUrl);

    // With doConfirm, shows a yes/no dialog, and "no" just dismisses it. Without it, it acts at
    // once. kill=true finishes the activity, and otherwise moveTaskToBack(true) sends the whole
    // task to the background with the activity still alive.
    public void exitApplication(boolean doConfirm, final boolean kill) {
        DotCrittercism.enterFunction();
        /* 停止可能なゲームから出る時にダイアログを出す */
        if(doConfirm){
            String appName = getResources().getString(getResources().getIdentifier("exit_app_title", "string", getPackageName()));
            String yes = getResources().getString(getResources().getIdentifier("yes_button", "string", getPackageName()));
            String no = getResources().getString(getResources().getIdentifier("no_button", "string", getPackageName()));
            String message = getResources().getString(getResources().getIdentifier("exit_app_message", "string", getPackageName()));
            new AlertDialog.Builder(this).setTitle(appName)
                    .setMessage(message).setCancelable(false)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(kill){
                                finish();
                            }
                            else {
                                moveTaskToBack(true);
                            }
                        }
                    }).setNegativeButton(no, null).show();
        }else{
            if(kill){
                finish();
            }
            else {
                moveTaskToBack(true);
            }
        }
    }

    // A page counts as the game page when its URL starts with AppConfig.makeGameServerURL(""). A
    // null URL never counts. Callers must have checked that the controller and its web view exist.
    private boolean doesWebViewShowGamePage() {
        DotCrittercism.enterFunction();
        String currentUrl = gameViewController.getWebView().getUrl();
        if (currentUrl != null) {
            String mainUrl = AppConfig.makeGameServerURL("");
            if (currentUrl.startsWith(mainUrl)) {
                return true;
            }
        }
        return false;
    }

    // Runs script by loading a "javascript:" URL into the game web view. It does nothing while the
    // controller or its web view is missing.
    private void safeInvokeJS(String js) {
        if (gameViewController != null && gameViewController.getWebView() != null) {
            String url = "javascript:" + js;
            gameViewController.getWebView().loadUrl(url);
        }
    }

    private boolean detectOpenGLES20() {
        DotCrittercism.enterFunction();
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means 2.0 and
        // any later version also passes.
        if (info.reqGlEsVersion >= 0x20000) {
            return true;
        }
        return false;
    }

    // canOpenExternalURL lets the page check first. With no app that can handle the URL,
    // startActivity throws ActivityNotFoundException.
    public void openExternalURL(String requiredURL) {
        DotCrittercism.enterFunction();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requiredURL)));
    }

    // A URL counts as openable when some activity resolves an ACTION_VIEW intent for it.
    // Exceptions are logged and count as false. The reply has unquoted keys, so it is a JavaScript
    // object literal rather than strict JSON.
    public void canOpenExternalURL(String requiredURL, int notificationId) {
        DotCrittercism.enterFunction();
        boolean canOpen = false;
        try {
            PackageManager packageManager = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requiredURL));
            if(intent.resolveActivity(packageManager) != null) {
                canOpen = true;
            }
        } catch (Exception e) {
            DotCrittercism.Log.d(TAG, e.toString());
        }
        String json;
        if(canOpen){
            json = "{canOpen:true}";
        } else{
            json = "{canOpen:false}";
        }
        PlatformProxyUtil.callCallbackWebView(json, notificationId);
    }

    // Reports both ids in one reply. For example, ids "a.b" (installed) and "c.d" (missing) yield
    // {"a.b":true, "c.d":false}. A null id is printed as the key "null" with false.
    public void checkInstalled(String appID_1, String appID_2, int notificationId) {
        DotCrittercism.enterFunction();
        boolean installed1;
        boolean installed2;
        installed1 = checkInstalledOne(appID_1);
        installed2 = checkInstalledOne(appID_2);
        String json = String.format(Locale.US, "{\"%s\":%b, \"%s\":%b}", appID_1, installed1, appID_2, installed2);
        PlatformProxyUtil.callCallbackWebView(json, notificationId);
    }

    // Null or empty names return false without querying. Any other name counts as installed when
    // getApplicationInfo finds it, and NameNotFoundException gives false.
    private boolean checkInstalledOne(String packageName){
        DotCrittercism.enterFunction();
        if((packageName == null) || (packageName.isEmpty())){
            return false;
        }
        try{
            getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }

    public void intentShare(String message, String appname) {
        DotCrittercism.enterFunction();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // With a package name set, the chooser offers only that app's share targets. With none,
        // any plain-text receiver is offered.
        if((appname != null) && !(appname.isEmpty())){
            shareIntent.setPackage(appname);
        }
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, "Share with"));
    }

    // Hands AppConfig's local content directory and static content URL to the native layer.
    public static void setContentDirectoryPath() {
        setContentPath(AppConfig.getClientContentDirectoryPath(), AppConfig.getServerStaticContentUrl());
    }

    // Holds the query from a proxy launch. getString returns null when the "getquery" extra is
    // absent, so query can be null after an update.
    public class UrlschemeInfo {
        static final String queryAccessKey ="getquery";
        String query = "";
    }

    // status is "background" or "notrunning", and extras is the raw "extras" string from the
    // notification intent.
    public class RemoteNotificationInfo {
        String status = "";
        String extras = "";
    }

    // Stores the intent as current. When it has extras, it replaces notificationInfo with a fresh
    // record built from them; intents without extras leave the previous record untouched.
    private void handleIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Bundle extra = intent.getExtras();
            if (extra == null) {
                if(Log.isShowDebugLog()) {
                    Log.i(TAG, "Intent extras is empty");
                }
            } else {
                if(Log.isShowDebugLog()) {
                    Log.i(TAG, "message" + extra.getString("message"));
                }
                notificationInfo = new RemoteNotificationInfo();
                // The label depends on whatever setWasSentToOS last stored.
                if (wasSentToOS) {
                    notificationInfo.status = "background";
                } else {
                    notificationInfo.status = "notrunning";
                }
                notificationInfo.extras = extra.getString("extras");
            }

            // Pass the URL that opened the app on to Adjust.
            DotAdjust.appWillOpenUrl(intent.getData());
        }
    }

    // Only intents with extras reach TwitterBridge and update the shared query. The UrlschemeInfo
    // object is created once and overwritten afterwards.
    private void handleIntentFromProxyActivity(Intent intent) {
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra == null) {
                if(Log.isShowDebugLog()) {
                    Log.i(TAG, "Intent extras of Proxy Activity is empty");
                }
            } else {
                TwitterBridge.receiveOAuthCallback(intent);
                //Oauth callbackの取得
                if(urlschemeInfo == null){
                    urlschemeInfo = new UrlschemeInfo();
                }
                urlschemeInfo.query = extra.getString(UrlschemeInfo.queryAccessKey);
            }

            DotAdjust.appWillOpenUrl(intent.getData());
        }
    }

    // Registered by onResume only while the screen is locked. It removes itself before resuming
    // the engine. unregisterReceiver throws IllegalArgumentException for a receiver that is not
    // registered, and both here and in onPause that is swallowed.
    private class UnLockReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                unregisterReceiver(receiver);
            }catch(Exception e){
            }
            DotBootController.resumeCocos2dx();
        }
    }

    public GameViewController getGameViewController() {
        return gameViewController;
    }

    // Public wrapper for the private native showGL.
    public void showGLBrodge(boolean show){
        this.showGL(show);
    }

    // Hides the GL view before placing the splash over it.
    public void showGameSplash() {
        this.showGL(false);
        rootView.addView(gameSplash.getView());
    }

    // Does nothing before showSplash has run. Otherwise it removes the splash view, releases its
    // background, restores the engine's animation interval and shows GL again.
    public void hideAndUnloadGameSplash() {
        if (gameSplash != null) {
            rootView.removeView(gameSplash.getView());
            gameSplash.unloadBackground();
            DotBootController.setAnimationInterval();
            this.showGL(true);
        }
    }

    // Plain holder for a view rectangle and its scale. viewRect starts as a new WGFViewRect, so it
    // is non-null unless reassigned.
    public static class AutofitFrame {
        public WGFViewRect viewRect = new WGFViewRect();
        public float viewScale;
    }

    public boolean isPaused() {
        return isPaused;
    }

    // Only affects the status label of the next notification handled by handleIntent.
    public void setWasSentToOS(boolean wasSentToOS) {
        this.wasSentToOS = wasSentToOS;
    }

    public static Dot getAppController() {
        return appController;
    }

    public RemoteNotificationInfo getRemoteNotificationInfo() {
        return notificationInfo;
    }

    public UrlschemeInfo getUrlschemeInfo(){
        return urlschemeInfo;
    }

    // Later getRemoteNotificationInfo calls return null until another intent with extras arrives.
    public void clearRemoteNotificationInfo() {
        notificationInfo = null;
    }

    // Acceleration needs both the stored preference and AppConfig to allow it. For example, stored
    // true with AppConfig false gives false. It reads through appController, so onCreate must have
    // assigned it.
    public boolean getHardwareAccelerationSetting(){
        final SharedPreferences preferences = appController.getSharedPreferences("boot", Context.MODE_PRIVATE);
        boolean useHardwareAccelerated = preferences.getBoolean(USEHARDWAREACCELERATION_STORAGE_KEY, DEFAULT_HARDWAREPREF);
        // 設定からhardwareを使用しないようにするpreorder falseの時には、ハードウェアアセラレーションを必ず呼び出さない。
        return AppConfig.useHardwareAccelerated() && useHardwareAccelerated;
    }

    // commit writes synchronously. The new value takes effect only at the next onCreate, the one
    // place the window flag is applied.
    public void setHardwareAccelerationSetting(boolean useHardwareAccelerated) {
        final SharedPreferences preferences = appController.getSharedPreferences("boot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USEHARDWAREACCELERATION_STORAGE_KEY, useHardwareAccelerated);
        editor.commit();
    }

    public interface OnActivityResultCallback {
        void onResult(int resultCode, Intent data);
    }
}
