// Stand-in for the Meizu Push SDK's MzPushMessageReceiver: the host calls the callbacks directly.
package com.meizu.cloud.pushsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus

abstract class MzPushMessageReceiver : BroadcastReceiver() {
  /**
   * onReceive ignores the intent here, unlike the SDK receiver, which turns the push broadcast
   * into these callbacks.
   */
  override fun onReceive(context: Context?, intent: Intent?) = Unit

  open fun onMessage(context: Context?, message: String?, platformExtra: String?) = Unit

  open fun onNotificationClicked(context: Context?, message: MzPushMessage?) = Unit

  abstract fun onRegisterStatus(context: Context?, registerStatus: RegisterStatus?)

  abstract fun onUnRegisterStatus(context: Context?, unRegisterStatus: UnRegisterStatus?)

  abstract fun onPushStatus(context: Context?, pushSwitchStatus: PushSwitchStatus?)

  abstract fun onSubTagsStatus(context: Context?, subTagsStatus: SubTagsStatus?)

  abstract fun onSubAliasStatus(context: Context?, subAliasStatus: SubAliasStatus?)
}
