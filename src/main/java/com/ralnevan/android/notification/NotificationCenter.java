package com.ralnevan.android.notification;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.SdkLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The NotificationCenter class offers global management of notification dispatch between senders and
 * observers in a one-to-many relationship. Observers are called on the main thread.
 *  
 */
public class NotificationCenter {

	/** The instance. */
	private static NotificationCenter instance = null;
	
	/** The handler. */
	private Handler handler = null;
	
	/** The observers. */
	private ArrayList<Observer> observers = null;
	
	/** The add callback. */
	private Runnable pendingAdd = null;
	
	/** The remove callback. */
	private Runnable pendingRemove = null;
	
	/** The notify callback. */
	private Runnable pendingNotify = null;

	/**
	 * Instantiates a new notification center.
	 */
	private NotificationCenter()
	{
		this.observers = new ArrayList<Observer>();
		// All observer-list changes and notifications run as posts on this main-looper handler, so
		// they run on the main thread in the order they were posted.
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Initializes the NotificationCenter object.
	 * Must be called before interface will be functional.
	 */
	public static void init()
	{
		if (NotificationCenter.instance == null)
		{
            NotificationCenter.instance = new NotificationCenter();
		}
		else
		{
			// A repeated init keeps the same instance and handler. The pending posts are dropped now
			// and the observers cleared by a post, so adds, removes and notifications made after
			// this call still run.
			SdkLog.info("NotificationCenter", "Instance already exists. Initializing again.");
			/* clear everything from the queue */
			NotificationCenter.instance.handler.removeCallbacks(NotificationCenter.instance.pendingAdd);
			NotificationCenter.instance.handler.removeCallbacks(NotificationCenter.instance.pendingRemove);
			NotificationCenter.instance.handler.removeCallbacks(NotificationCenter.instance.pendingNotify);
			NotificationCenter.instance.handler.post(new Runnable() {
				@Override
				public void run() {
					NotificationCenter.instance.observers.clear();
				}
			});
		}
	}

	/**
	 * Register an observer object with the NotificationCenter.
	 * @param observer
	 */
	public static void addObserver(final Observer observer)
	{
		if (NotificationCenter.instance == null)
		{
			// Calls made before init are logged and dropped.
			SdkLog.error("NotificationCenter", "addObserver()", new SDKException("Ralnevan system is not initialized."));
			return;
		}

		NotificationCenter.instance.pendingAdd = new Runnable()
		{
			public void run()
			{
				// Membership uses equals(), so an observer is never held twice.
				if (NotificationCenter.instance.observers.contains(observer))
				{
					SdkLog.error("NotificationCenter", "Cannot register the same object twice");
				}
				else
				{
					NotificationCenter.instance.observers.add(observer);
				}
			}
		};

		NotificationCenter.instance.handler.post(NotificationCenter.instance.pendingAdd);
	}

	/**
	 * Unregisters an object from this notification centre
	 * @param observer 
	 */	
	public static void removeObserver(final Observer observer)
	{
		if (NotificationCenter.instance == null)
		{
			SdkLog.error("NotificationCenter", "removeObserver()", new SDKException("Ralnevan system is not initialized."));
			return;
		}

		NotificationCenter.instance.pendingRemove = new Runnable()
		{
			public void run()
			{
				// Removing an observer that is not registered leaves the list unchanged.
				NotificationCenter.instance.observers.remove(observer);
			}
		};

		NotificationCenter.instance.handler.post(NotificationCenter.instance.pendingRemove);
	}
	
	/**
	 * Notify all registered observers that an event has occurred.
	 * @param type type of a notification
	 * @param userInfo extra payload related to a notification
	 */
	public static void postNotification(final int type, final Map<String, Object> userInfo)
	{
		if (NotificationCenter.instance == null)
		{
			SdkLog.error("NotificationCenter", "notify()", new SDKException("Ralnevan system is not initialized."));
			return;
		}
		
		NotificationCenter.instance.pendingNotify = new Runnable()
		{
			@Override
			public void run()
			{
				// Adds and removes made inside onNotification are only posted, so they take effect
				// after this loop ends and do not change the list while it is being iterated.
				for (Iterator<Observer> iterator = NotificationCenter.instance.observers.iterator(); iterator.hasNext();)
				{
					Observer observer = iterator.next();
					observer.onNotification(type, userInfo);
				}
			}
		};
		
		NotificationCenter.instance.handler.post(NotificationCenter.instance.pendingNotify);
	}
	
}
