// Stand-in for the Flutter engine: no Dart runs here; its executor only holds the messenger that the Flutter side uses.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike the real FlutterEngine.
 */
class FlutterEngine {
  val dartExecutor = DartExecutor()

  class DartExecutor {
    val binaryMessenger = BinaryMessenger()
  }
}
