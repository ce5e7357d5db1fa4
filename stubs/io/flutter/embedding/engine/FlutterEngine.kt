// Stand-in for Flutter's FlutterEngine. It runs no Dart: it joins two messenger ends, one handed to
// the plugins (binaryMessenger) and one for the Dart side (dartMessenger), and attaches plugins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
    private val binding: FlutterPlugin.FlutterPluginBinding
    val binaryMessenger: BinaryMessenger
    val dartMessenger: BinaryMessenger
    val plugins = Plugins()

    init {
        val platformEnd = MessengerEnd()
        val dartEnd = MessengerEnd()
        platformEnd.peer = dartEnd
        dartEnd.peer = platformEnd
        binaryMessenger = platformEnd
        dartMessenger = dartEnd
        binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger)
    }

    inner class Plugins {
        private val attached = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }

        internal fun removeAll() {
            attached.asReversed().forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }

    /** Detaches every plugin. */
    fun destroy() = plugins.removeAll()

    private class MessengerEnd : BinaryMessenger {
        lateinit var peer: MessengerEnd
        private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

        override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
            // A channel that nobody listens on answers as a missing plugin does: not implemented.
            val handler = synchronized(peer.handlers) { peer.handlers[channel] }
            // Runs the handler at once on the sender's thread and passes the objects as they are.
            // Flutter encodes the call and runs a platform handler on the main thread.
            if (handler == null) reply.notImplemented() else handler.onMethodCall(call, reply)
        }

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            synchronized(handlers) {
                if (handler == null) handlers.remove(channel) else handlers[channel] = handler
            }
        }
    }
}
