// Stand-in for OPPO HeyTap MSP's DataMessageCallbackService: the host calls processMessage as the push service would.
package com.heytap.msp.push.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.heytap.msp.push.mode.DataMessage

open class DataMessageCallbackService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun processMessage(context: Context?, dataMessage: DataMessage?) = Unit
}
