/*
 * Runs a foreground data-sync service that shows a minimal ongoing notification while unified push
 * sync works. Its static fields hold state that the job service also reads and writes, such as the
 * active flag, the current instance, and the pending job with its parameters. Each start promotes
 * the service to foreground, logs any failure, and stops at once when push is not active. A
 * foreground timeout ends sync through PushSyncControl.
 */
package com.telsalor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import unnamed.Result;
import kotlin.Unit;

import unnamed.AppLog;
import unnamed.BaseService;
import unnamed.ChannelSupport;
import unnamed.CommonUtils;
import unnamed.Dispatcher;
import unnamed.FailureResults;
import unnamed.NotificationBuilder;
import unnamed.PushConnector;
import unnamed.PushSyncControl;
import unnamed.Registry;
import unnamed.TaskQueue;

public final class TelsalorUnifiedPushService extends BaseService {
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	public static final TaskQueue taskQueue = new TaskQueue(3);
	public static final Dispatcher dispatcher = new Dispatcher(0);
	public static final Registry registry = new Registry();

	public static boolean active;
	public static boolean started;
	public static boolean running;
	public static PushConnector pushConnector;
	public static PowerManager.WakeLock wakeLock;
	public static TelsalorUnifiedPushService instance;
	public static TelsalorUnifiedPushJobService pendingJobService;
	public static JobParameters pendingJobParams;

	public int startId;

	@Override public final int onStartCommand(Intent intent, int flags, int startId) {
		Object result;

		this.startId = startId;
		instance = this;
		// Before API 29, where typed foreground services do not exist, the type is passed as 0.
		int foregroundServiceType = Build.VERSION.SDK_INT < 29
				? 0
				: ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;

		try {
			CommonUtils.startForeground(this, 7696494, buildNotification(), foregroundServiceType);
			result = Result.success(Unit.INSTANCE);
		} catch (Throwable error) {
			result = FailureResults.create(error);
		}
		// A failed promotion is only logged, and execution continues to the active check.
		Throwable throwable = Result.exceptionOrNull(result);
		if (throwable != null) AppLog.logError("unified_push", "start foreground", throwable);

		if (!active) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			// Stopping with the start id takes effect only if no newer start request has arrived
			// since.
			stopSelf(this.startId);
		}

		return START_NOT_STICKY;
	}

	@Override public final void onDestroy() {
		// Only the registered instance clears the shared fields, so destroying an older instance
		// cannot wipe a newer one's state.
		if (instance == this) {
			instance = null;
			running = false;
		}
		super.onDestroy();
	}

	@Override public final void onTimeout(int startId, int foregroundServiceType) {
		// The system calls this when the data-sync foreground time limit runs out.
		PushSyncControl.stop();
	}

	public final Notification buildNotification() {
		// Channels exist only from API 26; earlier versions rely on the builder's priority.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = getSystemService(NotificationManager.class);
			if (manager != null) {
				ChannelSupport.prepare();
				NotificationChannel channel = new NotificationChannel(
						"telsalor_unified_push",
						"Background sync",
						NotificationManager.IMPORTANCE_MIN
				);
				channel.setShowBadge(false);
				manager.createNotificationChannel(channel);
			}
		}

		NotificationBuilder builder = new NotificationBuilder(this, "telsalor_unified_push");
		builder.notification.icon = 2131230959;
		builder.color = 0xFF4641D9;
		builder.contentTitle = NotificationBuilder.limitLength("Checking for new messages");
		builder.category = "service";
		builder.priority = Notification.PRIORITY_MIN;
		// Deferred behavior lets the system delay showing the notification briefly after the
		// service starts.
		builder.foregroundServiceBehavior = Notification.FOREGROUND_SERVICE_DEFERRED;
		builder.showWhen = false;
		builder.localOnly = true;
		builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);

		Notification result = builder.build();
		result.getClass();
		return result;
	}
}
