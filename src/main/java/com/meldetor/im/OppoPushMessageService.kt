/*
 * Receives OPPO data messages from the HeyTap push library and forwards them to
 * NativePushNotificationHandler.handlePush under the provider name oppo. The payload is built by
 * merging any JSON found in dataExtra, content, description and title, in that order, so a key
 * from a later source overwrites the same key from an earlier one. The title and body come from
 * the message fields first and from payload entries second.
 */
package com.meldetor.im

import android.content.Context
import android.util.Log
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService
import org.json.JSONObject

class OppoPushMessageService : DataMessageCallbackService() {
    override fun processMessage(context: Context?, dataMessage: DataMessage?) {
        super.processMessage(context, dataMessage)
        // Falls back to the service's application context; a missing context or message ends
        // processing without forwarding anything.
        val safeContext = context ?: applicationContext ?: return
        val message = dataMessage ?: return
        val payload = parseOppoPayload(message)
        Log.i(TAG, "OPPO push message received event=${payload["event"].orEmpty()}")
        NativePushNotificationHandler.handlePush(
            safeContext,
            "oppo",
            notificationTitle = firstNonBlank(message.title, payload["title"]),
            notificationBody = firstNonBlank(message.description, message.content, payload["body"]),
            payload = payload
        )
    }

    private fun parseOppoPayload(message: DataMessage): Map<String, String> {
        val sources = listOf(message.dataExtra, message.content, message.description, message.title)
        val payload = mutableMapOf<String, String>()
        sources.forEach { source ->
            mergeJsonPayload(payload, source)
        }
        return payload
    }

    /**
     * Copies non-blank top-level values, then recurses into the string form of action_parameters,
     * payload, data and extra, so JSON wrapped at those keys is merged as well. A nested value
     * identical to its enclosing text is skipped, and text that is not JSON is ignored.
     */
    private fun mergeJsonPayload(payload: MutableMap<String, String>, raw: String?) {
        if (raw.isNullOrBlank()) return
        try {
            val json = JSONObject(raw)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.optString(key)
                if (value.isNotBlank()) payload[key] = value
            }
            for (nestedKey in listOf("action_parameters", "payload", "data", "extra")) {
                val nested = json.optString(nestedKey)
                if (nested.isNotBlank() && nested != raw) {
                    mergeJsonPayload(payload, nested)
                }
            }
        } catch (_: Exception) {
            // Non-JSON content is ignored.
        }
    }

    /**
     * Unlike the handler's helper of the same name, this returns null when every value is blank
     * and does not trim.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstOrNull { !it.isNullOrBlank() }
    }

    companion object {
        private const val TAG = "AnxunPush"
    }
}
