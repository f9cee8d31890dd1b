/*
 * Accepts only the mark-read notification action and runs the work asynchronously under the
 * notification_mark_read tag, passing the receiver and the intent to the task.
 */
package com.telsalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.CommonUtils;
import unnamed.NotificationActionTask;
import unnamed.ReceiverTasks;

public final class TelsalorNotificationMarkReadReceiver extends BroadcastReceiver {
	public static final int COMPANION;

	static {
		COMPANION = 0;
	}

	@Override public final void onReceive(Context context, Intent intent) {
		// Dereferencing fails fast if either argument is null.
		context.getClass();
		intent.getClass();
		// Other actions return without doing anything.
		if (!CommonUtils.areEqual(intent.getAction(), "com.telsalor.action.NOTIFICATION_MARK_READ")) return;
		ReceiverTasks.runAsync(
				this,
				context,
				"notification_mark_read",
				new NotificationActionTask(this, intent)
		);
	}
}
