/*
 * Stops the voice session exactly once after a task-removed notification, whichever comes first:
 * the framework's reply or a delayed fallback. Both paths share one BooleanFlag and go through
 * stopOnce, which clears the current session and stops its watcher service.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Handler
import com.telsalor.VoiceTaskRemovedWatcherService
import java.util.concurrent.atomic.AtomicBoolean

/** The running voice session: first its context, second its [MethodBridge], third its Handler. */
object VoiceSession {
    @JvmField
    var current: ObjectHolder? = null

    @JvmField
    val taskRemovedHandled = AtomicBoolean(false)
}

class ObjectHolder(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?)

class BooleanFlag {
    @JvmField
    var value = false
}

object VoiceServiceStopper {
    /** Ends the voice session and stops its task-removed watcher. */
    @JvmStatic
    fun stop(context: Context) {
        VoiceSession.current = null
        context.stopService(Intent(context, VoiceTaskRemovedWatcherService::class.java))
    }
}

/**
 * The flag is checked and set before stopping, so the second caller returns at once, whether that
 * is the reply after the fallback or the reverse.
 */
private fun stopOnce(completed: BooleanFlag, context: Context) {
    if (completed.value) return
    completed.value = true
    VoiceServiceStopper.stop(context)
}

/** Kind 19 is the fallback that stops the voice session when the framework did not reply in time. */
class DelayedTask(@JvmField val kind: Int, private val completed: BooleanFlag, private val context: Context) : Runnable {
    override fun run() = stopOnce(completed, context)
}

/** Any reply to notifyTaskRemoved removes the fallback and stops the voice session once. */
class TaskRemovedReply(
    private val binding: ObjectHolder,
    private val fallback: Runnable,
    private val completed: BooleanFlag,
    private val context: Context,
) : ReplyResult {
    private fun done() {
        (binding.third as Handler).removeCallbacks(fallback)
        stopOnce(completed, context)
    }

    override fun success(result: Any?) = done()

    override fun error(code: String, message: String?, details: Any?) = done()

    override fun notImplemented() = done()
}
