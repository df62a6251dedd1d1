/*
 * Bridges the Meizu push receiver callbacks to NativePushNotificationHandler. Message and click
 * payloads are merged into one string map, and the registration push ID is saved under
 * meizu_push_token. The unregister, switch, tag and alias status callbacks do nothing.
 */
package com.meldetor.im

import android.content.Context
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus
import org.json.JSONObject

class MeizuPushMessageReceiver : MzPushMessageReceiver() {
    override fun onMessage(context: Context?, message: String?, platformExtra: String?) {
        val safeContext = context ?: return
        val payload = NativePushNotificationHandler.parseJsonPayload(message).toMutableMap()
        // Fields from platformExtra overwrite same-named fields from message, so a title present
        // in both takes the platformExtra value.
        mergeJsonPayload(payload, platformExtra)
        // If neither source yields a non-blank field, no notification is handled.
        if (payload.isEmpty()) return
        NativePushNotificationHandler.handlePush(
            safeContext,
            "meizu",
            payload["title"],
            payload["body"],
            payload,
        )
    }

    override fun onNotificationClicked(context: Context?, message: MzPushMessage?) {
        val safeContext = context ?: return
        val payload = mutableMapOf<String, String>()
        mergeJsonPayload(payload, message?.selfDefineContentString)
        // This source is merged second, so its keys win over same-named self-defined keys.
        mergeJsonPayload(payload, message?.content)
        NativePushNotificationHandler.launchNotificationPayload(safeContext, payload)
    }

    override fun onRegisterStatus(context: Context?, registerStatus: RegisterStatus?) {
        if (context == null) return
        NativePushNotificationHandler.saveToken(context, "meizu_push_token", registerStatus?.pushId, "Meizu")
    }

    override fun onUnRegisterStatus(context: Context?, unRegisterStatus: UnRegisterStatus?) = Unit

    override fun onPushStatus(context: Context?, pushSwitchStatus: PushSwitchStatus?) = Unit

    override fun onSubTagsStatus(context: Context?, subTagsStatus: SubTagsStatus?) = Unit

    override fun onSubAliasStatus(context: Context?, subAliasStatus: SubAliasStatus?) = Unit

    /**
     * Copies each top-level key of a JSON object into payload as a string. Blank or unparsable
     * text leaves payload unchanged, and blank values are skipped so they never erase a value from
     * an earlier source.
     */
    private fun mergeJsonPayload(payload: MutableMap<String, String>, jsonText: String?) {
        if (jsonText.isNullOrBlank()) return
        val json = runCatching { JSONObject(jsonText) }.getOrNull() ?: return
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.optString(key)
            if (value.isNotBlank()) {
                payload[key] = value
            }
        }
    }
}
