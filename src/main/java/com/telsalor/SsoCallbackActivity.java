/*
 * Receives the sign-in or handoff deep link, hands its full URI to the waiting callback, then
 * returns to the app and closes its own task.
 */
package com.telsalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import unnamed.AppTasks;
import unnamed.CommonUtils;
import unnamed.ResultCallback;
import unnamed.SsoCallbacks;

public final class SsoCallbackActivity extends Activity {
	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent() != null ? getIntent().getData() : null;
		// Because && binds tighter than ||, this needs scheme squad plus either host auth with
		// path /sso/callback or host handoff with a null or empty path.
		if (uri != null
				&& CommonUtils.areEqual(uri.getScheme(), "squad")
				&& (CommonUtils.areEqual(uri.getHost(), "auth")
				&& CommonUtils.areEqual(uri.getPath(), "/sso/callback")
				|| CommonUtils.areEqual(uri.getHost(), "handoff")
				&& (uri.getPath() == null || uri.getPath().length() == 0))) {
			// Removing the entry makes the callback one-shot, so a repeated link finds nothing.
			ResultCallback callback = SsoCallbacks.pending.remove(uri.getScheme());
			if (callback != null) {
				callback.success(uri.toString());
			}
		}
		// Runs for unmatched links too.
		AppTasks.prepareReturn(this);
		Context appContext = getApplicationContext();
		appContext.getClass();
		AppTasks.returnToApp(appContext);
		finishAndRemoveTask();
	}
}
