/*
 * On each vivo push state change, queries the client's registration ID and hands the answer, with
 * the state code, to a VivoPushQueryListener bound to the same method-call result.
 */
package com.meldetor.im

import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class VivoPushStateListener(
    private val client: PushClient,
    private val activity: MainActivity,
    private val completed: Ref.BooleanRef,
    private val result: MethodChannel.Result,
) : IPushActionListener {
    override fun onStateChanged(state: Int) {
        client.getRegId(VivoPushQueryListener(activity, state, completed, result))
    }
}
