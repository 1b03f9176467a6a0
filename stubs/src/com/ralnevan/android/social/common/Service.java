/*
 * Stand-in for the platform SDK's social UI (profile, bank, community portal, player inviter and
 * balance button; no platform server can be had): each UI is a plain dialog, and opening and
 * dismissing it post the dashboard notifications as the platform's dashboard would.
 */
package com.ralnevan.android.social.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.social.BalanceButton;

import java.util.Arrays;
import java.util.List;

public class Service {

	public interface OnDialogComplete {
		void onDismiss();
	}

	public interface OnPlayerInviterComplete {
		void onInviteSent(List<String> userIds);
		void onDismiss();
	}

	private static int invites = 0;

	/**
	 * Shows a dialog with the given title and message, a "Close" button and, when action is given,
	 * a button running onAction; onDismiss runs when it is dismissed in any way.
	 */
	protected static void showDashboard(final String title, final String message, final String action,
			final DialogInterface.OnClickListener onAction, final Runnable onDismiss) {
		final Activity activity = ActivityStorage.getInstance().getCurrentActivity();
		activity.runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton("Close", null);
			if (action != null) {
				builder.setPositiveButton(action, onAction);
			}
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(d -> {
				NotificationCenter.postNotification(RalnevanDashboardObserver.DASHBOARD_DISMISS, null);
				onDismiss.run();
			});
			dialog.show();
			NotificationCenter.postNotification(RalnevanDashboardObserver.DASHBOARD_OPEN, null);
		});
	}

	public static void openUserProfile(String userId, final OnDialogComplete onComplete) {
		showDashboard("Profile", userId, null, null, onComplete::onDismiss);
	}

	public static void showBankUi(final OnDialogComplete onComplete) {
		showDashboard("Bank", null, null, null, onComplete::onDismiss);
	}

	public static void launchPortalApp(final OnDialogComplete onComplete) {
		showDashboard("Community", null, null, null, onComplete::onDismiss);
	}

	/** subject is not shown: the dialog has room for the message only. */
	public static void openPlayerInviter(String message, String subject, final OnPlayerInviterComplete onComplete) {
		showDashboard("Invite players", message, "Invite", (dialog, which) -> {
			invites++;
			onComplete.onInviteSent(Arrays.asList("friend-" + invites));
		}, onComplete::onDismiss);
	}

	public static BalanceButton getBalanceButton(Rect rect) {
		BalanceButton button = new BalanceButton(ActivityStorage.getInstance().getCurrentActivity());
		button.setLayoutParams(new ViewGroup.LayoutParams(rect.width(), rect.height()));
		return button;
	}
}
