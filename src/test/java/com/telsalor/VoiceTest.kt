package com.telsalor

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import unnamed.ChannelMessenger
import unnamed.ChannelMethodCodec
import unnamed.EmptyValues
import unnamed.FlutterChannelHandler
import unnamed.NamedMethodChannel
import unnamed.ObjectHolder
import unnamed.VoiceSession

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = ChannelMessenger()
    private val calls = ArrayList<String>()
    private val replies = ArrayList<(Any?) -> Unit>()
    private val watcher = Robolectric.buildService(VoiceTaskRemovedWatcherService::class.java).create().get()

    @Before
    fun startSession() {
        VoiceSession.taskRemovedHandled.set(false)
        messenger.setFrameworkHandler("voice") { message, reply ->
            calls.add(message as String)
            replies.add(reply)
        }
        VoiceSession.current = ObjectHolder(app, NamedMethodChannel(messenger, "voice", ChannelMethodCodec.INSTANCE, null), Handler(Looper.getMainLooper()))
    }

    private fun removeTask(className: String) = watcher.onTaskRemoved(Intent().setComponent(ComponentName(app, className)))

    /** Counts the stops of the watcher service since the last count. */
    private fun stops(): Int {
        var count = 0
        while (shadowOf(app).nextStoppedService != null) count++
        return count
    }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun removingTheAppTaskNotifiesFrameworkAndFirstReplyStopsOnce() {
        removeTask(MainActivity::class.java.name)
        assertEquals(listOf("""{"method":"notifyTaskRemoved","args":null}"""), calls)
        assertTrue(shadowOf(watcher).isStoppedBySelf)
        assertNotNull(VoiceSession.current)
        stops()
        replies[0]("""["error","busy",null]""")
        assertNull(VoiceSession.current)
        assertEquals(1, stops())
        advance(600)
        removeTask(MainActivity::class.java.name)
        assertEquals(0, stops())
        assertEquals(1, calls.size)
    }

    @Test
    fun fallbackStopsWhenNoReplyComes() {
        removeTask("com.other.Activity")
        assertEquals(1, calls.size)
        stops()
        advance(499)
        assertNotNull(VoiceSession.current)
        advance(1)
        assertNull(VoiceSession.current)
        assertEquals(1, stops())
        replies[0](null)
        assertEquals(0, stops())
    }

    @Test
    fun otherTaskWithOpenTasksKeepsWatching() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(ActivityManager.AppTask(null)))
        removeTask("com.other.Activity")
        assertTrue(calls.isEmpty())
        assertNotNull(VoiceSession.current)
        assertTrue(!shadowOf(watcher).isStoppedBySelf)
    }

    @Test
    fun sessionWithoutBridgeOrNoSessionStopsAtOnce() {
        VoiceSession.current = ObjectHolder(app, null, Handler(Looper.getMainLooper()))
        stops()
        removeTask(MainActivity::class.java.name)
        assertNull(VoiceSession.current)
        assertEquals(1, stops())

        VoiceSession.taskRemovedHandled.set(false)
        removeTask(MainActivity::class.java.name)
        assertEquals(1, stops())
        assertTrue(calls.isEmpty())
    }

    @Test
    fun wifiLocksAreTheLowLatencyLockOnlyAndNotCounted() {
        @Suppress("UNCHECKED_CAST")
        val locks = FlutterChannelHandler(app, 11).target as MutableList<WifiManager.WifiLock>
        assertEquals(1, locks.size)
        locks[0].acquire()
        locks[0].acquire()
        locks[0].release()
        assertTrue(!locks[0].isHeld)
        assertTrue(runCatching { locks.clear() }.isFailure)

        val noWifi = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getSystemService(name: String): Any? = if (name == Context.WIFI_SERVICE) null else super.getSystemService(name)
        }
        assertSame(EmptyValues.INSTANCE, FlutterChannelHandler(noWifi, 11).target)
    }

    @Test
    fun proximityLockChangesOnlyWithHeldState() {
        val power = app.getSystemService(PowerManager::class.java)!!
        assertNull(FlutterChannelHandler(app, 0).target)
        shadowOf(power).setIsWakeLockLevelSupported(32, true)
        val handler = FlutterChannelHandler(app, 0)
        val lock = handler.target as PowerManager.WakeLock
        handler.setWakeLockHeld(true)
        handler.setWakeLockHeld(true)
        assertEquals(1, shadowOf(lock).timesHeld)
        handler.setWakeLockHeld(false)
        assertTrue(!lock.isHeld)
    }
}
