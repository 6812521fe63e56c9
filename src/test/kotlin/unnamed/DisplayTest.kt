/*
 * Runs under Robolectric on a 360×640 dp xhdpi screen, density 2, and checks updateDisplayMetrics,
 * findActivity, anyViewMatches and extractDisplayListeners. sentMetrics reads back the display id,
 * width, height and density handed to a FlutterJni; tests that fake SDK_INT restore it afterwards.
 */
package unnamed

import android.app.Activity
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.os.Build
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DisplayTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    private fun sentMetrics(context: android.content.Context): List<Number> {
        val jni = FlutterJni()
        CommonUtils.updateDisplayMetrics(context, FlutterEngineHolder(jni))
        return listOf(jni.displayId, jni.width, jni.height, jni.density)
    }

    @Test
    fun updateDisplayMetricsSendsTheActivityWindowSize() {
        // 360×640 dp at density 2 gives 720×1280 pixels on display 0, with the activity found
        // through two wrappers; the application context has no activity and is expected to send -1
        // and zeros.
        assertEquals(listOf(0, 720f, 1280f, 2f), sentMetrics(ContextWrapper(ContextWrapper(activity))))
        assertEquals(listOf(-1, 0f, 0f, 0f), sentMetrics(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun updateDisplayMetricsBeforeApi30UsesTheRealSize() {
        // SDK_INT 28 takes the path before API 30, which should report the same size.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        assertEquals(listOf(0, 720f, 1280f, 2f), sentMetrics(activity))
    }

    @Test
    fun findActivityFollowsWrappers() {
        assertSame(activity, CommonUtils.findActivity(ContextWrapper(ContextWrapper(activity))))
        assertNull(CommonUtils.findActivity(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun anyViewMatchesSearchesTheTree() {
        val root = FrameLayout(activity)
        val inner = LinearLayout(activity)
        root.addView(inner)
        assertFalse(CommonUtils.anyViewMatches(root, CommonUtils.listViewMatcher))
        // Added under inner, one level below root's child, so a match needs the search to go past
        // direct children.
        inner.addView(ListView(activity))
        assertTrue(CommonUtils.anyViewMatches(root, CommonUtils.listViewMatcher))
        // root is itself a ViewGroup, so that matcher succeeds; a class name that doesn't load
        // matches no view.
        assertTrue(CommonUtils.anyViewMatches(root, ClassNameMatcher("android.view.ViewGroup")))
        assertFalse(CommonUtils.anyViewMatches(root, ClassNameMatcher("android.widget.NoSuchView")))
    }

    @Test
    fun extractDisplayListenersIsEmptyFromApi28() {
        val displayManager = activity.getSystemService(DisplayManager::class.java)!!
        assertTrue(CommonUtils.extractDisplayListeners(displayManager).isEmpty())
    }
}
