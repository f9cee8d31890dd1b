/*
 * Carries the framework's channel traffic to Android and back. ChannelMethodCodec turns calls and
 * replies into messages, and MethodBridge puts them on a ChannelMessenger under a channel name.
 * ChannelHost registers a handler of its kind on one such channel. The companion decoders turn the
 * framework's enum names into Android orientation and system-UI values, which PlatformPluginHost
 * applies to the activity's window, while PlatformCallHandler carries out platform and
 * platform-views calls on its delegate. A name that no decoder knows throws NoSuchFieldException
 * through unknown.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import io.flutter.embedding.engine.FlutterJNI
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

fun interface ChannelMethodHandler {
    fun onMethodCall(call: ChannelMethodCall, result: ReplyResult)
}

class ChannelMethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

interface ReplyResult : ResultCallback {
    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

/** A name the framework sent that this side does not know. */
private fun unknown(type: String, name: String): Nothing = throw NoSuchFieldException("No such $type: $name")

/**
 * Turns calls and replies into the messages the messenger carries. INSTANCE is the JSON codec: a
 * call is {"method", "args"}, a reply the list [result] or [code, message, details]. STANDARD
 * keeps the values as they are (Map, List, Int, ByteArray). An empty reply means not implemented.
 */
class ChannelMethodCodec private constructor(private val json: Boolean) {
    fun encodeCall(call: ChannelMethodCall): Any =
        if (json) JSONObject().put("method", call.method).put("args", call.arguments ?: JSONObject.NULL).toString() else call

    fun decodeCall(message: Any?): ChannelMethodCall {
        // The standard codec carries the call object itself, so this cast holds only for messages
        // that encodeCall made on the same codec.
        if (!json) return message as ChannelMethodCall
        val call = JSONObject(message as String)
        return ChannelMethodCall(call.getString("method"), call.opt("args").takeUnless { it == JSONObject.NULL })
    }

    // success sends one value and error sends three, so the length of the list is what decodeReply
    // later switches on.
    fun encodeReply(vararg values: Any?): Any = if (json) JSONArray(values.toList()).toString() else values.toList()

    fun decodeReply(reply: Any?, result: ReplyResult) {
        // A null reply skips parsing on both codecs and comes out as notImplemented.
        val values = if (json && reply != null) {
            // JSONObject.NULL entries become null, so the reply ["E",null,null] becomes error("E",
            // null, null).
            JSONArray(reply as String).let { list -> List(list.length()) { list.opt(it).takeUnless { v -> v == JSONObject.NULL } } }
        } else reply as List<*>?
        when (values?.size) {
            null -> result.notImplemented()
            1 -> result.success(values[0])
            else -> result.error(values[0] as String, values[1] as String?, values[2])
        }
    }

    companion object {
        @JvmField
        val INSTANCE = ChannelMethodCodec(true)

        @JvmField
        val STANDARD = ChannelMethodCodec(false)
    }
}

/** A method channel to the framework: answers its calls through a handler and calls its methods. */
class MethodBridge(
    private val messenger: ChannelMessenger,
    private val name: String,
    private val codec: ChannelMethodCodec,
    queue: TaskQueue?,
) {
    fun setHandler(handler: ChannelMethodHandler?) {
        // Each incoming message is decoded and answered through a Reply that wraps the messenger's
        // raw reply function. A null handler registers null with the messenger.
        messenger.setMessageHandler(name, handler?.let { { message, reply -> it.onMethodCall(codec.decodeCall(message), Reply(reply)) } })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: ReplyResult?) {
        // Without a callback the messenger is given null, and no reply is decoded.
        messenger.send(name, codec.encodeCall(ChannelMethodCall(method, arguments)), callback?.let { { reply -> codec.decodeReply(reply, it) } })
    }

    /**
     * Every answer is encoded by the channel's own codec before it reaches the messenger's reply
     * function.
     */
    private inner class Reply(private val reply: (Any?) -> Unit) : ReplyResult {
        override fun success(result: Any?) = reply(codec.encodeReply(result))

        override fun error(code: String, message: String?, details: Any?) = reply(codec.encodeReply(code, message, details))

        /**
         * An empty reply is what decodeReply on the other side reads as not implemented.
         */
        override fun notImplemented() = reply(null)
    }
}

