// Stand-in for the vivo Push SDK's PushClient. No vivo push service runs here: the host (a test, the start example)
// gives the regId that the service would report; with none given, getRegId fails.
package com.vivo.push

import android.content.Context
import com.vivo.push.listener.IPushQueryActionListener

class PushClient private constructor() {
  private var initialized = false

  fun initialize() {
    initialized = true
  }

  /** Answers STATE_ON once initialized, else STATE_NOT_INITIALIZED. */
  fun turnOnPush(listener: IPushActionListener) {
    listener.onStateChanged(if (initialized) STATE_ON else STATE_NOT_INITIALIZED)
  }

  fun getRegId(listener: IPushQueryActionListener) {
    val regId = serviceRegId
    if (regId == null) listener.onFail(ERROR_NO_REG_ID) else listener.onSuccess(regId)
  }

  companion object {
    const val STATE_ON = 0
    const val STATE_NOT_INITIALIZED = 101
    const val ERROR_NO_REG_ID = 10003

    /** The regId that the vivo push service reports, set by the host; null when it has none. */
    @JvmStatic
    var serviceRegId: String? = null

    private var instance: PushClient? = null

    @JvmStatic
    fun getInstance(context: Context?): PushClient = instance ?: PushClient().also { instance = it }
  }
}
