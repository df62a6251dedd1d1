// Stand-in for Huawei HMS Push's HmsMessageService: no HMS here; the host calls its callbacks as the push service would.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class HmsMessageService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun onNewToken(token: String?) = Unit

  open fun onNewToken(token: String?, bundle: Bundle?) = Unit

  open fun onMessageReceived(message: RemoteMessage?) = Unit
}
