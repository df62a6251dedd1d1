/*
 * Bridges a Flutter engine to native push registration, notification clearing, badge counting and
 * call services over the single MethodChannel named CHANNEL. configureFlutterEngine creates the
 * channel and routes every call to onMethodCall, which dispatches on the method name and answers
 * each call through its Result. The vivo branch of registerPush is the only one that answers
 * later, from a listener. The lifecycle callbacks report foreground state to
 * NativePushNotificationHandler, and every intent that opens the activity has its string extras
 * forwarded to Flutter as onNotificationOpened. Saved vendor push tokens are read from the private
 * preferences file PUSH_PREFS.
 */
package com.meldetor.im

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.vivo.push.PushClient
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Joins the Flutter side to the native push, badge and call code through one method channel.
 */
class MainActivity : FlutterActivity() {
    /**
     * Stays null until configureFlutterEngine runs; handOpenedPayload calls through it with ?., so
     * a payload that arrives while it is null is dropped without error.
     */
    private var channel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The handler is set once here, so all calls on this channel go through onMethodCall.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler { call, result -> onMethodCall(call, result) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers a cold start: the launching intent may already carry the extras of a tapped
        // notification.
        handOpenedPayload(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return the newest intent instead of the one the
        // activity was created with.
        setIntent(intent)
        handOpenedPayload(intent)
    }

    override fun onResume() {
        super.onResume()
        // Marks the app as foreground only after super.onResume has run.
        NativePushNotificationHandler.setAppForeground(this, true)
    }

    override fun onPause() {
        // Clears the foreground flag before super.onPause, so the app counts as background as soon
        // as pausing begins.
        NativePushNotificationHandler.setAppForeground(this, false)
        super.onPause()
    }

    /**
     * Every branch answers once with success or notImplemented, except registerPush on vivo
     * devices, where the answer arrives later from the push listener.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "registerPush" -> registerPush(result)
            "clearAllNotifications" -> {
                NativePushNotificationHandler.clearAllNotifications(this)
                result.success(null)
            }
            "clearConversationNotifications" -> {
                // A missing conversationId is passed on as null.
                NativePushNotificationHandler.clearNotificationsForConversation(this, call.argument("conversationId"))
                result.success(null)
            }
            "setBadgeCount" -> {
                // Number covers both Int and Long from the Flutter codec, and a missing count
                // becomes 0. The answer is the value that was stored, which may differ from the
                // request: a count of 150 is answered with 100.
                NativeAppBadgeManager.set(this, call.argument<Number>("count")?.toInt() ?: 0)
                result.success(NativeAppBadgeManager.current(this))
            }
            "adjustBadgeCount" -> result.success(
                NativeAppBadgeManager.adjust(this, call.argument<Number>("delta")?.toInt() ?: 0)
            )
            "startActiveCall" -> {
                // Arguments are flattened to strings by stringMap before they reach the service.
                ActiveCallService.start(this, stringMap(call.arguments))
                result.success(null)
            }
            "updateActiveCall" -> {
                ActiveCallService.update(this, stringMap(call.arguments))
                result.success(null)
            }
            "stopActiveCall" -> {
                ActiveCallService.stop(this)
                result.success(null)
            }
            "stopCallRingtone" -> {
                // A missing removeNotification counts as true; a missing callId is passed on as
                // null.
                CallRingtoneService.stop(
                    this,
                    call.argument("callId"),
                    call.argument("removeNotification") ?: true,
                )
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * A vivo device asks PushClient for its regId; any other device answers with the token that
     * its vendor's callback saved.
     */
    private fun registerPush(result: MethodChannel.Result) {
        // Lowercasing lets "HUAWEI" match the keys of VENDOR_TOKEN_KEYS, and orEmpty turns a null
        // manufacturer into "".
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        if (manufacturer == "vivo") {
            val client = PushClient.getInstance(applicationContext)
            // The client is initialized before turnOnPush. The listener gets this activity, a
            // fresh BooleanRef and the Result, and it answers Flutter later.
            client.initialize()
            client.turnOnPush(VivoPushStateListener(client, this, Ref.BooleanRef(), result))
            // This return keeps the saved-token path below from answering the same call a second
            // time.
            return
        }
        // A manufacturer with no entry in the map, for example "oppo", gets a null key, so it
        // falls through to the no-token answer with every device flag false.
        val key = VENDOR_TOKEN_KEYS[manufacturer]
        val token = key?.let { savedPushToken(it) }
        // A blank saved token counts as no token. For example, on "huawei" with nothing saved the
        // answer is registered=false, reason "no_saved_token:huawei" and huaweiDevice=true.
        if (token.isNullOrBlank()) {
            result.success(
                noPushRegistration(
                    "no_saved_token:$manufacturer",
                    null,
                    manufacturer == "huawei",
                    manufacturer == "honor",
                    manufacturer == "xiaomi",
                    false,
                )
            )
        } else {
            result.success(pushRegistration(manufacturer, token, "saved_token"))
        }
    }

    /**
     * Reads from the same private preferences file that registerPush uses, keyed for example by
     * "huawei_push_token".
     */
    fun savedPushToken(key: String): String? {
        return getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).getString(key, null)
    }

