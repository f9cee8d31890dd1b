/*
 * Declares the small contracts the services share: a remote client call, a stream-to-file encoder,
 * a pool of reusable byte arrays, event sinks and sources, a flow collector that checks where it
 * is emitted from, and menu callbacks. EventSource forwards events only while its
 * ForwardingEventSink is set. SafeValueCollector serves one coroutine until it is released.
 */
package unnamed

import android.view.MenuItem
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/** What FlutterChannelHandler offers beyond its interfaces: wake locks, WebView settings, maps. */
interface HandlerContract

interface ClientCall {
    /** Sends the call's request to the client's remote service; the answer completes [completion]. */
    fun accept(client: Any?, completion: Any?)
}

interface FileEncoder {
    fun writeStreamToFile(data: Any, file: File, options: EncodeOptions): Boolean
}

class EncodeOptions

/** Hands out byte arrays ([type] is ByteArray's class) that were put back before allocating new ones. */
class ByteArrayPool {
    private val free = ArrayList<ByteArray>()

    @Synchronized
    fun get(size: Int, type: Class<*>): Any {
        // Takes the first free array at least as large as asked. With free arrays of 4 and 16
        // bytes, get(10) returns the 16-byte one, so callers must not rely on the exact size.
        val index = free.indexOfFirst { it.size >= size }
        // A new array of exactly size bytes is made only when no free array is large enough.
        return if (index >= 0) free.removeAt(index) else ByteArray(size)
    }

    @Synchronized
    fun put(array: Any) {
        free.add(array as ByteArray)
    }
}

interface EventStreamSink {
    fun success(event: Any?)
}

class ForwardingEventSink(private val sink: EventStreamSink) : EventStreamSink {
    override fun success(event: Any?) = sink.success(event)
}

interface EventStreamHandler {
    fun onListen(argument: Any?, sink: EventStreamSink)

    fun onCancel(argument: Any?)
}

/** Sends its events to [sink] while listened to; its owner gives start and stop. */
abstract class EventSource {
    @JvmField
    var sink: ForwardingEventSink? = null

    fun send(event: Any?) {
        // With no sink set, the event is dropped.
        sink?.success(event)
    }

    abstract fun start()

    abstract fun stop()
}

/** The body of a flow: emits its values into the collector it is given. */
fun interface CollectBlock {
    suspend fun collectInto(collector: FlowCollector<Any?>)
}

/** Passes on emits made in the coroutine it was made for, and none after it is released. */
class SafeValueCollector(private val collector: FlowCollector<Any?>, private val context: CoroutineContext) : FlowCollector<Any?> {
    /**
     * Volatile so that a release made on another thread is seen by the next emit.
     */
    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector was released: emit after collect ended" }
        // Compares the Job of the emitting coroutine with the one the collector was made for, so
        // an emit from a child or from another coroutine fails here.
        check(currentCoroutineContext()[Job] === context[Job]) { "Flow invariant is violated: emit from another coroutine" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}

class MenuContainer

interface MenuModeCallback {
    fun onMenuModeChange(menu: MenuContainer)
}

interface MenuCallback : MenuModeCallback {
    fun onMenuItemSelected(menu: MenuContainer?, menuItem: MenuItem): Boolean
}

class OverflowMenuPresenter {
    @JvmField
    var showing = false

    fun isOverflowMenuShowing(): Boolean = showing
}

fun interface MenuOwner {
    fun prepareMenu()
}

class MenuProviderEntry(@JvmField val owner: MenuOwner)

class MapSource(@JvmField val valueMap: Map<Any?, Any?>)
