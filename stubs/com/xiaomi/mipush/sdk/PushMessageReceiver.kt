// Stand-in for Xiaomi MiPush's PushMessageReceiver: no MiPush service here; the host calls the callbacks directly.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {
  /**
   * onReceive ignores the intent here, unlike MiPush's receiver, which dispatches it to these
   * callbacks.
   */
  override fun onReceive(context: Context?, intent: Intent?) = Unit

  open fun onCommandResult(context: Context?, message: MiPushCommandMessage?) = Unit

  open fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) = Unit

  open fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) = Unit

  open fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) = Unit

  open fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) = Unit
}
