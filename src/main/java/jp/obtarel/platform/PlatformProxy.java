/*
 * Maps the game's platform calls onto Ralnevan SDK calls and passes each SDK result back through a
 * PlatformSuccessCallback. SDK errors are wrapped in PlatformError, and transactions, users and
 * balance buttons in their Platform wrappers. platformInitialize must run first: it initializes
 * the SDK, then registers the dashboard observer and the remote-notification listener. The login
 * listener built by setPlatformProxyListener is re-attached on each start, and destroy removes the
 * dashboard observer. The ad and notification paths cast the activity to Dot and reach its game
 * view controller, so any activity passed to them must be a Dot or the cast throws
 * ClassCastException.
 */
package jp.obtarel.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAdEventReporter;
import com.ralnevan.android.ad.RalnevanAdIconListView;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.ad.RalnevanAdOfferwall;
import com.ralnevan.android.ad.RalnevanAdPopupDialog;
import com.ralnevan.android.bank.Account;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.jp.Service;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.List;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotCrittercism;
import jp.obtarel.dot.PlatformProxyUtil;

/**
 * Static facade over the Ralnevan SDK. All state here is static, so one platform listener, one
 * dashboard observer and one logout callback are shared by every activity that calls in.
 */
public class PlatformProxy {
	private static final String TAG = "PlatformProxy";

    /**
     * View tag that marks the ad icon list inside the game frame view; showAdIconListView checks
     * it to add at most one list, and hideAdIconListView uses it to find the one to remove.
     */
    private static final int iconListViewTag = 123456789;    
	
	/**
	 * Login progress of the platform listener; checkProgress acts only on REQUIRED and COMPLETE.
	 */
	private enum LOGIN_STAT {
		IDLE,
		REQUIRED,
		COMPLETE,
		CANCELED,
	};
	
	private static boolean _init = false;
	public static boolean isInitialized() {
		return _init;
	}

	public static void loadLibrary() {
	}
	
