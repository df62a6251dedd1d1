// Stand-in for Flutter's BinaryMessenger: carries method calls between the app's channels and the Flutter side
// (a test, the start example) in this process, as objects instead of the engine's encoded bytes.
package io.flutter.plugin.common

/**
 * A class here, while Flutter's BinaryMessenger is an interface that sends ByteBuffer messages.
 */
class BinaryMessenger {
  private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

  /** What the app invoked on Flutter, per channel, oldest first. */
  val receivedByFlutter = mutableListOf<Pair<String, MethodCall>>()

  fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** The Flutter side calls [method] on [channel]; a channel without a handler answers notImplemented. */
  fun callFromFlutter(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
    val handler = handlers[channel] ?: return result.notImplemented()
    handler.onMethodCall(MethodCall(method, arguments), result)
  }

  fun invokeOnFlutter(channel: String, call: MethodCall) {
    receivedByFlutter += channel to call
  }
}
