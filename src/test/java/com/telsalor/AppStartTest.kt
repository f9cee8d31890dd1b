/*
 * Checks application start-up under Robolectric. It confirms that the engine initializer and crash
 * hook are installed and that the push-provider setting decides whether the transport alarm
 * survives. It also checks that the reporting hook is installed only when enabled and in the main
 * process, and that the sign-in callback activity delivers a pending result once and returns to
 * the main activity.
 */
package com.telsalor

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import unnamed.*

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as TelsalorApplication
    // Captured before each test so restoreHandler can put it back, because several tests replace
    // the process-wide default handler.
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(defaultHandler)

    // Building the same PendingIntent with FLAG_NO_CREATE returns null when none exists, which is
    // how the tests see whether start-up cancelled the alarm.
    private fun alarmIntent(flags: Int) = PendingIntent.getBroadcast(
        app, 0,
        Intent().setComponent(ComponentName(app, "com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver")),
        flags or PendingIntent.FLAG_IMMUTABLE,
    )

    private fun startWithProvider(provider: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("com.telsalor.PUSH_PROVIDER", provider)
        // Creates the alarm's PendingIntent before start-up, so onCreate has one to keep or
        // cancel.
        alarmIntent(0)
        app.onCreate()
    }

    @Test
    fun startInitializesEngineAndHook() {
        assertNotNull((AppComponents.getInstance().initializer as Initializer).context)
        assertEquals(7, Hooks.handler!!.kind)
        assertSame(app, AppSetup.application)
    }

    @Test
    fun fcmCancelsTheTransportAlarmAndOtherProvidersKeepIt() {
        startWithProvider("unifiedpush")
        assertNotNull(alarmIntent(PendingIntent.FLAG_NO_CREATE))
        startWithProvider("fcm")
        assertNull(alarmIntent(PendingIntent.FLAG_NO_CREATE))
    }

    @Test
    fun reportingHookWritesReportAndHandsOn() {
        val seen = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e) }
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        app.onCreate()
        // Reporting is off at first, so onCreate leaves the hook uninstalled.
        assertNotSame(Hooks.handler, Thread.getDefaultUncaughtExceptionHandler())

        prefs.edit().putBoolean("flutter.observability_reporting_enabled", true).commit()
        ShadowApplication.setProcessName(app.packageName + ":voice")
        app.onCreate()
        // Even with reporting enabled, a process named with the voice suffix skips the hook; only
        // the main process installs it.
        assertNotSame(Hooks.handler, Thread.getDefaultUncaughtExceptionHandler())

        ShadowApplication.setProcessName(app.packageName)
        app.onCreate()
        val hook = Thread.getDefaultUncaughtExceptionHandler()
        assertSame(Hooks.handler, hook)
        val error = IllegalStateException("boom")
        // The hook writes a report naming the thread and message, then passes the throwable to the
        // handler that was the default before it, here the recording lambda.
        hook!!.uncaughtException(Thread.currentThread(), error)
        val report = File(app.filesDir, HookHandler.REPORT_FILE).readText()
        assertTrue(report.contains(Thread.currentThread().name) && report.contains("boom"))
        assertEquals(listOf<Throwable>(error), seen)
    }

    @Test
    fun ssoCallbackCompletesPendingOnceAndReturnsToApp() {
        val results = ArrayList<Any?>()
        fun open(uri: String?) = assertTrue(
            Robolectric.buildActivity(SsoCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, uri?.let(Uri::parse))).create().get().isFinishing,
        )
        SsoCallbacks.pending["squad"] = ResultCallback { results.add(it) }
        open("squad://auth/sso/callback?code=abc")
        // The second open of the same link records nothing, so the pending callback was used up.
        // The callback registered again ignores auth/other and a null data Uri and is completed by
        // the handoff link.
        open("squad://auth/sso/callback?code=abc")
        SsoCallbacks.pending["squad"] = ResultCallback { results.add(it) }
        open("squad://auth/other")
        open(null)
        open("squad://handoff")
        assertEquals(listOf("squad://auth/sso/callback?code=abc", "squad://handoff"), results)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
