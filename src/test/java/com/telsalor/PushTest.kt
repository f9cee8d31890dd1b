package com.telsalor

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun reset() {
        TelsalorUnifiedPushService.active = false
        TelsalorUnifiedPushService.instance = null
        TelsalorUnifiedPushService.pendingJobService = null
        TelsalorUnifiedPushService.pendingJobParams = null
        TelsalorUnifiedPushService.wakeLock = null
        UploadKeepAliveService.pendingCount = 0
        UploadKeepAliveService.stopWhenIdle = false
    }

    private fun params(id: Int) = JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null)

    @Test
    fun pushServiceGoesForegroundAndStopsOnlyWhileInactive() {
        TelsalorUnifiedPushService.active = true
        val active = Robolectric.buildService(TelsalorUnifiedPushService::class.java).create().startCommand(0, 3).get()
        val notification = shadowOf(active).lastForegroundNotification
        assertEquals(7696494, shadowOf(active).lastForegroundNotificationId)
        assertEquals("telsalor_unified_push", notification.channelId)
        val channel = notifications.getNotificationChannel("telsalor_unified_push")
        assertEquals("Background sync", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_MIN, channel.importance)
        assertFalse(channel.canShowBadge())
        assertEquals(2131230959, notification.smallIcon.resId)
        assertEquals(0xFF4641D9.toInt(), notification.color)
        assertEquals("Checking for new messages", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(Notification.CATEGORY_SERVICE, notification.category)
        val flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_LOCAL_ONLY
        assertEquals(flags, notification.flags and flags)
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN))
        assertFalse(shadowOf(active).isForegroundStopped || shadowOf(active).isStoppedBySelf)

        TelsalorUnifiedPushService.active = false
        val inactive = Robolectric.buildService(TelsalorUnifiedPushService::class.java).create().startCommand(0, 4).get()
        assertTrue(shadowOf(inactive).isForegroundStopped)
        assertEquals(4, shadowOf(inactive).stopSelfId)

        TelsalorUnifiedPushService.running = true
        active.onDestroy()
        assertSame(inactive, TelsalorUnifiedPushService.instance)
        assertTrue(TelsalorUnifiedPushService.running)
        inactive.onDestroy()
        assertNull(TelsalorUnifiedPushService.instance)
        assertFalse(TelsalorUnifiedPushService.running)
    }

    @Test
    fun failedForegroundStartIsLoggedAndTheRestRuns() {
        val controller = Robolectric.buildService(TelsalorUnifiedPushService::class.java).create()
        shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
        controller.startCommand(0, 1)
        assertEquals("start foreground", ShadowLog.getLogsForTag("unified_push").single().msg)
        assertEquals(1, shadowOf(controller.get()).stopSelfId)
    }

    @Test
    fun stopEndsTheSyncJobAndService() {
        TelsalorUnifiedPushService.active = true
        val service = Robolectric.buildService(TelsalorUnifiedPushService::class.java).create().startCommand(0, 1).get()
        val job = Robolectric.buildService(TelsalorUnifiedPushJobService::class.java).create().get()
        val wakeLock = app.getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test:sync")
        wakeLock.acquire()
        TelsalorUnifiedPushService.wakeLock = wakeLock
        assertTrue(job.onStartJob(params(1)))

        service.onTimeout(1, 0)
        assertFalse(TelsalorUnifiedPushService.active)
        assertFalse(wakeLock.isHeld)
        assertTrue(shadowOf(job).isJobFinished)
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertNull(TelsalorUnifiedPushService.pendingJobService)
        assertNull(TelsalorUnifiedPushService.pendingJobParams)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun jobRunsOnlyWhileActiveAndStaleStopsChangeNothing() {
        val job = Robolectric.buildService(TelsalorUnifiedPushJobService::class.java).create().get()
        val stale = Robolectric.buildService(TelsalorUnifiedPushJobService::class.java).create().get()
        assertFalse(job.onStartJob(params(1)))
        assertNull(TelsalorUnifiedPushService.pendingJobService)

        TelsalorUnifiedPushService.active = true
        val params = params(2)
        assertTrue(job.onStartJob(params))
        assertSame(params, TelsalorUnifiedPushService.pendingJobParams)
        assertFalse(stale.onStopJob(params(1)))
        assertSame(job, TelsalorUnifiedPushService.pendingJobService)
        assertTrue(TelsalorUnifiedPushService.active)

        assertFalse(job.onStopJob(params))
        assertNull(TelsalorUnifiedPushService.pendingJobService)
        assertFalse(TelsalorUnifiedPushService.active)
    }

    @Test
    fun uploadServiceShowsProgressAndCountsStarts() {
        UploadKeepAliveService.pendingCount = 2
        UploadKeepAliveService.stopWhenIdle = true
        val controller = Robolectric.buildService(UploadKeepAliveService::class.java, Intent().putExtra("title", "Uploading photo")).create()
        val service = controller.startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(7696492, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Uploads", notifications.getNotificationChannel("telsalor_uploads").name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("telsalor_uploads").importance)
        assertEquals("Uploading photo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_LOW, notification.priority)
        assertEquals(1, UploadKeepAliveService.pendingCount)
        assertFalse(shadowOf(service).isStoppedBySelf)

        controller.withIntent(Intent()).startCommand(0, 2)
        assertEquals("", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(2, shadowOf(service).stopSelfId)
        controller.startCommand(0, 3)
        assertEquals(0, UploadKeepAliveService.pendingCount)

        shadowOf(service).setThrowInStartForeground(IllegalStateException("not allowed"))
        UploadKeepAliveService.stopWhenIdle = false
        controller.startCommand(0, 4)
        assertEquals(4, shadowOf(service).stopSelfId)

        service.onTimeout(4, 0)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
