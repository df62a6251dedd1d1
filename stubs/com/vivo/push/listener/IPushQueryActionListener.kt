// Stand-in for the vivo Push SDK's query callback: the regId, or a failure code.
package com.vivo.push.listener

interface IPushQueryActionListener {
  fun onSuccess(value: String?)
  fun onFail(value: Int)
}