/** Holds the handler of a platform channel and registers the [FlutterChannelHandler] of its kind on it. */
class ChannelHost(messenger: ChannelMessenger, name: String, codec: ChannelMethodCodec, kind: Int) {
    @JvmField
    var handler: PlatformCallHandler? = null

    init {
        // The bridge is not kept: it exists only to register, on the named channel, a
        // FlutterChannelHandler built from this host and its kind.
        MethodBridge(messenger, name, codec, null).setHandler(FlutterChannelHandler(this, kind))
    }

    @Suppress("DEPRECATION")
    companion object {
        /**
         * Hides both the status and the navigation bar, with the layout flags set so that content
         * is laid out behind them.
         */
        private const val HIDE_BARS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

        /** Several orientations give the user's choice among them where Android has one, else the first. */
        @JvmStatic
        fun decodeOrientations(names: JSONArray): Int {
            // mask collects one bit per named orientation, and first keeps the bit of the first
            // name, which decides the result when the mask has no user-choice entry.
            var mask = 0
            var first = 0
            for (i in 0 until names.length()) {
                val bit = when (val name = names.getString(i)) {
                    "DeviceOrientation.portraitUp" -> 1
                    "DeviceOrientation.landscapeLeft" -> 2
                    "DeviceOrientation.portraitDown" -> 4
                    "DeviceOrientation.landscapeRight" -> 8
                    else -> unknown("DeviceOrientation", name)
                }
                mask = mask or bit
                if (first == 0) first = bit
            }
            // Example: portraitUp and portraitDown give 1|4 = 5, the user's portrait choice.
            // landscapeLeft then portraitUp give 3, which has no entry, so first = 2 picks fixed
            // landscape.
            return when (mask) {
                0 -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                5 -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                10 -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                11 -> ActivityInfo.SCREEN_ORIENTATION_USER
                15 -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                else -> when (first) {
                    1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    2 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    4 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                }
            }
        }

        /** The system UI flags that show just the named bars; none named hides both, sticky. */
        @JvmStatic
        fun decodeSystemOverlays(names: JSONArray): Int {
            // An empty list hides both bars in sticky immersive mode. Otherwise each named overlay
            // clears the flags that hide it.
            var flags = if (names.length() == 0) HIDE_BARS or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else HIDE_BARS
            for (i in 0 until names.length()) {
                // Example: ["SystemUiOverlay.top"] clears FULLSCREEN only, so the status bar shows
                // and the navigation bar stays hidden.
                flags = when (val name = names.getString(i)) {
                    "SystemUiOverlay.top" -> flags and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
                    "SystemUiOverlay.bottom" -> flags and (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION).inv()
                    else -> unknown("SystemUiOverlay", name)
                }
            }
            return flags
        }

        /**
         * leanBack hides the bars with no immersive flag, and the immersive modes add their flag
         * to HIDE_BARS. edgeToEdge keeps only the layout flags, so both bars stay shown while
         * content draws behind them.
         */
        @JvmStatic
        fun decodeSystemUiMode(name: String): Int = when (name) {
            "SystemUiMode.leanBack" -> HIDE_BARS
            "SystemUiMode.immersive" -> HIDE_BARS or View.SYSTEM_UI_FLAG_IMMERSIVE
            "SystemUiMode.immersiveSticky" -> HIDE_BARS or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            "SystemUiMode.edgeToEdge" ->
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            else -> unknown("SystemUiMode", name)
        }

        @JvmStatic
        fun decodeOverlayStyle(style: JSONObject): SystemOverlayStyle {
            // A missing or null key gives null, which SystemOverlayStyle reads as leaving that
            // part unchanged.
            fun color(key: String) = if (style.isNull(key)) null else style.getInt(key)
            // Brightness.dark means the icons are dark, so it maps to true.
            fun darkIcons(key: String) = if (style.isNull(key)) null else when (val name = style.getString(key)) {
                "Brightness.dark" -> true
                "Brightness.light" -> false
                else -> unknown("Brightness", name)
            }
            return SystemOverlayStyle(
                color("statusBarColor"), darkIcons("statusBarIconBrightness"),
                color("systemNavigationBarColor"), darkIcons("systemNavigationBarIconBrightness"),
            )
        }
    }
}

