/* Stand-in for the Flutter engine's JNI bridge: only whether the engine renders through SurfaceControl. */
package io.flutter.embedding.engine

class FlutterJNI(private val surfaceControlEnabled: Boolean) {
    fun isSurfaceControlEnabled(): Boolean = surfaceControlEnabled
}
