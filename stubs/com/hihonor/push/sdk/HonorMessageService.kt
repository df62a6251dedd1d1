// Stand-in for the Honor Push SDK's HonorMessageService: the host calls its callbacks as the push service would.
package com.hihonor.push.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HonorMessageService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun onNewToken(pushToken: String?) = Unit

  open fun onMessageReceived(msg: HonorPushDataMsg?) = Unit
}
