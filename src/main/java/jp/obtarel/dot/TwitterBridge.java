/*
 * Connects the app to Twitter through twitter4j: it gets an OAuth access token by a browser round
 * trip, keeps it in private shared preferences, and posts status updates or reads the screen name.
 * First authorize fetches a request token in the background and opens the authorization URL. Then
 * an incoming intent carrying the verifier reaches receiveOAuthCallback, and getAccessToken trades
 * it for a token pair that is saved. tweet chains these, authorizing first when no token is
 * stored. Network calls run in AsyncTask background methods, and results reach the abstract
 * callback classes from the post-execute step on the main thread.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.utils.Log;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterBridge {
	/**
	 * Intent extra key under which receiveOAuthCallback looks for the OAuth verifier.
	 */
	public static final String twitterOauthVerifierKey = "twitter_oauth_verifier";
	
	private static final String TAG = "TwitterBridge";
	private static final String PREF_KEY = "twitter_token_preference";
	private static final String ACCESS_TOKEN_KEY = "twitter_access_token";
	private static final String ACCESS_TOKEN_SECRET_KEY = "twitter_access_token_secret";
	/**
	 * Assigned from AppConfig on each authorize run, then passed when requesting the request
	 * token.
	 */
	public static String twitterCallbackURL;

	/**
	 * Receives the outcome of the browser round trip; both methods get the verifier string, which
	 * is null when the result arrived without one.
	 */
	public static abstract class CallbackListener {
		public abstract void onReceiveSuccess(Object verifier);

		public abstract void onReceiveError(Object verifier);
	}

	public static abstract class Callback {
		public abstract void onSuccess();

		public abstract void onError();
	}
	
	public static abstract class DialogCallback extends Callback {
		public abstract void onCanceled();
	}
	
	/**
	 * Varargs form used by getAccountName: success passes the screen name as the single argument,
	 * and error passes none.
	 */
	public static abstract class CallbackWithArgs {
		public abstract void onSuccess(Object... args);
		
		public abstract void onError(Object... args);
	}

	private Dot mAppController = null;
	private Twitter mTwitter = null;
	/**
	 * Request token from the latest authorize; getAccessToken exchanges the verifier against it,
	 * so that exchange only works after an authorize on this instance has fetched it.
	 */
	private RequestToken mRequestToken = null;

	/**
	 * Kept so that a second authorize can cancel a task still in flight.
	 */
	private AsyncTask<Void, Void, String> mAuthorizeTask = null;

	/**
	 * Set only once an authorization URL is opened, and cleared after either outcome is delivered
	 * so that it fires once.
	 */
	private CallbackListener mOAuthCallbackListener = null;

	public TwitterBridge(Dot controller) {
		mAppController = controller;
		mTwitter = getTwitterInstance();
	}

	/**
	 * Builds a client from the configured consumer key and secret and attaches the stored token
	 * pair when one exists, so the result is already signed in.
	 */
	private Twitter getTwitterInstance() {
		String consumerKey = AppConfig.getTwitterConsumerKey();
		String consumerSecret = AppConfig.getTwitterConsumerSecret();
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey, consumerSecret);

		if (hasAccessToken()) {
			twitter.setOAuthAccessToken(loadAccessToken());
		}
		return twitter;
	}

	public void storeAccessToken(AccessToken accessToken) {
		SharedPreferences preferences = mAppController
				.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(ACCESS_TOKEN_KEY, accessToken.getToken());
		editor.putString(ACCESS_TOKEN_SECRET_KEY, accessToken.getTokenSecret());

		// commit writes synchronously, so a hasAccessToken call right after this sees the new
		// token.
		editor.commit();
	}

	public void clearAccessToken() {
		SharedPreferences preferences = mAppController
				.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Empties the whole preference file, which in this class holds only the token and its
		// secret.
		editor.clear();
		editor.commit();
	}

	public boolean hasAccessToken() {
		return loadAccessToken() != null;
	}

	/**
	 * Returns a token only when both strings are stored; if either is missing the result is null
	 * and hasAccessToken reports false.
	 */
	public AccessToken loadAccessToken() {
		SharedPreferences preferences = mAppController
				.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		String token = preferences.getString(ACCESS_TOKEN_KEY, null);
		String tokenSecret = preferences
				.getString(ACCESS_TOKEN_SECRET_KEY, null);
		if (token != null && tokenSecret != null) {
			return new AccessToken(token, tokenSecret);
		} else {
			return null;
		}
	}

	public void authorize(final Callback callback) {
		if (mAuthorizeTask != null) {
			mAuthorizeTask.cancel(true);
		}

		mAuthorizeTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... unused) {
				try {
					// A fresh client is built on each run and replaces the shared one that
					// getAccessToken and updateStatus later use.
					mTwitter = getTwitterInstance();
					
					twitterCallbackURL = AppConfig.getTwitterCallbackUrl();	//set callback url from external
					
					mRequestToken = mTwitter.getOAuthRequestToken(twitterCallbackURL);
					return mRequestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					if (Log.isShowDebugLog()) {
						Log.e(TAG, e.getMessage());
					}
					// A null URL makes onPostExecute report onError without opening anything.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String authorizationURL) {
				if (authorizationURL != null) {
					// The caller's callback waits until onReceiveOAuthCallback delivers the
					// browser result, so its success means a token was obtained, not only that the
					// page opened.
					setOAuthCallbackListener(new CallbackListener() {
						@Override
						public void onReceiveError(Object verifier) {
							callback.onError();
						}

						@Override
						public void onReceiveSuccess(Object verifier) {
							callback.onSuccess();
						}
					});
					mAppController.openExternalURL(authorizationURL);
				} else {
					if (Log.isShowDebugLog()) {
						Log.w(TAG, "fail to authorize.");
					}
					callback.onError();
				}
			}
		};
		mAuthorizeTask.execute();
	}

	public void getAccessToken(String verifier, final Callback callback) {
		new AsyncTask<String, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(String... verifier) {
				try {
					// verifier[0] is the string given to execute; mRequestToken must still be the
					// token whose URL the user approved, and a later authorize replaces it.
					return mTwitter.getOAuthAccessToken(mRequestToken,
							verifier[0]);							
				} catch (TwitterException e) {
					if (Log.isShowDebugLog()) {
						Log.e(TAG, e.getMessage());
					}
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				if (accessToken != null) {
					// Saved before onSuccess, so the callback can rely on hasAccessToken returning
					// true.
					storeAccessToken(accessToken);
					if (Log.isShowDebugLog()) {
						Log.w(TAG, "twitter access token stored successfully.");
					}
					callback.onSuccess();
				} else {
					if (Log.isShowDebugLog()) {
						Log.w(TAG, "fail to get twitter access token.");
					}
					callback.onError();
				}
			}
		}.execute(verifier);
	}

	public void updateStatus(final StatusUpdate statusUpdate,
			final Callback callback) {
		new AsyncTask<StatusUpdate, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(StatusUpdate... statusUpdate) {
				try {
					if(mTwitter == null) {
						mTwitter = getTwitterInstance();
					}
					mTwitter.updateStatus(statusUpdate[0]);
					return true;
				} catch (TwitterException e) {
					// The stored token is dropped on a 401 with error code 89, or on status -1
					// while the network reports connected and a token is stored, so the next tweet
					// goes through authorize again.
					if((e.getStatusCode() == 401 && e.getErrorCode() == 89) || (e.getStatusCode() == -1 && NetworkUtil.isNetworkConnectedOrConnecting(mAppController) && hasAccessToken())) {	//Expired if access token has expired
						clearAccessToken();
					}
					if (Log.isShowDebugLog()) {
						Log.e(TAG, e.getMessage());
					}
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					callback.onSuccess();
				} else {
					if (Log.isShowDebugLog()) {
						Log.e(TAG, "fail to tweet message.");
					}
					callback.onError();
				}
			}
		}.execute(statusUpdate);
	}
	
	/**
	 * Reports the screen name through onSuccess(name); on failure the background step returns an
	 * empty string, which onPostExecute turns into onError().
	 */
	private void getScreenName(final CallbackWithArgs callback) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... unused) {
				try {
					if (mTwitter == null) {
						mTwitter = getTwitterInstance();
					}

					return mTwitter.getScreenName();
				} catch (TwitterException e) {
					// Same token-dropping rule as in updateStatus.
					if((e.getStatusCode() == 401 && e.getErrorCode() == 89) || (e.getStatusCode() == -1 && NetworkUtil.isNetworkConnectedOrConnecting(mAppController) && hasAccessToken())) {	//Expired if access token has expired
        				clearAccessToken();
        			}
					if (Log.isShowDebugLog()) {
						Log.e(TAG, e.getMessage());
					}
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (result.equals("")) {
					callback.onError();
				} else {
					callback.onSuccess(result);
				}
			}
		}.execute();
	}

	private void setOAuthCallbackListener(CallbackListener listener) {
		mOAuthCallbackListener = listener;
	}

	/**
	 * Hands the browser result to the listener that authorize set.
	 */
	public void onReceiveOAuthCallback(final String verifier) {
		if (verifier == null) {
			// OAuth failed or canceled
			if (mOAuthCallbackListener != null) {
				mOAuthCallbackListener.onReceiveError(verifier);
				clearOAuthCallbackListener();
			}

			return;
		}

		// With a token already stored the verifier is ignored and the pending listener stays set,
		// so no callback reaches the authorize caller.
		if (hasAccessToken()) {
			return;
		}

		this.getAccessToken(verifier, new Callback() {

			@Override
			public void onSuccess() {
				if (mOAuthCallbackListener != null) {
					mOAuthCallbackListener.onReceiveSuccess(verifier);
					clearOAuthCallbackListener();
				}
			}

			@Override
			public void onError() {
				if (Log.isShowDebugLog()) {
					Log.w(TAG, "fail to get twitter access token.");
				}
				if (mOAuthCallbackListener != null) {
					mOAuthCallbackListener.onReceiveError(verifier);
					clearOAuthCallbackListener();
				}
			}
		});
	}

	public void clearOAuthCallbackListener() {
		mOAuthCallbackListener = null;
	}
	
	/**
	 * Without a stored token the status is posted only after the whole authorize and verifier
	 * round trip succeeds; otherwise it is posted directly.
	 */
	public void tweet(final StatusUpdate statusUpdate, final Callback callback) {
		if (!this.hasAccessToken()) {
			this.authorize(new Callback() {
				@Override
				public void onSuccess() {
					updateStatus(statusUpdate, callback);
				}

				@Override
				public void onError() {
					callback.onError();
				}
			});
		} else {
			this.updateStatus(statusUpdate, callback);
		}
	}
	
	/**
	 * No network call is made when no token is stored, and onError gets no arguments.
	 */
	public void getAccountName(final CallbackWithArgs callback) {
		if (!this.hasAccessToken()) {
			callback.onError();			
		} else {
			getScreenName(callback);
		}
	}
	
	/**
	 * Button labels come from string resources looked up by name at run time.
	 */
	public static void showTweetDialog(final Activity activity, final String text, final String url, final String siteName, final DialogCallback callback) {
		String tweetButtonStr = activity.getResources().getString(
				activity.getResources().getIdentifier(
						"twitter_tweet_button",
						"string", activity.getPackageName()));
		String cancelButtonStr = activity.getResources().getString(
				activity.getResources().getIdentifier(
						"twitter_cancel_button",
						"string", activity.getPackageName()));
		
		CharSequence message;
		// A non-empty URL is shown as a link after the text; the LinkMovementMethod set below
		// makes it respond to taps.
		if (url != null && !url.equals("")) {
			message = Html.fromHtml(text + " <a href=\"" + url + "\">" + url
					+ "</a>");
		} else {
			message = text;
		}
		
		TextView tweetTextView = new TextView(activity);
		tweetTextView.setText(message);
		tweetTextView.setMovementMethod(LinkMovementMethod.getInstance());
		tweetTextView.setPadding(60, 60, 60, 60);
		tweetTextView.setTextColor(Color.WHITE);
		tweetTextView.setTextSize(18);
		tweetTextView.setLinkTextColor(0xFF55ACEE);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Twitter")
				.setIcon(android.R.drawable.ic_menu_edit)
				.setView(tweetTextView)
				.setCancelable(false)
				.setPositiveButton(cancelButtonStr,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (Log.isShowDebugLog()) {
									Log.i(TAG, "cancel tweet button pushed.");
								}
								// The positive button carries the cancel label, so pressing it
								// reports onCanceled before closing the dialog.
								callback.onCanceled();
								dialog.cancel();
							}
						})
				.setNegativeButton(tweetButtonStr,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only null is tested here, so an empty url posts the text
								// followed by a space; the tweet goes through the bridge that
								// DotBootController holds, and the dialog's callback receives the
								// result.
								StatusUpdate statusUpdate = new StatusUpdate(url != null ? text + " " + url : text);
								DotBootController.geTwitterBridge().tweet(statusUpdate, callback);
							}
						});
		builder.create().show();
	}
	
	/**
	 * Intents without the verifier extra are ignored, so this path never passes a null verifier to
	 * onReceiveOAuthCallback.
	 */
	public static void receiveOAuthCallback(Intent intent) {
		if (intent == null
				|| intent.getStringExtra(twitterOauthVerifierKey) == null) {
			return;
		}
		
		String verifier = intent.getStringExtra(twitterOauthVerifierKey);
		TwitterBridge twitterBridge = DotBootController.geTwitterBridge();
		if(twitterBridge != null) {
			twitterBridge.onReceiveOAuthCallback(verifier);
		}
	}
}
