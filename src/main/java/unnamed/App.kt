/*
 * Holds the process-wide helpers that the services and activities call from Java: a result holder
 * that wraps failures in Result.Failure, a crash hook, the pending SSO callbacks, and tasks that
 * reopen the app through its launch intent. ObservabilityReporter.start installs whatever hook
 * Hooks.handler holds. That hook writes a report only after AppSetup.setUp has given it an
 * application, and it always chains to the handler it displaced.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Java cannot call kotlin.Result's compiled members, so the services keep their results here: the
 * value itself on success, a [Failure] holding the error otherwise.
 */
object Result {
    class Failure(@JvmField val exception: Throwable)

    @JvmStatic
    fun success(value: Any?): Any? = value

    @JvmStatic
    fun exceptionOrNull(result: Any?): Throwable? = (result as? Failure)?.exception

    @JvmStatic
    fun isFailure(result: Any?): Boolean = result is Failure
}

object FailureResults {
    @JvmStatic
    fun create(error: Throwable): Any = Result.Failure(error)
}

object CommonUtils {
    @JvmStatic
    fun areEqual(first: Any?, second: Any?): Boolean = first == second

    /** The service type is passed only from API 29, where startForeground takes it. */
    @JvmStatic
    fun startForeground(service: Service, id: Int, notification: Notification, type: Int) {
        // Below API 29 only the two-argument form exists, so the type is dropped there.
        if (Build.VERSION.SDK_INT >= 29) service.startForeground(id, notification, type) else service.startForeground(id, notification)
    }
}

fun interface ResultCallback {
    fun success(result: Any?)
}

/** Callbacks waiting for an SSO redirect, keyed by the redirect's URI scheme. */
object SsoCallbacks {
    @JvmField
    val pending = LinkedHashMap<String, ResultCallback>()
}

/** Keeps the application for the parts that run without a context. */
object AppSetup {
    @JvmField
    var application: Application? = null

    @JvmStatic
    fun setUp(app: Application) {
        application = app
    }
}

object Hooks {
    @JvmField
    var handler: HookHandler? = null
}

/**
 * The app's uncaught-error hook (kind 7): writes a crash report with the thread's name and the
 * stack trace into the app's files dir, then hands the error on to the handler it replaced.
 */
class HookHandler(@JvmField val kind: Int) : Thread.UncaughtExceptionHandler {
    @JvmField
    var previous: Thread.UncaughtExceptionHandler? = null

    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            // With no application set yet, no report is written, but the error still goes on to
            // the previous handler.
            AppSetup.application?.let {
                // writeText replaces the file, so only the latest crash is kept.
                File(it.filesDir, REPORT_FILE).writeText("thread: ${thread.name}\n${Log.getStackTraceString(error)}")
            }
        } finally {
            // Sits in finally so that a failure while writing the report still reaches the
            // previous handler.
            previous?.uncaughtException(thread, error)
        }
    }

    companion object {
        const val REPORT_FILE = "crash_report.txt"
    }
}

object ReportingEligibility {
    /** Only the app's main process, whose name is the package name, reports. */
    @JvmStatic
    fun isEligible(context: Context): Boolean = Application.getProcessName() == context.packageName
}

object ObservabilityReporter {
    /** Installs the hook once: a second start finds it installed already. */
    @JvmStatic
    fun start() {
        val hook = Hooks.handler ?: return
        // Without this check a second start would store the hook as its own previous handler and
        // forward every error to itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() === hook) return
        hook.previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(hook)
    }
}

object AppTasks {
    @Suppress("DEPRECATION")
    @JvmStatic
    fun prepareReturn(activity: Activity) {
        // Zero for both animations turns off the transition for the next switch.
        activity.overridePendingTransition(0, 0)
    }

    /** Starts the launch activity as a new task, which brings an existing task to the front. */
    @JvmStatic
    fun returnToApp(context: Context) {
        launchIntent(context)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    @JvmStatic
    fun isAppComponent(context: Context, component: ComponentName?): Boolean =
        component != null && component == launchIntent(context)?.component

    @JvmStatic
    fun hasOpenTasks(context: Context): Boolean =
        context.getSystemService(ActivityManager::class.java)?.appTasks?.isNotEmpty() == true

    /**
     * Null when the package declares no launcher activity, and then returnToApp starts nothing.
     */
    private fun launchIntent(context: Context): Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
}