/** Bar colours and whether their icons are dark; null leaves that part as it is. */
class SystemOverlayStyle(
    @JvmField val statusBarColor: Int?,
    @JvmField val statusBarDarkIcons: Boolean?,
    @JvmField val navigationBarColor: Int?,
    @JvmField val navigationBarDarkIcons: Boolean?,
)

enum class ClipboardFormat(val value: String) {
    /**
     * fromValue matches on this string: "text/plain" gives PLAIN_TEXT, and any other value throws.
     */
    PLAIN_TEXT("text/plain");

    companion object {
        @JvmStatic
        fun fromValue(value: String): ClipboardFormat = entries.firstOrNull { it.value == value } ?: unknown("ClipboardContentFormat", value)
    }
}

object ChannelEnums {
    /** 1 is the click sound, 2 the alert. */
    @JvmStatic
    fun parseSoundType(name: String): Int = when (name) {
        "SystemSoundType.click" -> 1
        "SystemSoundType.alert" -> 2
        else -> unknown("SoundType", name)
    }

    /** The haptic feedback constant that the view performs for each type. */
    @JvmStatic
    fun parseHapticFeedbackType(name: String): Int = when (name) {
        "HapticFeedbackType.lightImpact" -> HapticFeedbackConstants.VIRTUAL_KEY
        "HapticFeedbackType.mediumImpact" -> HapticFeedbackConstants.KEYBOARD_TAP
        "HapticFeedbackType.heavyImpact" -> HapticFeedbackConstants.CONTEXT_CLICK
        "HapticFeedbackType.selectionClick" -> HapticFeedbackConstants.CLOCK_TICK
        else -> unknown("HapticFeedbackType", name)
    }
}

object TaskDescriptionFactory {
    /**
     * Passes 0 as the icon resource, so only the label and the colour are set.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun create(color: Int, label: String) = ActivityManager.TaskDescription(label, 0, color)
}

/** An activity whose back presses go to a dispatcher of its own; its navigation and dispatcher may be itself. */
interface BackNavigationOwner {
    fun getBackNavigation(): BackNavigationOwner

    fun getDispatcher(): BackNavigationOwner

    fun onBackPressed()
}

/** Back presses go to the framework (popRoute) while it says it handles them, else to the activity. */
class SystemNavigation(private val channel: MethodBridge) {
    /**
     * Starts false, so until the framework says otherwise every back press goes to the activity.
     */
    private var frameworkHandlesBack = false

    fun setFrameworkHandlesBack(handles: Boolean) {
        frameworkHandlesBack = handles
    }

    /** The host adds no navigation of its own, so the framework's pop ends the activity. */
    fun popSystemNavigator(): Boolean = false

    fun handleBack(): Boolean {
        // popRoute is sent without a callback, so the framework's answer is not read and the press
        // counts as handled.
        if (frameworkHandlesBack) channel.invokeMethod("popRoute", null, null)
        return frameworkHandlesBack
    }
}

/** The platform plugin's side of an activity: its system bars, navigation and platform channel. */
@Suppress("DEPRECATION")
class PlatformPluginHost(@JvmField val activity: Activity, messenger: ChannelMessenger) {
    /**
     * Used here only to send systemUIChange. Calls arriving on this channel are answered through
     * the ChannelHost that the activity registers.
     */
    private val channel = MethodBridge(messenger, "flutter/platform", ChannelMethodCodec.INSTANCE, null)

    @JvmField
    val navigation = SystemNavigation(MethodBridge(messenger, "flutter/navigation", ChannelMethodCodec.INSTANCE, null))

    /**
     * Remembers the last flags shown so restoreSystemOverlays can apply them again. Before any
     * showSystemUi it is 0, and restoring then clears all flags.
     */
    private var systemUiFlags = 0

