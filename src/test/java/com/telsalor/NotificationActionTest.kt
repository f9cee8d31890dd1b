/*
 * Checks the notification action receivers. Mark-read and reply broadcasts append JSON entries to
 * a queue in shared preferences in arrival order and cancel the notification. A reply without
 * text, or an unknown action, queues nothing and leaves the notification posted.
 */
package com.telsalor

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import unnamed.NotificationActionTask.Companion.EXTRA_CONVERSATION_ID
import unnamed.NotificationActionTask.Companion.EXTRA_NOTIFICATION_ID
import unnamed.NotificationActionTask.Companion.EXTRA_REPLY_TEXT
import unnamed.NotificationActionTask.Companion.PREFERENCES
import unnamed.NotificationActionTask.Companion.QUEUE_KEY

@RunWith(RobolectricTestRunner::class)
class NotificationActionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    private fun post(id: Int) = notifications.notify(id, Notification.Builder(app, "messages").setSmallIcon(2131230959).build())

    private fun send(action: String, id: Int, text: String?) {
        val intent = Intent(action).setPackage(app.packageName).putExtra(EXTRA_NOTIFICATION_ID, id).putExtra(EXTRA_CONVERSATION_ID, "c$id")
        if (text != null) {
            // Attaches the typed text as an inline reply does, under the key the reply receiver
            // reads.
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(EXTRA_REPLY_TEXT).build()), intent, Bundle().apply { putCharSequence(EXTRA_REPLY_TEXT, text) })
        }
        app.sendBroadcast(intent)
        // Idling the main looper delivers the broadcast. The receivers then work on threads whose
        // names start with notification_, so the loop waits up to 5 seconds for those threads to
        // finish before the queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 5000
        while (Thread.getAllStackTraces().keys.any { it.name.startsWith("notification_") } && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /**
     * Parsing into a JSONArray and back normalises the stored string so it can be compared as
     * text; a missing key reads as an empty array.
     */
    private fun queue() = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(QUEUE_KEY, "[]")!!.let { JSONArray(it).toString() }

    @Test
    fun markReadAndReplyQueueActionsInOrder() {
        post(41)
        post(42)
        send("com.telsalor.action.NOTIFICATION_MARK_READ", 41, null)
        send("com.telsalor.action.NOTIFICATION_REPLY", 42, "On my way")
        assertEquals(
            """[{"action":"read","notificationId":41,"conversationId":"c41"},""" +
                """{"action":"reply","notificationId":42,"conversationId":"c42","text":"On my way"}]""",
            queue(),
        )
        assertNull(shadowOf(notifications).getNotification(41))
        assertNull(shadowOf(notifications).getNotification(42))
    }

    @Test
    fun replyWithoutTextAndOtherActionsQueueNothing() {
        post(43)
        send("com.telsalor.action.NOTIFICATION_REPLY", 43, null)
        val other = Intent("com.telsalor.action.OTHER").putExtra(EXTRA_NOTIFICATION_ID, 43)
        // Calling onReceive directly skips the broadcast, so each receiver's own action check is
        // what rejects the intent.
        TelsalorNotificationMarkReadReceiver().onReceive(app, other)
        TelsalorNotificationReplyReceiver().onReceive(app, other)
        assertEquals("[]", queue())
        assertNotNull(shadowOf(notifications).getNotification(43))
    }
}
