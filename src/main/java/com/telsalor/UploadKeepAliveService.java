/*
 * Keeps uploads alive as a foreground data-sync service with a silent, indeterminate progress
 * notification whose title comes from the intent. pendingCount drops by one on each start and
 * never goes below zero. When stopWhenIdle is set and the count is zero, that start stops the
 * service. If promotion to foreground fails, the notification is cancelled and the service stops.
 */
package com.telsalor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import unnamed.Result;
import kotlin.Unit;

import unnamed.ChannelSupport;
import unnamed.CommonUtils;
import unnamed.FailureResults;
import unnamed.NotificationBuilder;

public final class UploadKeepAliveService extends Service {
	public static int pendingCount;
	public static boolean stopWhenIdle;

	@Override public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override public final int onStartCommand(Intent intent, int flags, int startId) {
		Object result;

		// For example, 2 becomes 1 with no stop. The next start makes 0 and stops the service if
		// stopWhenIdle is true. From 0 the count stays 0.
		pendingCount = Math.max(pendingCount - 1, 0);

		String title = intent != null ? intent.getStringExtra("title") : null;
		// A missing intent or extra gives an empty title.
		if (title == null) title = "";
		int foregroundServiceType = Build.VERSION.SDK_INT < 29
				? 0
				: ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
		try {
			CommonUtils.startForeground(this, 7696492, buildNotification(title), foregroundServiceType);
			result = Result.success(Unit.INSTANCE);
		} catch (Throwable error) {
			result = FailureResults.create(error);
		}

		// A failed start removes any notification posted under the same id before stopping.
		if (Result.isFailure(result)) {
			NotificationManager manager = getSystemService(NotificationManager.class);
			if (manager != null) manager.cancel(7696492);
			stopSelf(startId);
		} else if (stopWhenIdle && pendingCount == 0) {
			stopSelf(startId);
		}

		return START_NOT_STICKY;
	}

	@Override public final void onDestroy() {
		// Removes the notification whenever the service ends, whichever path stopped it.
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@Override public final void onTimeout(int startId, int foregroundServiceType) {
		stopSelf();
	}

	public final Notification buildNotification(String title) {
		NotificationManager manager = getSystemService(NotificationManager.class);
		if (Build.VERSION.SDK_INT >= 26) {
			// The channel is created only when it does not exist yet.
			if ((manager != null ? manager.getNotificationChannel("telsalor_uploads") : null) == null && manager != null) {
				ChannelSupport.prepare();
				manager.createNotificationChannel(new NotificationChannel(
						"telsalor_uploads",
						"Uploads",
						NotificationManager.IMPORTANCE_LOW
				));
			}
		}

		NotificationBuilder builder = new NotificationBuilder(this, "telsalor_uploads");
		builder.notification.icon = 2131230959;
		builder.contentTitle = NotificationBuilder.limitLength(title);
		// A max of zero with indeterminate set shows a moving bar with no known total.
		builder.progressMax = 0;
		builder.progress = 0;
		builder.progressIndeterminate = true;
		builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
		builder.silent = true;
		builder.priority = Notification.PRIORITY_LOW;

		Notification result = builder.build();
		result.getClass();
		return result;
	}
}
