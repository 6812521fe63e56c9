/*
 * Checks small CommonUtils helpers one by one: radix bounds, character comparison with optional
 * case folding, whitespace detection, big-endian unsigned reads, method return types and
 * reflection guarding. The last test reads Robolectric's captured log to confirm what
 * checkReflection writes for each kind of failure.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TextTest {
    @Test
    fun checkRadixAcceptsTwoToThirtySix() {
        CommonUtils.checkRadix(2)
        CommonUtils.checkRadix(36)
        assertThrows(IllegalArgumentException::class.java) { CommonUtils.checkRadix(1) }
        val error = assertThrows(IllegalArgumentException::class.java) { CommonUtils.checkRadix(37) }
        // Both ends, 2 and 36, pass, and the message names the rejected radix and the range.
        assertEquals("radix 37 was not in valid range 2..36", error.message)
    }

    @Test
    fun charEqualsIgnoresCaseOnlyWhenAsked() {
        assertTrue(CommonUtils.charEquals('a', 'a', false))
        assertFalse(CommonUtils.charEquals('a', 'A', false))
        assertTrue(CommonUtils.charEquals('a', 'A', true))
        assertFalse(CommonUtils.charEquals('a', 'b', true))
    }

    @Test
    fun isWhitespaceCharIncludesNoBreakSpace() {
        assertTrue(listOf(' ', '\t', '\u00A0').all(CommonUtils::isWhitespaceChar))
        assertFalse(CommonUtils.isWhitespaceChar('x'))
    }

    @Test
    fun readUnsignedShortIsBigEndianAndUnsigned() {
        // Reading starts at offset 1: 0xFF and 0xFE give 0xFFFE = 65534, not the -2 a signed short
        // would give.
        assertEquals(65534, CommonUtils.readUnsignedShort(byteArrayOf(0, 0xFF.toByte(), 0xFE.toByte()), 1))
        // 1 * 256 + 2 = 258, high byte first.
        assertEquals(0x0102, CommonUtils.readUnsignedShort(byteArrayOf(1, 2), 0))
    }

    @Test
    fun returnsTypeComparesTheReturnType() {
        val length = String::class.java.getMethod("length")
        // String.length returns primitive int, so only the Int type matches.
        assertTrue(CommonUtils.returnsType(length, TypeSource { Int::class.javaPrimitiveType!! }))
        assertFalse(CommonUtils.returnsType(length, TypeSource { Long::class.javaPrimitiveType!! }))
    }

    @Test
    fun checkReflectionLogsFailures() {
        assertTrue(CommonUtils.checkReflection("ok") { true })
        assertFalse(CommonUtils.checkReflection("false") { false })
        assertFalse(CommonUtils.checkReflection("class") { throw ClassNotFoundException() })
        // getMethod throws NoSuchMethodException, which checkReflection must catch.
        assertFalse(CommonUtils.checkReflection("method") { String::class.java.getMethod("none") != null })
        val logged = ShadowLog.getLogsForTag("ReflectionGuard").map { it.msg }
        // A plain false logs only the label, while caught exceptions log the label with a prefix
        // naming the exception.
        assertEquals(listOf("false", "ClassNotFound: class", "NoSuchMethod: method"), logged)
    }
}
