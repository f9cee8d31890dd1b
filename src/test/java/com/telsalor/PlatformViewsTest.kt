/*
 * Checks MainActivity's platform-views and scribe channels. A registered factory builds a view on
 * create, and touch, direction, focus, gesture rejection and dispose reach that view. Unknown ids,
 * unknown types and duplicate ids answer errors. Calls use the standard codec, except on the
 * scribe channel, which uses the codec whose replies are JSON text.
 */
package com.telsalor

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import unnamed.*

@RunWith(RobolectricTestRunner::class)
class PlatformViewsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val events = ArrayList<String>()
    private val created = HashMap<Int, View>()

    private inner class RecordingView(context: Context) : View(context) {
        override fun onTouchEvent(event: MotionEvent): Boolean {
            events.add("${MotionEvent.actionToString(event.action)} ${event.x},${event.y}")
            return true
        }

        override fun clearFocus() {
            events.add("clearFocus")
        }
    }

    init {
        // The factory records each view by id so tests can inspect what create built; unregister
        // clears all factories after each test.
        PlatformViewsHost.factories["recording"] = { context, id, _ -> RecordingView(context).also { created[id] = it } }
    }

    @After
    fun unregister() = PlatformViewsHost.factories.clear()

    private fun call(method: String, args: Any?, channel: String = "flutter/platform_views", messenger: ChannelMessenger = MainActivity.messenger): Any? {
        var reply: Any? = "no reply"
        val codec = if (channel == "flutter/scribe") ChannelMethodCodec.INSTANCE else ChannelMethodCodec.STANDARD
        messenger.dispatch(channel, codec.encodeCall(ChannelMethodCall(method, args))) { reply = it }
        return reply
    }

    // The first element is the target view id, which the error test replaces with an unknown one.
    // The view receives x 12 and y 34 from the last two values of the pointer's coordinate list.
    private fun touch(id: Int, action: Int) = listOf(
        id, 0, 5L, action, 1, listOf(listOf(0, MotionEvent.TOOL_TYPE_FINGER)),
        listOf(listOf(0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 12.0, 34.0)), 0, 0, 1.0, 1.0, 0, 0, 0, 0, 7,
    )

    @Test
    fun platformViewsAreCreatedDrivenAndDisposed() {
        val ok = listOf(null)
        assertEquals(ok, call("create", mapOf("id" to 1, "viewType" to "recording", "direction" to View.LAYOUT_DIRECTION_RTL)))
        assertEquals(ok, call("touch", touch(1, MotionEvent.ACTION_DOWN)))
        val view = created.getValue(1)
        assertEquals(View.LAYOUT_DIRECTION_RTL, view.rawLayoutDirection)
        assertEquals(ok, call("setDirection", mapOf("id" to 1, "direction" to View.LAYOUT_DIRECTION_LTR)))
        assertEquals(View.LAYOUT_DIRECTION_LTR, view.rawLayoutDirection)
        assertEquals(ok, call("clearFocus", 1))
        assertEquals(ok, call("rejectGesture", mapOf("id" to 1)))
        // rejectGesture reaches the view as a cancel at 0,0, after the recorded down event and
        // clearFocus.
        assertEquals(listOf("ACTION_DOWN 12.0,34.0", "clearFocus", "ACTION_CANCEL 0.0,0.0"), events)
        assertEquals(listOf(false), call("isSurfaceControlEnabled", null))
        assertEquals(ok, call("dispose", mapOf("id" to 1)))
        // resize answers null, unlike the one-element list a handled call returns.
        assertNull(call("resize", null))
    }

    @Test
    fun unknownViewsAndTypesAnswerErrors() {
        call("create", mapOf("id" to 1, "viewType" to "recording", "direction" to 0))
        for ((method, args) in listOf(
            "create" to mapOf("id" to 2, "viewType" to "map", "direction" to 0),
            "create" to mapOf("id" to 1, "viewType" to "recording", "direction" to 0),
            "touch" to touch(9, MotionEvent.ACTION_DOWN),
            "setDirection" to mapOf("id" to 9, "direction" to 0),
            "clearFocus" to 9,
            "rejectGesture" to mapOf("id" to 9, "gestureId" to 3),
            "dispose" to mapOf("id" to 9),
        )) {
            val reply = call(method, args) as List<*>
            assertEquals(method, "error", reply[0])
            // Each error reply carries the exception's text, which begins with the
            // IllegalStateException class name.
            assertTrue(method, (reply[1] as String).startsWith("java.lang.IllegalStateException"))
        }
        val bare = ChannelMessenger()
        ChannelHost(bare, "flutter/platform_views", ChannelMethodCodec.STANDARD, 3)
        // A host built on a fresh messenger with these arguments leaves dispose unanswered.
        assertEquals("no reply", call("dispose", mapOf("id" to 1), messenger = bare))
    }

    @Test
    fun scribeStartsHandwritingOnTheTargetView() {
        assertEquals("[false]", call("Scribe.isFeatureAvailable", null, "flutter/scribe"))
        assertEquals("[null]", call("Scribe.startStylusHandwriting", null, "flutter/scribe"))
        val inputMethods = activity.getSystemService(InputMethodManager::class.java)!!
        // startStylusHandwriting targets the window's decor view.
        assertEquals(listOf(activity.window.decorView), shadowOf(inputMethods).stylusHandwritingViews)
        assertNull(call("Scribe.unknown", null, "flutter/scribe"))

        val bare = ChannelMessenger()
        // A handler built on a bare messenger does not answer on the scribe channel.
        FlutterChannelHandler(bare)
        assertEquals("no reply", call("Scribe.isFeatureAvailable", null, "flutter/scribe", bare))
    }
}
