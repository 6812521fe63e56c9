/*
 * Checks that lstarToArgb gives greys whose channels map back through linearized, and that
 * getColorStateList caches inflated state lists per configuration while leaving plain colours
 * uncached.
 */
package unnamed

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColorsTest {
    @Test
    fun lstarToArgbGivesTheGreyOfThatLightness() {
        assertEquals(Color.BLACK, CommonUtils.lstarToArgb(0f))
        assertEquals(Color.WHITE, CommonUtils.lstarToArgb(100f))
        val grey = CommonUtils.lstarToArgb(50f)
        assertEquals(0xFF777777.toInt(), grey)
        assertEquals(CommonUtils.middleGrayY(), CommonUtils.linearized(Color.green(grey)), 0.5f)
        // L* 2 takes the linear branches of lstarToArgb and of the gamma encoding.
        val dark = CommonUtils.lstarToArgb(2f)
        assertEquals(Color.red(dark), Color.blue(dark))
        // On the linear branch the expected Y is 100 × 2 / 903.2963 ≈ 0.221; the 0.02 tolerance
        // covers rounding to whole channel levels.
        assertEquals(200f / 903.2963f, CommonUtils.linearized(Color.green(dark)), 0.02f)
    }

    @Test
    fun getColorStateListCachesInflatedListsPerConfiguration() {
        val context = RuntimeEnvironment.getApplication()
        val id = android.R.color.primary_text_dark
        val first = CommonUtils.getColorStateList(context, id)
        assertNotNull(first)
        assertSame(first, CommonUtils.getColorStateList(context, id))
        // The landscape qualifier changes the configuration, which is expected to miss the cached
        // entry, inflate a new list and cache that one in turn.
        RuntimeEnvironment.setQualifiers("+land")
        val afterChange = CommonUtils.getColorStateList(context, id)
        assertNotSame(first, afterChange)
        assertSame(afterChange, CommonUtils.getColorStateList(context, id))
    }

    @Test
    fun getColorStateListLeavesPlainColoursToTheFramework() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(Color.BLACK, CommonUtils.getColorStateList(context, android.R.color.black)!!.defaultColor)
        // black is a plain colour, not a state list, so nothing is expected under its id for this
        // resources and theme.
        val entries = ColorCache.entries[ColorCacheKey(context.resources, context.theme)]
        assertNull(entries?.get(android.R.color.black))
    }
}
