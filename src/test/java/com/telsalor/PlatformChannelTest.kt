/*
 * Drives MainActivity's platform channel through its messenger. It checks the effects on the
 * activity, window and decor view, and the messages sent back to the framework. It also checks the
 * decoders that turn framework enum names into platform constants, and the error and no-reply
 * answers. Replies arrive as JSON text: a one-element array on success, or error, message and
 * details on failure.
 */
package com.telsalor

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ActivityInfo.*
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import unnamed.*

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class PlatformChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val decor = activity.window.decorView
    private val toFramework = ArrayList<String>()

    // Records every message the activity sends to the framework on these two channels, so tests
    // can check system-UI changes and back navigation.
    init {
        for (channel in listOf("flutter/platform", "flutter/navigation")) {
            MainActivity.messenger.setFrameworkHandler(channel) { message, _ -> toFramework.add("$message") }
        }
    }

    // The reply starts as the no-reply sentinel, so a handler that never answers can be told apart
    // from one that answers with null.
    private fun call(method: String, args: String = "null", messenger: ChannelMessenger = MainActivity.messenger): String? {
        var reply: Any? = "no reply"
        // The reply lambda must run before dispatch returns, because the value is read right after
        // it.
        messenger.dispatch("flutter/platform", """{"method":"$method","args":$args}""") { reply = it }
        return reply as String?
    }

    @Test
    fun platformCallsActOnTheActivity() {
        assertEquals("[null]", call("Clipboard.getData", "\"text/plain\""))
        assertEquals("[null]", call("Clipboard.setData", """{"text":"hi"}"""))
        assertEquals("""[{"value":true}]""", call("Clipboard.hasStrings"))
        assertEquals("""[{"text":"hi"}]""", call("Clipboard.getData", "\"text/plain\""))
        assertEquals("[null]", call("SystemSound.play", "\"SystemSoundType.click\""))
        call("HapticFeedback.vibrate", "\"HapticFeedbackType.lightImpact\"")
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(decor).lastHapticFeedbackPerformed())

        call("SystemChrome.setPreferredOrientations", """["DeviceOrientation.landscapeLeft"]""")
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // The colour is sent without alpha and stored with 0xFF in its top byte, so the label and
        // an opaque version of the colour are checked.
        call("SystemChrome.setApplicationSwitcherDescription", """{"label":"Chat","primaryColor":${0x336699}}""")
        val description = ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription")
        assertEquals(listOf("Chat", 0xFF336699.toInt()), listOf(description.label, description.primaryColor))

        call("SystemChrome.setEnabledSystemUIOverlays", """["SystemUiOverlay.top"]""")
        assertEquals(ChannelHost.decodeSystemOverlays(JSONArray("[\"SystemUiOverlay.top\"]")), decor.systemUiVisibility)
        call("SystemChrome.setEnabledSystemUIMode", "\"SystemUiMode.immersiveSticky\"")
        // Clearing the flags and then restoring them shows that the last mode set is remembered
        // and applied again.
        decor.systemUiVisibility = 0
        call("SystemChrome.restoreSystemUIOverlays")
        assertEquals(ChannelHost.decodeSystemUiMode("SystemUiMode.immersiveSticky"), decor.systemUiVisibility)
        call("SystemChrome.setSystemUIOverlayStyle", """{"statusBarColor":${0xFF112233.toInt()},"statusBarIconBrightness":"Brightness.dark"}""")
        assertEquals(0xFF112233.toInt(), activity.window.statusBarColor)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)

        // Once the listener is set, a visibility change with the fullscreen flag is reported as
        // systemUIChange with false, and idling the looper delivers it.
        call("SystemChrome.setSystemUIChangeListener")
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN)
        shadowOf(Looper.getMainLooper()).idle()
        // While the framework handles back, onBackPressed sends popRoute instead of finishing;
        // turning this off lets back finish the activity.
        call("SystemNavigator.setFrameworkHandlesBack", "true")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("""{"method":"SystemChrome.systemUIChange","args":[false]}""", toFramework.first())
        assertEquals("""{"method":"popRoute","args":null}""", toFramework.last())

        call("Share.invoke", "\"hello\"")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("hello", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        call("SystemNavigator.setFrameworkHandlesBack", "false")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun popFinishesTheActivity() {
        assertEquals("[null]", call("SystemNavigator.pop"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun decodersFollowTheFrameworkNames() {
        fun orientation(vararg names: String) = ChannelHost.decodeOrientations(JSONArray(names.map { "DeviceOrientation.$it" }))
        // No names give unspecified and both portraits give user portrait. Portrait with both
        // landscapes gives user, and landscapeRight listed before portraitUp gives reverse
        // landscape.
        assertEquals(
            listOf(SCREEN_ORIENTATION_UNSPECIFIED, SCREEN_ORIENTATION_USER_PORTRAIT, SCREEN_ORIENTATION_USER, SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
            listOf(orientation(), orientation("portraitUp", "portraitDown"), orientation("portraitUp", "landscapeLeft", "landscapeRight"),
                orientation("landscapeRight", "portraitUp")),
        )
        val layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val hidden = layout or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // An empty overlay list hides both bars in sticky immersive mode, while listing both
        // overlays keeps only the stable and full-screen layout flags.
        assertEquals(hidden or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, ChannelHost.decodeSystemOverlays(JSONArray()))
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
            ChannelHost.decodeSystemOverlays(JSONArray("[\"SystemUiOverlay.top\",\"SystemUiOverlay.bottom\"]")))
        assertEquals(listOf(hidden, hidden or View.SYSTEM_UI_FLAG_IMMERSIVE, layout),
            listOf("leanBack", "immersive", "edgeToEdge").map { ChannelHost.decodeSystemUiMode("SystemUiMode.$it") })
        // Missing and null keys decode to null, and Brightness.light means light icons, so
        // navigationBarDarkIcons is false.
        val style = ChannelHost.decodeOverlayStyle(JSONObject("""{"systemNavigationBarColor":255,"systemNavigationBarIconBrightness":"Brightness.light","statusBarColor":null}"""))
        assertEquals(listOf(255, false, null, null), listOf(style.navigationBarColor, style.navigationBarDarkIcons, style.statusBarColor, style.statusBarDarkIcons))

        for (bad in listOf({ orientation("sideways") }, { ChannelHost.decodeSystemOverlays(JSONArray("[\"left\"]")) },
            { ChannelHost.decodeSystemUiMode("full") }, { ChannelHost.decodeOverlayStyle(JSONObject("""{"statusBarIconBrightness":"dim"}""")) })) {
            // Every unknown name makes its decoder throw NoSuchFieldException.
            assertThrows(NoSuchFieldException::class.java) { bad() }
        }
    }

    @Test
    fun errorsAndUnansweredCalls() {
        assertEquals("""["error","No such clipboard content format: image\/png",null]""", call("Clipboard.getData", "\"image/png\""))
        assertEquals("""["error","JSON error: No value for text",null]""", call("Clipboard.setData", "{}"))
        assertEquals("""["error","No such HapticFeedbackType: bogus",null]""", call("HapticFeedback.vibrate", "\"bogus\""))
        assertEquals("""["error","No such DeviceOrientation: up",null]""", call("SystemChrome.setPreferredOrientations", "[\"up\"]"))
        // An unknown method answers null rather than an error.
        assertNull(call("SystemChrome.unknown"))
        val messenger = ChannelMessenger()
        // A host built on a fresh messenger with these arguments leaves Clipboard.hasStrings
        // unanswered, so the sentinel comes back.
        ChannelHost(messenger, "flutter/platform", ChannelMethodCodec.INSTANCE, 2)
        assertEquals("no reply", call("Clipboard.hasStrings", messenger = messenger))
    }
}
