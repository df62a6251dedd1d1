// Stand-in for the vivo Push SDK's OpenClientPushMessageReceiver: the host calls the callbacks directly.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
  /**
   * onReceive ignores the intent here; the SDK receiver dispatches it to these callbacks.
   */
  override fun onReceive(context: Context?, intent: Intent?) = Unit

  open fun onReceiveRegId(context: Context?, regId: String?) = Unit

  open fun onTransmissionMessage(context: Context?, message: UnvarnishedMessage?) = Unit

  open fun onNotificationMessageClicked(context: Context?, message: UPSNotificationMessage?) = Unit
}
