/*
 * Stand-in for Flutter's platform messaging, which no package registry serves: an in-process
 * binary messenger, a message codec and a basic message channel, with only the members that
 * the project calls. The real ones cross from the Dart side to the Android side; these stay in
 * one process.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.ConcurrentHashMap

// One handler per channel name; send delivers the bytes to it, or replies null without one.
class MessengerEndpoint {
    private val handlers = ConcurrentHashMap<String, (ByteArray?, (ByteArray?) -> Unit) -> Unit>()

    fun setMessageHandler(channel: String, handler: ((ByteArray?, (ByteArray?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, message: ByteArray?, reply: ((ByteArray?) -> Unit)?) {
        val handler = handlers[channel]
        if (handler == null) reply?.invoke(null) else handler(message) { reply?.invoke(it) }
    }
}

// Encodes null, Boolean, Long, Double, String, List and Map messages by java.io serialization.
class StandardCodec {
    fun encodeMessage(message: Any?): ByteArray? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return bytes.toByteArray()
    }

    fun decodeMessage(message: ByteArray?): Any? =
        message?.let { ObjectInputStream(ByteArrayInputStream(it)).use { input -> input.readObject() } }
}

class PigeonChannel(
    private val messenger: MessengerEndpoint,
    private val name: String,
    private val codec: StandardCodec,
) {
    fun interface Reply {
        fun reply(reply: Any?)
    }

    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: Reply)
    }

    fun setMessageHandler(handler: MessageHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            { bytes, reply -> it.onMessage(codec.decodeMessage(bytes)) { answer -> reply(codec.encodeMessage(answer)) } }
        })
    }

    fun send(message: Any?, reply: Reply?) {
        messenger.send(name, codec.encodeMessage(message), reply?.let { { bytes -> it.reply(codec.decodeMessage(bytes)) } })
    }
}