    fun savePushToken(key: String, token: String) {
        // The provider label is the key's text before its first underscore, in capitals:
        // "xiaomi_push_token" gives "XIAOMI".
        NativePushNotificationHandler.saveToken(this, key, token, key.substringBefore('_').uppercase())
    }

    /**
     * Same map as pushRegistration, with the provider fixed to "vivo".
     */
    fun vivoPushRegistration(token: String, source: String): Map<String, Any?> {
        return pushRegistration("vivo", token, source)
    }

    fun noPushRegistration(
        reason: String,
        message: String?,
        huaweiDevice: Boolean,
        honorDevice: Boolean,
        xiaomiDevice: Boolean,
        vivoDevice: Boolean,
    ): Map<String, Any?> {
        // Always reports registered=false. The reason names the failure, and the four flags tell
        // Flutter which vendor family the device belongs to.
        return mapOf(
            "registered" to false,
            "reason" to reason,
            "message" to message,
            "huaweiDevice" to huaweiDevice,
            "honorDevice" to honorDevice,
            "xiaomiDevice" to xiaomiDevice,
            "vivoDevice" to vivoDevice,
        )
    }

    /**
     * Answers the Flutter result once; later completions for the same registration are dropped.
     */
    fun completeVivoPushRegistration(
        completed: Ref.BooleanRef,
        result: MethodChannel.Result,
        registration: Map<String, Any?>,
    ) {
        // The BooleanRef is shared by every callback of one registration, so the first completion
        // wins. A success followed by a failure delivers only the success.
        if (completed.element) return
        completed.element = true
        result.success(registration)
    }

    private fun pushRegistration(provider: String, token: String, source: String): Map<String, Any?> {
        return mapOf("registered" to true, "provider" to provider, "token" to token, "source" to source)
    }

    /**
     * The string extras of the intent that opened the activity go to Flutter; an intent without
     * any (a plain launcher start) hands nothing.
     */
    private fun handOpenedPayload(intent: Intent?) {
        // An intent without extras returns here, so a plain launcher start sends nothing to
        // Flutter.
        val extras = intent?.extras ?: return
        // Only String extras are kept. Extras {conversationId="c1", count=3} become
        // {conversationId=c1}.
        val payload = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
        if (payload.isNotEmpty()) {
            // An empty payload is never sent, so an intent whose extras are all non-strings stays
            // silent.
            channel?.invokeMethod("onNotificationOpened", payload)
        }
    }

    private fun stringMap(arguments: Any?): Map<String, String> {
        // Anything that is not a map gives an empty map. Entries with a null key or value are
        // dropped, and the rest go through toString: {"count": 3} becomes {"count": "3"}.
        return (arguments as? Map<*, *>).orEmpty().entries
            .filter { it.key != null && it.value != null }
            .associate { it.key.toString() to it.value.toString() }
    }

    companion object {
        /**
         * Public because the test Host calls and filters the channel by this name.
         */
        const val CHANNEL = "com.meldetor.im/native"
        private const val PUSH_PREFS = "secure_chat_push"
        /**
         * Keys are lowercase manufacturer names. vivo has no entry because registerPush handles it
         * on its own path before this lookup.
         */
        private val VENDOR_TOKEN_KEYS = mapOf(
            "huawei" to "huawei_push_token",
            "honor" to "honor_push_token",
            "xiaomi" to "xiaomi_push_token",
            "meizu" to "meizu_push_token",
        )
    }
}
