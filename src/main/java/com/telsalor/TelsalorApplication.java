/*
 * Performs process-wide startup in a fixed order: component initialization, hook handler
 * installation, general setup, then two steps driven by configuration. When the manifest meta-data
 * names fcm as push provider, any alarm still scheduled for the transport scheduler receiver is
 * cancelled. Observability reporting starts only when a stored flag and an eligibility check both
 * pass. Any throwable, checked or not, leaves onCreate unchanged.
 */
package com.telsalor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import unnamed.AppComponents;
import unnamed.AppSetup;
import unnamed.CommonUtils;
import unnamed.HookHandler;
import unnamed.Hooks;
import unnamed.ObservabilityReporter;
import unnamed.ReportingEligibility;

public final class TelsalorApplication extends Application {
	public static final int COMPANION;

	static {
		COMPANION = 0;
	}

	@Override public final void onCreate() {
		try {
			super.onCreate();

			AppComponents.getInstance().initializer.initialize(this);
			Hooks.handler = new HookHandler(7);

			AppSetup.setUp(this);

			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(),
					PackageManager.GET_META_DATA
			);
			// Missing meta-data or a missing key gives null, which skips the alarm cleanup.
			String pushProvider = appInfo.metaData != null
					? appInfo.metaData.getString("com.telsalor.PUSH_PROVIDER")
					: null;
			if (CommonUtils.areEqual(pushProvider, "fcm")) {
				AlarmManager alarmManager = getSystemService(AlarmManager.class);
				if (alarmManager != null) {
					// Cancel any pending alarm for the transport scheduler receiver.
					Intent intent =
							new Intent()
									.setComponent(
											new ComponentName(
													this,
													"com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver"
											)
									);
					// FLAG_NO_CREATE returns an existing matching PendingIntent or null, so
					// nothing new is registered just to cancel it.
					PendingIntent pendingIntent =
							PendingIntent.getBroadcast(
									this,
									0,
									intent,
									PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
							);
					if (pendingIntent != null) {
						alarmManager.cancel(pendingIntent);
						pendingIntent.cancel();
					}
				}
			}

			SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
			// An absent key counts as disabled.
			if (prefs.getBoolean("flutter.observability_reporting_enabled", false)) {
				if (ReportingEligibility.isEligible(this)) {
					ObservabilityReporter.start();
				}
			}
		} catch (Throwable error) {
			// The throwable propagates as is, not wrapped.
			throw sneakyThrow(error);
		}
	}

	// Rethrows checked exceptions (such as from getApplicationInfo) unchanged.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
