/*
 * Connects Huawei HMS push to the shared handler. Both token callbacks store the token under
 * huawei_push_token, and each received message has its data string parsed as JSON and passed to
 * handlePush as provider huawei, with the HMS notification title and body used when present.
 */
package com.meldetor.im

import android.os.Bundle
import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class PushMessageService : HmsMessageService() {
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        saveToken(token)
    }

    override fun onNewToken(token: String?, bundle: Bundle?) {
        super.onNewToken(token, bundle)
        saveToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        // A null message is dropped after the base class has already received it.
        message ?: return
        val payload = NativePushNotificationHandler.parseJsonPayload(message.data)
        Log.i(TAG, "Huawei push message received event=${payload["event"].orEmpty()}")
        NativePushNotificationHandler.handlePush(
            this,
            "huawei",
            notificationTitle = message.notification?.title,
            notificationBody = message.notification?.body,
            payload = payload
        )
    }

    private fun saveToken(token: String?) {
        NativePushNotificationHandler.saveToken(this, "huawei_push_token", token, "Huawei")
    }

    companion object {
        private const val TAG = "AnxunPush"
    }
}
