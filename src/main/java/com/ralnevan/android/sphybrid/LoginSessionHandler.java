/*
 * Signs the player into the game server using the platform SDK. createSession posts to the
 * request-token URL, reads oauth_token from the JSON reply, and has PlatformProxy authorize it. It
 * then posts the returned verifier with the token to the create-session URL. sendAccessToken posts
 * an access token and user id straight to that same URL. Both final posts share one response
 * handler, which, on a JSON reply with success true, copies the session cookies into the WebView
 * and calls onSuccess. Failures are reported through onComplete.onError, but an HTTP 503 instead
 * boots the game without the platform and calls neither callback.
 */
package com.ralnevan.android.sphybrid;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.utils.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;
import jp.obtarel.dot.DotLoginSession;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.dot.PersistentCookie;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSessionHandler
{
    private static String TAG = "LoginSessionHandler";

    public static enum ConnectionState { NONE, AUTHORIZING, SENDING_VERIFIER };

    private Dot activity;
    /**
     * One basic-auth client shared by every request, so cancelRequests stops them all together.
     */
    private AsyncHttpClient client;

    /**
     * At most one of these methods is called per sign-in attempt.
     */
    public interface OnCreateSessionComplete {
        public void onSuccess();
        public void onError(WGFError error);
    };
    
    public LoginSessionHandler(Dot host){
        this.activity = host;
        this.client = NetworkUtil.createAsyncHttpClientWithBasicAuth(host);
    }

    /**
     * Cancels all requests tied to the activity context, interrupting ones already running.
     */
    public void cancelRequests()
    {
        client.cancelRequests(activity, true);
    }

    /**
     * postParams may be null, which sends an empty body.
     */
    public void createSession(Map<String, String> postParams, final OnCreateSessionComplete onComplete) 
    {
        if(Log.isShowDebugLog()) Log.i(TAG, "begin authorizeToken");
        RequestParams postBody;
        
        if (postParams != null)
        {
            postBody = new RequestParams(postParams);
        }
        else
        {
            postBody = new RequestParams();
        }

        if(Log.isShowDebugLog()) Log.i(TAG, "Postbody" + postBody.toString());
        client.post(AppConfig.getRequestTokenURL(), postBody, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content)
            {
                if(Log.isShowDebugLog()) Log.i(TAG, "request token success");
                try {
                    JSONObject jsonContent = new JSONObject(content);
                    // The token is captured for the verifier step, which sends it back alongside
                    // the verifier.
                    final String token = jsonContent.optString("oauth_token");
                    
                    // Only the verifier-carrying onSuccess continues the flow; the no-argument
                    // variant does nothing.
                    PlatformProxy.authorizeToken(token, new PlatformSuccessCallback(){
                        @Override
                        public void onSuccess(String verifier)
                        {
                            if(Log.isShowDebugLog()) Log.i(TAG, "authorizeToken Success");
                            sendVerifier(verifier, token, onComplete);
                        }

                        @Override
                        public void onSuccess()
                        {
                        }

                        @Override
                        public void onError(PlatformError platformError)
                        {
                            if(Log.isShowDebugLog()) Log.i(TAG, "authorizeToken Error:" + platformError.toString());
                            onComplete.onError(new WGFError(platformError));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    onComplete.onError(new WGFError(500, "server returns unexpected non-JSON result"));
                }
            }
            
            @Override
            public void onFailure(Throwable error, String content)
            {
                // ConnectException is a subclass of IOException, so it must be tested first to get
                // its own message. Every cause is reported with code 500.
                if (!checkMaintenanceMode(error)) {
                    String cause = "unknown error occured";
                    if (error instanceof ConnectException)
                    {
                        cause = "game server is unavailable temporary";
                    }
                    else if (error instanceof IOException)
                    {
                        cause = "network connection is unavailable";
                    }
                    onComplete.onError(new WGFError(500, cause));
                }
            }
        });
    }
    
    /**
     * Second leg of createSession: posts the verifier and token so the server creates the session.
     */
    private void sendVerifier(String verifier, String token, final OnCreateSessionComplete onComplete)
    {
        if(Log.isShowDebugLog()) Log.i(TAG, "begin createSession");
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("verifier", verifier);
        postParams.put("oauth_token", token);

        RequestParams postBody = new RequestParams();

        for (String key: postParams.keySet())
        {
            postBody.put(key, postParams.get(key));
        }

        // only the parameter names are logged, the values are credentials
        if(Log.isShowDebugLog()) Log.i(TAG, "Postbody" + postParams.keySet());
        client.post(AppConfig.getCreateSessionURL(), postBody, getSessionCompleteResponseHandler(onComplete));
    }

    /**
     * Enters directly at the session step, for callers that already hold an access token and user
     * id.
     */
    public void sendAccessToken(String accessToken, String userId, final OnCreateSessionComplete onComplete)
    {
        if(Log.isShowDebugLog()) Log.i(TAG, "begin createSession");
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("accessToken", accessToken);
        postParams.put("userId", userId);

        RequestParams postBody = new RequestParams();

        for (String key: postParams.keySet())
        {
            postBody.put(key, postParams.get(key));
        }

        if(Log.isShowDebugLog()) {
            // only the parameter names are logged, the values are credentials
            Log.i(TAG, "Postbody" + ": " + postParams.keySet());
            Log.i(TAG, "target url" + ": " + AppConfig.getCreateSessionURL());
        }

        client.post(AppConfig.getCreateSessionURL(), postBody, getSessionCompleteResponseHandler(onComplete));
    }

    /**
     * Shared by sendVerifier and sendAccessToken, so both report through the same rules.
     */
    private AsyncHttpResponseHandler getSessionCompleteResponseHandler(final OnCreateSessionComplete onComplete)
    {
        return  new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                JSONObject jsonContent;
                try {
                    jsonContent = new JSONObject(content);
                    // optBoolean yields false when success is missing or not a boolean, which is
                    // reported as failure.
                    if (jsonContent.optBoolean("success") == true)
                    {
                        // Cookies are synced before onSuccess, so the WebView already carries the
                        // session when the caller loads pages.
                        PersistentCookie.syncCookiesWithWebview(DotLoginSession.getSessionCookieStore(), null);
                        onComplete.onSuccess();
                    }
                    else
                    {
                        onComplete.onError(new WGFError(500, "failed to get access token"));
                    }
                } catch (JSONException e) {
                    onComplete.onError(new WGFError(500, "server returns unexpected non-JSON result"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                if (!checkMaintenanceMode(error)) {
                    String cause = "unknown error occured";
                    if (error instanceof ConnectException)
                    {
                        cause = "game server is unavailable temporary";
                    }
                    else if (error instanceof IOException)
                    {
                        cause = "network connection is unavailable";
                    }
                    onComplete.onError(new WGFError(500, cause));
                }
            }
        };
    }

    /**
     * Only an HttpResponseException carries a status; any other error counts as not maintenance. A
     * 503 starts the game without the platform and returns true, so the caller skips its error
     * callback.
     */
    private boolean checkMaintenanceMode(Throwable error) {
        int statusCode = 0;
        boolean hasStatusCode = false;
        // The assignment inside the condition records whether a status code is available.
        if (hasStatusCode = (error instanceof HttpResponseException)) {
            statusCode = ((HttpResponseException)error).getStatusCode();
        }

        if (hasStatusCode && statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            DotBootController.bootGameWithoutRalnevan(Dot.getAppController());
            return true;
        } else {
            return false;
        }
    }
}
