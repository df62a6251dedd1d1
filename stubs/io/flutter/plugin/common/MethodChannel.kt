// Stand-in for Flutter's MethodChannel: a named channel on the stand-in BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

  /**
   * Only records the call; no Dart side receives or answers it.
   */
  fun invokeMethod(method: String, arguments: Any?) = messenger.invokeOnFlutter(name, MethodCall(method, arguments))
}