    /**
     * Ralnevan.initialize runs before every other Ralnevan call here. _init is set last, so
     * isInitialized reports true only if all the steps above returned without throwing.
     */
    public static void platformInitialize(Activity activity, int region, ServerType serverType, String clientId, String platformName, String platformVersion, String description, boolean automatically_start_user_session) {
        Ralnevan.Region _region = Ralnevan.Region.fromInt(region);
        int _serverType = serverType.getMode();
        Ralnevan.initialize(_region, _serverType, platformVersion, description, platformName, activity, automatically_start_user_session);
        Ralnevan.registerForRemoteNotification();
        Ralnevan.onCreate(activity);
        Ralnevan.hideSplashScreen();
        
        // These registrations come after SDK initialization; the notification listener keeps this
        // activity for all later notifications.
        addPlatformDashboardObserver();
        setRemoteNotificationListener(activity);
        _init = true;
    }

	
	/*******************
	 * Platform Login *
	 *******************/
	public static boolean isJP_IGR() {
		return false;
	}
	// Platform Listener
	private static Ralnevan.PlatformListener mPlatformListener = null;
	public static void platformLogin(Activity activity, final PlatformSuccessCallback callback) {
		// implementation is at setPlatformProxyListener
	}
	public static void setPlatformProxyListener(Activity activity,
			final PlatformSuccessCallback callback)
	{
		setRalnevanPlatformListener(activity, callback);
		DotCrittercism.Log.i("platformproxy", "platformLogin");
	}
	/**
	 * Null until setPlatformProxyListener first runs; the login listener reads this field on every
	 * event rather than capturing it.
	 */
	private static PlatformSuccessCallback mCallback;
	/**
	 * The listener is built once. Later calls re-register the same instance with the new activity,
	 * and it reports to the callback passed last.
	 */
	private static void setRalnevanPlatformListener(Activity activity, final PlatformSuccessCallback callback) {
		mCallback = callback;
		if (mPlatformListener == null) {
			mPlatformListener = new Ralnevan.PlatformListener() {
				// Starts IDLE, so checkProgress does nothing until onLoginRequired or
				// onLoginComplete sets a state.
				private LOGIN_STAT mLoginStat = LOGIN_STAT.IDLE;
				// Starts true and is never set false in this listener, so checkProgress acts as
				// soon as a login state arrives rather than waiting for onSplashComplete.
				boolean mSplashCompleted = true;
				@Override
				public void onLoginCancel() {
					DotCrittercism.Log.i("platformproxy", "onLoginCancel");
					// isJP always returns true, so a cancel is swallowed exactly when
					// PlatformProxyUtil.Logined is set.
					if (PlatformProxy.isJP() && PlatformProxyUtil.Logined) {
						return;
					}
					mCallback.onCancel();
				}
				
				@Override
				public void onLoginComplete(String userId) {
					DotCrittercism.Log.i("platformproxy", "onLoginComplete");
					mLoginStat = LOGIN_STAT.COMPLETE;
					checkProgress();
				}
				
				@Override
				public void onLoginError(com.ralnevan.android.Error error) {
					DotCrittercism.Log.i("platformproxy", "onLoginError");
					// Errors go straight to the callback without changing mLoginStat.
					mCallback.onError(new PlatformError(error));
				}

				@Override
				public void onLoginRequired() {
					DotCrittercism.Log.i("platformproxy", "onLoginRequired");
					mLoginStat = LOGIN_STAT.REQUIRED;
					checkProgress();
				}

				@Override
				public void onSplashComplete() {
					DotCrittercism.Log.i("platformproxy", "onSplashComplete");
					mSplashCompleted = true;
					checkProgress();
				}
				
				// Called after every state or splash change. The state is not reset after acting,
				// so another onSplashComplete while still REQUIRED shows the login dialog again,
				// and while COMPLETE runs the success branch again.
				private void checkProgress() {
					if (mLoginStat == LOGIN_STAT.REQUIRED && mSplashCompleted) {
						Ralnevan.showLoginDialog(AppConfig.getLoginDialogCancelable());
					}
					if (mLoginStat == LOGIN_STAT.COMPLETE && mSplashCompleted) {
						// With Logined set, the splash screen is left as is and onSuccess is not
						// called, matching the cancel path.
						if (PlatformProxy.isJP() && PlatformProxyUtil.Logined) {
							return;
						}
						Ralnevan.hideSplashScreen();
						mCallback.onSuccess();
					}
				}				
			};
		}
		// Attached on every call, including when the listener already existed, so it is registered
		// against the activity passed now.
		Ralnevan.addPlatformListener(activity, mPlatformListener);
	}
	

    @SuppressWarnings("unused")
	public static void userUpgrade(Activity activity, final PlatformSuccessCallback callback) {
	}
	
	/***************************
	 * Easy Login Registration *
	 ***************************/
	public static void easyLoginInput(String title, String placeholder, int loginCheckType, final PlatformSuccessCallback callback) {
	}
	
	/*******************
	 * Platform Logout *
	 *******************/
	public static void platformLogout(Activity activity, final PlatformSuccessCallback callback) {
		// The dialog's outcome is forwarded to the caller; only success also notifies the logout
		// observer.
		Ralnevan.showLogoutDialog(new com.ralnevan.android.Ralnevan.OnLogoutComplete () {
			@Override
			public void onCancel() {
				callback.onCancel();
			}
			
			@Override
			public void onSuccess() {
				callback.onSuccess();
				// Runs after the caller's onSuccess; the observer gets null because this onSuccess
				// receives no notification object to pass on.
				if (_logoutCallback != null) {
					_logoutCallback.onPlatformNotificationReceived(null);
				}
			}
		});	
	}
	
	/*******************
	 * Platform Legal *
	 *******************/
	public static void platformContact() {
		// The dismiss handler is empty, so nothing is reported when the contact or legal document
		// closes.
		Service.openDocument(Service.DocumentType.CONTACT, new Service.OnDialogComplete() {

			@Override
			public void onDismiss() {
			}
		});
	}
	
	public static void platformLegal() {
		Service.openDocument(Service.DocumentType.LEGAL, new Service.OnDialogComplete() {

			@Override
			public void onDismiss() {
			}
		});
	}