    fun showSystemUi(flags: Int) {
        systemUiFlags = flags
        activity.window.decorView.systemUiVisibility = flags
    }

    fun restoreSystemOverlays() = showSystemUi(systemUiFlags)

    fun setSystemOverlayStyle(style: SystemOverlayStyle) {
        val window = activity.window
        style.statusBarColor?.let { window.statusBarColor = it }
        style.navigationBarColor?.let { window.navigationBarColor = it }
        // Starts from the view's current flags so that the hide and layout flags set by
        // showSystemUi survive the icon change.
        var flags = window.decorView.systemUiVisibility
        // A null choice leaves the bit alone. Dark icons set the light-bar flag, which is the flag
        // that makes Android draw dark icons.
        fun icons(dark: Boolean?, flag: Int) = dark?.let { flags = if (it) flags or flag else flags and flag.inv() }
        icons(style.statusBarDarkIcons, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        icons(style.navigationBarDarkIcons, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        window.decorView.systemUiVisibility = flags
    }

    /**
     * The argument goes as a one-element JSON array, for example [false] when the bars are hidden.
     */
    fun systemUiChanged(barsShown: Boolean) = channel.invokeMethod("SystemChrome.systemUIChange", JSONArray().put(barsShown), null)
}

/** Tells the framework whether the system bars show after each change of the view's system UI. */
@Suppress("DEPRECATION")
class SystemUiVisibilityListener(private val plugin: PlatformPluginHost, private val view: View) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        // The bars count as shown when FULLSCREEN is clear. Posting sends the change from the
        // view's queue rather than from inside the callback.
        view.post { plugin.systemUiChanged(visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) }
    }
}

/** The platform views of an activity by id, made by the factories that plugins register by view type. */
class PlatformViewsHost(@JvmField val activity: Activity) {
    @JvmField
    var flutterJni: FlutterJNI? = null

    @JvmField
    val views = HashMap<Int, View>()

    /**
     * Every per-id call goes through here, so an unknown id throws IllegalStateException instead
     * of giving null.
     */
    fun view(id: Int): View = views[id] ?: throw IllegalStateException("No platform view with id: $id")

    companion object {
        @JvmField
        val factories = HashMap<String, (context: Context, id: Int, params: ByteBuffer?) -> View>()
    }
}

/**
 * Only the id, type, direction and params are stored; the sizes, offsets and display mode are not
 * kept.
 */
class ViewCreationRequest(
    @JvmField val viewId: Int,
    @JvmField val viewType: String,
    logicalWidth: Double,
    logicalHeight: Double,
    logicalTop: Double,
    logicalLeft: Double,
    @JvmField val direction: Int,
    displayMode: Int,
    @JvmField val params: ByteBuffer?,
)

/** A touch as the framework sends it; each pointer's coordinates are [orientation, pressure, size, toolMajor, toolMinor, touchMajor, touchMinor, x, y]. */
class ViewTouchEvent(
    @JvmField val viewId: Int,
    private val downTime: Number,
    private val eventTime: Number,
    private val action: Int,
    private val pointerCount: Int,
    private val pointerProperties: Any?,
    private val pointerCoords: Any?,
    private val metaState: Int,
    private val buttonState: Int,
    private val xPrecision: Float,
    private val yPrecision: Float,
    private val deviceId: Int,
    private val edgeFlags: Int,
    private val source: Int,
    private val flags: Int,
    motionEventId: Long,
) {
    fun toMotionEvent(): MotionEvent {
        // Each property entry is [id, toolType] and each coordinate entry holds nine numbers.
        // Values are read as Number so that both ints and doubles convert.
        val properties = (pointerProperties as List<*>).map {
            val values = it as List<*>
            MotionEvent.PointerProperties().apply { id = values[0] as Int; toolType = values[1] as Int }
        }
        val coords = (pointerCoords as List<*>).map {
            val v = (it as List<*>).map { value -> (value as Number).toFloat() }
            MotionEvent.PointerCoords().apply {
                orientation = v[0]; pressure = v[1]; size = v[2]; toolMajor = v[3]; toolMinor = v[4]
                touchMajor = v[5]; touchMinor = v[6]; x = v[7]; y = v[8]
            }
        }
        // pointerCount is passed as sent, so it has to match the lengths of the two lists built
        // above.
        return MotionEvent.obtain(
            downTime.toLong(), eventTime.toLong(), action, pointerCount, properties.toTypedArray(), coords.toTypedArray(),
            metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags,
        )
    }
}

/** Carries out a platform channel's calls on its delegate, a [PlatformPluginHost] or a [PlatformViewsHost]. */
class PlatformCallHandler(@JvmField val delegate: Any) {
    /**
     * Each getter casts when used, so a platform-views call on a PlatformPluginHost delegate, or
     * the reverse, throws ClassCastException.
     */
    private val plugin get() = delegate as PlatformPluginHost
    private val views get() = delegate as PlatformViewsHost

