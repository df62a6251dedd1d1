/*
 * Handles callbacks from the vivo push SDK. The registration id is passed to saveToken under
 * "vivo_push_token", transmission messages become a flat string map handed to handlePush, and
 * notification clicks build a similar map for launchNotificationPayload. Each map is assembled by
 * merging a params map and JSON object text in a fixed order, so a later source overwrites an
 * earlier key with the same name.
 */
package com.meldetor.im

import android.content.Context
import android.util.Log
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import org.json.JSONObject

class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {
    override fun onReceiveRegId(context: Context?, regId: String?) {
        val appContext = context ?: return
        NativePushNotificationHandler.saveToken(appContext, "vivo_push_token", regId, "VIVO")
    }

    override fun onTransmissionMessage(context: Context?, message: UnvarnishedMessage?) {
        val appContext = context ?: return
        val payload = linkedMapOf<String, String>()
        // The message text is merged before params, so a params key replaces the same key taken
        // from the JSON body.
        mergeJsonPayload(payload, message?.message)
        mergeParams(payload, message?.params)
        // A message that is not a JSON object and has no usable params yields an empty map and is
        // dropped here.
        if (payload.isEmpty()) return

        Log.i(TAG, "VIVO transmission message received event=${payload["event"].orEmpty()}")
        NativePushNotificationHandler.handlePush(appContext, "vivo", payload["title"], payload["body"], payload)
    }

    override fun onNotificationMessageClicked(context: Context?, message: UPSNotificationMessage?) {
        val appContext = context ?: return
        val payload = parseNotificationPayload(message)
        Log.i(TAG, "VIVO notification clicked event=${payload["event"].orEmpty()}")
        NativePushNotificationHandler.launchNotificationPayload(appContext, payload)
    }

    private fun parseNotificationPayload(message: UPSNotificationMessage?): Map<String, String> {
        val payload = linkedMapOf<String, String>()
        mergeParams(payload, message?.params)
        // Sources are merged in the order params, skipContent, customValue, so customValue wins
        // when keys clash.
        mergeJsonPayload(payload, message?.skipContent)
        mergeJsonPayload(payload, message?.customValue)
        // A message id of zero or below is left out of the map.
        message?.msgId?.takeIf { it > 0L }?.let { payload["vivoMessageId"] = it.toString() }
        return payload
    }

    private fun mergeParams(payload: MutableMap<String, String>, params: Map<*, *>?) {
        params?.forEach { (rawKey, rawValue) ->
            val key = rawKey?.toString() ?: return@forEach
            val value = rawValue?.toString() ?: return@forEach
            // Blank values are skipped so they never overwrite a value already merged.
            if (value.isBlank()) return@forEach
            // The raw text is kept under its own key before its fields are merged, so "data" =
            // {"event":"x"} leaves both data and event=x in the map.
            payload[key] = value
            // These keys may carry a nested JSON object whose fields are merged as well
            when (key) {
                "payload", "data", "clientCustomMap" -> mergeJsonPayload(payload, value)
            }
        }
    }

    private fun mergeJsonPayload(payload: MutableMap<String, String>, jsonText: String?) {
        if (jsonText.isNullOrBlank()) return
        // Text that does not parse as a JSON object is ignored, and no exception leaves this
        // method.
        val json = runCatching { JSONObject(jsonText) }.getOrNull() ?: return
        json.keys().forEach { key ->
            val value = json.optString(key)
            if (value.isNotBlank()) {
                payload[key] = value
            }
        }
    }

    companion object {
        private const val TAG = "AnxunPush"
    }
}
