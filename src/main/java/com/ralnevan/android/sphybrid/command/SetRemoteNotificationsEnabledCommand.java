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
public class SetRemoteNotificationsEnabledCommand implements Command {
    public static int ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED = 1002; 
    private static String TAG = "SetRemoteNotificationsEnabledCommand";
    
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
        // enable is added to the hash as it is, so true or false reaches execute as the text
        // "true" or "false". The callback index is registry.length, the next free slot.
        return
           "(function(){" + 
               "window.sphybrid.setRemoteNotificationsEnabledCallback = document.createElement('div');" +
               "window.sphybrid.setRemoteNotificationsEnabled = function(enable, callback){" +
               "    var callbackId = window.sphybrid.callbackRegistry.length;" +
               "    window.sphybrid.callbackRegistry[callbackId] = callback;" +
               "    location.href=\"sphybrid://"+ this.getName() + "#enable=\" + enable + \"&cbid=\" + callbackId;" +
               "  };" +
               "window.sphybrid.setRemoteNotificationsEnabledCallback.addEventListener(" +
               "  'onSetRemoteNotificationsEnabledComplete', function(event) {" +
               "    window.sphybrid.callbackRegistry[event.callbackId].call(this, event.error);" +
               "  }, false);" +
               "window.sphybrid.setRemoteNotificationsEnabledCallback.dispatchCompleteEvent = " +
               "  function(callbackId, errorCode, description){" +
               "    var onCompleteEvent = document.createEvent(\"Event\");" +
               "    onCompleteEvent.initEvent(\"onSetRemoteNotificationsEnabledComplete\", true, true);" +
               "    onCompleteEvent.callbackId = callbackId;" +
               "    if(errorCode){" +
               "      onCompleteEvent.error = {};" +
               "      onCompleteEvent.error.errorCode = errorCode;" +
               "      onCompleteEvent.error.description = description;" +
               "    } else {" +
               "      onCompleteEvent.error = null;" +
               "    }" +
               "    window.sphybrid.setRemoteNotificationsEnabledCallback.dispatchEvent(onCompleteEvent);" +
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
        this.activity = activity;
        
        activity.getGameViewController().addMaskView();
        
        if(mDialog==null){
            mDialog = new ProgressDialog(activity);
            mDialog.setCancelable(false);
        }
        mDialog.setMessage("setting remote notification enabled...");
        mDialog.show();
        
        // The callback id is kept in a field because the platform reply arrives later, and
        // notifyComplete sends it back to the page.
        callbackId = params.get("cbid");
        
        if (Log.isShowDebugLog()) {
            Log.i(TAG, "callbackId: "+ callbackId);
        }
        
        // parseBoolean ignores case and gives false for anything else, including a missing value.
        // For example, "TRUE" turns notifications on, but "1" or null turns them off.
        boolean enable = Boolean.parseBoolean(params.get("enable"));
        
        if (Log.isShowDebugLog()) {
            Log.d(TAG,"execute SetRemoteNotificationsEnabledCommand");
        }
        // Only the no-argument onSuccess applies to this call. Each of the two callbacks leads to
        // notifyComplete, which releases the mask and dialog.
        PlatformProxy.setRemoteNotificationsEnabled(enable, new PlatformSuccessCallback() {
            @Override
            public void onSuccess() {
                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "Set Notification Enabled: Success");
                }
                notifySuccess();
            }
            
            @Override
            public void onError(PlatformError error) {
                if (Log.isShowDebugLog()) {
                    Log.i(TAG, "Set Notification Enabled: Error " + error.getDescription());
                }
                // The platform's description is sent with error code 1002.
                notifyError(new WGFError(ERROR_CODE_SET_REMOTE_NOTIFICATIONS_ENABLED_FAILED, error.getDescription()));
                return;
            } 
        });
    }
    
    /**
     * The string "null" is placed unquoted into the script, so errorCode is a JavaScript null and
     * the page's event.error becomes null.
     */
    public void notifySuccess(){
        notifyComplete("null", 
                "null");
    }
    
    public void notifyError(WGFError error){
        // The numeric code is turned into its decimal text, for example "1002", which is truthy in
        // the page, so an error object is built.
        notifyComplete(error.getCode()+"", 
                error.getDescription());
    }
    
    private void notifyComplete(String errorCode,
                                String errorDescription){
        // The dialog and mask here are the ones execute set up, so this relies on execute having
        // run first.
        mDialog.dismiss();
        activity.getGameViewController().removeMaskView();
        // escape the description for the single-quoted JS string
        String escapedDescription = String.valueOf(errorDescription).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        // The guard makes the call do nothing if the page has no
        // setRemoteNotificationsEnabledCallback object.
        activity.getGameViewController().getWebView().invokeJS(
            "if(window.sphybrid && window.sphybrid.setRemoteNotificationsEnabledCallback) " +
            " window.sphybrid.setRemoteNotificationsEnabledCallback.dispatchCompleteEvent("+ 
            JSONObject.quote(callbackId) + "," +
            errorCode + "," + 
            "'" + escapedDescription+"');"); 
        return;
    }

    /** 
     * Get the name of this command.
     * 
     * @return the name of this command.
     */
    @Override
    public String getName() {
        return "/set_remote_notifications_enabled";
    }

}
