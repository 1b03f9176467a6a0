/*
 * Runs a purchase as a chain of steps and reports the result to the web page. execute checks the
 * network and builds the game-server URLs. createTransaction sends a GET request to obtain a
 * transaction id. continueTransaction passes that id to the platform SDK, and on success
 * closeTransaction sends a second GET request. Each failure, cancel or bad response goes to
 * notifyError, and a closed transaction goes to notifySuccess. Both end in notifyComplete, which
 * removes the mask and dialog, refreshes the balance button and calls dispatchCompleteEvent in the
 * page. The activity, dialog, client and callback id are instance fields shared by every step, so
 * a new execute call overwrites them.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.ProgressDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItemCommand implements Command{
    public static int ERROR_CODE_PURCHASING_FAILED = 10002;
    public static int ERROR_CODE_PURCHASING_CANCELED = 10003;
    private static String TAG = "PurchaseItemCommand";
    
    private Dot activity;
    private ProgressDialog mDialog;
    private String callbackId;
    private AsyncHttpClient client; 
    
    /** 
     * Provide js interface script to access
     * this feature.
     * 
     * @return JS codes to access this feature.
     */
    @Override
    public String getJSInterface() {
        // billingParams is turned into JSON and URI-encoded, so any object fits into a single hash
        // value. execute reads it back as the "billing_params" string. The two paths are added to
        // the URL as they are. The callback's index in the registry becomes "cbid". resultString
        // is set on the event in both branches.
        return
           "(function(){" +
               "window.sphybrid.purchaseCallback = document.createElement('div');" + 
               "window.sphybrid.purchaseItem = function" +
               "(createTransactionPath, closeTransactionPath, billingParams, callback){" +  
               "  var callbackId = window.sphybrid.callbackRegistry.length;" +
               "  window.sphybrid.callbackRegistry[callbackId] = callback;" +
               "  location.href=\"sphybrid://"+ this.getName() + "#"
               + "create_transaction_path=\" + createTransactionPath + \"&"
               + "close_transaction_path=\" + closeTransactionPath + \"&"
               + "billing_params=\" + encodeURIComponent(JSON.stringify(billingParams)) + \"&"
               + "cbid=\" + callbackId;" +
               "};" +
               "window.sphybrid.purchaseCallback.addEventListener(" +
               "'onPurchaseComplete', function(event) {" +
               "  window.sphybrid.callbackRegistry[event.callbackId].call(this, event.error, event.resultString);" +
               "}, false);" +
               "window.sphybrid.purchaseCallback.dispatchCompleteEvent = " +
               "function(callbackId, errorCode, description, resultString){" + 
               " var onCompleteEvent = document.createEvent(\"Event\");" +
               " onCompleteEvent.initEvent(\"onPurchaseComplete\", true, true);" +
               " onCompleteEvent.callbackId = callbackId;" +
               " if(errorCode){" +
               "  onCompleteEvent.error = {};" +
               "  onCompleteEvent.error.errorCode = errorCode;" +
               "  onCompleteEvent.error.description = description;" +
               " } else {" +
               "  onCompleteEvent.error = null;" +
               " }" +
               " onCompleteEvent.resultString = resultString;" +
               "  window.sphybrid.purchaseCallback.dispatchEvent(onCompleteEvent);" +
               "}; " +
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
        // A new client is made for each purchase, and both HTTP steps use it.
        this.client = NetworkUtil.createAsyncHttpClientWithBasicAuth(activity);

        activity.getGameViewController().addMaskView();
        
        if(mDialog==null){
            mDialog = new ProgressDialog(activity);    
            mDialog.setCancelable(false);
        }
        mDialog.setMessage("Creating transaction...");
        mDialog.show();
       
        callbackId = params.get("cbid");
        
        //check the network state
        if(!NetworkUtil.isNetworkConnectedOrConnecting(activity)){
            // Without a network the purchase stops here. notifyError still removes the mask and
            // dialog that were just shown.
            WGFError error = new WGFError(ERROR_CODE_PURCHASING_FAILED, 
                    "network connection is unavailable");
            notifyError(error);
        } else {
            // Both paths come from the page and are turned into full game-server URLs before any
            // request is sent. The close URL is passed along to the last step.
            String createTransactionURL = AppConfig.makeGameServerURL(params.get("create_transaction_path"));
            String closeTransactionURL = AppConfig.makeGameServerURL(params.get("close_transaction_path"));
            String billingParams = params.get("billing_params");
            if (Log.isShowDebugLog()) {
                Log.d(TAG,"execute PurchaseItemCommand");
            }
            createTransaction(createTransactionURL, closeTransactionURL, billingParams);
        }
    }

    /** 
     * Create the transaction
     * 
     * @param createTransactionURL Create transaction URL
     * @param closeTransactionURL Close transaction URL
     * @param billingParams Billing parameters
     */
    public void createTransaction(final String createTransactionURL, final String closeTransactionURL, final String billingParams){
        if (Log.isShowDebugLog()) {
            Log.v(TAG,"begin createTransaction");
        }

        // Send HTTP request to Game Server
        Map<String,String> map = new HashMap<String,String>();
        // The billing JSON string is sent unchanged as the single request parameter "itemData".
        map.put("itemData", billingParams);
        
        RequestParams params = new RequestParams();
        for (String key : map.keySet()) {
            params.put(key, map.get(key));
        }
        
        if (Log.isShowDebugLog()) {
            Log.v(TAG, "Url: " + createTransactionURL);
            Log.v(TAG, "params: " + params.toString());
        }
        // Both the HTTP error callback and a JSON parse failure end in onFailure, so every error
        // here is reported with ERROR_CODE_PURCHASING_FAILED.
        client.get(createTransactionURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String jsonString) {
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(jsonString);
                    // optBoolean gives false when "success" is missing or is not a boolean, so
                    // such a response counts as a failed purchase. For example,
                    // {"success":true,"transactionId":"t1"} goes on with "t1", but {} stops here.
                    boolean success = responseJson.optBoolean("success");
                    if (!success) {
                        WGFError error = new WGFError(ERROR_CODE_PURCHASING_FAILED, 
                                "purchasing item failed");
                        notifyError(error);
                        return;
                }
                    // optString gives an empty string when "transactionId" is missing, and that
                    // empty id is still passed on.
                    String transactionId = responseJson.optString("transactionId");
                    if (Log.isShowDebugLog()) {
                        Log.i(TAG, success + ":" + transactionId);
                    }
                    continueTransaction(transactionId, closeTransactionURL, billingParams);
                } catch (JSONException e) {
                    // A body that is not valid JSON is handled like an HTTP failure, with the
                    // parse exception's text as the description.
                    this.onFailure(e, "");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String jsonString) {
                if (Log.isShowDebugLog()) {
                    Log.e(TAG, error.toString());
                }
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.toString()));
            }
        });
    }

    /** 
     * Continue the transaction by calling the Platform SDK's API.
     * 
     * @param transactionID The transaction ID
     * @param closeTransactionURL Close transaction URL
     * @param billingParams Billing parameters
     */
    public void continueTransaction(final String transactionID, final String closeTransactionURL, final String billingParams){

        // The progress dialog is closed before the platform step and shown again in
        // closeTransaction.
        mDialog.dismiss();

        // Call platform proxy's continueTransaction API
        PlatformProxy.continueTransaction(activity, transactionID, new PlatformSuccessCallback() {
            @Override
            public void onSuccess(PlatformTransaction transaction) {
                if (Log.isShowDebugLog()) {
                    Log.v(TAG, "continueTransaction Success:" + transaction.getId());
                }
                // The id the platform returns is sent to the close step, rather than the id from
                // the create step.
                closeTransaction(transaction.getId(), closeTransactionURL, billingParams);
            }
            
           @Override
           public void onError(PlatformError error) {
               if (Log.isShowDebugLog()) {
                   Log.v(TAG, "continueTransaction Error:" + error.toString());
               }
               // After a platform error or a cancel, the transaction is cancelled with the
               // platform without waiting for the result. The page is told straight away with a
               // separate error code.
               cancelTransaction(transactionID);
               notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.toString()));
           }

           @Override
           public void onCancel() {
               if (Log.isShowDebugLog()) {
                   Log.v(TAG, "continueTransaction cancel");
               }
               cancelTransaction(transactionID);
               // A user cancel is reported with 10003, so the page can tell it apart from a
               // failure (10002).
               notifyError(new WGFError(ERROR_CODE_PURCHASING_CANCELED, "purchasing canceled"));
           }

           @Override
           public void onSuccess() {
           }
              
        });
    }
    
    /** 
     * Close the transaction
     * 
     * @param transactionID The transaction ID
     * @param closeTransactionURL Close transaction URL
     * @param billingParams Billing parameters
     */
    public void closeTransaction(final String transactionID, final String closeTransactionURL, final String billingParams){
        // Send HTTP request to Game Server 
        if(mDialog==null){
            // The dialog made in execute is reused; a new one is made only if none exists yet.
            mDialog = new ProgressDialog(activity);    
            mDialog.setCancelable(false);
        }
       mDialog.setMessage("Closing transaction...");
       mDialog.show();
        if (Log.isShowDebugLog()) {
            Log.v(TAG,"begin closeTransaction");
        }
        Map<String,String> map = new HashMap<String,String>();
        // The close request sends the transaction id and the same billing JSON that the create
        // request sent.
        map.put("transactionId", transactionID);
        map.put("itemData", billingParams);
        
        RequestParams params = new RequestParams();
        for (String key : map.keySet()) {
            params.put(key, map.get(key));
        }
        if (Log.isShowDebugLog()) {
            Log.v(TAG, "Url: " + closeTransactionURL);
            Log.v(TAG, "Params: " + params.toString());
        }
        client.get(closeTransactionURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String jsonString) {
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(jsonString);
                    boolean success = responseJson.optBoolean("success");
                    if (!success) {
                        WGFError error = new WGFError(ERROR_CODE_PURCHASING_FAILED,
                                "purchasing item failed");
                        notifyError(error);
                        return;
                    }
                    if (Log.isShowDebugLog()) {
                        Log.i(TAG, "closeTransaction success: " + success + ":" + transactionID);
                    }
                    // The whole raw response body, not just a single field, becomes the
                    // resultString for the page.
                    notifySuccess(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.onFailure(e, "");
                }
            }

            @Override
            public void onFailure(Throwable error, String jsonString) {
                if (Log.isShowDebugLog()) {
                    Log.e(TAG, error.toString());
                }
                notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.toString()));
            }
        });
    }
    
    public void notifySuccess(String resultString){
        // "null" is placed unquoted into the script and becomes a JavaScript null errorCode, so
        // the page takes the success branch. The description reaches the page as the string
        // 'null'.
        notifyComplete("null", 
                "null",
                resultString);
    }
    
    public void notifyError(WGFError error){
        // On errors the result string is empty, so the page receives '' as resultString.
        notifyComplete(error.getCode()+"",
                error.getDescription(),
                "");
    }
    
    private void notifyComplete(String errorCode, String errorDescription, String resultString){

        mDialog.dismiss();
        
        activity.getGameViewController().removeMaskView();
        // The balance button is refreshed on every outcome, including errors and cancels.
        activity.getGameViewController().updateBalanceButton();
        
        // replace the following escape character
        // '\' -> '\\'
        // ''' -> '\''
        // and in the error description: line breaks -> '\n', '\r'
        resultString = resultString.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are handled first, so the backslashes added for quotes are not doubled
        // again. For example, a\'b becomes a\\\'b. String.valueOf turns a null description into
        // "null" before the replacing starts.
        errorDescription = String.valueOf(errorDescription).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");

        // The callback id is quoted with JSONObject.quote and the other two strings sit in single
        // quotes. For example, a cancel on cbid 2 sends
        // dispatchCompleteEvent("2",10003,'purchasing canceled',''). The guard skips the call if
        // the page has no purchaseCallback object.
        activity.getGameViewController().getWebView().
        invokeJS("if(window.sphybrid && window.sphybrid.purchaseCallback) " +
        " window.sphybrid.purchaseCallback.dispatchCompleteEvent("+ 
        JSONObject.quote(callbackId) + "," +
        errorCode + "," + 
        "'" + errorDescription + "',"+ 
        "'" + resultString + "');"); 
    }
    /**
     * Static because it uses only its argument and TAG. Both results are only logged and never
     * reach the page, which has already been told.
     */
    private static void cancelTransaction(final String transactionId){
        PlatformProxy.cancelTransaction(transactionId, new PlatformSuccessCallback() {
            @Override
            public void onSuccess(PlatformTransaction transaction){
                if (Log.isShowDebugLog()) {
                    Log.d(TAG, "canceled transation : " + transaction.getId());
                }
            }

            @Override
            public void onError(PlatformError error) {
                if (Log.isShowDebugLog()) {
                    Log.w(TAG,"cancel transaction error");
                }
                return;
            }

            @Override
            public void onSuccess() { }
        });
    }
    
    /** 
     * Get the name of this command.
     * 
     * @return the name of this command.
     */
    @Override
    public String getName() {
        return "/purchase_item";
    }    

}
