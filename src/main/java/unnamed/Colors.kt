// Colour conversion and the ColorStateList cache behind CommonUtils.getColorStateList.
package unnamed

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.util.SparseArray
import android.util.TypedValue
import java.util.WeakHashMap
import kotlin.math.pow
import kotlin.math.roundToInt
import org.xmlpull.v1.XmlPullParser

object ColorSpaceMath {
    // The inverse of CommonUtils.srgbToXyz, by cofactors.
    private val xyzToSrgb: Array<FloatArray> = CommonUtils.srgbToXyz.let { m ->
        fun cofactor(row: Int, col: Int): Float {
            val r1 = (row + 1) % 3
            val r2 = (row + 2) % 3
            val c1 = (col + 1) % 3
            val c2 = (col + 2) % 3
            return m[r1][c1] * m[r2][c2] - m[r1][c2] * m[r2][c1]
        }
        val determinant = (0..2).map { m[0][it] * cofactor(0, it) }.sum()
        Array(3) { row -> FloatArray(3) { col -> cofactor(col, row) / determinant } }
    }

    // XYZ (Y in 0..100) to an opaque sRGB ARGB: linear RGB, gamma-encoded as the inverse of
    // CommonUtils.linearized, each channel clamped to 0..255.
    @JvmStatic
    fun argbFromXyz(x: Float, y: Float, z: Float): Int {
        val channels = xyzToSrgb.map { row ->
            val linear = (row[0] * x + row[1] * y + row[2] * z) / 100.0f
            val encoded = if (linear <= 0.0031308f) {
                linear * 12.92f
            } else {
                1.055f * linear.toDouble().pow(1.0 / 2.4).toFloat() - 0.055f
            }
            (encoded * 255.0f).roundToInt().coerceIn(0, 255)
        }
        return Color.argb(255, channels[0], channels[1], channels[2])
    }
}

object ColorCache {
    @JvmField
    val lock = Any()

    @JvmField
    val entries = WeakHashMap<ColorCacheKey, SparseArray<ColorCacheEntry>>()

    @JvmField
    val typedValue = ThreadLocal<TypedValue>()
}

data class ColorCacheKey(val resources: Resources, val theme: Resources.Theme?)

// Keeps a copy of the configuration, so that a later change of the live one is seen.
class ColorCacheEntry(@JvmField val value: ColorStateList, configuration: Configuration, theme: Resources.Theme?) {
    @JvmField
    val configuration = Configuration(configuration)

    @JvmField
    val themeHash = theme?.hashCode() ?: 0
}

object ColorStateListInflater {
    @JvmStatic
    fun inflate(resources: Resources, parser: XmlPullParser, theme: Resources.Theme?): ColorStateList =
        ColorStateList.createFromXml(resources, parser, theme)
}

object ColorResourcesApi {
    @JvmStatic
    fun getColorStateList(resources: Resources, id: Int, theme: Resources.Theme?): ColorStateList? =
        resources.getColorStateList(id, theme)
}
