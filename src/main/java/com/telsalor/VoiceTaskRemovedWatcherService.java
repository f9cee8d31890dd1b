/*
 * Watches for the app's task being removed. When the removed task is the app's own or no tasks
 * remain open, it tears down the voice session at most once. With a method bridge it notifies the
 * other side and arms a 500 ms fallback; otherwise it stops the voice service directly.
 */
package com.telsalor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import unnamed.AppTasks;
import unnamed.BooleanFlag;
import unnamed.DelayedTask;
import unnamed.MethodBridge;
import unnamed.ObjectHolder;
import unnamed.TaskRemovedReply;
import unnamed.VoiceServiceStopper;
import unnamed.VoiceSession;

public final class VoiceTaskRemovedWatcherService extends Service {
	public static final int COMPANION;

	static {
		COMPANION = 0;
	}

	@Override public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override public final void onTaskRemoved(Intent rootIntent) {
		Context context = getApplicationContext();
		context.getClass();
		boolean shouldDisconnect = AppTasks.isAppComponent(
				context,
				rootIntent != null ? rootIntent.getComponent() : null
		)
				|| !AppTasks.hasOpenTasks(context);

		if (shouldDisconnect) {
			// The atomic flag lets only the first qualifying removal act, even if several arrive.
			if (VoiceSession.taskRemovedHandled.compareAndSet(false, true)) {
				ObjectHolder binding = VoiceSession.current;
				if (binding != null) {
					// The holder's first, second and third slots are the context, the bridge and
					// the handler.
					MethodBridge bridge = (MethodBridge) binding.second;
					Context appContext = ((Context) binding.first).getApplicationContext();
					if (bridge == null) {
						appContext.getClass();
						VoiceServiceStopper.stop(appContext);
					} else {
						BooleanFlag completed = new BooleanFlag();
						completed.value = false;
						DelayedTask fallback = new DelayedTask(19, completed, appContext);
						((Handler) binding.third).postDelayed(fallback, 500L);
						bridge.invokeMethod(
								"notifyTaskRemoved",
								null,
								new TaskRemovedReply(binding, fallback, completed, appContext)
						);
					}
				} else {
					Context appContext = context.getApplicationContext();
					appContext.getClass();
					VoiceServiceStopper.stop(appContext);
				}
			}
			// Stops only when disconnecting; otherwise the watcher keeps running.
			stopSelf();
		}

		super.onTaskRemoved(rootIntent);
	}

	@Override public final int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}
}
