/*
 * Stand-in for the Flutter engine's JNI bridge, which only a running Flutter engine provides:
 * it keeps the display metrics it is given, as the engine would use them.
 */
package unnamed

class FlutterEngineHolder(@JvmField val flutterJni: FlutterJni)

class FlutterJni {
    var displayId = -1
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    var density = 0f
        private set

    fun updateDisplayMetrics(displayId: Int, width: Float, height: Float, density: Float) {
        this.displayId = displayId
        this.width = width
        this.height = height
        this.density = density
    }
}