    /** Plain text is the only format, and any clip can be read as text. */
    fun getClipboardData(format: ClipboardFormat?): CharSequence? {
        val clip = plugin.activity.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return null
        // A missing clipboard service, no clip or an empty clip gives null. coerceToText also
        // turns a URI or intent item into text.
        return if (clip.itemCount == 0) null else clip.getItemAt(0).coerceToText(plugin.activity)
    }

    fun vibrateHapticFeedback(type: Int) {
        // The type is a HapticFeedbackConstants value, as returned by parseHapticFeedbackType.
        plugin.activity.window.decorView.performHapticFeedback(type)
    }

    /**
     * Both overlays and modes go through showSystemUi, so restoreSystemOverlays reapplies
     * whichever of them came last.
     */
    fun showSystemOverlays(flags: Int) = plugin.showSystemUi(flags)

    fun showSystemUiMode(flags: Int) = plugin.showSystemUi(flags)

    fun createView(request: ViewCreationRequest) {
        // The type lookup comes before the id check, so an unknown type throws even when the id is
        // taken.
        val factory = PlatformViewsHost.factories[request.viewType]
            ?: throw IllegalStateException("No factory registered for view type: ${request.viewType}")
        check(request.viewId !in views.views) { "A platform view with id ${request.viewId} exists already" }
        // The direction is set before the view is stored, so it is already in place for the first
        // onTouch.
        views.views[request.viewId] = factory(views.activity, request.viewId, request.params).apply { layoutDirection = request.direction }
    }

    fun onTouch(event: ViewTouchEvent) {
        views.view(event.viewId).dispatchTouchEvent(event.toMotionEvent())
    }

    fun setDirection(id: Int, direction: Int) {
        views.view(id).layoutDirection = direction
    }

    fun clearFocus(id: Int) = views.view(id).clearFocus()

    fun dispose(id: Int) {
        // This lookup makes an unknown id throw instead of removing nothing.
        views.view(id)
        views.views.remove(id)
    }

    /** The framework has taken the gesture, so the view gets a cancel. */
    fun rejectGesture(id: Int, gestureId: Long) {
        val view = views.view(id)
        val now = SystemClock.uptimeMillis()
        // The cancel carries no position and no meta state. It is recycled after dispatch because
        // obtain takes it from a pool.
        val cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        view.dispatchTouchEvent(cancel)
        cancel.recycle()
    }
}

/** Answers a channel's calls for its owner by kind; kind 9 is stylus handwriting on the owner's target view. */
class DispatchingCallHandler(private val owner: FlutterChannelHandler, @JvmField val kind: Int) : ChannelMethodHandler {
    override fun onMethodCall(call: ChannelMethodCall, result: ReplyResult) {
        // With no target view the method returns before any reply is sent.
        val view = owner.target as View? ?: return
        val inputMethods = view.context.getSystemService(InputMethodManager::class.java)
        when (call.method) {
            "Scribe.isFeatureAvailable", "Scribe.isStylusHandwritingAvailable" ->
                result.success(Build.VERSION.SDK_INT >= 34 && inputMethods?.isStylusHandwritingAvailable == true)
            "Scribe.startStylusHandwriting" -> {
                // Below API 33 nothing starts, but the reply is still success(null).
                if (Build.VERSION.SDK_INT >= 33) inputMethods?.startStylusHandwriting(view)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
