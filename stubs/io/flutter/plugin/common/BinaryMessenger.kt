// Stand-in for Flutter's BinaryMessenger (Flutter's engine is not served by any registry here).
// It carries method calls between the two sides of one process as they are, with no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Hands [call] to the handler set on [channel] on the other side; its reply goes to [reply]. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result)

    /**
     * Flutter's version takes a byte-message handler instead.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
