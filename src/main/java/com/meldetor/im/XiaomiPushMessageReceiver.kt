/*
 * Handles callbacks from the Xiaomi push SDK. A successful "register" result from either command
 * callback saves its first argument under "xiaomi_push_token". Pass-through messages, and arrived
 * notifications carrying one of four call events, go to handlePush, with title and body taken from
 * message fields before payload keys. Clicks open the app's launch activity with the payload
 * copied in as string extras. parsePayload flattens extras, content and description into one map,
 * and it recursively unwraps JSON stored under wrapper keys.
 */
package com.meldetor.im

import android.content.Context
import android.content.Intent
import android.util.Log
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.json.JSONObject

class XiaomiPushMessageReceiver : PushMessageReceiver() {
    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        // Both command callbacks go through the same filter, so either one can save the token.
        saveRegistrationResult(context, message)
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        saveRegistrationResult(context, message)
    }

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        val appContext = context ?: return
        val pushMessage = message ?: return
        val payload = parsePayload(pushMessage)
        // A pass-through message that yields no payload entries is dropped.
        if (payload.isEmpty()) return

        Log.i(TAG, "Xiaomi pass-through message received event=${payload["event"].orEmpty()}")
        NativePushNotificationHandler.handlePush(
            appContext,
            "xiaomi",
            firstNonBlank(pushMessage.title, payload["title"]),
            firstNonBlank(pushMessage.description, pushMessage.content, payload["body"]),
            payload
        )
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        val appContext = context ?: return
        val pushMessage = message ?: return
        val payload = parsePayload(pushMessage)
        val eventType = payload["event"].orEmpty()
        Log.i(TAG, "Xiaomi notification arrived event=$eventType")

        // Only these call events are forwarded, and any other arrived notification is only logged.
        when (eventType) {
            "call.invited", "call.ring.start", "call.ring.stop", "call.ended" -> {
                NativePushNotificationHandler.handlePush(
                    appContext,
                    "xiaomi",
                    firstNonBlank(pushMessage.title, payload["title"]),
                    firstNonBlank(pushMessage.description, pushMessage.content, payload["body"]),
                    payload
                )
            }
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        val appContext = context ?: return
        // A null message gives no extras, but the app is still launched.
        val payload = message?.let { parsePayload(it) } ?: emptyMap()
        Log.i(TAG, "Xiaomi notification clicked event=${payload["event"].orEmpty()}")
        // If the package has no launch intent, MainActivity is opened directly.
        val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            ?: Intent(appContext, MainActivity::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // Each payload entry becomes a string extra. Blank keys and values are dropped, and
        // call.ring.start is read as call.invited, as for the other vendors' clicks.
        payload.forEach { (key, value) ->
            if (key.isNotBlank() && value.isNotBlank()) {
                intent.putExtra(key, if (key == "event" && value == "call.ring.start") "call.invited" else value)
            }
        }
        appContext.startActivity(intent)
    }

    private fun saveRegistrationResult(context: Context?, message: MiPushCommandMessage?) {
        val appContext = context ?: return
        val resultMessage = message ?: return
        // Other commands, and register results with a non-zero code, are ignored.
        if (resultMessage.command != "register" || resultMessage.resultCode != 0L) return
        NativePushNotificationHandler.saveToken(
            appContext,
            "xiaomi_push_token",
            resultMessage.commandArguments?.firstOrNull(),
            "XIAOMI"
        )
    }

    private fun parsePayload(message: MiPushMessage): Map<String, String> {
        val payload = linkedMapOf<String, String>()
        // Sources are merged in the order extra, content, description, so a later source replaces
        // earlier keys.
        mergeParams(payload, message.extra)
        mergeJsonPayload(payload, message.content)
        mergeJsonPayload(payload, message.description)
        // putIfAbsent keeps a title or body that came from JSON. For example, content {"body":"B"}
        // with a plain description "D" gives body B, not D.
        message.title?.takeIf { it.isNotBlank() }?.let { payload.putIfAbsent("title", it) }
        message.description?.takeIf { it.isNotBlank() }?.let { payload.putIfAbsent("body", it) }
        message.messageId?.takeIf { it.isNotBlank() }?.let { payload.putIfAbsent("xiaomiMessageId", it) }
        return payload
    }

    private fun mergeParams(payload: MutableMap<String, String>, values: Map<*, *>?) {
        values?.forEach { (rawKey, rawValue) ->
            val key = rawKey?.toString() ?: return@forEach
            val value = rawValue?.toString() ?: return@forEach
            // Entries with a blank key or a blank value are skipped entirely.
            if (key.isBlank() || value.isBlank()) return@forEach
            payload[key] = value
            // These keys may carry a nested JSON object whose fields are merged as well
            when (key) {
                "action_parameters", "extra", "data", "pushData", "payload" -> mergeJsonPayload(payload, value)
            }
        }
    }

    private fun mergeJsonPayload(payload: MutableMap<String, String>, jsonText: String?) {
        if (jsonText.isNullOrBlank()) return
        val json = runCatching { JSONObject(jsonText) }.getOrNull() ?: return
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.optString(key)
            if (value.isBlank()) continue
            // A JSON field overwrites any earlier entry with the same key.
            payload[key] = value
            // Recursion unwraps wrapper keys at any depth. For example, data holding
            // {"payload":"{\"event\":\"x\"}"} ends with event=x in the map.
            if (key in setOf("action_parameters", "extra", "data", "pushData", "payload")) {
                mergeJsonPayload(payload, value)
            }
        }
    }

    private fun firstNonBlank(vararg values: String?): String? {
        // This returns null when every value is null or blank.
        return values.firstOrNull { !it.isNullOrBlank() }?.trim()
    }

    companion object {
        private const val TAG = "AnxunPush"
    }
}
