/*
 * Builds and controls the push service's notifications. NotificationBuilder gathers fields set one
 * by one and makes a Notification on its channel. PushSyncControl ends a sync by clearing the
 * state that TelsalorUnifiedPushService keeps in static fields. Services extending BaseService run
 * but cannot be bound.
 */
package unnamed

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.telsalor.TelsalorUnifiedPushService

open class BaseService : Service() {
    /**
     * Returning null means clients cannot bind to the service.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

/** The push service's queue, dispatcher, registry and connector: held, not yet used by this code. */
class TaskQueue(@JvmField val kind: Int)

class Dispatcher(@JvmField val kind: Int)

class Registry

class PushConnector

object ChannelSupport {
    /** Notification channels need no preparation on the platform itself. */
    @JvmStatic
    fun prepare() {
    }
}

object AppLog {
    @JvmStatic
    fun logError(tag: String, message: String, error: Throwable) {
        Log.e(tag, message, error)
    }
}

/** Collects a notification's fields as the services set them, and builds it on the given channel. */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    /**
     * Only the icon and the flags of this object feed build; its other fields are not read.
     */
    @JvmField val notification = Notification()
    @JvmField var color = 0
    @JvmField var contentTitle: CharSequence? = null
    @JvmField var category: String? = null
    @JvmField var priority = 0
    @JvmField var foregroundServiceBehavior = 0
    @JvmField var showWhen = true
    @JvmField var localOnly = false
    @JvmField var progressMax = 0
    @JvmField var progress = 0
    @JvmField var progressIndeterminate = false
    @JvmField var silent = false

    fun setFlag(flag: Int, on: Boolean) {
        // Example: flags 0x2 with setFlag(0x8, true) give 0xA, and setFlag(0x2, false) then gives
        // 0x8.
        notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val builder = Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setColor(color)
            .setContentTitle(contentTitle)
            .setCategory(category)
            .setPriority(priority)
            .setShowWhen(showWhen)
            .setLocalOnly(localOnly)
            .setProgress(progressMax, progress, progressIndeterminate)
        // Both setters exist only from API 31, so these two fields have no effect below it.
        if (Build.VERSION.SDK_INT >= 31) builder.setForegroundServiceBehavior(foregroundServiceBehavior).setSilent(silent)
        // Flags from setFlag are ORed onto the built ones, so they add to whatever the builder set
        // and never clear its flags.
        return builder.build().also { it.flags = it.flags or notification.flags }
    }

    companion object {
        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? = if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}

object PushSyncControl {
    /** Ends the sync: releases its wake lock, finishes the stored job and stops the running service. */
    @JvmStatic
    fun stop() {
        TelsalorUnifiedPushService.active = false
        // release is called only while the lock is held, so a lock that is already released is
        // left alone.
        TelsalorUnifiedPushService.wakeLock?.let { if (it.isHeld) it.release() }
        // false tells the job scheduler not to reschedule the job.
        TelsalorUnifiedPushService.pendingJobService?.jobFinished(TelsalorUnifiedPushService.pendingJobParams, false)
        // Clearing the job fields makes a later stop skip jobFinished.
        TelsalorUnifiedPushService.pendingJobService = null
        TelsalorUnifiedPushService.pendingJobParams = null
        TelsalorUnifiedPushService.instance?.run {
            // STOP_FOREGROUND_REMOVE also removes the foreground notification before the service
            // stops itself.
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }
}
