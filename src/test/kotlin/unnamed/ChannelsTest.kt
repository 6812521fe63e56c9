/*
 * Checks CommonUtils.consumeChannel on ElementChannel: elements, null included, reach the
 * collector in order, a close cause is rethrown as the same object, and a failing collector
 * cancels the channel only when the consume flag is true.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelsTest {
    /**
     * The channel is unlimited, so each trySend succeeds, and closing afterwards still leaves the
     * elements to be received first; a null cause is a normal close.
     */
    private fun channelOf(vararg elements: Any?, cause: Throwable? = null) = ElementChannel().apply {
        elements.forEach { trySend(it) }
        close(cause)
    }

    @Test
    fun consumeChannelEmitsEveryElement() = runBlocking {
        val emitted = ArrayList<Any?>()
        CommonUtils.consumeChannel({ emitted.add(it) }, ChannelProducer(channelOf(1, null, 3)), true)
        assertEquals(listOf(1, null, 3), emitted)
    }

    @Test
    fun consumeChannelThrowsTheCloseCause() {
        val cause = IOException("broken")
        val thrown = assertThrows(IOException::class.java) {
            runBlocking { CommonUtils.consumeChannel({}, ChannelProducer(channelOf(1, cause = cause)), false) }
        }
        assertSame(cause, thrown)
    }

    @Test
    fun consumeChannelCancelsOnlyWhenConsuming() {
        val failure = IllegalStateException("collector failed")
        for (consume in listOf(false, true)) {
            val channel = ElementChannel().apply { trySend(1); trySend(2) }
            val thrown = assertThrows(IllegalStateException::class.java) {
                runBlocking { CommonUtils.consumeChannel({ throw failure }, ChannelProducer(channel), consume) }
            }
            assertSame(failure, thrown)
            val rest = channel.tryReceive()
            // Consuming cancels the channel with the collector's failure as its cause, so
            // tryReceive reports that instead of element 2; otherwise 2 is still there.
            if (consume) {
                val cancellation = rest.exceptionOrNull()
                assertTrue(cancellation is CancellationException)
                assertSame(failure, cancellation!!.cause)
            } else {
                assertEquals(2, rest.getOrNull())
            }
        }
    }
}
