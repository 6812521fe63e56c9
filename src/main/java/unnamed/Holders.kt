// Small holders and markers that CommonUtils' companion fields and the runtime types use.
package unnamed

// A named marker object, compared by identity; toString gives the name.
class EnumState(@JvmField val name: String, @JvmField val id: Int) {
    override fun toString(): String = name
}

class ModeOperation(@JvmField val mode: Int)

class IntHolder(@JvmField val value: Int)

// The option that CommonUtils.child takes; the subclasses of CommonUtils give it meaning.
class ChildOption

// Hands in the type that CommonUtils.returnsType compares a method's return type with.
fun interface TypeSource {
    fun valueType(): Class<*>
}
