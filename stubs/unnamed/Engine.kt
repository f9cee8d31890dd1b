/*
 * Stand-in for the Flutter engine, which is not here: its loader (AppComponents, Initializer) and
 * its binary messenger (ChannelMessenger). Messages between the framework side (tests, the README's
 * example) and the platform's channel handlers are delivered in this process, on the calling
 * thread; a second reply to one message throws.
 */
package unnamed

import android.content.Context

typealias MessageHandler = (message: Any?, reply: (Any?) -> Unit) -> Unit

class Initializer {
    @JvmField
    var context: Context? = null

    /** Starts the engine once, with the application context. */
    fun initialize(context: Context) {
        if (this.context == null) this.context = context.applicationContext
    }
}

class AppComponents {
    @JvmField
    val initializer = Initializer()

    companion object {
        private val instance = AppComponents()

        @JvmStatic
        fun getInstance() = instance
    }
}

class ChannelMessenger {
    private val platformHandlers = HashMap<String, MessageHandler>()
    private val frameworkHandlers = HashMap<String, MessageHandler>()

    /** The platform side listens on a channel; null stops listening. */
    fun setMessageHandler(channel: String, handler: MessageHandler?) = listen(platformHandlers, channel, handler)

    /** The framework side listens on a channel; null stops listening. */
    fun setFrameworkHandler(channel: String, handler: MessageHandler?) = listen(frameworkHandlers, channel, handler)

    /** The platform side sends to the framework. */
    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?) = deliver(frameworkHandlers[channel], message, reply)

    /** The framework side sends to the platform. */
    fun dispatch(channel: String, message: Any?, reply: ((Any?) -> Unit)?) = deliver(platformHandlers[channel], message, reply)

    private fun listen(handlers: HashMap<String, MessageHandler>, channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A channel nobody listens on answers with an empty reply. */
    private fun deliver(handler: MessageHandler?, message: Any?, reply: ((Any?) -> Unit)?) {
        if (handler == null) {
            reply?.invoke(null)
            return
        }
        var answered = false
        handler(message) {
            check(!answered) { "Reply already submitted" }
            answered = true
            reply?.invoke(it)
        }
    }
}
