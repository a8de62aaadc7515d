/*
 * Stand-in for Flutter's engine and its Dart executor (no registry serves them): the executor's
 * messenger is where the app's channels are registered.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
