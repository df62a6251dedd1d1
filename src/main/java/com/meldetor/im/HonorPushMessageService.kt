/*
 * Bridges Honor push callbacks to NativePushNotificationHandler: new tokens are saved under a
 * storage key, and data messages are parsed from JSON into a map whose title, body and full
 * contents go to handlePush tagged with the provider.
 */
package com.meldetor.im

import android.util.Log
import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg

class HonorPushMessageService : HonorMessageService() {
  override fun onNewToken(pushToken: String?) {
    super.onNewToken(pushToken)
    NativePushNotificationHandler.saveToken(this, "honor_push_token", pushToken, "Honor")
  }

  override fun onMessageReceived(msg: HonorPushDataMsg?) {
    super.onMessageReceived(msg)
    // A null message is ignored after the superclass has handled it.
    val message = msg ?: return
    val data = NativePushNotificationHandler.parseJsonPayload(message.data)
    Log.i(TAG, "Honor push message received type=${message.type} event=${data["event"].orEmpty()}")
    NativePushNotificationHandler.handlePush(this, "honor", data["title"], data["body"], data)
  }

  companion object {
    private const val TAG = "AnxunPush"
  }
}
