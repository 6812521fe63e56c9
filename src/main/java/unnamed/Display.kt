// Types behind updateDisplayMetrics and anyViewMatches.
package unnamed

import android.app.Activity
import android.view.View
import android.view.WindowInsets

object InsetsApi30 {
    // API 30: the insets of the activity's current window metrics.
    @JvmStatic
    fun currentInsets(activity: Activity): WindowInsets = activity.windowManager.currentWindowMetrics.windowInsets
}

// Before API 29 WindowInsets has no public constructor, so no insets can be built.
open class InsetsBuilderLegacy {
    open fun build(): WindowInsets? = null
}

class InsetsBuilder29 : InsetsBuilderLegacy() {
    override fun build(): WindowInsets? = WindowInsets.Builder().build()
}

object ArgumentErrors {
    // Throws IllegalArgumentException with the parts joined into one message.
    @JvmStatic
    fun raise(vararg parts: Any?) {
        throw IllegalArgumentException(parts.joinToString(""))
    }
}

fun interface ViewPredicate {
    fun matches(view: View): Boolean
}

// Matches views that are instances of the named class or interface; a name that doesn't load
// matches nothing.
class ClassNameMatcher(@JvmField val className: String) : ViewPredicate {
    // Loaded once, on the first match, rather than for every view of a tree walk.
    private val matchedClass: Class<*>? by lazy {
        try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    override fun matches(view: View): Boolean = matchedClass?.isInstance(view) == true
}
