// Types behind consumeChannel, on kotlinx-coroutines channels.
package unnamed

import kotlinx.coroutines.channels.Channel
import java.util.concurrent.CancellationException

// A channel that also remembers the cause it was closed with.
class ElementChannel(
    private val channel: Channel<Any?> = Channel(Channel.UNLIMITED),
) : Channel<Any?> by channel {
    private var closeCause: Throwable? = null

    // Only the close that takes effect records its cause; the lock makes it visible to a
    // receiver that has seen the channel closed.
    override fun close(cause: Throwable?): Boolean = synchronized(this) {
        channel.close(cause).also { if (it) closeCause = cause }
    }

    fun closeCause(): Throwable? = synchronized(this) { closeCause }
}

class ChannelProducer(@JvmField val delegate: ElementChannel) {
    fun cancel(cause: CancellationException?) = delegate.cancel(cause)
}

object ChannelSymbols {
    @JvmField
    val noReceiveResult = EnumState("NO_RECEIVE_RESULT", 0)

    @JvmField
    val closedToken = EnumState("CLOSED", 1)
}

class ChannelElementIterator(@JvmField val owner: ElementChannel) {
    @JvmField
    var receiveResult: Any? = ChannelSymbols.noReceiveResult

    // Receives the next element into receiveResult. A channel closed with a cause stores
    // closedToken and answers true, so that the caller throws the cause; closed normally, false.
    suspend fun hasNext(): Boolean {
        val result = owner.receiveCatching()
        receiveResult = when {
            !result.isClosed -> result.getOrNull()
            result.exceptionOrNull() != null -> ChannelSymbols.closedToken
            else -> return false
        }
        return true
    }
}
