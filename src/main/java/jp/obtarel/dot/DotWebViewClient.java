/*
 * Bridges a game page running in a WebView and the native app. The page sends newline-separated
 * "name{json}" commands to dispatchNativeFunctions, which parses each one and calls the matching
 * controller, platform, video, social, analytics or native method; names it does not know go to
 * native code through the GL view's queue. Replies are always asynchronous: registerCallback
 * appends a "callCallback(id, result);" statement to a synchronized queue, and the renderer timer
 * registered in the constructor calls callCallback, which loads the whole queue into the WebView
 * as one javascript: URL. A purchase runs as a chain (createTransaction over HTTP,
 * continueTransaction through PlatformProxy, closeTransaction over HTTP) that ends in
 * notifyComplete. A java.util.Timer polls native download counters and reports progress and the
 * final result through the same queue.
 */
package jp.obtarel.dot;

import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.ClientInfo;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.platform.PlatformDashboardListener;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;
import jp.obtarel.platform.PlatformUser;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Besides the command bridge, overrides three WebViewClient hooks. Page start clears native
 * animation layers and may hide a button, page finish reports a screen name for known URLs, and
 * HTTP auth requests are handed to NetworkUtil. Most state lives in instance fields, but the
 * renderer timer reaches the instance only through the static sharedDotWebViewClient, so that path
 * always flushes the most recently constructed instance.
 */
