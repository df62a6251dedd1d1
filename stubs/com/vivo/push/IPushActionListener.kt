// Stand-in for the vivo Push SDK's state callback.
package com.vivo.push

interface IPushActionListener {
  fun onStateChanged(state: Int)
}
