/*
 * Builds DNS query packets by hand and checks queryPhysicalDns and isAllowedDnsQuery. The first
 * test expects an answer through the resolver; with SDK_INT faked to 28 the reply is built from
 * the query. A name outside the allowed set is refused with IllegalArgumentException.
 */
package unnamed

import android.net.Network
import android.os.Build
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class DnsTest {
    private val network = ReflectionHelpers.callConstructor(Network::class.java, ClassParameter.from(Int::class.java, 100))
    private val sdk = Build.VERSION.SDK_INT
    private val localhost = setOf("localhost")

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    private fun query(
        labels: List<Int> = "localhost".map { it.code }.let { listOf(it.size) + it },
        type: Int = 1, klass: Int = 1, flags: Int = 0x0100, questions: Int = 1, tail: List<Int> = emptyList(),
    ): ByteArray {
        // Only an 11-byte tail counts as an additional record; the header is id, flags, then
        // question, answer, authority and additional counts, two bytes each.
        val additional = if (tail.size == 11) 1 else 0
        val header = listOf(0x12, 0x34, flags shr 8, flags and 0xFF, 0, questions, 0, 0, 0, 0, 0, additional)
        return (header + labels + listOf(0, 0, type, 0, klass) + tail).map { it.toByte() }.toByteArray()
    }

    // The answer records' addresses: each record is name pointer, type, class, TTL, length, data.
    private fun addresses(reply: ByteArray, questionEnd: Int): List<List<Byte>> {
        // For localhost questionEnd is 27: 12 header bytes, 1 length byte, 9 letters, the root 0,
        // and 4 for type and class; the answer count comes from offset 6.
        val buffer = ByteBuffer.wrap(reply).position(questionEnd) as ByteBuffer
        return List(CommonUtils.readUnsignedShort(reply, 6)) {
            // Skips pointer 2, type 2, class 2 and TTL 4 bytes.
            buffer.position(buffer.position() + 10)
            ByteArray(buffer.short.toInt()).also { buffer.get(it) }.toList()
        }
    }

    private val loopback = listOf<Byte>(127, 0, 0, 1)

    @Test
    fun queryPhysicalDnsAnswersThroughTheResolver() {
        val reply = CommonUtils.queryPhysicalDns(network, query(), localhost)
        // The low four bits of byte 3 are the response code, 0 for no error.
        assertEquals(0, reply[3].toInt() and 0x0F)
        assertTrue(loopback in addresses(reply, 27))
        val aaaa = CommonUtils.queryPhysicalDns(network, query(type = 28), localhost)
        assertTrue(addresses(aaaa, 27).all { it.size == 16 })
        val error = assertThrows(IllegalArgumentException::class.java) {
            CommonUtils.queryPhysicalDns(network, query(), setOf("example.com"))
        }
        assertEquals("Physical DNS is unavailable for this query", error.message)
    }

    @Test
    fun queryPhysicalDnsBeforeApi29BuildsTheReply() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val reply = CommonUtils.queryPhysicalDns(network, query(), localhost)
        assertEquals(0x8180, CommonUtils.readUnsignedShort(reply, 2))
        assertEquals(query().copyOfRange(12, 27).toList(), reply.copyOfRange(12, 27).toList())
        assertEquals(listOf(loopback), addresses(reply, 27).filter { it.size == 4 })
    }

    @Test
    fun isAllowedDnsQueryAcceptsOnlyOneSimpleQuestion() {
        // A null allowed set admits even a one-byte packet, while an empty set admits none.
        assertTrue(CommonUtils.isAllowedDnsQuery(byteArrayOf(1), null))
        assertFalse(CommonUtils.isAllowedDnsQuery(query(), emptySet()))
        assertTrue(CommonUtils.isAllowedDnsQuery(query(type = 28), setOf("LocalHost.")))
        // An 11-byte OPT record, type 41 with zero data length, is accepted as the single
        // additional record.
        assertTrue(CommonUtils.isAllowedDnsQuery(query(tail = listOf(0, 0, 41, 16, 0, 0, 0, 0, 0, 0, 0)), localhost))
        // Refused: the response flag set, two questions, a compression pointer for the name, type
        // 15, class 3, a stray trailing byte, and an additional record whose length claims 4
        // missing bytes.
        val refused = listOf(
            query(flags = 0x8100), query(questions = 2), query(labels = listOf(0xC0, 12)), query(type = 15),
            query(klass = 3), query(tail = listOf(0)), query(tail = listOf(0, 0, 41, 16, 0, 0, 0, 0, 0, 0, 4)),
        )
        refused.forEach { assertFalse(CommonUtils.isAllowedDnsQuery(it, localhost)) }
    }
}
