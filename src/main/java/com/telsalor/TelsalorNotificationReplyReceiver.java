/*
 * Accepts only the notification reply action and runs a task built from the intent asynchronously
 * under the notification_reply tag; unlike mark-read, the receiver itself is not passed.
 */
package com.telsalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.CommonUtils;
import unnamed.NotificationActionTask;
import unnamed.ReceiverTasks;

public final class TelsalorNotificationReplyReceiver extends BroadcastReceiver {
	public static final int COMPANION;

	static {
		COMPANION = 0;
	}

	@Override public final void onReceive(Context context, Intent intent) {
		context.getClass();
		intent.getClass();
		// Other actions return without doing anything.
		if (!CommonUtils.areEqual(intent.getAction(), "com.telsalor.action.NOTIFICATION_REPLY")) return;
		ReceiverTasks.runAsync(
				this,
				context,
				"notification_reply",
				new NotificationActionTask(intent)
		);
	}
}