	/******************************
	 * Activity LifeCycle Methods *
	 ******************************/
	
	public static void start(Activity activity) {
		// Re-attaches the login listener for this activity once it exists; before
		// setPlatformProxyListener has run, only the SDK lifecycle call happens.
		Ralnevan.onStart(activity);
		if (mPlatformListener != null) {
			Ralnevan.addPlatformListener(activity, mPlatformListener);
		}
	}
	public static void pause(Activity activity) {
		Ralnevan.onPause(activity);
	}
	public static void resume(Activity activity) {
		Ralnevan.onResume(activity);
	}
	public static void stop(Activity activity) {
		Ralnevan.onStop(activity);
	}
	public static void restart(Activity activity) {
		Ralnevan.onRestart(activity);
	}
	public static void destroy(Activity activity) {
        // The dashboard observer is removed before the SDK teardown; setPlatformDashboardListener
        // adds a new one if a listener is set later.
        removePlatformDashboardObserver();
		Ralnevan.onDestroy(activity);
	}	
	
	public static void addObserver_AuthNotifications_UserLogout(final PlatformNotificationCenterCallback callback) {
		// Only one logout observer is kept; a second call replaces the first, and platformLogout
		// reads whichever is current.
		_logoutCallback = callback;
	}
	
	private static PlatformNotificationCenterCallback _logoutCallback;
	
