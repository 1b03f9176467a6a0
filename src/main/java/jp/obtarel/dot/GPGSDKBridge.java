/*
 * Connects Google Play Games sign-in, achievements and leaderboards to the app through the helper
 * methods it inherits from BaseGameActivity. A boolean connect flag in private SharedPreferences
 * records a successful sign-in. initialize starts the helper only when that flag is set;
 * onSignInSucceeded stores the flag, and sign-out, sign-in failure and a reconnect-required result
 * clear it. Achievement, leaderboard and score calls do nothing unless the user is signed in.
 * signIn keeps its callback in a static field, and the sign-in handlers report to it with true or
 * false.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import jp.obtarel.platform.PlatformSuccessCallback;

public class GPGSDKBridge extends BaseGameActivity{

	static final int RC_RESOLVE = 5000; 
	/**
	 * Request code for every achievement and leaderboard screen; onActivityResultGPG checks it for
	 * a reconnect-required result.
	 */
	static final int RC_UNUSED = 5001;
	/**
	 * Null until initialize runs; until then the preference methods store nothing and
	 * loadConnectFlag returns false.
	 */
	private Dot mAppController = null;
	/**
	 * Set true by onSignInSucceeded; nothing in this class resets it.
	 */
	static boolean isGooglePlayServicesConnected = false;
	private final static String PREF_KEY = "google_game_service_bridge_pref_key";
	private final static String CONNECT_FLAG_KEY = "google_game_service_bridge_connect_flag_key";
	/**
	 * Static, so it is shared by all instances, and it stays set after a sign-in, so later success
	 * or failure results also reach it.
	 */
	private static PlatformSuccessCallback signInListener;
	
	public void initialize(Dot app) {
		// Must be assigned before hasConnectFlag, which reads preferences through this field and
		// would otherwise always return false.
		mAppController = app;
		if( hasConnectFlag() ) {
			initHelper(mAppController);
		}
	}
	
	public static  void onStartGPG(Activity activity){
		onStartBridge(activity);
	}

	public static  void onStopGPG(){
		onStopBridge();
	}

    public void signIn(final Dot app,PlatformSuccessCallback callback){
    	signInListener = callback;
    	beginUserInitiatedSignIn(app);
    }
    
    public void signOutFromGPG(){
        signOut();
        clearConnectFlag();
    }

    public boolean isConnected() {
    	return isSignedIn();
    }
    
	public void openAchievementUI(final Dot app){
		if(isSignedIn()){
			app.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_UNUSED);
		}
	}

	public void unlockAchievement(final Dot app,String achievementId){
		if(isSignedIn()){
			Games.Achievements.unlock(getApiClient(), achievementId);
		}
	}

	public void incrementAchievement(final Dot app,String achievementId,int noOfSteps){
		if(isSignedIn()){
			Games.Achievements.increment(getApiClient(), achievementId, noOfSteps);
		}
	}
	
	public void openAllLeaderboardsUI(final Dot app){
		if(isSignedIn()){
			app.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), RC_UNUSED);
		}
	}

	public void openLeaderboardUI(final Dot app,String leaderboardId){
		if(isSignedIn()){
			app.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId), RC_UNUSED);
		}
	}

	public void submitScore(String leaderboardId, long score){
		if(isSignedIn()){
			 Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score);
		}
	}
	
    public static void onActivityResultGPG(final Dot app,final int request, final int response, final Intent data) {
    	if(request == RC_UNUSED){
    		// When a games screen reports that a reconnect is required, this disconnects and
    		// clears the flag, so the next initialize does not start the helper on its own.
    		if(response == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
                GPGSDKBridge bridge = DotBootController.getGpgsdkBridge();
    			if(bridge != null){
    				bridge.disconnect();
    				bridge.clearConnectFlag();
    			}
    		}
    	}
	    // Every result is passed to the game helper when one exists, including RC_UNUSED results
	    // handled above.
	    if (havingGameHelper()) {
			getGameHelper(app).onActivityResult(request, response, data);
	    }
    }

    public void onSignInFailed() {
    	if(signInListener != null){
    		GameHelper.SignInFailureReason error = getSignInError();
    		if(error != null){
    			Log.e("GooglePlayService","signIn failed:" + error.toString());
    		}
    		// Failure is reported through onSuccess with false; the error is logged first only
    		// when getSignInError returns a reason.
    		signInListener.onSuccess(false);
    	}
    	// Cleared whether or not a listener was registered.
    	clearConnectFlag();
    }

    public void onSignInSucceeded() {
    	isGooglePlayServicesConnected = true;
    	if(signInListener != null){
    		signInListener.onSuccess(true);
    	}
    	storeConnectFlag(true);
    }

    public void storeConnectFlag(boolean flag) {
    	if( mAppController != null ){
    		SharedPreferences pref = mAppController.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    		SharedPreferences.Editor e = pref.edit();
    		e.putBoolean(CONNECT_FLAG_KEY, flag);
    		// commit writes synchronously and returns only after the flag is saved.
    		e.commit();
    	}
    }
    
    public void clearConnectFlag() {
    	if( mAppController != null ){
    		SharedPreferences pref = mAppController.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    		SharedPreferences.Editor e = pref.edit();
    		// Clears the whole preference file, which in this class holds only the connect flag
    		// key.
    		e.clear();
    		e.commit();
    	}
    }
    
    public boolean hasConnectFlag() {
    	return loadConnectFlag();
    }
    
    public boolean loadConnectFlag() {
    	// Stays false when mAppController is null or the key was never written.
    	Boolean flag = false;
    	if( mAppController != null ){
    		SharedPreferences pref = mAppController.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    		flag = pref.getBoolean(CONNECT_FLAG_KEY, false);
    	}
    	return flag;
    }
}
