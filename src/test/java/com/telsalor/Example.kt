/*
 * Starts MainActivity under Robolectric and sends two platform-channel messages: one sets the
 * clipboard with no reply callback, the other reads the clipboard back and prints the reply.
 */
package com.telsalor

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start here (see README): the application and MainActivity under Robolectric, then one platform call. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = MainActivity.messenger
        messenger.dispatch("flutter/platform", """{"method":"Clipboard.setData","args":{"text":"hello"}}""", null)
        messenger.dispatch("flutter/platform", """{"method":"Clipboard.getData","args":"text/plain"}""") { println("Clipboard.getData -> $it") }
    }
}