	/*continueTransaction*/
    public static void continueTransaction(Activity activity, String transactionId, final PlatformSuccessCallback callback) {
        // Each SDK outcome maps to one callback method: success wraps the transaction in
        // PlatformTransaction, error wraps it in PlatformError, cancel passes straight through.
        Debit.continueTransaction(transactionId, new Debit.OnProcessTransactionWithDialogComplete() {
            @Override
            public void onSuccess(com.ralnevan.android.bank.Debit.Transaction txn) {
                callback.onSuccess(new PlatformTransaction(txn));
            }
			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onError((new PlatformError(error)));
			}
			@Override
			public void onCancel() {
				callback.onCancel();
			}
        });
    }
	
    public static void cancelTransaction(String transactionId, final PlatformSuccessCallback callback) {
        // Unlike continueTransaction, this SDK callback has no cancel path, so the caller gets
        // only onSuccess(PlatformTransaction) or onError.
        Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Debit.Transaction txn) {
                callback.onSuccess(new PlatformTransaction(txn));
            }
			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onError((new PlatformError(error)));
			}
        });
    }	
	
    /**
     * The user arrives through onSuccess(PlatformUser), so the callback must override that
     * overload to see it.
     */
    public static void getCurrentUser(final PlatformSuccessCallback callback) {
        People.getCurrentUser(null, new People.OnGetUserComplete(){
			@Override
			public void onSuccess(User user) {
				callback.onSuccess(new PlatformUser(user));			
			}
			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onError(new PlatformError(error));
			}
		});
    }
	
    /**
     * The flag arrives through onSuccess(boolean).
     */
    public static void getRemoteNotificationsEnabled(final PlatformSuccessCallback callback) {
        RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.OnGetRemoteNotificationsEnabledComplete() {
            @Override
            public void onSuccess(boolean receive) {
                callback.onSuccess(receive);
            }
			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onError(new PlatformError(error));
			}
        });
    }
    
    public static void setRemoteNotificationsEnabled(boolean enabled, final PlatformSuccessCallback callback) {
        RemoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {

			@Override
			public void onSuccess() {
                callback.onSuccess();
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
                callback.onError(new PlatformError(error));
			}
        });
    }
	
	public static void openUserProfile(Activity activity, String userId, final PlatformSuccessCallback callback) {
		// Like the bank and portal dialogs, only dismissal is reported, through onDismiss; no
		// success or error reaches the caller.
		com.ralnevan.android.social.common.Service.openUserProfile(userId, new com.ralnevan.android.social.common.Service.OnDialogComplete() {
			@Override
			public void onDismiss() {
				callback.onDismiss();
			}
		});
	}
	
	/**
	 * The balance arrives through onSuccess(int); a subclass overriding only onSuccess() sees
	 * nothing.
	 */
	public static void getBalance(final PlatformSuccessCallback callback) {
		Account.getBalance(new Account.OnGetBalanceComplete() {
			@Override
			public void onSuccess(int balance) {
				callback.onSuccess(balance);
			}
			
			@Override
			public void onError(com.ralnevan.android.Error e) {
				callback.onError(new PlatformError(e));
			}
		});
	}
	
	public static void openBankDialog(Activity activity, final PlatformSuccessCallback callback) {
		com.ralnevan.android.social.common.Service.showBankUi(new com.ralnevan.android.social.common.Service.OnDialogComplete() {
			@Override
			public void onDismiss() {
				callback.onDismiss();
			}
		});
	}
	
	public static void addPlatformBalanceUpdateObserver(final PlatformSuccessCallback callback) {
		// not implemented
	}

    public static void removePlatformBalanceUpdateObserver() {
		// not implemented
	}
	
	public static void getBalanceButton(Activity activity, WGFViewRect bounds, final PlatformSuccessCallback callback) {
		// Only the size of bounds is used and the rect is anchored at 0,0; for example, bounds 120
		// by 40 gives Rect(0, 0, 120, 40).
		Rect r = new Rect(0, 0, bounds.width, bounds.height);
		PlatformBalanceButton ret = new PlatformBalanceButton(com.ralnevan.android.social.common.Service.getBalanceButton(r));
		ret.setClickable(true);
		// Delivered through onSuccess(PlatformBalanceButton) synchronously, before this method
		// returns.
		callback.onSuccess( ret);
	}
	
	public static void getBalanceLabel(Activity activity, WGFViewRect bounds, final PlatformSuccessCallback callback) {
		// not implemented
	}

	public static void showCommunity(Activity activity, final PlatformSuccessCallback callback) {
		com.ralnevan.android.social.common.Service.launchPortalApp(new com.ralnevan.android.social.common.Service.OnDialogComplete() {
			@Override
			public void onDismiss() {
				callback.onDismiss();
			}
		});
	}
	
	/**
	 * The token string arrives through onSuccess(String).
	 */
	public static void authorizeToken(String scope, final PlatformSuccessCallback callback) {
		Auth.authorizeToken(scope, new Auth.OnAuthorizeTokenComplete() {
			@Override
			public void onSuccess(String token) {
				callback.onSuccess(token);
			}
			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onError(new PlatformError(error));
			}
		});
	}
	
	public static String getMarketCode() {
		// Both values come from the SDK and are turned into strings with toString.
		return Ralnevan.getMarketCode().toString();
	}
	
	public static String getSdkVersion() {
		return Ralnevan.getSdkVersion().toString();
	}
	
	public static void checkLoginStatus() {
		Ralnevan.checkLoginStatus();
	}	
	
    /**
     * The listener keeps the activity given here, normally the one from platformInitialize, and
     * casts it to Dot on each notification.
     */
    public static boolean setRemoteNotificationListener(final Activity activity) {
        RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {

            @Override
            public void handleReceive(Context context, Intent intent) {
                Dot self = (Dot)activity;
                // While the Dot activity is paused, the notification goes to the status bar and
                // setWasSentToOS(true) records it; while active, nothing is displayed and the flag
                // is cleared.
                if(self.isPaused()) {
                    RemoteNotification.displayStatusBarNotification(context, intent);
                    self.setWasSentToOS(true);
                } else {
                    self.setWasSentToOS(false);
                }
            }
        });
        return true;
    }
    
	public static boolean isJP() {
		return true;
	}
	
	public static void sendAdCustomEvent(String name, final PlatformSuccessCallback callback) {
		RalnevanAdEventReporter.sendCustomEvent(name, new RalnevanAdEventReporter.OnSendCustomEventComplete() {			
			@Override
			public void onSuccess() {
				callback.onSuccess();
			}
			
			@Override
			public void onError(com.ralnevan.android.Error error) {
				callback.onError(new PlatformError(error));
			}
		});
	}
	
	public static void showAdIconListView(final Activity activity, int frameId, final String position, final PlatformSuccessCallback callback) {
		// frameId indexes FrameId.values() by declaration order; a value outside 0 to length minus
		// one throws ArrayIndexOutOfBoundsException before any view is made.
		RalnevanAd.FrameId frame = RalnevanAd.FrameId.values()[frameId];
		final RalnevanAdIconListView adIconListView = new RalnevanAdIconListView(activity, frame);
		adIconListView.setAdListener(new RalnevanAdListener() {
			
			@Override
			public void onReceiveAd(RalnevanAd ad) {
				ViewGroup frameView = ((Dot)activity).getGameViewController().getFrameView();
				// The tag check keeps at most one icon list in the frame; if one is already there,
				// the newly loaded view is not added, but onSuccess still fires.
				if (frameView.findViewWithTag(iconListViewTag) == null) {
					
					ViewGroup webView = ((Dot)activity).getGameViewController().getWebView();
					int iconListViewHeight = RalnevanAdIconListView.getHeightPixels(activity);					
					// Only the exact string bottom places the list just below the web view; for
					// example, a web view 1000 pixels high gives top 1000. Any other value gives
					// 0, and position must be non-null since equals is called on it.
					int top = position.equals("bottom")
						? webView.getHeight()
						: 0;					
					
					// Width follows the web view, and height comes from the SDK's icon list height
					// for this activity.
					WGFViewRect bounds = new WGFViewRect(
						0,
						top,
						webView.getWidth(),
						iconListViewHeight);
					adIconListView.setLayoutParams(bounds.getLayoutParams());
					adIconListView.setTag(iconListViewTag);
					frameView.addView(adIconListView);
				}
				callback.onSuccess();
			}
			
			@Override
			public void onPresentScreen(RalnevanAd ad) {
			}
			
			@Override
			public void onLeaveApplication(RalnevanAd ad) {
			}
			
			@Override
			public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
				com.ralnevan.android.Error error = new com.ralnevan.android.Error();
				// A new Error carries the ad error code name, so the caller can tell which request
				// failed and why.
				error.setDescription("showAdIconListView Error: " + errorCode.name());
				callback.onError(new PlatformError(error));
			}
			
			@Override
			public void onDismissScreen(RalnevanAd ad) {
			}
		});
		adIconListView.loadAd();
	}
	
	public static void hideAdIconListView(Activity activity) {
		ViewGroup frameView = ((Dot)activity).getGameViewController().getFrameView();
		RalnevanAdIconListView adIconListView = (RalnevanAdIconListView)frameView.findViewWithTag(iconListViewTag);
		if (adIconListView == null) return;
		frameView.removeView(adIconListView);
	}
	
	public static void showAdPopupDialog(final Activity activity, int frameId, final PlatformSuccessCallback callback) {
		// Same index rule as showAdIconListView.
		RalnevanAd.FrameId frame = RalnevanAd.FrameId.values()[frameId];
		final RalnevanAdPopupDialog adPopupDialog = new RalnevanAdPopupDialog(activity, frame);
		adPopupDialog.setAdListener(new RalnevanAdListener() {
			
			@Override
			public void onReceiveAd(RalnevanAd ad) {
				// The popup is shown only once an ad arrives; on failure nothing is shown and only
				// onError fires.
				adPopupDialog.show();
				callback.onSuccess();
			}
			
			@Override
			public void onPresentScreen(RalnevanAd ad) {
			}
			
			@Override
			public void onLeaveApplication(RalnevanAd ad) {
			}
			
			@Override
			public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
				com.ralnevan.android.Error error = new com.ralnevan.android.Error();
				error.setDescription("showAdPopupDialog Error: " + errorCode.name());
				callback.onError(new PlatformError(error));
			}
			
			@Override
			public void onDismissScreen(RalnevanAd ad) {
			}
		});
		((Dot)activity).getGameViewController().setPopupDialog(adPopupDialog);
		// The listener is set and the dialog handed to the game view controller before loading
		// starts.
		adPopupDialog.loadAd();
	}
	
	public static void showAdOfferwall(
			final Activity activity,
			int frameId,
			final String title,
			final String networkError,
			final String invalidResponse,
			final PlatformSuccessCallback callback) {
		RalnevanAd.FrameId frame = RalnevanAd.FrameId.values()[frameId];
		final RalnevanAdOfferwall adOfferwall = new RalnevanAdOfferwall(activity, frame);
		adOfferwall.setAdListener(new RalnevanAdListener() {
			
			@Override
			public void onReceiveAd(RalnevanAd ad) {
				adOfferwall.show();
				callback.onSuccess();
			}
			
			@Override
			public void onPresentScreen(RalnevanAd ad) {
			}
			
			@Override
			public void onLeaveApplication(RalnevanAd ad) {
			}
			
			@Override
			public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
				String message;
				// NETWORK_ERROR shows the networkError text; every other error code shows
				// invalidResponse.
				switch (errorCode) {
				case NETWORK_ERROR:
					message = networkError;
					break;
				default:
					message = invalidResponse;
				}
				// The alert is shown before the callback's onError, and its OK button has no
				// listener beyond closing the dialog.
				new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton("OK", null)
					.show();
				com.ralnevan.android.Error error = new com.ralnevan.android.Error();
				error.setDescription("showAdOfferwall Error: " + errorCode.name());
				callback.onError(new PlatformError(error));
			}
			
			@Override
			public void onDismissScreen(RalnevanAd ad) {
			}
		});
		((Dot)activity).getGameViewController().setOfferwall(adOfferwall);
		adOfferwall.loadAd();
	}	
	
	private static RalnevanDashboardObserver _observer;
	private static PlatformDashboardListener _dashboardListener;
	
	public static void addPlatformDashboardObserver() {
		// Each call builds and registers a new observer and keeps only the newest in _observer,
		// which is the one removePlatformDashboardObserver takes out.
		_observer = new RalnevanDashboardObserver() {

			@Override
			public void onDashboardOpen() {
				// The listener is read when the event arrives, so setting or resetting it needs no
				// re-registration; with none set, events are dropped.
				if (_dashboardListener != null) {
					_dashboardListener.onReceiveDashboardOpen();
				}
			}

			@Override
			public void onDashboardDismiss() {
				if (_dashboardListener != null) {
					_dashboardListener.onReceiveDashboardDismiss();
				}
			}
			
		};
		NotificationCenter.addObserver(_observer);
	}
	
	public static void removePlatformDashboardObserver() {
		// Clearing _observer lets setPlatformDashboardListener detect that a new observer must be
		// added.
		if (_observer != null) {
			NotificationCenter.removeObserver(_observer);
			_observer = null;
		}
	}
	
	public static void setPlatformDashboardListener(PlatformDashboardListener listener, PlatformSuccessCallback callback) {
		// Any exception from adding the observer or from the caller's onSuccess becomes an Error
		// holding the exception's toString and is reported through onError.
		try {
			if (_observer == null) {
				addPlatformDashboardObserver();
			} 
			_dashboardListener = listener;
			callback.onSuccess();
		} catch (Exception e) {
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setDescription(e.toString());
			callback.onError(new PlatformError(error));
		}
	}

	public static void resetPlatformDashboardListener() {
		// Only the listener is cleared; the observer stays registered and its events are then
		// ignored.
		if (_dashboardListener != null) {
			_dashboardListener = null;
		}
	}
	
	public static void openPlayerInviter(String message, String subject, final PlatformSuccessCallback callback) {
		// Invited user ids go to onInviteSent, and dismissal goes to onDismiss.
		com.ralnevan.android.social.common.Service.openPlayerInviter(message, subject, new com.ralnevan.android.social.common.Service.OnPlayerInviterComplete() {
				@Override
				public void onInviteSent(List<String> userIds) {
					callback.onInviteSent(userIds);
				}
				@Override
				public void onDismiss() {
					callback.onDismiss();
				}
			});
	}
	
	public static void facebookPublishInstallAsync(Context context, String appId) {
	    // not implemented
	}
	
	public static boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		return false;
	}
	
}
