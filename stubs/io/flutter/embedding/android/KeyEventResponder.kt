// Stand-in for the Flutter embedding's key event callback, which no registry here serves.
package io.flutter.embedding.android

/**
 * Hands whether a key event was handled to [callback].
 */
class KeyEventResponder(private val callback: (Boolean) -> Unit) {
    fun onKeyEventHandled(handled: Boolean) {
        callback(handled)
    }
}
