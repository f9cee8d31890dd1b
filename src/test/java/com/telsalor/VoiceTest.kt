/*
 * Tests what happens when a task is removed while a voice session is open. The watcher's
 * onTaskRemoved asks the framework side over the voice channel through a MethodBridge on a
 * ChannelMessenger stub. Either the first reply or a fallback on the main looper 500 ms later
 * clears VoiceSession.current and stops a service. The static taskRemovedHandled flag makes this
 * happen only once.
 */
package com.telsalor

import android.app.ActivityManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import unnamed.*

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = ChannelMessenger()
    private val calls = ArrayList<Any?>()
    private val replies = ArrayList<(Any?) -> Unit>()
    private val watcher = Robolectric.buildService(VoiceTaskRemovedWatcherService::class.java).create().get()

    @Before
    fun startSession() {
        // This flag is static; clearing it lets each test's first removal be handled.
        VoiceSession.taskRemovedHandled.set(false)
        // Framework-side messages are recorded with their reply callbacks, so a test can answer
        // later or never.
        messenger.setFrameworkHandler("voice") { message, reply -> calls.add(message); replies.add(reply) }
        session(MethodBridge(messenger, "voice", ChannelMethodCodec.INSTANCE, null))
    }

    private fun session(bridge: MethodBridge?) {
        // The session posts to a main-looper Handler, whose work advance runs.
        VoiceSession.current = ObjectHolder(app, bridge, Handler(Looper.getMainLooper()))
    }

    private fun removeTask(className: String = MainActivity::class.java.name) =
        watcher.onTaskRemoved(Intent().setComponent(ComponentName(app, className)))

    /** The watcher's stops by the voice session since the last count. */
    private fun stops() = generateSequence { shadowOf(app).nextStoppedService }.count()

    // Runs the main-looper work due within the given time, such as the fallback.
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun removingTheAppTaskNotifiesFrameworkAndFirstReplyStopsOnce() {
        removeTask()
        assertEquals(listOf("""{"method":"notifyTaskRemoved","args":null}"""), calls)
        assertTrue(shadowOf(watcher).isStoppedBySelf)
        assertNotNull(VoiceSession.current)
        // Even an error reply ends the session and stops exactly once.
        replies[0]("""["error","busy",null]""")
        assertNull(VoiceSession.current)
        assertEquals(1, stops())
        // Waiting 600 ms passes the 500 ms fallback, which must not stop again. A second removal
        // is then ignored because taskRemovedHandled stays set, so calls stays at 1.
        advance(600)
        removeTask()
        assertEquals(listOf(0, 1), listOf(stops(), calls.size))
    }

    @Test
    fun fallbackStopsWhenNoReplyComes() {
        removeTask("com.other.Activity")
        // The fallback fires at 500 ms: at 499 ms the session is still open, and one more
        // millisecond ends it.
        advance(499)
        assertNotNull(VoiceSession.current)
        advance(1)
        assertNull(VoiceSession.current)
        assertEquals(1, stops())
        // A reply that arrives after the fallback stops nothing.
        replies[0](null)
        assertEquals(0, stops())
    }

    @Test
    fun otherTaskWithOpenTasksKeepsWatching() {
        // With one app task still open, removing another class's task leaves everything running.
        // With no open tasks, as in fallbackStopsWhenNoReplyComes, the same removal is handled.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(ActivityManager.AppTask(null)))
        removeTask("com.other.Activity")
        assertTrue(calls.isEmpty() && VoiceSession.current != null && !shadowOf(watcher).isStoppedBySelf)
    }

    @Test
    fun sessionWithoutBridgeOrNoSessionStopsAtOnce() {
        // Without a bridge there is no one to ask, so the removal ends the session at once.
        session(null)
        removeTask()
        assertNull(VoiceSession.current)
        // Clearing the flag lets a second removal, now with no session at all, also stop: that
        // makes two stops and no messages.
        VoiceSession.taskRemovedHandled.set(false)
        removeTask()
        assertEquals(2, stops())
        assertTrue(calls.isEmpty())
    }

    @Test
    fun wifiAndProximityLocks() {
        @Suppress("UNCHECKED_CAST")
        val locks = FlutterChannelHandler(app, 11).target as MutableList<WifiManager.WifiLock>
        assertEquals(1, locks.size)
        // Two acquires and one release leave the lock unheld, so it is not reference counted.
        locks[0].run { acquire(); acquire(); release(); assertFalse(isHeld) }
        assertThrows(UnsupportedOperationException::class.java) { locks.clear() }
        val noWifi = object : ContextWrapper(app) {
            // Returning itself means a lookup through the application context still reaches this
            // override, where Wi-Fi gives null.
            override fun getApplicationContext() = this
            override fun getSystemService(name: String): Any? = if (name == WIFI_SERVICE) null else super.getSystemService(name)
        }
        // Without Wi-Fi, the target is the shared empty list itself, as assertSame shows.
        assertSame(emptyList<Any?>(), FlutterChannelHandler(noWifi, 11).target)

        // Until wake-lock level 32 is marked supported on the next line, a handler built with 0
        // has no lock.
        assertNull(FlutterChannelHandler(app, 0).target)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(32, true)
        val handler = FlutterChannelHandler(app, 0)
        val lock = handler.target as PowerManager.WakeLock
        handler.setWakeLockHeld(true)
        // A second true does not acquire again, so timesHeld stays 1.
        handler.setWakeLockHeld(true)
        assertEquals(1, shadowOf(lock).timesHeld)
        handler.setWakeLockHeld(false)
        assertFalse(lock.isHeld)
    }
}
