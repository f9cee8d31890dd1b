/*
 * Handles notification actions sent to broadcast receivers. Each task runs on its own thread while
 * the receiver's result is held open. The task appends the action to a JSON array stored under one
 * key in shared preferences, then cancels the notification.
 */
package unnamed

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

object ReceiverTasks {
    /** Runs the task off the main thread and finishes the receiver's pending result, even when it fails. */
    @JvmStatic
    fun runAsync(receiver: BroadcastReceiver, context: Context, tag: String, task: NotificationActionTask) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called below.
        val pending = receiver.goAsync()
        Thread({
            try {
                task.run(context)
            } catch (e: Exception) {
                AppLog.logError(tag, "notification action failed", e)
            } finally {
                pending.finish()
            }
        }, tag).start()
    }
}

/**
 * Cancels the notification named in the intent and queues the action ("read", or "reply" with the
 * text typed into the notification) for the app in FlutterSharedPreferences.
 */
class NotificationActionTask private constructor(private val intent: Intent, private val action: String) {
    /**
     * The receiver is not stored; only the intent and the "read" action are kept.
     */
    constructor(receiver: BroadcastReceiver, intent: Intent) : this(intent, "read")

    constructor(intent: Intent) : this(intent, "reply")

    fun run(context: Context) {
        val text = if (action == "reply") {
            // A reply without typed text returns here, so nothing is queued and the notification
            // is not cancelled.
            RemoteInput.getResultsFromIntent(intent)?.getCharSequence(EXTRA_REPLY_TEXT)?.toString() ?: return
        } else null
        // A missing id reads as 0.
        val id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val entry = JSONObject()
            .put("action", action)
            .put("notificationId", id)
            .put("conversationId", intent.getStringExtra(EXTRA_CONVERSATION_ID))
            .putOpt("text", text)
        // Locking on the class makes the read, the append and the write one step for every task in
        // the process, so two actions handled at once both land in the queue.
        synchronized(NotificationActionTask::class.java) {
            val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            // Example: a stored "[]" becomes
            // [{"action":"read","notificationId":7,"conversationId":…}] after one read action.
            val queue = JSONArray(prefs.getString(QUEUE_KEY, "[]")).put(entry)
            // commit writes before the thread ends and the pending result is finished.
            prefs.edit().putString(QUEUE_KEY, queue.toString()).commit()
        }
        context.getSystemService(NotificationManager::class.java)?.cancel(id)
    }

    companion object {
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_CONVERSATION_ID = "conversation_id"
        const val EXTRA_REPLY_TEXT = "reply_text"
        const val PREFERENCES = "FlutterSharedPreferences"
        const val QUEUE_KEY = "flutter.notification_action_queue"
    }
}
