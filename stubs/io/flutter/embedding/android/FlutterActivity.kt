// Stand-in for Flutter's FlutterActivity: makes the engine when created, lets the subclass
// configure it, and detaches the engine's plugins when destroyed.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        // Here destroy only detaches plugins; Flutter's engine.destroy also shuts down the running
        // Dart.
        flutterEngine.destroy()
        super.onDestroy()
    }
}
