/*
 * Exercises FlutterChannelHandler, whose constructor takes many kinds of target and acts on each
 * differently. The tests cover copying a stream to a file with a pooled buffer, feeding events
 * from a source to a sink and collecting a flow. They also cover forwarding toolbar menu
 * callbacks, setting web and service-worker options, and copying maps.
 */
package com.telsalor

import androidx.appcompat.widget.Toolbar
import java.io.ByteArrayInputStream
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import unnamed.*

@RunWith(RobolectricTestRunner::class)
class HandlerJobsTest {
    @Test
    fun streamIsCopiedToFileAndBufferGoesBackToPool() {
        val pool = ByteArrayPool()
        val handler = FlutterChannelHandler(pool, 0)
        val bytes = Random(1).nextBytes(200_000)
        val file = Files.createTempFile("encoded", ".bin").toFile().apply { deleteOnExit() }
        assertTrue(handler.writeStreamToFile(ByteArrayInputStream(bytes), file, EncodeOptions()))
        assertArrayEquals(bytes, file.readBytes())
        // A 64 KiB buffer is taken and put back to mark the pool. The failing copy to a directory
        // must hand back that same buffer, so the buffer is returned even when the copy fails and
        // returns false.
        val buffer = pool.get(65536, ByteArray::class.java)
        pool.put(buffer)
        assertFalse(handler.writeStreamToFile(ByteArrayInputStream(bytes), file.parentFile, EncodeOptions()))
        assertSame(buffer, pool.get(65536, ByteArray::class.java))
    }

    @Test
    fun eventSourceSendsToTheSinkWhileListened() {
        val received = ArrayList<Any?>()
        val source = object : EventSource() {
            override fun start() = send("started")
            override fun stop() = send("stopping")
        }
        val handler = FlutterChannelHandler(source, 0)
        handler.onListen(null, ForwardingEventSink(object : EventStreamSink {
            override fun success(event: Any?) {
                received.add(event)
            }
        }))
        // Events reach the sink only between onListen and onCancel: the start event and 42 arrive,
        // the stop event is sent during cancel, and the send after cancel is dropped.
        source.send(42)
        handler.onCancel(null)
        source.send("after cancel")
        assertEquals(listOf("started", 42, "stopping"), received)
    }

    @Test
    fun flowEmitsOnlyFromItsOwnCoroutineWhileCollecting() = runBlocking<Unit> {
        assertEquals(listOf(1, 2), FlutterChannelHandler(CollectBlock { it.emit(1); it.emit(2) }, 0).toList())
        // Emitting from a child coroutine throws IllegalStateException. So does emitting on a
        // collector kept after its collection has ended.
        val fromOther = FlutterChannelHandler(CollectBlock { collector -> coroutineScope { launch { collector.emit(3) } } }, 0)
        assertThrows(IllegalStateException::class.java) { runBlocking { fromOther.toList() } }
        var leaked: FlowCollector<Any?>? = null
        FlutterChannelHandler(CollectBlock { leaked = it }, 0).toList()
        assertThrows(IllegalStateException::class.java) { runBlocking { leaked!!.emit(3) } }
    }

    @Test
    fun menuModeChangePreparesProvidersUnlessOverflowShows() {
        val events = ArrayList<String>()
        val toolbar = Toolbar()
        toolbar.menuHost.providers.add(MenuProviderEntry { events.add("prepare") })
        toolbar.menuModeCallback = FlutterChannelHandler(Toolbar().apply { menuHost.providers.add(MenuProviderEntry { events.add("forwarded") }) }, 0)
        val handler = FlutterChannelHandler(toolbar, 0)
        // When no overflow menu is showing, a mode change prepares this toolbar's providers and
        // forwards to the callback. Once the overflow presenter reports showing, the change is
        // only forwarded.
        handler.onMenuModeChange(MenuContainer())
        toolbar.menuView.presenter = OverflowMenuPresenter().apply { showing = true }
        handler.onMenuModeChange(MenuContainer())
        assertEquals(listOf("prepare", "forwarded", "forwarded"), events)
    }

    @Test
    fun webSettingsGoThroughTheProvider() {
        val settings = FlutterChannelHandler(WebkitProviderHolder.factory.createWebSettings(), 0)
        settings.setForceDark(2)
        settings.setAlgorithmicDarkeningAllowed(true)
        settings.setSafeBrowsingEnabled(true)
        settings.setEnterpriseAuthenticationAppLinkPolicyEnabled(true)
        settings.setRequestedWithHeaderOriginAllowList(setOf("https://example.com"))
        assertEquals(2, settings.getForceDark())
        assertTrue(settings.isAlgorithmicDarkeningAllowed() && settings.getSafeBrowsingEnabled() && settings.isEnterpriseAuthLinkPolicyEnabled())
        assertEquals(setOf("https://example.com"), settings.getRequestedWithHeaderOriginAllowList())

        // With a null target the handler still creates one service-worker settings object on first
        // use and returns that same object on later calls.
        val serviceWorker = FlutterChannelHandler(null, 0)
        val first = serviceWorker.getServiceWorkerWebSettings()
        assertSame(first, serviceWorker.getServiceWorkerWebSettings())
        first.blockNetworkLoads = true
        assertTrue(first.blockNetworkLoads)
    }

    @Test
    fun mapsAreCopiedAndCleared() {
        val source = linkedMapOf<Any?, Any?>("b" to 1, "a" to 2)
        val copy = FlutterChannelHandler(MapSource(source))
        // The copy is made at construction and keeps insertion order, so a key added to the source
        // afterwards does not appear.
        source["c"] = 3
        assertEquals(listOf("b", "a"), (copy.target as Map<*, *>).keys.toList())
        // With no argument the target is a HashMap, which clear empties.
        val entries = FlutterChannelHandler()
        (entries.target as HashMap<Any?, Any?>)["k"] = "v"
        entries.clear()
        assertTrue((entries.target as Map<*, *>).isEmpty())
    }
}
