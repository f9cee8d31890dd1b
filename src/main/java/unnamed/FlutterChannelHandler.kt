/*
 * Dispatches many unrelated roles through one class: each constructor sets the integer kind and
 * stores one object in target. Each interface method then casts target back to the type it needs.
 * A method therefore works only on an instance built for it, and a mismatch fails at the cast with
 * a ClassCastException. onMethodCall answers Flutter platform-channel calls, branching on kind 2
 * for clipboard, sound, haptics, system chrome, navigation and share calls, and otherwise for
 * platform-view calls. The other members handle binder requests, wake locks, stream-to-file
 * copying, event streams, flow collection, toolbar menus and WebView settings, each reading
 * target.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Parcel
import android.os.PowerManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.ServiceWorkerWebSettings
import androidx.appcompat.widget.Toolbar
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Collections
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FlutterChannelHandler : ChannelMethodHandler, ClientCall, Flow<Any?>, EventStreamHandler, FileEncoder, MenuCallback, HandlerContract {

    /**
     * Fixed at construction; the constructor, onMethodCall and accept branch on it to decide how
     * target is built or read.
     */
    @JvmField
    val kind: Int

    /**
     * The only per-instance state: what it holds depends on the constructor used. Within this
     * class only the constructors and getServiceWorkerWebSettings assign it; every other member
     * just casts and reads it.
     */
    @JvmField
    var target: Any? = null

    /**
     * Kind 11 stores a list of Wi-Fi locks in target; any other kind stores a proximity wake lock,
     * or null when the device lacks one.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            11 -> {
                // The safe cast turns a missing Wi-Fi service into an empty lock list instead of
                // an exception.
                val manager = context.applicationContext.getSystemService("wifi") as? WifiManager
                val locks: Any?
                if (manager == null) {
                    locks = emptyList<Any?>()
                } else {
                    val lockList = ArrayList<WifiManager.WifiLock>()
                    val sdkInt = Build.VERSION.SDK_INT
                    // The low-latency mode is only requested from API 29 up.
                    if (sdkInt >= 29) {
                        // 4 = WIFI_MODE_FULL_LOW_LATENCY
                        val lowLatencyLock: WifiManager.WifiLock? = try {
                            val lock = manager.createWifiLock(4, "exampleapp:voice-low-latency")
                            // With reference counting off, a single release undoes any number of
                            // acquires, so callers need not balance them.
                            lock.setReferenceCounted(false)
                            lock
                        } catch (e: RuntimeException) {
                            // A lock that cannot be created is left out rather than failing
                            // construction, so the list may end up empty.
                            null
                        }
                        if (lowLatencyLock != null) {
                            lockList.add(lowLatencyLock)
                        }
                    }
                    // Combined with the check above, API 29 to 33 yields both locks, API 34 and
                    // later only the low-latency one, and below 29 only the high-performance one.
                    if (sdkInt < 34) {
                        // 3 = WIFI_MODE_FULL_HIGH_PERF
                        var highPerfLock: WifiManager.WifiLock? = null
                        try {
                            val lock = manager.createWifiLock(3, "exampleapp:voice-high-perf")
                            lock.setReferenceCounted(false)
                            highPerfLock = lock
                        } catch (e: RuntimeException) {
                        }
                        if (highPerfLock != null) {
                            lockList.add(highPerfLock)
                        }
                    }
                    // The returned list cannot be modified, so callers cannot add or drop locks
                    // after construction.
                    locks = Collections.unmodifiableList(lockList)
                }
                target = locks
            }

            else -> {
                val manager = context.getSystemService("power") as? PowerManager
                var proximityLock: PowerManager.WakeLock? = null
                // 32 = PROXIMITY_SCREEN_OFF_WAKE_LOCK
                if (manager != null && manager.isWakeLockLevelSupported(32)) {
                    val lock = manager.newWakeLock(32, "exampleapp:voice-proximity")
                    proximityLock = lock
                    // Not reference counted, so one release in setWakeLockHeld frees the lock
                    // however often it was acquired.
                    lock.setReferenceCounted(false)
                }
                target = proximityLock
            }
        }
    }

    /**
     * Generic form: stores any object with any kind, so the caller must pass the object type the
     * methods for that kind expect.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 18 with the request kept in target, which accept writes into the binder parcel.
     */
    constructor(api: ServiceApi, request: RequestParcel) {
        kind = 18
        target = request
    }

    constructor(source: MapSource) {
        kind = 1
        // Copies the entries, keeping their order, so later changes to source.valueMap do not
        // reach this instance.
        target = LinkedHashMap(source.valueMap)
    }

    /**
     * target stays null here until set through the public field.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Registers a handler on the "flutter/scribe" channel that receives this instance; target
     * stays null.
     */
    constructor(messenger: ChannelMessenger) {
        kind = 7
        val handler = DispatchingCallHandler(this, 9)
        MethodBridge(messenger, "flutter/scribe", ChannelMethodCodec.INSTANCE, null).setHandler(handler)
    }

    /**
     * Kind 5 with an empty map, the only shape clear() accepts.
     */
    constructor() {
        kind = 5
        target = HashMap<Any?, Any?>()
    }

    /**
     * Replies exactly once through result for every handled method, either success, error or
     * notImplemented, except when the host has no handler.
     */
    override fun onMethodCall(call: ChannelMethodCall, result: ReplyResult) {
        when (kind) {
            2 -> {
                val host = target as ChannelHost
                // With no handler attached the call returns without sending any reply on result.
                if (host.handler == null) return
                val str = call.method
                val args = call.arguments

                try {
                    when (str) {
                        "Clipboard.getData" -> {
                            // A null argument passes a null format to getClipboardData; only a
                            // non-null name is looked up.
                            val contentFormatName = args as String?
                            var contentFormat: ClipboardFormat? = null
                            if (contentFormatName != null) {
                                try {
                                    // An unknown format name surfaces as NoSuchFieldException and
                                    // becomes an error reply naming the format.
                                    contentFormat = ClipboardFormat.fromValue(contentFormatName)
                                } catch (e: NoSuchFieldException) {
                                    result.error("error", "No such clipboard content format: $contentFormatName", null)
                                    return
                                }
                            }

                            val clipboardContent = host.handler!!.getClipboardData(contentFormat)
                            // The reply is a JSON object {"text": ...} when the clipboard has
                            // content, otherwise a null success.
                            if (clipboardContent != null) {
                                val response = JSONObject()
                                response.put("text", clipboardContent)
                                result.success(response)
                            } else {
                                result.success(null)
                            }
                        }

                        "Clipboard.hasStrings" -> {
                            val clipboard = (host.handler!!.delegate as PlatformPluginHost).activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // With no primary clip the description is null, so the comparison
                            // below yields false rather than throwing.
                            val description: ClipDescription? = if (clipboard.hasPrimaryClip()) clipboard.primaryClipDescription else null
                            val hasStrings = description?.hasMimeType("text/*") == true
                            val response = JSONObject().apply { put("value", hasStrings) }
                            result.success(response)
                        }

                        "Clipboard.setData" -> {
                            // A missing "text" key throws JSONException, which the outer catch
                            // turns into a "JSON error:" reply.
                            val textToCopy = (args as JSONObject).getString("text")
                            val clipboard = (host.handler!!.delegate as PlatformPluginHost).activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clipData = ClipData.newPlainText("text label?", textToCopy)
                            clipboard.setPrimaryClip(clipData)
                            result.success(null)
                        }

                        "SystemSound.play" -> {
                            try {
                                val soundTypeName = args as String
                                val soundType = ChannelEnums.parseSoundType(soundTypeName)
                                val plugin = host.handler!!.delegate as PlatformPluginHost
                                // Only sound type 1 plays a sound; any other valid type still
                                // replies success without sound.
                                if (soundType == 1) {
                                    plugin.activity.window.decorView.playSoundEffect(0)
                                }
                                result.success(null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }

                        "HapticFeedback.vibrate" -> {
                            try {
                                val feedbackTypeName = args as String
                                val feedbackType = ChannelEnums.parseHapticFeedbackType(feedbackTypeName)
                                host.handler!!.vibrateHapticFeedback(feedbackType)
                                result.success(null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }

                        "SystemChrome.setPreferredOrientations" -> {
                            try {
                                // Both a malformed array and an unknown orientation name are
                                // turned into error replies by the catches below.
                                val orientations = ChannelHost.decodeOrientations(args as JSONArray)
                                val activity = (host.handler!!.delegate as PlatformPluginHost).activity
                                activity.requestedOrientation = orientations
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }

                        "SystemChrome.setApplicationSwitcherDescription" -> {
                            try {
                                val description = args as JSONObject
                                var color = description.getInt("primaryColor")
                                // A non-zero color gets its alpha byte forced to opaque, e.g.
                                // 0x336699 becomes 0xFF336699; zero stays zero.
                                if (color != 0) {
                                    color = color or -0x1000000
                                }
                                val label = description.getString("label")
                                val activity: Activity = (host.handler!!.delegate as PlatformPluginHost).activity
                                // From API 28 the description comes from TaskDescriptionFactory;
                                // older versions use the deprecated constructor with a null icon.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    activity.setTaskDescription(TaskDescriptionFactory.create(color, label))
                                } else {
                                    @Suppress("DEPRECATION")
                                    activity.setTaskDescription(ActivityManager.TaskDescription(label, null, color))
                                }
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            }
                        }

                        "SystemChrome.setEnabledSystemUIOverlays" -> {
                            try {
                                // Unknown overlay names throw NoSuchFieldException and become
                                // error replies instead of partly applied overlays.
                                val overlays = ChannelHost.decodeSystemOverlays(args as JSONArray)
                                host.handler!!.showSystemOverlays(overlays)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }

                        "SystemChrome.setEnabledSystemUIMode" -> {
                            try {
                                // Decodes the mode name first, so an unknown name never reaches
                                // showSystemUiMode.
                                val mode = ChannelHost.decodeSystemUiMode(args as String)
                                host.handler!!.showSystemUiMode(mode)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }

                        "SystemChrome.setSystemUIOverlayStyle" -> {
                            try {
                                // The style is decoded fully before it is applied, so a JSON or
                                // name error leaves the current style untouched.
                                val style: SystemOverlayStyle = ChannelHost.decodeOverlayStyle(args as JSONObject)
                                (host.handler!!.delegate as PlatformPluginHost).setSystemOverlayStyle(style)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }

                        "SystemChrome.restoreSystemUIOverlays" -> {
                            (host.handler!!.delegate as PlatformPluginHost).restoreSystemOverlays()
                            result.success(null)
                        }
                        "SystemNavigator.setFrameworkHandlesBack" -> {
                            (host.handler!!.delegate as PlatformPluginHost).navigation.setFrameworkHandlesBack(args as Boolean)
                            result.success(null)
                        }
                        "SystemNavigator.pop" -> {
                            val plugin = host.handler!!.delegate as PlatformPluginHost
                            // When the navigation layer does not pop, an activity that owns back
                            // navigation gets a back press; any other activity is finished.
                            if (!plugin.navigation.popSystemNavigator()) {
                                val activity = plugin.activity
                                if (activity is BackNavigationOwner) {
                                    activity.getBackNavigation().getDispatcher().onBackPressed()
                                } else {
                                    activity.finish()
                                }
                            }
                            result.success(null)
                        }

                        "Share.invoke" -> {
                            // A non-string argument throws ClassCastException here, which this
                            // method does not catch.
                            val msg = args as String

                            val plugin = host.handler!!.delegate as PlatformPluginHost
                            val shareIntent = Intent().apply {
                                action = Intent.ACTION_SEND
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, msg)
                            }
                            // The chooser has a null title and lets the user pick the target app
                            // for the plain-text intent.
                            plugin.activity.startActivity(Intent.createChooser(shareIntent, null))
                            result.success(null)
                        }

                        "SystemChrome.setSystemUIChangeListener" -> {
                            val plugin = host.handler!!.delegate as PlatformPluginHost
                            val view: View = plugin.activity.window.decorView
                            // A View holds one such listener, so each call replaces the listener
                            // set by the previous one.
                            view.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(plugin, view))
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: JSONException) {
                    // Catches JSON errors from branches without their own catch, such as
                    // Clipboard.setData.
                    result.error("error", "JSON error: " + e.message, null)
                }
            }

            else -> {
                // Platform-view calls: arguments arrive as maps, lists or plain ints, and each
                // handler failure reported as IllegalStateException becomes an error reply.
                val host = target as ChannelHost
                if (host.handler == null) return
                val str = call.method
                val args = call.arguments

                when (str) {
                    "create" -> {
                        val map = args as Map<*, *>
                        // The optional params bytes are wrapped, not copied, so the buffer shares
                        // the decoded array.
                        val paramsBytes = if (map.containsKey("params")) ByteBuffer.wrap(map["params"] as ByteArray) else null

                        try {
                            val id = map["id"] as Int
                            val viewType = map["viewType"] as String
                            val direction = map["direction"] as Int
                            // Only id, viewType, direction and params come from the call; the four
                            // double fields get 0.0 and the int after direction gets 0.
                            host.handler!!.createView(ViewCreationRequest(id, viewType, 0.0, 0.0, 0.0, 0.0, direction, 0, paramsBytes))
                            result.success(null)
                        } catch (e: IllegalStateException) {
                            // The error message is the full stack trace text, not just the
                            // exception message.
                            result.error("error", Log.getStackTraceString(e), null)
                        }
                    }

                    "touch" -> {
                        val touchArgs = args as List<*>
                        // The touch list is positional and needs at least 16 entries; the casts
                        // sit outside the try, so a short or mistyped list throws instead of
                        // replying with an error. Entries 9 and 10 are narrowed from Double to
                        // Float, 15 is widened to Long, and 5 and 6 pass through uncast.
                        val touchEvent = ViewTouchEvent(
                            touchArgs[0] as Int,
                            touchArgs[1] as Number,
                            touchArgs[2] as Number,
                            touchArgs[3] as Int,
                            touchArgs[4] as Int,
                            touchArgs[5],
                            touchArgs[6],
                            touchArgs[7] as Int,
                            touchArgs[8] as Int,
                            (touchArgs[9] as Double).toFloat(),
                            (touchArgs[10] as Double).toFloat(),
                            touchArgs[11] as Int,
                            touchArgs[12] as Int,
                            touchArgs[13] as Int,
                            touchArgs[14] as Int,
                            (touchArgs[15] as Number).toLong()
                        )

                        try {
                            host.handler!!.onTouch(touchEvent)
                            result.success(null)
                        } catch (e: IllegalStateException) {
                            result.error("error", Log.getStackTraceString(e), null)
                        }
                    }

                    "setDirection" -> {
                        val map = args as Map<*, *>
                        // Both id and direction must be present ints; a missing key fails the cast
                        // before the try.
                        val id = map["id"] as Int
                        val direction = map["direction"] as Int

                        try {
                            host.handler!!.setDirection(id, direction)
                            result.success(null)
                        } catch (e: IllegalStateException) {
                            result.error("error", Log.getStackTraceString(e), null)
                        }
                    }

                    "clearFocus" -> {
                        // Unlike dispose and setDirection, the argument is a bare int id, not a
                        // map.
                        val id = args as Int
                        try {
                            host.handler!!.clearFocus(id)
                            result.success(null)
                        } catch (e: IllegalStateException) {
                            result.error("error", Log.getStackTraceString(e), null)
                        }
                    }

                    "dispose" -> {
                        val map = args as Map<*, *>
                        val id = map["id"] as Int
                        try {
                            host.handler!!.dispose(id)
                            result.success(null)
                        } catch (e: IllegalStateException) {
                            result.error("error", Log.getStackTraceString(e), null)
                        }
                    }

                    "rejectGesture" -> {
                        val map = args as Map<*, *>
                        val id = map["id"] as Int
                        // A missing gestureId falls back to 0; any numeric type is accepted and
                        // widened to Long.
                        val gestureId = (map["gestureId"] as Number?)?.toLong() ?: 0L
                        try {
                            host.handler!!.rejectGesture(id, gestureId)
                            result.success(null)
                        } catch (e: IllegalStateException) {
                            result.error("error", Log.getStackTraceString(e), null)
                        }
                    }

                    "isSurfaceControlEnabled" -> {
                        val jni: FlutterJNI? = (host.handler!!.delegate as PlatformViewsHost).flutterJni
                        // Replies false when no FlutterJNI is attached.
                        result.success(jni?.isSurfaceControlEnabled() ?: false)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Sends the stored request to a remote service. The fields are written in a fixed order that
     * the receiving side must read in the same order: the callback binder first, then the request,
     * then for the default branch the options.
     */
    override fun accept(client: Any?, completion: Any?) {
        when (kind) {
            18 -> {
                // Kind 18 writes into a parcel from the service's obtainData and sends transaction
                // code 1.
                val remoteClient = client as RemoteClient
                val taskCompletion = completion as TaskCompletion
                val callback = ResultCallbackBinder(taskCompletion)
                val service = remoteClient.getService()
                val request = target as RequestParcel
                val parcel = service.obtainData()
                parcel.writeStrongBinder(callback)
                ParcelWriter.writeParcelable(parcel, request)
                service.transact(parcel, 1)
            }

            else -> {
                val taskCompletion = completion as TaskCompletion
                val request = target as RequestParcel
                val remoteClient = client as RemoteClient
                // Other kinds build the parcel directly, with a fixed options object, and send
                // transaction code 6.
                val callback = ResultCallbackBinder(taskCompletion, 0)
                val service = remoteClient.getService()
                val options = RequestOptions(true, -1, -1, 0)
                val optionsParcel = RequestOptionsParcel(options)
                val parcel = Parcel.obtain()
                // The interface token must come first so the receiving binder can check which
                // interface the call is meant for.
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                parcel.writeStrongBinder(callback)
                ParcelWriter.writeParcelable(parcel, request)
                ParcelWriter.writeParcelable(parcel, optionsParcel)
                service.transact(parcel, 6)
            }
        }
    }

    /**
     * target must be the proximity wake lock from the Context constructor, or null, in which case
     * nothing happens. Only state changes act, so repeated calls with the same value are harmless.
     */
    fun setWakeLockHeld(held: Boolean) {
        (target as PowerManager.WakeLock?)?.let {
            if (held && !it.isHeld) {
                it.acquire()
            } else if (!held && it.isHeld) {
                // This flag delays the release until the proximity sensor no longer reports a
                // nearby object.
                it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
        }
    }

    /**
     * Copies the whole stream into the file through a 64 KiB buffer borrowed from the pool in
     * target. Returns true only when every byte was written and the file closed without an
     * IOException. An IOException yields false; other exceptions propagate.
     */
    override fun writeStreamToFile(data: Any, file: File, options: EncodeOptions): Boolean {
        val stream = data as InputStream
        val pool = target as ByteArrayPool
        val buffer = pool.get(65536, ByteArray::class.java) as ByteArray
        var success = false
        var output: OutputStream? = null
        try {
            output = FileOutputStream(file)
            while (true) {
                val read = stream.read(buffer)
                // read returns -1 only at end of stream; a zero-length read just loops again.
                if (read == -1) {
                    break
                }
                // Writes only the bytes actually read, since the final chunk is usually shorter
                // than the buffer.
                output.write(buffer, 0, read)
            }
            output.close()
            success = true
        } catch (e: IOException) {
            // The failure is only logged when debug logging is enabled for this tag.
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            if (output != null) {
                try {
                    output.close()
                } catch (e: IOException) {
                }
            }
            // The buffer goes back to the pool on every path, so it must not be used after this
            // point.
            pool.put(buffer)
        }
        return success
    }

    /**
     * target must be an EventSource and sink must be a ForwardingEventSink. The sink is attached
     * before start so events emitted during start have somewhere to go.
     */
    override fun onListen(argument: Any?, sink: EventStreamSink) {
        val source = target as EventSource
        source.sink = sink as ForwardingEventSink
        source.start()
    }

    /**
     * The source is stopped before its sink is cleared, so the sink stays attached while stop
     * runs.
     */
    override fun onCancel(argument: Any?) {
        val source = target as EventSource
        source.stop()
        source.sink = null
    }

    /**
     * target must be a CollectBlock. The wrapper ties the collector to the caller's coroutine
     * context and is released in finally, so cancellation or an exception still releases it.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val safeCollector = SafeValueCollector(collector, coroutineContext)
        try {
            (target as CollectBlock).collectInto(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * Always declines, leaving menu item selection to other handlers.
     */
    override fun onMenuItemSelected(menu: MenuContainer?, menuItem: MenuItem): Boolean = false

    /**
     * target must be the Toolbar. When no overflow menu is showing, every menu provider prepares
     * its menu before the mode change is forwarded to the toolbar's callback, if one is set.
     */
    override fun onMenuModeChange(menu: MenuContainer) {
        val toolbar = target as Toolbar
        val presenter: OverflowMenuPresenter? = toolbar.menuView.presenter
        if (presenter == null || !presenter.isOverflowMenuShowing()) {
            for (entry in toolbar.menuHost.providers) {
                entry.owner.prepareMenu()
            }
        }
        val callback: MenuModeCallback? = toolbar.menuModeCallback
        callback?.onMenuModeChange(menu)
    }

    /**
     * This accessor and the ones below pass straight through to the WebView boundary settings held
     * in target, so target must implement WebSettingsBoundaryInterface.
     */
    fun getForceDark(): Int = (target as WebSettingsBoundaryInterface).forceDark

    fun getRequestedWithHeaderOriginAllowList(): Set<String> = (target as WebSettingsBoundaryInterface).requestedWithHeaderOriginAllowList

    fun isAlgorithmicDarkeningAllowed(): Boolean = (target as WebSettingsBoundaryInterface).isAlgorithmicDarkeningAllowed

    fun setAlgorithmicDarkeningAllowed(allowed: Boolean) {
        (target as WebSettingsBoundaryInterface).setAlgorithmicDarkeningAllowed(allowed)
    }

    fun setEnterpriseAuthenticationAppLinkPolicyEnabled(enabled: Boolean) {
        (target as WebSettingsBoundaryInterface).setEnterpriseAuthenticationAppLinkPolicyEnabled(enabled)
    }

    fun setForceDark(forceDark: Int) {
        (target as WebSettingsBoundaryInterface).setForceDark(forceDark)
    }

    fun setForceDarkBehavior(forceDarkBehavior: Int) {
        (target as WebSettingsBoundaryInterface).setForceDarkBehavior(forceDarkBehavior)
    }

    fun setRequestedWithHeaderOriginAllowList(allowList: Set<String>) {
        (target as WebSettingsBoundaryInterface).setRequestedWithHeaderOriginAllowList(allowList)
    }

    fun setSafeBrowsingEnabled(safeBrowsingEnabled: Boolean) {
        (target as WebSettingsBoundaryInterface).setSafeBrowsingEnabled(safeBrowsingEnabled)
    }

    fun getSafeBrowsingEnabled(): Boolean = (target as WebSettingsBoundaryInterface).safeBrowsingEnabled

    fun isEnterpriseAuthLinkPolicyEnabled(): Boolean = (target as WebSettingsBoundaryInterface).enterpriseAuthenticationAppLinkPolicyEnabled

    /**
     * Builds the service-worker settings on first use and caches them in target; later calls
     * return the cached object. This overwrites target, so it is only usable on an instance whose
     * target is null or already holds these settings.
     */
    fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings {
        var settings = target as ServiceWorkerWebSettings?
        if (settings == null) {
            val factory = WebkitProviderHolder.factory
            // Takes the invocation handler behind the factory's settings proxy, which the
            // converter then wraps as a ServiceWorkerWebSettings.
            val invocationHandler: InvocationHandler = Proxy.getInvocationHandler(factory.serviceWorkerSettings)
            settings = factory.converter.convertServiceWorkerSettings(invocationHandler) as ServiceWorkerWebSettings
            target = settings
        }
        return settings
    }

    /**
     * Only valid on a kind 5 instance from the no-argument constructor, whose target is a HashMap.
     */
    fun clear() {
        (target as HashMap<*, *>).clear()
    }

    companion object {
        /**
         * Shared by all instances through the companion object and null until assigned.
         */
        @JvmField
        var registry: Registry? = null
    }
}
