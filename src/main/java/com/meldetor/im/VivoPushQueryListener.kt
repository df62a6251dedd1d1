/*
 * Receives the vivo client's reg-ID query answer and turns it into a registration result for the
 * Flutter method call. A fresh non-blank ID is saved and used. Otherwise, or on failure, the ID
 * saved earlier under vivo_push_token is used. When no saved ID exists either, a no-registration
 * result tagged with the state or error code is sent. The result is delivered on the main thread
 * through completeVivoPushRegistration, together with the shared completed flag.
 */
package com.meldetor.im

import android.os.Handler
import android.os.Looper
import com.vivo.push.listener.IPushQueryActionListener
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class VivoPushQueryListener(
    private val activity: MainActivity,
    private val state: Int,
    private val completed: Ref.BooleanRef,
    private val result: MethodChannel.Result,
) : IPushQueryActionListener {
    override fun onSuccess(value: String?) {
        val token = value?.takeIf { it.isNotBlank() }
            ?: activity.savedPushToken("vivo_push_token")
            ?: ""
        if (token.isNotBlank()) {
            // When the saved ID was used as the fallback, this re-saves it unchanged.
            activity.savePushToken("vivo_push_token", token)
        }
        Handler(Looper.getMainLooper()).post {
            if (token.isBlank()) {
                activity.completeVivoPushRegistration(
                    completed,
                    result,
                    activity.noPushRegistration("vivo_regid_empty:$state", null, false, false, false, true),
                )
                return@post
            }
            activity.completeVivoPushRegistration(
                completed,
                result,
                activity.vivoPushRegistration(token, "vivo_pushclient"),
            )
        }
    }

    override fun onFail(value: Int) {
        val savedToken = activity.savedPushToken("vivo_push_token")
        Handler(Looper.getMainLooper()).post {
            if (!savedToken.isNullOrBlank()) {
                activity.completeVivoPushRegistration(
                    completed,
                    result,
                    activity.vivoPushRegistration(savedToken, "vivo_saved_regid"),
                )
                return@post
            }
            activity.completeVivoPushRegistration(
                completed,
                result,
                activity.noPushRegistration("vivo_regid_failed:$value", null, false, false, false, true),
            )
        }
    }
}
