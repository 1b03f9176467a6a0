package com.ralnevan.android.sphybrid.command;

import android.app.ProgressDialog;

import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.json.JSONObject;

@Deprecated
public class GetRemoteNotificationsEnabledCommand implements Command {
    public static int ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = 1001; 
    private static String TAG = "GetRemoteNotificationsEnabledCommand";
    
    private Dot activity;
    private ProgressDialog mDialog;
    private String callbackId;

    /** 
     * Provide js interface script to access
     * this feature.
     * 
     * @return JS codes to access this feature.
     */
    @Override
    public String getJSInterface() {
        // The callback is stored at index registry.length, which is 0 for an empty registry, so
        // each call gets the next free slot. That index travels as the "cbid" hash value, and
        // notifyComplete sends it back to find the callback. A truthy errorCode fills event.error;
        // otherwise error is null and the two flags are set.
        return
           "(function(){" + 
               "window.sphybrid.getRemoteNotificationsEnabledCallback = document.createElement('div');" +
               "window.sphybrid.getRemoteNotificationsEnabled = function(callback){" +
               "    var callbackId = window.sphybrid.callbackRegistry.length;" +
               "    window.sphybrid.callbackRegistry[callbackId] = callback;" +
               "    location.href=\"sphybrid://"+ this.getName() + "#cbid=\" + callbackId;" +
               "  };" +
               "window.sphybrid.getRemoteNotificationsEnabledCallback.addEventListener(" +
               "  'onGetRemoteNotificationsEnabledComplete', function(event) {" +
               "    window.sphybrid.callbackRegistry[event.callbackId].call(" +
               "      this, event.error, event.ralnevanEnabled, event.deviceEnabled);" +
               "  }, false);" +
               "window.sphybrid.getRemoteNotificationsEnabledCallback.dispatchCompleteEvent = " +
               "  function(callbackId, errorCode, description, ralnevanEnabled, deviceEnabled){" +
               "    var onCompleteEvent = document.createEvent(\"Event\");" +
               "    onCompleteEvent.initEvent(\"onGetRemoteNotificationsEnabledComplete\", true, true);" +
               "    onCompleteEvent.callbackId = callbackId;" +
               "    if(errorCode){" +
               "      onCompleteEvent.error = {};" +
               "      onCompleteEvent.error.errorCode = errorCode;" +
               "      onCompleteEvent.error.description = description;" +
               "    } else {" +
               "      onCompleteEvent.error = null;" +
               "      onCompleteEvent.ralnevanEnabled = ralnevanEnabled;" +
               "      onCompleteEvent.deviceEnabled = deviceEnabled;" +
               "    }" +
               "    window.sphybrid.getRemoteNotificationsEnabledCallback.dispatchEvent(onCompleteEvent);" +
               "  }; " +
           "})();";
    }

    /** 
     * Call the platform API.
     * 
     * @param params all the parameters for the command
     */
    @Override
    public void execute(Dot activity, Map<String,String> params) {
        // These fields are kept because the platform reply arrives later in a callback, and
        // notifyComplete needs the activity, dialog and callback id at that point.
        this.activity = activity;
        
        // The mask and dialog shown here are removed again in notifyComplete.
        activity.getGameViewController().addMaskView();
        
        // The dialog is built once per command instance and reused by later calls;
        // setCancelable(false) stops the user from dismissing it while the query runs.
        if(mDialog==null){
            mDialog = new ProgressDialog(activity);
            mDialog.setCancelable(false);
        }
        mDialog.setMessage("getting remote notification enabled...");
        mDialog.show();
        
        // The key "cbid" matches the hash parameter written by the injected page function.
        callbackId = params.get("cbid");
        
        if (Log.isShowDebugLog()) {
            Log.d(TAG,"execute GetRemoteNotificationsEnabledCommand");
        }
              
        // Only the boolean onSuccess and onError lead to notifyComplete; the no-argument onSuccess
        // is left empty.
        PlatformProxy.getRemoteNotificationsEnabled(new PlatformSuccessCallback() {
            @Override
            public void onSuccess(boolean enabled){
                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "Get Notification Enabled: " + enabled + ", " + enabled);
                }
                // The platform returns a single flag, so the ralnevan and device values sent to the
                // page are always the same.
                notifySuccess(enabled, enabled);
            }

            @Override
            public void onError(PlatformError error) {
                // The platform's description goes to the page, together with error code 1001.
                notifyError(new WGFError(ERROR_CODE_GET_REMOTE_NOTIFICATIONS_ENABLED_FAILED, error.getDescription()));
                return;
            }

            @Override
            public void onSuccess() { }
        });
    }
    
    /**
     * The string "null" is placed unquoted into the generated script, so the page receives a
     * JavaScript null errorCode and takes the success branch.
     */
    public void notifySuccess(boolean ralnevanEnabled, boolean deviceEnabled){
        notifyComplete("null", 
                "null",
                ralnevanEnabled,
                deviceEnabled);
    }
    
    /**
     * The code is turned into its decimal text, for example 1001 becomes "1001", which the page
     * sees as a truthy number. Both flags are sent as false.
     */
    public void notifyError(WGFError error){
        notifyComplete(error.getCode()+"", 
                error.getDescription(),
                false,
                false);
    }
    
    private void notifyComplete(String errorCode,
                                String errorDescription,
                                boolean ralnevanEnabled,
                                boolean deviceEnabled){
        // mDialog must already exist, so this only runs after execute has set it up.
        mDialog.dismiss();
        activity.getGameViewController().removeMaskView();
        // escape the description for the single-quoted JS string
        String escapedDescription = String.valueOf(errorDescription).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        // JSONObject.quote turns the callback id into a JavaScript string literal, for example 3
        // becomes "3". The guard makes the call do nothing if the page has no
        // getRemoteNotificationsEnabledCallback object.
        activity.getGameViewController().getWebView().invokeJS(
            "if(window.sphybrid && window.sphybrid.getRemoteNotificationsEnabledCallback) " +
            " window.sphybrid.getRemoteNotificationsEnabledCallback.dispatchCompleteEvent("+ 
            JSONObject.quote(callbackId) + "," +
            errorCode + "," + 
            "'" + escapedDescription+"'," + 
            ralnevanEnabled + ","+
            deviceEnabled + ");"); 
        return;
    }

    /** 
     * Get the name of this command.
     * 
     * @return the name of this command.
     */
    @Override
    public String getName() {
        return "/get_remote_notifications_enabled";
    }

}
