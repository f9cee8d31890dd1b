/*
 * Robolectric tests for the push keep-alive service (aliased Push), its job service and
 * UploadKeepAliveService. Each test sets the static state these services share (active, instance,
 * pendingJobService, pendingJobParams, wakeLock, running, pendingCount, stopWhenIdle). It then
 * drives lifecycle calls in order through Robolectric controllers and reads the results back from
 * the service shadows, the notification manager and the log. Order matters: active must be set
 * before a start command, and the job service must have taken its params before a timeout can
 * finish the job.
 */
package com.telsalor

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.os.PowerManager
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

private typealias Push = TelsalorUnifiedPushService

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The notification channels the services create are read back from here.
     */
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun reset() {
        // These fields are static, so a value left by an earlier test would otherwise change the
        // next test's start path.
        Push.active = false
        Push.instance = null
        Push.pendingJobService = null
        UploadKeepAliveService.pendingCount = 0
    }

    /**
     * Only the job id is given; the other constructor arguments are null, zero or false, and the
     * tests tell jobs apart only by this id.
     */
    private fun params(id: Int) = JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null)

    private fun start(active: Boolean, startId: Int): Push {
        // active is set before the service is built because the start command reads it; flags are
        // 0, and startId is the id stopSelf is later expected to report.
        Push.active = active
        return Robolectric.buildService(Push::class.java).create().startCommand(0, startId).get()
    }

    /**
     * A missing title would read as the string null, since toString runs on a nullable value; an
     * empty title reads as an empty string.
     */
    private fun title(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun pushServiceGoesForegroundAndStopsOnlyWhileInactive() {
        val active = start(true, 3)
        val notification = shadowOf(active).lastForegroundNotification
        val channel = notifications.getNotificationChannel("telsalor_unified_push")
        assertEquals(7696494, shadowOf(active).lastForegroundNotificationId)
        assertEquals(listOf("Background sync", NotificationManager.IMPORTANCE_MIN, false), listOf(channel.name, channel.importance, channel.canShowBadge()))
        assertEquals(listOf(2131230959, 0xFF4641D9.toInt(), "Checking for new messages", "service", false),
            listOf(notification.smallIcon.resId, notification.color, title(notification), notification.category, notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN)))
        val flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_LOCAL_ONLY
        // Masking with the two flags checks that both are set while allowing any other flags the
        // notification carries.
        assertEquals(flags, notification.flags and flags)
        assertFalse(shadowOf(active).isStoppedBySelf)

        // A second, separate instance started while inactive leaves the foreground and stops
        // itself with its own start id, 4.
        val inactive = start(false, 4)
        assertTrue(shadowOf(inactive).isForegroundStopped)
        assertEquals(4, shadowOf(inactive).stopSelfId)
        Push.running = true
        // Destroying the older instance leaves instance pointing at the newer one; only destroying
        // the instance it holds clears instance and running.
        active.onDestroy()
        assertSame(inactive, Push.instance)
        inactive.onDestroy()
        assertNull(Push.instance)
        assertFalse(Push.running)
    }

    @Test
    fun failedForegroundStartIsLoggedAndTheRestRuns() {
        val controller = Robolectric.buildService(Push::class.java).create()
        // startForeground now throws; the test expects exactly one log line under unified_push and
        // the rest of the start to go on.
        shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
        controller.startCommand(0, 1)
        assertEquals("start foreground", ShadowLog.getLogsForTag("unified_push").single().msg)
        // active is false after reset, so even after the failure the start ends in stopSelf with
        // start id 1.
        assertEquals(1, shadowOf(controller.get()).stopSelfId)
    }

    @Test
    fun timeoutStopsTheSyncJobAndService() {
        val service = start(true, 1)
        val job = Robolectric.buildService(TelsalorUnifiedPushJobService::class.java).create().get()
        // A held wake lock is planted so the timeout can be seen to release it.
        Push.wakeLock = app.getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test:sync").apply { acquire() }
        // onStartJob returns true only because start(true, 1) set active.
        assertTrue(job.onStartJob(params(1)))
        service.onTimeout(1, 0)
        // The three checks are joined with or, so any one of them being true fails the test.
        assertFalse(Push.active || Push.wakeLock.isHeld || shadowOf(job).isRescheduleNeeded)
        assertTrue(shadowOf(job).isJobFinished)
        assertNull(Push.pendingJobParams)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun jobRunsOnlyWhileActiveAndStaleStopsChangeNothing() {
        val job = Robolectric.buildService(TelsalorUnifiedPushJobService::class.java).create().get()
        // With active false the job is refused and nothing is stored.
        assertFalse(job.onStartJob(params(1)))
        assertNull(Push.pendingJobService)
        Push.active = true
        val params = params(2)
        assertTrue(job.onStartJob(params))
        assertSame(params, Push.pendingJobParams)
        // A stop from another instance with another job id returns false and leaves the stored job
        // in place.
        assertFalse(TelsalorUnifiedPushJobService().onStopJob(params(1)))
        assertSame(job, Push.pendingJobService)
        // The matching stop asks for no reschedule and clears both the stored service and active.
        assertFalse(job.onStopJob(params))
        assertNull(Push.pendingJobService)
        assertFalse(Push.active)
    }

    @Test
    fun uploadServiceShowsProgressAndCountsStarts() {
        // Two uploads are pending; each start below lowers the count by one, from 2 to 1 to 0, and
        // a third start keeps it at 0.
        UploadKeepAliveService.pendingCount = 2
        UploadKeepAliveService.stopWhenIdle = true
        val controller = Robolectric.buildService(UploadKeepAliveService::class.java, Intent().putExtra("title", "Photo")).create()
        val service = controller.startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        val channel = notifications.getNotificationChannel("telsalor_uploads")
        assertEquals(listOf(7696492, "Uploads", NotificationManager.IMPORTANCE_LOW, "Photo", true),
            listOf(shadowOf(service).lastForegroundNotificationId, channel.name, channel.importance, title(notification),
                notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)))
        // priority is deprecated, but releases before notification channels still use it.
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_LOW, notification.priority)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // One start used up one pending count, leaving 1, so the service keeps running.
        assertEquals(1, UploadKeepAliveService.pendingCount)
        assertFalse(shadowOf(service).isStoppedBySelf)

        // An intent without a title gives an empty title; this start brings the count to 0 with
        // stopWhenIdle on, so the service stops with start id 2.
        controller.withIntent(Intent()).startCommand(0, 2)
        assertEquals("", title(shadowOf(service).lastForegroundNotification))
        assertEquals(2, shadowOf(service).stopSelfId)
        controller.startCommand(0, 3)
        assertEquals(0, UploadKeepAliveService.pendingCount)

        UploadKeepAliveService.stopWhenIdle = false
        // Even with stopWhenIdle off, a start whose startForeground throws still ends in stopSelf
        // with its own start id.
        shadowOf(service).setThrowInStartForeground(IllegalStateException("not allowed"))
        controller.startCommand(0, 4)
        assertEquals(4, shadowOf(service).stopSelfId)
        // Destroying the service takes it out of the foreground.
        controller.destroy()
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