public class DotWebViewClient extends WebViewClient
{
    /**
     * Stores the collaborators and sets up the flush cycle. The instance is published as
     * sharedDotWebViewClient before the renderer timer callback is registered, so the callback's
     * static lookup already finds it. googleGameBridge must be non-null because initialize is
     * called on it here, before any command can reach it.
     */
    public DotWebViewClient(final Dot appController,
                         final GameViewController gameViewController,
                         final WebView webView,
                         final TranslucentGLSurfaceView glView,                                
                         final VideoViewController videoViewController,
                         final TwitterBridge twitterBridge,
                         final GPGSDKBridge googleGameBridge)
    {
        sharedDotWebViewClient = this;
        
        this.appController = appController;
        this.mGameViewController = gameViewController;
        this.mWebView = webView;
        this.mGLView = glView;
        this.videoViewController = videoViewController;
        this.twitterBridge = twitterBridge;
        this.googleGameBridge = googleGameBridge;
        
        googleGameBridge.initialize(appController);
        
        //set frame rate
        Cocos2dxRenderer.setWebViewInterval(33L);
        
        //set callback
        Cocos2dxRenderer.OnTimerCallback timerCallback = new Cocos2dxRenderer.OnTimerCallback() {
            @Override
            public void onTimeOut() {
                // Runs on each renderer timeout. It goes through the static field rather than the
                // enclosing instance, so if another DotWebViewClient is constructed later, this
                // callback flushes that newer instance's queue instead.
                sharedDotWebViewClient.callCallback();
            }
        };
        // Replaces whatever web-view callback the renderer held. Within this class, commandQueue
        // is emptied only by callCallback, and this callback is what invokes it regularly.
        Cocos2dxRenderer.setWebViewCallback(timerCallback);
    }
    
    
    /**
     * Starts polling native download counters on behalf of the page. Each tick reports
     * {"total_size","downloaded_size"} to callbackID. Completion and failure are reported once, to
     * the id that a separate registerProgressDownload command stored in reportProgressResult. If
     * no id was registered (reportProgressResult is -1), the terminal states stop the timer
     * without any reply.
     */
    private void reportProgressDownload(final int callbackID)
    {
        // Passes 0, 0 to updateCProxyDownload before polling begins. The first tick runs 120 ms
        // later, after this call has returned.
        updateCProxyDownload(0, 0);

        // Cancelling the previous timer keeps only one poller alive. A second progressDownloadInit
        // replaces the first, and from then on only the new callbackID receives progress ticks.
        if (downloadTimer != null) {
            downloadTimer.cancel();
        }
        
        downloadTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            // Tick counter that is read only when the total is at or above 7340032. Starting at 2
            // lets the very first tick of a large download report at once.
            private int timerLoopCnt = 2;
            public int getTimerLoopCnt()
            {
                return timerLoopCnt;
            }
            public void setTimerLoopCnt(int cnt)
            {
                this.timerLoopCnt = cnt;
            }
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on mHandler's thread. Its replies
                // reach the page only through the synchronized registerCallback.
                int fileSizeTotal = 0;
                int fileSizeDone = 0;
                // While a video is in any state other than STOPPED, fileSizeDone is forced to 0,
                // so the progress branch is skipped. The total is still read, so completion (-1)
                // and the errors (-2, -3) are still handled during playback.
                if (videoViewController.getVideoState() == VideoViewController.State.STOPPED) {
                    fileSizeTotal = getCProxyDownloadTotal();
                    fileSizeDone = getCProxyDownloadDone();
                }
                else {
                    //check CProxy status
                    fileSizeTotal = getCProxyDownloadTotal();

                    fileSizeDone = 0;
                }
                
                /**
                 * fileSizeTotal > 0       : If there is no error, round robin everytime.
                 * fileSizeTotal == -1     : If complete download, call success.
                 * fileSizeTotal == -2     : If there is download error, call error.
                 * fileSizeTotal == -3     : If there is unit extract error, call error.
                 */
                if (fileSizeTotal == -1) {
                    // The timer is stopped before the reply, so no later tick can report the
                    // completion a second time.
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    // The reply carries null, which registerCallback turns into callCallback(id,
                    // null);. The id is then reset to -1, so the completion is reported at most
                    // once per registration.
                    if (reportProgressResult >= 0) {
                        registerCallback(reportProgressResult, null);
                        reportProgressResult = -1;
                    }

                } else if (fileSizeDone > 0) {                        
                    // large downloads report only every other tick
                    if (fileSizeTotal < 7340032 || ((fileSizeTotal >= 7340032) && (getTimerLoopCnt() > 1))) {
                        // Example: a total of 5000 with 1200 done, below the threshold, reports
                        // {"total_size":5000, "downloaded_size":1200} on every tick.
                        String resultString = String.format(Locale.US, "{\"total_size\":%d, \"downloaded_size\":%d}", fileSizeTotal, fileSizeDone);
                        registerCallback(callbackID, resultString);
                        setTimerLoopCnt(0);
                    }
                    // Also runs after a report, so a report leaves the counter at 1 and a skipped
                    // tick leaves it one higher. Trace for a total of 10000000: the first tick
                    // sees 2, reports, and ends at 1. The next sees 1, skips, and ends at 2. After
                    // that it alternates. For small totals the counter stays at 1 and is never
                    // read.
                    setTimerLoopCnt(getTimerLoopCnt()+1);
                    
                } else if (fileSizeTotal == -2) {
                    // Download failure uses the same stop-then-reply-once pattern as completion.
                    // The result here is a quoted JavaScript string literal, so the page receives
                    // the message as text.
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    if (reportProgressResult >= 0) {
                        String resultString = String.format(Locale.US, "\"CProxy: multi_precache failed::Download failed\"");
                        registerCallback(reportProgressResult, resultString);
                        reportProgressResult = -1;
                    }
                } else if (fileSizeTotal == -3) {
                    // Extract failure mirrors the download-failure branch and differs only in the
                    // message text.
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    if (reportProgressResult >= 0) {
                        String resultString = String.format(Locale.US, "\"CProxy: multi_precache failed::Extract bundle failed\"");
                        registerCallback(reportProgressResult, resultString);
                        reportProgressResult = -1;
                    }
                }
            }
        
        };
        // java.util.Timer.schedule(task, delay, period) runs the first tick after 120 ms and then
        // repeats with a fixed 370 ms delay. It continues until a terminal state or the next
        // reportProgressDownload cancels it.
        downloadTimer.schedule(timerTask, 120L, 370L);
    } 

    /**
     * Entry point for commands from the page. The text holds one or more lines, each of the form
     * "name{json-args}". For example, "redrawWebView{}\nplayVideo{\"file\":\"op\",\"callback\":3}"
     * runs two commands in that order. Parsing and every handler run on mHandler's thread,
     * whatever thread called this method. Results are never returned from here; handlers queue
     * them with registerCallback under the callback id the page supplied.
     */
    public void dispatchNativeFunctions(final String commands)
    {
        // mHandler was created with the no-argument constructor during field initialization. It
        // therefore posts to the Looper of the thread that constructed this client.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // String.split drops trailing empty strings, so a final newline adds no command.
                // An empty line elsewhere, or any line without '{', makes indexOf return -1 and
                // substring throw, which ends the processing of the remaining lines in this batch.
                for (String command: commands.split("\n"))
                {
                    String name;
                    // The name is everything before the first '{'. The argument JSON, parsed later
                    // by getArgsAsMap or getArgsAsJSON, starts at that same brace.
                    name = command.substring(0, command.indexOf("{"));
                    if (name.equals("exitApplication"))
                    {                   
                        // Only the exact text "true" asks for confirmation; "TRUE" or 1 do not. If
                        // the args cannot be parsed, the map is empty and get returns null, so the
                        // equals call has no string to run on.
                        Map<String, String> argsMap = getArgsAsMap(command);
                        boolean doConfirm = argsMap.get("doConfirm").equals("true");
                        // The false second argument is the only difference from finishApplication,
                        // which passes true with the same doConfirm handling.
                        appController.exitApplication(doConfirm, false);
                    }
                    else
                    if (name.equals("progressDownloadInit"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        // Progress ticks go to this callback, and the one-time final result goes
                        // to whatever registerProgressDownload stored. Integer.parseInt throws
                        // NumberFormatException on a missing or non-numeric callback; the same
                        // holds for every handler below that parses one.
                        reportProgressDownload(Integer.parseInt(argsMap.get("callback")));
                    }
                    else
                    if (name.equals("registerProgressDownload"))
                    {                           
                        Map<String, String> argsMap = getArgsAsMap(command);
                        // Only stores the id, which takes effect at the next terminal tick of the
                        // poller. It can therefore arrive before or after progressDownloadInit,
                        // and a later registration overwrites an earlier one.
                        reportProgressResult = Integer.parseInt(argsMap.get("callback"));                       
                    }
                    else
                    if (name.equals("forceLoadPath"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String url = argsMap.get("path");
                        // The page sends a server-relative path, and makeGameServerURL turns it
                        // into the full URL that is loaded.
                        url = AppConfig.makeGameServerURL(url);
                        // WebView.clearCache(true) also removes the disk cache. Doing it before
                        // loadUrl makes the page load again without cached resources.
                        mWebView.clearCache(true);                        
                        mWebView.loadUrl(url);
                    }
                    else
                    if (name.equals("redrawWebView"))
                    {
                        // invalidate only schedules a redraw of the WebView; it does not reload
                        // any content.
                        mWebView.invalidate();
                    }
                    else
                    if (name.equals("setRalnevanButtonVisible"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        // Same exact-text rule as doConfirm: any value other than "true" hides the
                        // button. When shown, the button is always placed in the TOP_RIGHT corner.
                        boolean visible = argsMap.get("visible").equals("true");
                        
                        if (visible) {
                            mGameViewController.showRalnevanButton(GameViewController.CornerType.TOP_RIGHT);
                        } else {
                            mGameViewController.hideRalnevanButton();
                        }
                    }    
                    else if (name.equals("hideBalanceButton"))
                    {                           
                        mGameViewController.hideBalanceButton();
                    }        
                    else if (name.equals("playVideo"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);

                        // Parsed before the file lookup so that the not-found reply and the
                        // completion Runnable both use the same id.
                        int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // get video path
                        String videoPath = null;
                        // isLegacy stays true when the video comes from the native cache. It
                        // becomes false only when the APK asset can be opened.
                        boolean isLegacy = true;
                        // Example: file "op" becomes "Content/lang/video/op.m4v" in the assets, or
                        // "/Content/lang/video/op.m4v" when looked up in the cache.
                        String videoFile = "Content/lang/video/" + argsMap.get("file") + ".m4v";
                        // openFd serves only as an existence check here. The descriptor is closed
                        // at once because playback receives the path, not the descriptor.
                        try {
                            // can play it?
                            AssetFileDescriptor fd = appController.getAssets().openFd(videoFile);
                            fd.close();
                            videoPath = videoFile;  // Specify the APK path
                            isLegacy = false;
                        } catch (IOException e) {
                            // Any IOException from openFd falls back to the cache. An empty
                            // returned path means neither source has the file, so the page gets
                            // {"fileNotExist":true} and no playback starts.
                            videoPath = getCachedFilePath("/" + videoFile); // Specify the CProxy path
                            if (videoPath.length() == 0) {
                                videoPath = null;
                                registerCallback(callbackID, "{\"fileNotExist\":true}");
                            }
                        } catch (Exception e) {
                            // Any other exception ends this command without a reply to callbackID.
                            e.printStackTrace();
                            videoPath = null;
                        }
                        
                        if (videoPath != null) {
                            // Is setting of volume exist?
                            String param = argsMap.get("volume");
                            // Volume is optional. When present it must parse as a float, and it is
                            // applied before playback starts.
                            if (param != null) {
                                float v = Float.parseFloat(param);
                                videoViewController.setVolume(v);
                            }

                            // Starts at offset 0. The Runnable replies {} to callbackID; on the
                            // successful path this is the only reply the page receives.
                            videoViewController.playFromWebView(videoPath, isLegacy, 0, new Runnable() {
                                @Override public void run() {
                                    registerCallback(callbackID, "{}");
                                }
                            });
                        }
                    }
                    else if (name.equals("stopVideo"))
                    {
                        videoViewController.stop();
                    }
                    else if (name.equals("pauseVideo"))
                    {
                        videoViewController.pauseFromWebview();
                    }
                    else if (name.equals("resumeVideo"))
                    {
                        videoViewController.replayFromWebview();
                    }
                    else if (name.equals("canOpenExternalURL"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String url = argsMap.get("url");
                        int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // The answer is produced by appController with callbackID, so this handler
                        // queues nothing itself.
                        appController.canOpenExternalURL(url, callbackID);
                    }
                    else if (name.equals("openExternalURL"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String url = argsMap.get("url");
                        appController.openExternalURL(url);
                    }
                    else if (name.equals("syncPersistentCookie"))
                    {
                        // Persists cookies through PersistentCookie; no reply is sent.
                        PersistentCookie.saveCookies();
                    } 
                    else if (name.equals("ralnevanLogin")) {
                        // Login flags are cleared before anything else, so even a command without
                        // a path or callback resets them.
                        PlatformProxyUtil.clearLoginFlags();
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String path = argsMap.get("path");
                        // Without a path, tryLogin receives the empty string as its target.
                        String urlString = "";
                        if (path != null && !path.isEmpty()) {
                            urlString = AppConfig.makeGameServerURL(path);
                        }
                        String callbackStr = argsMap.get("callback");
                        // The callback is optional here. When present it is stored in
                        // PlatformProxyUtil.LoginCallbackId for other code to answer; when absent,
                        // the previous value stays in place.
                        if (callbackStr != null) {
                            PlatformProxyUtil.LoginCallbackId = Integer.parseInt(callbackStr);
                        }
                        // Order matters here: the long-lived session is cleared before tryLogin
                        // starts.
                        DotLoginSession.clearLongLivedSession();
                        DotLoginSession.tryLogin(appController, urlString);
                    }
                    else if (name.equals("ralnevanLogout"))
                    {
                        DotLoginSession.tryLogout(appController);
                    }
                    else if (name.equals("clearMemoryCache"))
                    {
                        mWebView.clearCache(true);
                    }
                    else if (name.equals("setPasteboard"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);      
                        String text = argsMap.get("text");                  
                        // Uses the android.text ClipboardManager API to set plain text. A missing
                        // text key passes null to setText.
                        ClipboardManager cm = (ClipboardManager)appController.getSystemService(appController.CLIPBOARD_SERVICE); 
                        cm.setText(text);
                    }
                    else if (name.equals("checkInstalled"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);                        
                        String packageName1 = argsMap.get("packageName1");
                        String packageName2 = argsMap.get("packageName2");
                        // Both package names and callbackID are passed to appController, which
                        // sends the reply.
                        int callbackID = Integer.parseInt(argsMap.get("callback"));
                        appController.checkInstalled(packageName1, packageName2, callbackID);
                    }
                    else if (name.equals("intentShare"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String text = argsMap.get("text");
                        String packageName = argsMap.get("packageName");
                        appController.intentShare(text, packageName);
                    }
                    else if (name.equals("executeUserUpgrade"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // PlatformProxyUtil sends the reply under callbackID; nothing is queued
                        // here.
                        PlatformProxyUtil.executeUserUpgrade(appController, callbackID);                       
                    }
                    else if (name.equals("peopleGetCurrentUser"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        int callbackID = Integer.parseInt(argsMap.get("callback"));
                        PlatformProxyUtil.peopleGetCurrentUser(appController, callbackID);                       
                    }
                    else if (name.equals("callLocalNotification"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String text = argsMap.get("text");
                        String title = argsMap.get("title");
                        String message = argsMap.get("message");
                        // All the numeric keys are required. time is parsed as a double and
                        // truncated toward zero, so "12345.9" becomes 12345. The two remove flags
                        // are true only for the text "true", in any case.
                        int badgeNumber = Integer.parseInt(argsMap.get("badgeNumber"));                       
                        int id = Integer.parseInt(argsMap.get("id"));
                        long time = (long)Double.parseDouble(argsMap.get("time"));
                        boolean isRemoveNotify = Boolean.parseBoolean(argsMap.get("isRemoveNotify"));
                        boolean isRemoveAllNotify = Boolean.parseBoolean(argsMap.get("isRemoveAllNotify"));
                        LocalNotificationReceiver.callLocalNotification(appController, time, id, text, title, message, badgeNumber, isRemoveNotify, isRemoveAllNotify);
                    }
                    else if (name.equals("cancelLocalNotification"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        int id = Integer.parseInt(argsMap.get("id"));
                        LocalNotificationReceiver.cancelLocalNotification(appController, id);
                    }
                    else if (name.equals("setIconBadgeNumber"))
                    {
                        // Unsopported option on Android platform.
                    }
                    else if (name.equals("getRemoteNotificationsEnabled"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // Only the boolean onSuccess overload and onError send a reply. The
                        // no-argument onSuccess is empty, so if the platform invokes that one, the
                        // page gets no answer.
                        PlatformProxy.getRemoteNotificationsEnabled(new PlatformSuccessCallback() {
                           @Override public void onSuccess() {}
                           @Override public void onSuccess(boolean enable) {
                               call(true, enable);
                           }
                           @Override public void onError(PlatformError e) {
                               if(Log.isShowDebugLog()) {
                                   Log.w(TAG, "getRemoteNotificationsEnabled error" + e.getDescription());
                               }
                               call(false, false);
                           }
                           private void call(boolean success, boolean enable) {
                               // Example: a successful query that finds notifications enabled
                               // gives {"success":true, "enabled":true}. An error always reports
                               // enabled as false.
                               final String result = String.format(Locale.US, "{\"success\":%b, \"enabled\":%b}", success, enable);
                               registerCallback(callbackID, result);
                           }
                        });
                    }
                    else if (name.equals("setRemoteNotificationsEnabled"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        // Boolean.parseBoolean turns anything other than "true" (in any case),
                        // including a missing key, into false. A missing enabled key therefore
                        // requests disabling.
                        final Boolean enable = Boolean.parseBoolean(argsMap.get("enabled"));
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        PlatformProxy.setRemoteNotificationsEnabled(enable, new PlatformSuccessCallback() {
                            @Override public void onSuccess() {
                                call(true);
                            }
                            @Override public void onError(PlatformError e) {
                                if(Log.isShowDebugLog()) {
                                    Log.w(TAG, "setRemoteNotificationsEnabled error" + e.getDescription());
                                }
                                call(false);
                            }
                            private void call(boolean success) {
                                String result = String.format(Locale.US, "{\"success\":%b}", success);
                                registerCallback(callbackID, result);
                            }
                        });
                    }
                    else if (name.equals("showBalanceButton"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        if (Log.isShowDebugLog()) {
                            Log.i("ShowBalanceButton", "input" + argsMap.toString());
                        }
                        // left, top, width and height are all required integers and are passed
                        // together in one WGFViewRect.
                        int left = Integer.parseInt(argsMap.get("left"));
                        int top = Integer.parseInt(argsMap.get("top"));
                        int width = Integer.parseInt(argsMap.get("width"));
                        int height = Integer.parseInt(argsMap.get("height"));
                        
                        mGameViewController.showBalanceButton(new WGFViewRect(left, top, width, height));
                    }          
                    else if (name.equals("purchaseItem"))
                    {
                        // Starts the purchase flow. A fresh HTTP client is stored in the client
                        // field, which both createTransaction and closeTransaction read. A second
                        // purchaseItem started before the first finishes therefore replaces the
                        // client.
                        Map<String, String> argsMap = getArgsAsMap(command);
                        
                        //-- Create client
                        client = NetworkUtil.createAsyncHttpClientWithBasicAuth(appController);
                        
                        // The mask added here is removed by notifyComplete, together with
                        // dismissing the dialog.
                        appController.getGameViewController().addMaskView();
                        
                        //-- Create dialog
                        if (mDialog==null) {
                            // mDialog is created only once and then reused. setCancelable(false)
                            // stops the user from dismissing it while the requests run.
                            mDialog = new ProgressDialog(appController);
                            mDialog.setCancelable(false);
                        }
                        mDialog.setMessage("Creating transaction...");
                        mDialog.show();

                        // This callback id is passed through every step of the flow down to
                        // notifyComplete.
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        if (!NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
                            // Without a network the flow ends here. notifyError dismisses the
                            // dialog, removes the mask and replies with
                            // ERROR_CODE_PURCHASING_FAILED.
                            notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "network connection is unavailable"), callbackID);
                        } else {
                            String billingURL = argsMap.get("create_transaction_path");
                            // Both transaction paths are server-relative and are expanded here.
                            // The close URL is carried along until closeTransaction uses it.
                            billingURL = AppConfig.makeGameServerURL(billingURL);
                            String closeTransactionURL = argsMap.get("close_transaction_path");
                            closeTransactionURL = AppConfig.makeGameServerURL(closeTransactionURL);

                            String billingParams = argsMap.get("billing_params");
                            // billing_params arrives URL-encoded and is decoded once. For example,
                            // "%7B%22id%22%3A1%7D" becomes {"id":1}, and "+" becomes a space. The
                            // decoded text is what both server requests send as itemData.
                            billingParams = URLDecoder.decode(billingParams);

                            String httpMethod = argsMap.get("method");
                            if (Log.isShowDebugLog()) Log.i("PurchaseItemCommand", "execute PurchaseItemCommand");
                            
                            // Only the exact text "POST" selects POST; "post" or any other value
                            // gives GET. The choice is kept in a field because closeTransaction
                            // reads it later.
                            mRequestHttpMethod = (httpMethod.equals("POST")) ? "POST" : "GET";

                            createTransaction(billingURL, closeTransactionURL, billingParams, callbackID);
                        }
                    }
                    else if (name.equals("getBalance"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        if (!NetworkUtil.isNetworkConnectedOrConnecting(appController)) {
                            // When offline, the reply is sent without calling the platform, using
                            // a fixed reason text.
                            registerCallback(callbackID, "{ \"success\":false,\"reason\":\"Couldn't start a game, network unstable.\"}");
                        } else {
                            PlatformProxy.getBalance(new PlatformSuccessCallback() {
                               @Override public void onSuccess() {}
                               @Override public void onSuccess(int balance) {
                                  // The balance is sent as a JSON string; a balance of 120 gives {
                                  // "success":true,"balance":"120"}.
                                  String result = "{ \"success\":true,\"balance\":\"" + balance + "\"}";
                                  registerCallback(callbackID, result);
                               }
                               @Override public void onError(PlatformError e) {
                                  // JSONObject.quote adds the surrounding quotes and escapes the
                                  // description, so quotes or backslashes in it still leave valid
                                  // JSON.
                                  String result = "{ \"success\":false,\"reason\":" + JSONObject.quote(e.getDescription()) + "}";
                                  registerCallback(callbackID, result);
                               }
                            });
                        }
                    }
                    else if (name.equals("showBalanceLabel"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        if (Log.isShowDebugLog()) {
                            Log.i("ShowBalanceButton", "input" + argsMap.toString());
                        }

                        // Same rectangle as showBalanceButton, plus four required color components
                        // and an align string that is passed through unchanged (null when absent).
                        int left = Integer.parseInt(argsMap.get("left"));
                        int top = Integer.parseInt(argsMap.get("top"));
                        int width = Integer.parseInt(argsMap.get("width"));
                        int height = Integer.parseInt(argsMap.get("height"));
                        int alpha = Integer.parseInt(argsMap.get("alpha"));
                        int red = Integer.parseInt(argsMap.get("red"));
                        int green = Integer.parseInt(argsMap.get("green"));
                        int blue = Integer.parseInt(argsMap.get("blue"));
                        String align= argsMap.get("align");

                        mGameViewController.showBalanceLabel(new WGFViewRect(left, top, width, height), alpha, red, green, blue, align);
                    }
                    else if (name.equals("hideBalanceLabel"))
                    {                           
                        mGameViewController.hideBalanceLabel();
                    }        
                    else if (name.equals("openBankDialog"))
                    {        
                        mGameViewController.openBankDialog();
                    }
                    else
                        if(name.equals("ralnevanContact")){
                        PlatformProxy.platformContact();
                    }
                    else
                        if(name.equals("ralnevanLegal")){
                        PlatformProxy.platformLegal();
                    } 
                    else
                        if(name.equals("ralnevanProfile")){
                        // The profile opens only after the current user arrives. No reply is
                        // queued on any path, and the no-argument onSuccess does nothing.
                        PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
                           @Override public void onSuccess(PlatformUser user) {                            
                               PlatformProxy.openUserProfile(appController,
                                  user.getId(), new PlatformSuccessCallback() {
                                @Override public void onSuccess() {}
                              });
                           }
                           @Override public void onSuccess() {}
                        });
                    }
                    else if (name.equals("showCommunity"))
                    { 
                        PlatformProxy.showCommunity(appController, new PlatformSuccessCallback() {
                           @Override public void onSuccess() {}
                        });
                    }
                    else if (name.equals("clientInfo"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));

                        //VersionInfo

                        // isUse16_9 is always false on Android
                        Map<String, String> clientVerMap = ClientInfo.getClientVersion(appController);
                        // Values are joined as raw text, so they must not contain quotes. Example:
                        // market code X, login true, sdk 1.0, code 12 and name 1.2 give {
                        // "marketCode":"X","login":true, "isUse16_9":false, "sdkVer":"1.0",
                        // "verCode":"12", "verName":"1.2"}. Logined is the one value inserted
                        // without quotes.
                        String resultString = "{ \"marketCode\":\"" + PlatformProxy.getMarketCode() + "\","
                                            + "\"login\"" + ":" + PlatformProxyUtil.Logined + ", "
                                            + "\"isUse16_9\":" + false + ", "
                                            + "\"sdkVer\":\"" + PlatformProxy.getSdkVersion() + "\", "
                                            + "\"verCode\":\""+ clientVerMap.get("versionCode") +"\", "
                                            + "\"verName\":\"" + clientVerMap.get("versionName") + "\"}";
                        registerCallback(callbackID, resultString);
                    }
                    else if (name.equals("setIsEnableTouchEvent"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        Boolean isEnableTouchEvent = Boolean.parseBoolean(argsMap.get("isEnable"));
                        // The flag is applied on the Java side first. The Runnable queued below
                        // then gives native code the whole command text, including its name.
                        mGLView.setIsEnableTouchEvent(isEnableTouchEvent);

                        // Also pass the command on to the native side
                        mGLView.queueEvent(new Runnable() {
                            @Override public void run() {
                                // callFromJavaScript receives the full line, for example
                                // setIsEnableTouchEvent{"isEnable":"true"}. Any non-empty string
                                // it returns is recorded with DotCrittercism.leaveBreadcrumb and
                                // is not sent to the page.
                                String resultString = callFromJavaScript(command);
                                if (resultString != null && !resultString.isEmpty()) {
                                    DotCrittercism.leaveBreadcrumb(resultString);
                                }
                            }
                        });
                    }
                    else if (name.equals("easylogin"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String callback = argsMap.get("callback");
                        // The flag is set before either branch, so it is true even when the path
                        // branch skips the platform call.
                        PlatformProxyUtil.EasyLogin = true;
                        final int callbackID;
                        if (callback != null) {
                            callbackID = Integer.parseInt(callback);
                        } else {
                            // A missing callback defaults to id 0, so the replies in the input
                            // branch then go to callback 0.
                            callbackID = 0;
                        }

                        String pathStr = argsMap.get("path");                        
                        // With a path, login completes directly against that URL and nothing is
                        // sent to callbackID. Without one, the platform receives nickname,
                        // birthday and gender, and gender must parse as an integer.
                        if (pathStr != null && !pathStr.isEmpty()) {
                            String urlStr = AppConfig.makeGameServerURL(pathStr);
                            DotLoginSession.onLoginComplete(appController, urlStr);
                        } else {
                            PlatformProxy.easyLoginInput(
                                argsMap.get("nickname"),
                                argsMap.get("birthday"),
                                Integer.parseInt(argsMap.get("gender")),
                                new PlatformSuccessCallback() {
                                    @Override public void onSuccess(String response) {
                                        // response is spliced in as raw member text. A response of
                                        // "uid":"7" gives { "success":true,"uid":"7"}. After the
                                        // reply is queued, tryLogin starts with an empty URL.
                                        String resultString = "{ \"success\":true," + response+ "}";
                                        registerCallback(callbackID, resultString);
                                        DotLoginSession.tryLogin(appController, "");
                                    }
                                    @Override public void onSuccess() {
                                        // The no-argument onSuccess is reported to the page as a
                                        // failure.
                                        registerCallback(callbackID, "{ \"success\":false}");
                                    }
                                    @Override public void onError(PlatformError e) {
                                        String result = "{ \"success\":false,\"reason\":" + JSONObject.quote(e.getDescription()) + "}";
                                        registerCallback(callbackID, result);
                                    }
                                });
                        }
                    }
                    else if (name.equals("showGameView"))
                    {
                        appController.hideAndUnloadGameSplash();
                    }
                    else if (name.equals("setRemoteDebugLog"))
                    {
                        // Switches debug logging to remote output; no arguments are read.
                        Log.setDebugLogFlag(Log.printLocation.printLog_Remote);
                    }
                    else if (name.equals("sendAdCustomEvent"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final String eventID = argsMap.get("eventID");
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        PlatformProxy.sendAdCustomEvent(eventID, new PlatformSuccessCallback() {
                            @Override public void onSuccess() {
                                call(true);
                            }
                            @Override public void onError(PlatformError e) {
                                if(Log.isShowDebugLog()) {
                                    Log.w(TAG, "sendAdCustomEvent error:" + e.getDescription());
                                }
                                call(false);
                            }
                            private void call(boolean success) {
                                // eventID is quoted with JSONObject.quote, so an id ev1 gives
                                // {"success":true, "eventID":"ev1"}, and any special characters in
                                // it are escaped.
                                String resultString = String.format(Locale.US, "{\"success\":%b, \"eventID\":%s}", success, JSONObject.quote(eventID));
                                registerCallback(callbackID, resultString);
                            }
                        });
                    }
                    else if (name.equals("showAdIconListView"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        // frameID and callback must be integers; position is passed to the
                        // platform as text.
                        final int frameID = Integer.parseInt(argsMap.get("frameID"));
                        final String position = argsMap.get("position");
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        PlatformProxy.showAdIconListView(appController,frameID,position, new PlatformSuccessCallback() {
                            @Override public void onSuccess() {
                                call(true);
                            }
                            @Override public void onError(PlatformError e) {
                                if(Log.isShowDebugLog()) {
                                    Log.w(TAG, "sendAdIconListView error:" + e.getDescription());
                                }
                                call(false);
                            }
                            private void call(boolean success) {
                                String resultString = String.format(Locale.US, "{\"success\":%b}", success);
                                registerCallback(callbackID, resultString);
                            }
                        });
                    }
                    else if (name.equals("hideAdIconListView"))
                    {
                        PlatformProxy.hideAdIconListView(appController);
                    }
                    else if (name.equals("showAdPopupDialog"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int frameID = Integer.parseInt(argsMap.get("frameID"));
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        PlatformProxy.showAdPopupDialog(appController, frameID, new PlatformSuccessCallback() {
                            @Override public void onSuccess() {
                                call(true);
                            }
                            @Override public void onError(PlatformError e) {
                                if(Log.isShowDebugLog()) {
                                    Log.w(TAG, "sendAdPopupDialog error:" + e.getDescription());
                                }
                                call(false);
                            }
                            private void call(boolean success) {
                                String resultString = String.format(Locale.US, "{\"success\":%b}", success);
                                registerCallback(callbackID, resultString);
                            }
                        });
                    }
                    else if (name.equals("showAdOfferwall"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int frameID = Integer.parseInt(argsMap.get("frameID"));
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        final String title = argsMap.get("title");
                        final String networkError = argsMap.get("networkError");
                        final String defaultError = argsMap.get("defaultError");
                        // The three text fields are passed to the platform unchanged, or as null
                        // when absent.
                        PlatformProxy.showAdOfferwall(appController, frameID, title, networkError, defaultError, new PlatformSuccessCallback() {
                            @Override public void onSuccess() {
                                call(true);
                            }
                            @Override public void onError(PlatformError e) {
                                if(Log.isShowDebugLog()) {
                                    Log.w(TAG, "sendAdOfferwall error:" + e.getDescription());
                                }
                                call(false);
                            }
                            private void call(boolean success) {
                                String resultString = String.format(Locale.US, "{\"success\":%b}", success);
                                registerCallback(callbackID, resultString);
                            }
                        });
                    }
                    else if (name.equals("websocket"))
                    {
                        JSONObject jsonObject;
                        try {
                            // The whole args object, not a flattened map, goes to wsBridge, so
                            // nested values keep their structure. A JSONException only prints a
                            // stack trace, and nothing is replied here.
                            jsonObject = getArgsAsJSON(command);
                            wsBridge.parse(jsonObject);
                        } catch (JSONException e) {                     
                            e.printStackTrace();
                        }
                    }                  
                    else if (name.equals("setRalnevanDashboardListener"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        // All three ids are required and parsed before the listener is installed.
                        final int onOpenCallbackID = Integer.parseInt(argsMap.get("onOpenCallback"));
                        final int onDismissCallbackID = Integer.parseInt(argsMap.get("onDismissCallback"));
                        final int onErrorCallbackID = Integer.parseInt(argsMap.get("onErrorCallback"));
                            PlatformProxy.setPlatformDashboardListener(new PlatformDashboardListener() {
                                @Override
                                public void onReceiveDashboardOpen() {
                                    // Open and dismiss events each reply {} to their own callback.
                                    // This happens for every event while the listener is
                                    // installed, so one id can be answered many times.
                                    registerCallback(onOpenCallbackID, "{}");
                                }
                                
                                @Override
                                public void onReceiveDashboardDismiss() {
                                    registerCallback(onDismissCallbackID, "{}");
                                }
                            }, new PlatformSuccessCallback() {
                                @Override public void onError(PlatformError e) {
                                    if(Log.isShowDebugLog()) {
                                        Log.w(TAG, "addPlatformDashboardListener: " + e.getDescription());
                                    }
                                    // The flag marks failure: true on error and false on success,
                                    // both sent to onErrorCallbackID. A successful install queues
                                    // callCallback(id, {"error":false});.
                                    call(true);
                                }

                                @Override public void onSuccess() {
                                    call(false);
                                }

                                private void call(boolean error) {
                                    String resultString = String.format(Locale.US, "{\"error\":%b}", error);
                                    registerCallback(onErrorCallbackID, resultString);
                                }
                            });                 
                        }
                    else if (name.equals("resetRalnevanDashboardListener"))
                    {
                        PlatformProxy.resetPlatformDashboardListener();
                    }
                    else if (name.equals("postToSocialService"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final String service = argsMap.get("service");
                        final String text = argsMap.get("text");
                        final String url = argsMap.get("url");
                        final String imageURL = argsMap.get("imageURL");
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // Only "twitter" is handled. Any other service value gets no reply.
                        if (service.equals("twitter")) {
                            TwitterBridge.showTweetDialog(appController, text, url, imageURL, new TwitterBridge.DialogCallback() {
                                @Override public void onSuccess() {
                                    call(true, 0);
                                }
                                @Override public void onError() {
                                    call(false, 2);
                                }
                                @Override public void onCanceled() {
                                    call(false, 1);
                                }
                                // errorCode 0 means success and is left out of the reply. Success
                                // gives {"done":true}, a cancel gives {"done":false,
                                // "errorCode":1}, and an error gives {"done":false,
                                // "errorCode":2}.
                                private void call(boolean done, int errorCode) {
                                    String resultString = String.format(Locale.US, "{\"done\":%b}", done);
                                    if (errorCode != 0) {
                                        resultString = String.format(Locale.US, "{\"done\":%b, \"errorCode\":%d}", done, errorCode);
                                    }
                                    registerCallback(callbackID, resultString);
                                }
                            });
                        }
                    }
                    else if (name.equals("storeTwitterAccessToken"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // A stored token skips authorization, and success is replied at once.
                        if (twitterBridge.hasAccessToken()) {
                            registerCallback(callbackID, "{\"success\":true}");
                        } else {
                            twitterBridge.authorize(new TwitterBridge.Callback() {
                                @Override public void onSuccess() {
                                    call(true);
                                }
                                @Override public void onError() {
                                    call(false);
                                }
                                private void call(boolean success) {
                                    String resultString = String.format(Locale.US, "{\"success\":%b}", success);
                                    registerCallback(callbackID, resultString);
                                }
                            });
                        }
                    }
                    else if (name.equals("clearTwitterAccessToken"))
                    {
                        twitterBridge.clearAccessToken();
                    }
                    else if (name.equals("hasTwitterAccessToken"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        String resultString = String.format(Locale.US, "{\"hasToken\":%b}", twitterBridge.hasAccessToken());
                        registerCallback(callbackID, resultString);
                    }
                    else if (name.equals("getTwitterScreenName"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        
                        twitterBridge.getAccountName(new TwitterBridge.CallbackWithArgs(){
                            // A reply is sent only when the first element is a String; any other
                            // type leaves the callback unanswered. The name is quoted with
                            // JSONObject.quote, giving for example {"success":true, "name":"abc"}.
                            // Errors send an empty name.
                            @Override public void onSuccess(Object... array) {
                                String result = "";
                                if(array[0] instanceof String)
                                {
                                    result = (String)array[0];
                                    call(true, result);
                                }
                            }
                            @Override public void onError(Object... array) {
                                call(false, "");
                            }
                            
                            private void call(Boolean success, String accountName) {
                                String resultString = String.format(Locale.US, "{\"success\":%b, \"name\":%s}", success, JSONObject.quote(accountName));
                                registerCallback(callbackID, resultString);
                            }
                        });
                    }                    
                    else
                    if (name.equals("signInGPGService"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // All three paths answer with isConnected. The no-argument success counts
                        // as connected, and onError counts as not connected.
                        googleGameBridge.signIn(appController, new PlatformSuccessCallback() {
                            @Override public void onSuccess() {
                                registerCallback(callbackID, "{ \"isConnected\":true}");
                            }
                            @Override public void onSuccess(boolean isConnected) {
                                String resultString = (isConnected) ? "{ \"isConnected\":true}"
                                                                        : "{ \"isConnected\":false}";
                                registerCallback(callbackID, resultString);
                            }
                            @Override public void onError(PlatformError e) {
                                registerCallback(callbackID, "{ \"isConnected\":false}");
                            }              
                        });                    
                    }                  
                    else if (name.equals("signOutGPGService"))
                    { 
                        googleGameBridge.signOutFromGPG();                    
                    }                   
                    else if (name.equals("isConnectedGPGService"))
                    {                                       
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        String resultString = (googleGameBridge.isConnected()) ? "{ \"isConnected\":true}"
                                                                                : "{ \"isConnected\":false}";
                        registerCallback(callbackID, resultString);
                    }                   
                    else if (name.equals("openAchievementUIGPGService"))
                    {                                       
                        googleGameBridge.openAchievementUI(appController);
                    }                  
                    else if (name.equals("unlockAchievementGPGService"))
                    {                                       
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String achievementId = argsMap.get("id");
                        googleGameBridge.unlockAchievement(appController, achievementId);
                    }                   
                    else if (name.equals("incrementAchievementGPGService"))
                    {                                       
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String achievementId = argsMap.get("id");
                        int numSteps = Integer.parseInt(argsMap.get("numSteps"));
                        googleGameBridge.incrementAchievement(appController, achievementId, numSteps);
                    }                     
                    else if (name.equals("openAllLeaderboardsUIGPGService"))
                    {                                       
                        googleGameBridge.openAllLeaderboardsUI(appController);
                    }                    
                    else if (name.equals("openLeaderboardUIGPGService"))
                    {                                       
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String leaderboardId = argsMap.get("id");
                        googleGameBridge.openLeaderboardUI(appController, leaderboardId);
                    }                   
                    else if (name.equals("submitScoreGPGService"))
                    {                                       
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String id = argsMap.get("id");
                        int score = Integer.parseInt(argsMap.get("score"));                        
                        googleGameBridge.submitScore(id, score);
                    }
                    else if (name.equals("getRemoteNotificationLog"))
                    {                                       
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        String resultString = null;
                        // status is wrapped in quotes, and extras is inserted raw, so extras must
                        // already be JSON text. Status opened with extras {"k":1} gives
                        // {"status":"opened", "extras":{"k":1}}. The info is cleared after it is
                        // read, so a second request replies callCallback(id, null).
                        if (appController.getRemoteNotificationInfo() != null) {
                            String status = appController.getRemoteNotificationInfo().status;
                            String extras = appController.getRemoteNotificationInfo().extras;
                            resultString = String.format(Locale.US, "{\"status\":\"%s\", \"extras\":%s}", status, extras);
                            appController.clearRemoteNotificationInfo();
                        }                        
                        registerCallback(callbackID, resultString);
                    }
                    else if (name.equals("sendCreateEvent"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String category = argsMap.get("category");
                        String action = argsMap.get("action");
                        String label = argsMap.get("label");
                        // value must be an integer; category, action and label are passed through
                        // as text.
                        int value = Integer.parseInt(argsMap.get("value"));
                        GASDKBridge.sendCreateEvent(category, action, label, value);
                    }
                    else if (name.equals("sendScreenName"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String screenName = argsMap.get("name");                        
                        GASDKBridge.sendScreenName(screenName);
                    }
                    else if (name.equals("webViewInfo"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // progress is sent as a JSON string and callState is inserted raw. A
                        // progress of 100 gives "progress":"100".
                        String resultString = "{ " + 
                            "\"progress\":\"" + appController.getWebViewProgress() + "\"" +
                            ",\"callState\":" + appController.getCallState() + "}";
                        registerCallback(callbackID, resultString);
                    }
                    else if (name.equals("setSampleRate"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String rate = argsMap.get("rate");      
                        // rate is required. Float.parseFloat throws NullPointerException for a
                        // missing value and NumberFormatException for non-numeric text.
                        float rateValue = Float.parseFloat(rate);
                        GASDKBridge.setSampleRate(rateValue);                        
                    }
                    else if (name.equals("isNetworkEnable"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        String resultString = (NetworkUtil.isNetworkConnectedOrConnecting(appController)) ?
                                                    "{ \"isConnected\":true}" : "{ \"isConnected\":false}";  
                        registerCallback(callbackID, resultString);
                    }
                    else if (name.equals("finishApplication"))
                    {                   
                        Map<String, String> argsMap = getArgsAsMap(command);
                        boolean doConfirm = argsMap.get("doConfirm").equals("true");
                        // Identical to exitApplication except that the second argument is true.
                        appController.exitApplication(doConfirm, true);
                    }
                    else if (name.equals("openPlayerInviter"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String message = argsMap.get("message");
                        String imageURL = argsMap.get("imageUrl");
                        final int onInviteSentCallbackID = Integer.parseInt(argsMap.get("onInvitedCallBack"));
                        final int onDismissCallbackID = Integer.parseInt(argsMap.get("onDismissCallback"));
                        PlatformProxy.openPlayerInviter(message, imageURL, new PlatformSuccessCallback() {
                            @Override public void onInviteSent(List<String> invitedIds) {
                                // Ids are joined with "," between quotes and wrapped once, so ids
                                // a and b give { "invitedIds":["a","b"]}. The ids themselves are
                                // not escaped.
                                StringBuilder builder = new StringBuilder();
                                for (String id : invitedIds) {
                                    if (builder.length() > 0) builder.append("\",\"");
                                    builder.append(id);
                                }
                                String result = "{ \"invitedIds\":[\"" + builder.toString() + "\"]}";
                                registerCallback(onInviteSentCallbackID, result);
                            }
                            @Override public void onDismiss() {
                                registerCallback(onDismissCallbackID, "{}");
                            }
                        });
                    }
                    else if (name.equals("userInfo"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // Same call as peopleGetCurrentUser; the two command names share one
                        // implementation and both leave the reply to PlatformProxyUtil.
                        PlatformProxyUtil.peopleGetCurrentUser(appController, callbackID);
                    }
                    else if (name.equals("openInternalWebBrowser"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        String url = argsMap.get("url");
                        appController.showWebBrowser(url);
                    } 
                    else if (name.equals("getUrlSchemeLog"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        Dot.UrlschemeInfo info = appController.getUrlschemeInfo();
                        String resultString = null;
                        // The query is inserted raw, so it must be JSON text. Missing info or an
                        // empty query replies callCallback(id, null).
                        if (info != null && 
                            !TextUtils.isEmpty(info.query)) {
                            resultString = String.format(Locale.US, "{\"query\":%s}", info.query);
                        }
                        registerCallback(callbackID, resultString);
                    }
                    else if (name.equals("getHardwareAccelerationSetting"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        final int callbackID = Integer.parseInt(argsMap.get("callback"));
                        // isEnabled is whatever getHardwareAccelerationSetting returns, inserted
                        // without quotes.
                        String resultString = "{ " +
                            "\"isEnabled\":" + appController.getHardwareAccelerationSetting() + "}";
                        registerCallback(callbackID, resultString);
                    }
                    else if (name.equals("setHardwareAccelerationSetting"))
                    {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        // Anything other than "true" (in any case) disables the setting, including
                        // a missing key.
                        Boolean isEnabled = Boolean.parseBoolean(argsMap.get("isEnabled"));
                        appController.setHardwareAccelerationSetting(isEnabled);
                    }
                    else if (name.equals("foxSendLtv")) {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        
                        // values are parsed but not sent anywhere
                        int cvpointId = Integer.parseInt(argsMap.get("cvpointId"));
                        String paramName = argsMap.get("paramName");
                        String paramValue = argsMap.get("paramValue");
                    }
                    else if (name.equals("foxSendEvent")) {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        
                        // values are parsed but not sent anywhere
                        String eventName = argsMap.get("eventName");
                        String action = argsMap.get("action");
                        String label = argsMap.get("label");
                        int value = Integer.parseInt(argsMap.get("value"));
                    }
                    else if (name.equals("trackEvent")) {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        
                        String eventToken = argsMap.get("eventToken");
                        String label = argsMap.get("label");
                        String value = argsMap.get("value");

                        // All three values are passed through as strings; value is not parsed.
                        DotAdjust.trackEvent(eventToken, label, value);
                    }
                    else if (name.equals("trackRevenueEvent")) {
                        Map<String, String> argsMap = getArgsAsMap(command);
                        
                        String eventToken = argsMap.get("eventToken");
                        String transactionID = argsMap.get("transactionID");
                        // revenue must parse as a double. The other values are passed through as
                        // text, or as null when absent.
                        double revenue = Double.parseDouble(argsMap.get("revenue"));                        
                        String currency = argsMap.get("currency");
                        String label = argsMap.get("label");
                        String value = argsMap.get("value");

                        DotAdjust.trackRevenueEvent(eventToken, transactionID, revenue, currency, label, value);
                    }                    
                    else
                    {
                        // native function don't exist
                        // treat the name as a javascript function
                        mGLView.queueEvent(new Runnable() {
                            @Override public void run() {
                                // An unrecognized name is not an error. The full line goes to the
                                // native callFromJavaScript on the GL view's queue, and a
                                // non-empty return is only recorded as a breadcrumb.
                                String resultString = callFromJavaScript(command);
                                if (resultString != null && !resultString.isEmpty()) {
                                    DotCrittercism.leaveBreadcrumb(resultString);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public void setApplicationId(String applicationId){
        this.applicationId = applicationId;
    }

    public String getApplicationId(){
        return applicationId;
    }

    /**
     * Queues a fixed native command that destroys every layer ("*"). Using mGLView.queueEvent
     * keeps the native call off the caller's thread. It is called at each page start.
     */
    public void destroyAllAnimation() {
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run () {
                callFromJavaScript("processAnimation{\"stream\":[{\"exec\":\"destroyLayer\",\"layer\":\"*\"}]}");
            }
        });
    }
    
    /**
     * Runs at the start of each navigation. Layers from the previous page are always cleared.
     */
    @Override
    public void onPageStarted (final WebView view, final String url, final Bitmap favicon) {
        // Destroy all animation when change url page.
        destroyAllAnimation();
        
        if (!url.startsWith("http://" + AppConfig.getGameServer())){
            mGameViewController.hideRalnevanButton();
        }
    }
    
    /**
     * Passes all HTTP auth handling to NetworkUtil; nothing here chooses credentials.
     */
    @Override
    public void onReceivedHttpAuthRequest(final WebView view, 
                                          final HttpAuthHandler handler,      
                                          final String host, 
                                          final String realm)
    {
        NetworkUtil.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
    
    /**
     * Sends an analytics screen name for URLs listed in AppConfig.screenUrls, and does nothing
     * when that list is null. The matching runs on a new thread for each finished page load, so
     * the caller does not wait for it.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        
        final String[] urls = AppConfig.screenUrls;
        
        if (urls != null){
            new Thread(new Runnable() {
                public void run() {
                    for (int i = 0, cnt = urls.length; i < cnt; ++i) {
                        String urlStr = AppConfig.makeGameServerURL(urls[i]);
                        Pattern pattern = Pattern.compile("^" + urlStr + "$");
                        Matcher matcher = pattern.matcher(url);
                        if (matcher.find()) {
                            // The screen name is looked up by the index of the first matching
                            // entry. The break stops at that match, so later entries that would
                            // also match are never used.
                            String screenName = AppConfig.getScreenName(appController, i);
                            if (screenName != null) {
                                GASDKBridge.sendScreenName(screenName);
                            }                            
                            break;
                        }
                    }
                }
            }).start();
        }
    }
    
    /**
     * Queues a reply instead of calling the page directly. result is inserted as raw JavaScript,
     * so it must already be an expression such as {} or a quoted string; null becomes the literal
     * null. For example, (4, "{\"a\":1}") queues callCallback(4, {"a":1});. It is synchronized
     * because callers run on several threads, including the download Timer's.
     */
    public synchronized void registerCallback(int id, String result)
    {
        //-- Save command (flushed in callCallback)
        String command = String.format(Locale.US, "callCallback(%d, %s);", id, result);
        commandQueue.add(command);
    }

    /**
     * Flushes all queued replies as one javascript: URL. It returns early when the queue is empty,
     * so idle ticks issue no load. Because the lock is held while building and clearing, a reply
     * added concurrently lands either in this batch or in the next.
     */
    public synchronized void callCallback()
    {
        if(commandQueue.size()==0) 
        {
            return;
        }        
        //-- Flush command queue
        StringBuilder sb = new StringBuilder();
        // The statements run inside with($.nativefn), so callCallback resolves to
        // $.nativefn.callCallback. Two queued replies give ...with($.nativefn){callCallback(1,
        // {});callCallback(2, null);}. If $ or $.nativefn is not yet defined, the whole batch is
        // skipped, and because the queue is already cleared, those replies are gone.
        sb.append("javascript:if(typeof $ !== 'undefined' && typeof $.nativefn !== 'undefined')with($.nativefn){");
        for (String cmd : commandQueue) {
            sb.append(cmd);             
        }
        commandQueue.clear();
        sb.append('}');        
        // Handed off because this method can run on the renderer timer's thread rather than the
        // WebView's.
        callCallbackFromNative(sb.toString());
    }
    
    /**
     * Posts to mWebView so that loadUrl runs on the WebView's UI thread, whichever thread calls
     * this. Any javascript: expression can be passed, not only flushed batches.
     */
    public void callCallbackFromNative(final String expr)
    {
        mWebView.post(new Runnable()
        {
            @Override
            public void run()
            {
                mWebView.loadUrl(expr);
            }
        });
    }
        
    /**
     * Static wrappers over the private native cache flag, so callers need no instance.
     */
    public static boolean getCacheStatus()
    {
        return getUpdatedCProxyCache();
    }
    
    public static void setCacheStatus(boolean status)
    {
        setUpdatedCProxyCache(status);
    }

    /**
     * Parses from the first '{' to the end of the line, so everything after the name must be the
     * JSON. nextValue reads one value, and the cast requires it to be an object. For example,
     * x{"a":1} yields {"a":1}.
     */
    private JSONObject getArgsAsJSON(String command) throws JSONException {
        String json;
        json = command.substring(command.indexOf("{"));
        JSONTokener jsonTokener = new JSONTokener(json);
        return (JSONObject)jsonTokener.nextValue();
    }
    
    /**
     * Flattens the top-level args into strings with getString. For example,
     * {"callback":3,"on":true} gives callback as "3" and on as "true", and nested objects become
     * their JSON text. On a JSONException the stack trace is printed and the entries collected so
     * far are returned; when parsing itself fails that is an empty map, so callers see null for
     * every key.
     */
    private Map<String, String> getArgsAsMap(String command)
    {
        Map<String, String> map =  new HashMap<String, String>();
        
        //note: this map usage is not related to the save command. (Just for String JSON to Map)
		try {
		    JSONObject object = getArgsAsJSON(command);
		    Iterator<?> keys = object.keys();

		    while(keys.hasNext() ){
		        String key = (String)keys.next();
		        String value = object.getString(key);
		        map.put(key, value);
		    }
		} catch (JSONException e) {		    
            e.printStackTrace();
        }
        return map;
    }
    
	/**
	 * First step of a purchase. It sends itemData to the server's create URL using
	 * mRequestHttpMethod, with a 120-second timeout. A JSON reply with success true and a
	 * transactionId continues in continueTransaction; anything else ends the flow through
	 * notifyError with ERROR_CODE_PURCHASING_FAILED. It requires client to have been created by
	 * purchaseItem.
	 */
	public void createTransaction(final String urlString, final String closeTransactionURL, final String billingParams, final int callbackID)
	{
	    if (Log.isShowDebugLog()) Log.i(TAG, "begin createTransaction");

        Map<String, String> params = new HashMap<String, String>();
        params.put("itemData", billingParams);
        
        // The single entry is copied into RequestParams, which the client sends as query
        // parameters for GET or as the request body for POST.
        RequestParams requestParams = new RequestParams();
        Set<String> keys  = params.keySet();
        for (String key: keys) {
            requestParams.put(key, params.get(key));
        }
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "Url: " + urlString);
            Log.i(TAG, "params: " + requestParams.toString());
        }
        
        AsyncHttpResponseHandler httpResponceHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);              
                    
                    // optBoolean gives false when success is missing, so such replies count as
                    // failures. optString gives "" when transactionId is missing, and that empty
                    // id is passed on unchanged.
                    boolean success = jsonObject.optBoolean("success");
                    if (!success) {
                        notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "purchasing item failed"), callbackID);
                        return;
                    }
                    
                    String transactionID = jsonObject.optString("transactionId");
                    if (Log.isShowDebugLog()) Log.i(TAG, success + ":" + transactionID);

                    //continue Transaction                    
                    continueTransaction(transactionID, closeTransactionURL, billingParams, callbackID);
                } catch (JSONException e) {
                    // Unparsable bodies are routed to onFailure, so they end the flow the same way
                    // a network failure does.
                    onFailure(e, "");
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                if (Log.isShowDebugLog()) Log.e(TAG, error.toString());
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.toString()),callbackID);
            }
        };        
        // setTimeout takes milliseconds, so 120000 is 120 seconds. closeTransaction reuses this
        // client and keeps the setting.
        client.setTimeout(120000);

        if (mRequestHttpMethod.equals("POST")) {
            client.post(urlString, requestParams, httpResponceHandler);
        } else {
            client.get(urlString, requestParams, httpResponceHandler);
        }
	}
    
    /**
     * Second step of a purchase. It hides the progress dialog and lets the platform process
     * transactionID. Success moves on to closeTransaction; error or cancel asks the platform to
     * cancel the transaction and ends the flow with the matching error code. The no-argument
     * onSuccess is empty and ends nothing.
     */
    public void continueTransaction(final String transactionID, final String closeTransactionURL, final String billingParams, final int callbackID)
    {
        // mDialog is expected to exist because purchaseItem creates it. It is dismissed here and
        // shown again by closeTransaction.
        mDialog.dismiss();
   
        PlatformProxy.continueTransaction(appController, transactionID, new PlatformSuccessCallback() {
            @Override public void onSuccess() {}
            @Override public void onSuccess(PlatformTransaction transaction) {
                if (Log.isShowDebugLog()) Log.i(TAG, "continueTransaction Success:" + transaction.getId());
                // The id passed on comes from the returned transaction, not the one that was sent.
                // closeTransaction reports to the same callbackID.
                closeTransaction(transaction.getId(), closeTransactionURL, billingParams,callbackID);
            }
            @Override public void onError(PlatformError e) {
                if (Log.isShowDebugLog()) Log.i(TAG, "continueTransaction Error:" + e.toString());
                // The cancel result is only logged. The page is told of the failure right away,
                // without waiting for the cancel to finish.
                cancelTransaction(transactionID);
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, e.toString()), callbackID);
            }
            @Override public void onCancel() {
                if (Log.isShowDebugLog()) Log.i(TAG, "continueTransaction cancel");
                cancelTransaction(transactionID);
                notifyError(new WGFError(ERROR_CODE_PURCHASING_CANCELED, "purchasing canceled"), callbackID);
            }
        });
    }
        
    /**
     * Final server step of a purchase. It shows the dialog again and sends transactionId with the
     * same itemData to closeTransactionURL. A JSON reply with success true passes the whole
     * response body to notifySuccess. Every other reply, a parse error or an HTTP failure goes to
     * notifyError with ERROR_CODE_PURCHASING_FAILED.
     */
    public void closeTransaction(final String transactionID, final String closeTransactionURL, final String billingParams,final int callbackID)
    {
        // Creates the dialog if none exists yet, so this step can show its progress message on its
        // own.
        if (mDialog==null) {
            mDialog = new ProgressDialog(appController);            
            mDialog.setCancelable(false);
        }
        mDialog.setMessage("Closing transaction...");
        mDialog.show();
        
        if (Log.isShowDebugLog()) Log.i(TAG, "begin closeTransaction");

        Map<String, String> params = new HashMap<String, String>();
        params.put("transactionId", transactionID);
        params.put("itemData", billingParams);
        
        RequestParams requestParams = new RequestParams();
        Set<String> keys  = params.keySet();
        for (String key: keys) {
            requestParams.put(key, params.get(key));
        }
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "Url: " + closeTransactionURL);
            Log.i(TAG, "Params: " + requestParams.toString());
        }
        
        AsyncHttpResponseHandler httpResponceHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {                
                boolean success;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    success = jsonObject.optBoolean("success");

                    //notify the web view.
                    if (!success) {
                        notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "purchasing item failed"), callbackID);                        
                        return;
                    }
                    if (Log.isShowDebugLog()) Log.i(TAG, "closeTransaction success: " + success + ":" + transactionID);
                    notifySuccess(response,callbackID);
                } catch (JSONException e) {                    
                    e.printStackTrace();
                    onFailure(e, "");
                    return;
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                if (Log.isShowDebugLog()) Log.e(TAG, error.toString());
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.toString()),callbackID);
            }
        };        
        // Uses the method chosen in purchaseItem, so both server calls of one purchase use the
        // same method.
        if (mRequestHttpMethod.equals("POST")) {
            client.post(closeTransactionURL, requestParams, httpResponceHandler);
        } else {
            client.get(closeTransactionURL, requestParams, httpResponceHandler);
        }
    }
                
    /**
     * A success reply carries err null and the raw server body as resultString.
     */
    public void notifySuccess(String results, int callbackID) {
        notifyComplete("null", "null", results, callbackID);
    }

    /**
     * A failure reply carries the numeric code in err.errorCode and an empty resultString.
     */
    public void notifyError(WGFError result, int callbackID) {
        notifyComplete(String.valueOf(result.getCode()), result.getDescription(), "", callbackID);
    }

    /**
     * Common end of the purchase flow. It dismisses mDialog, which is expected to exist, removes
     * the mask added by purchaseItem, and refreshes the balance button before replying.
     */
    private void notifyComplete(String errCode,String errDesc, String result, int callbackID) {
        mDialog.dismiss();
        mGameViewController.removeMaskView();
        mGameViewController.updateBalanceButton();
        
        // result is placed inside single quotes in the reply, so backslashes are doubled first and
        // quotes escaped second. In the reverse order, the backslashes just added before quotes
        // would be doubled too. Example: it's a\b becomes it\'s a\\b.
        result = result.replace("\\", "\\\\");
        result = result.replace("'", "\\\'");
        
        String resultString = null;
        // notifySuccess passes the "null" literal and takes this branch; notifyError passes
        // String.valueOf of the code and takes the other. An example failure reply is
        // {"err":{"errorCode":10002}, "resultString":''}.
        if (errCode == "null") {
            resultString = String.format(Locale.US, "{\"err\":null, \"resultString\":'%s'}", result);
        } else {
            resultString = String.format(Locale.US, "{\"err\":{\"errorCode\":%s}, \"resultString\":'%s'}", errCode, result);
        }

        registerCallback(callbackID, resultString);
    }

    /**
     * Asks the platform to cancel transactionID. Both outcomes are only logged, and only when
     * debug logging is on; nothing is sent to the page. It is static because it uses no instance
     * state.
     */
    private static void cancelTransaction (String transactionID)
    {
        PlatformProxy.cancelTransaction(transactionID, new PlatformSuccessCallback() {
            @Override public void onSuccess() {}
            @Override public void onSuccess(PlatformTransaction transaction) {
                if(Log.isShowDebugLog()) {
                    Log.e(TAG, "canceled transation : " + transaction.getId());
                }
            }
            @Override public void onError(PlatformError e) {
                if(Log.isShowDebugLog()) {
                    Log.e(TAG, "cancel transaction error");
                }
            }
        });
    }
                        
    private List separate(String separator, String text) { 
        List<String> items = new ArrayList<String>();
        String[] parts = text.split(separator, 0); 
        for (int i=0; i<parts.length; i++){ 
            items.add(parts[i]);
        } 
        return items;
    }
    
    private String applicationId;
    private GameViewController mGameViewController;
    private WebView mWebView;
    private GPGSDKBridge googleGameBridge;
    private Dot appController;
    /**
     * Set by each purchaseItem. createTransaction and closeTransaction both read it, so
     * purchaseItem must have run before them.
     */
    private AsyncHttpClient client;
    /**
     * Created lazily and reused across purchases. continueTransaction and notifyComplete dismiss
     * it and expect it to exist by then.
     */
    private ProgressDialog mDialog;
    private TranslucentGLSurfaceView mGLView;
    private VideoViewController videoViewController;
    private TwitterBridge twitterBridge;
    /**
     * Created during construction, so it is bound to that thread's Looper. dispatchNativeFunctions
     * runs every command there.
     */
    private Handler mHandler = new Handler();        
    /**
     * Set by each purchaseItem to "POST" or "GET" and read by both transaction requests.
     */
    private String mRequestHttpMethod = "GET";  //default is get

    /**
     * Pending "callCallback(id, result);" statements. The list is guarded by this object's monitor
     * through registerCallback and callCallback, because it is filled from several threads.
     */
    private ArrayList<String> commandQueue = new ArrayList<String>();
    /**
     * One bridge instance receives every websocket command for the life of this client.
     */
    private WebSocketJSBridge wsBridge = new WebSocketJSBridge();
    
    /**
     * Callback id for the download's final result. -1 means none is registered, and the value is
     * reset to -1 after one result is sent.
     */
    private int  reportProgressResult = -1;

    /**
     * The active download poller, or null when none is running. It is replaced by each
     * reportProgressDownload and cancelled on a terminal state.
     */
    private Timer downloadTimer = null;
    
    /**
     * Static handle set by the constructor; the renderer timer callback flushes replies through
     * it.
     */
    public static DotWebViewClient sharedDotWebViewClient = null;
    
    private static final String TAG = "DotWebViewClient";
    
    /**
     * Sent to the page as err.errorCode by notifyError. ERROR_CODE_PURCHASING_CANCELED is used
     * only for a cancel in continueTransaction, and this code for every other purchase failure.
     */
    public static int ERROR_CODE_PURCHASING_FAILED = 10002;
    public static int ERROR_CODE_PURCHASING_CANCELED = 10003;

    /*
     * 30 times / sec
     */
    private static final double TIMER_FRAME_RATE = 30.0;
    /**
     * Returns the cached path for srcPath. playVideo treats an empty string as meaning the file is
     * not cached.
     */
    public native static String getCachedFilePath(String srcPath);
    private native static int updateCProxyDownload(int totalSize, int fileSize);
    /**
     * Read on every tick of the download poller; its sign decides between progress and the
     * terminal branches.
     */
    private native static int getCProxyDownloadTotal();
    private native static int getCProxyDownloadDone();
    private native static boolean setUpdatedCProxyCache(boolean updated);
    private native static boolean getUpdatedCProxyCache();
    /**
     * Takes one whole command line, name and JSON args together. It may return text, which callers
     * record as a breadcrumb.
     */
    private native static String callFromJavaScript(String params);}
