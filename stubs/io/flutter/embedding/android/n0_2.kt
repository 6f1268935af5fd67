// Stand-in for the Flutter embedding's key event callback, which no registry here serves.
package io.flutter.embedding.android

/**
 * Hands whether a key event was handled to [callback].
 */
class n0_2(private val callback: (Boolean) -> Unit) {
    fun c(handled: Boolean) {
        callback(handled)
    }
}
