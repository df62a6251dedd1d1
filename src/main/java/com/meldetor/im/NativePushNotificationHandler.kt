/*
 * Turns incoming push payloads into call ringing, badge updates or system notifications, and keeps
 * the records needed to cancel those notifications later. handlePush routes on the payload's
 * event. Call-ended events stop the ringtone and then either post a missed-call notification or
 * cancel the existing one. Call-invite events bump the badge and start ringing only while the
 * stored foreground flag is false. Every other event goes to showLocalNotification, which records
 * posted ids per conversation in preferences so that clearNotificationsForConversation can cancel
 * them. Call handling reads the flag written by setAppForeground, so that flag has to be kept
 * current.
 */
package com.meldetor.im

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import org.json.JSONObject

object NativePushNotificationHandler {
    /**
     * Preferences file holding one string set of notification ids per conversation;
     * clearNotificationIndex wipes the whole file.
     */
    private const val NOTIFICATION_PREFS = "secure_chat_notifications"
    private const val APP_STATE_PREFS = "secure_chat_app_state"
    private const val APP_FOREGROUND_KEY = "app_foreground"
    /**
     * Key prefix, so conversation abc is indexed under conversation_notification_ids:abc.
     */
    private const val CONVERSATION_IDS_PREFIX = "conversation_notification_ids:"
    private const val TAG = "AnxunPush"
    const val SECURITY_NOTIFICATION_CHANNEL_ID = "secure_chat_account_security"

    /**
     * A null or blank token is only logged, and any token saved earlier under the same key stays
     * in place.
     */
    fun saveToken(context: Context, key: String, token: String?, provider: String) {
        if (token.isNullOrBlank()) {
            Log.w(TAG, "$provider push token callback was empty")
            return
        }
        context
            .getSharedPreferences("secure_chat_push", Context.MODE_PRIVATE)
            .edit()
            .putString(key, token)
            .apply()
        Log.i(TAG, "$provider push token saved")
    }

    fun handlePush(
        context: Context,
        provider: String,
        notificationTitle: String?,
        notificationBody: String?,
        payload: Map<String, String>,
    ) {
        // A missing event becomes the empty string, which matches neither call branch and falls
        // through to an ordinary message notification.
        val event = payload["event"].orEmpty()
        if (event == "call.ended" || event == "call.ring.stop") {
            // This decision sets the third argument passed to CallRingtoneService.stop and also
            // chooses between posting a missed-call notice and cancelling.
            val shouldNotify = shouldShowMissedCallNotification(payload)
            NativeCallRingtonePlayer.stop(payload["callId"])
            CallRingtoneService.stop(context, payload["callId"], !shouldNotify)
            if (shouldNotify) {
                showLocalNotification(
                    context,
                    firstNonBlank(notificationTitle, payload["title"], "密小聊语音通话"),
                    firstNonBlank(notificationBody, payload["body"], "[未接通话]"),
                    payload
                )
            } else {
                // Non-missed endings remove the notification whose id comes from the same payload
                // fields, with callId checked first, and drop it from the conversation index.
                cancelNotification(context, payload)
            }
            return
        }

        if (event == "call.invited" || event == "call.ring.start") {
            // The badge is bumped even when the app is in the foreground, unless badgeIncrement
            // opts out.
            if (shouldIncrementBadge(payload)) {
                NativeAppBadgeManager.increment(context)
            }
            // If setAppForeground was never called the flag defaults to false, so the app counts
            // as background and ringing starts.
            if (isAppForeground(context)) {
                Log.i(TAG, "$provider call ringtone skipped because app is foreground event=$event")
                return
            }
            NativeCallRingtonePlayer.start(context, payload)
            CallRingtoneService.start(context, payload)
            Log.i(TAG, "$provider call ringtone started event=$event")
            return
        }

        // Title and body prefer the provider's notification fields, then the payload's title and
        // body, then fixed defaults.
        showLocalNotification(
            context,
            firstNonBlank(notificationTitle, payload["title"], "密小聊"),
            firstNonBlank(notificationBody, payload["body"], "你有一条新消息"),
            payload
        )
    }

    /**
     * Only top-level keys are read; nested objects or arrays arrive as their JSON text through
     * optString, and null, blank or malformed input yields an empty map instead of throwing.
     */
    fun parseJsonPayload(data: String?): Map<String, String> {
        if (data.isNullOrBlank()) return emptyMap()
        return try {
            val json = JSONObject(data)
            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, json.optString(key))
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    fun showLocalNotification(context: Context, title: String, body: String, payload: Map<String, String>) {
        // On Android 13 and later, posting is skipped without the runtime permission, so the
        // badge, the intent and the conversation index are all left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Notification suppressed because POST_NOTIFICATIONS is denied")
            return
        }

        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channels are ensured first.
        ensureNotificationChannels(context)
        val isSecurityNotification = isSecurityNotification(payload)
        val channelId = if (isSecurityNotification) {
            SECURITY_NOTIFICATION_CHANNEL_ID
        } else {
            "secure_chat_messages"
        }
        // increment's result becomes the number shown on the notification; payloads that opt out
        // reuse the current count.
        val badgeCount = if (shouldIncrementBadge(payload)) {
            NativeAppBadgeManager.increment(context)
        } else {
            NativeAppBadgeManager.current(context)
        }
        // Falls back to an explicit MainActivity intent when the package manager reports no launch
        // intent.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Copies each pair with a non-blank key and value as a string extra and renames
        // call.ring.start to call.invited, so the activity sees one event name for incoming calls.
        payload.forEach { (key, value) ->
            if (key.isBlank() || value.isBlank()) return@forEach
            val normalizedValue = if (
                key == "event" && value == "call.ring.start"
            ) {
                "call.invited"
            } else {
                value
            }
            intent.putExtra(key, normalizedValue)
        }
        // The request code is the notification id, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras when the same id is posted again, and Android 12
        // and later require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId(payload),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Reposting with the same payload fields reuses this id, so the new notification replaces
        // the old one in the tray.
        val notificationId = notificationId(payload)
        // Before Android 8 there are no channels, so the channelId chosen above is not used.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }
        builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setNumber(badgeCount)
            .setCategory(if (isSecurityNotification) Notification.CATEGORY_ERROR else Notification.CATEGORY_MESSAGE)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_SMALL)
        }
        val notification = builder.build()
        NativeAppBadgeManager.applyBadgeToNotification(notification, badgeCount)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, notification)
        // Only payloads with a non-blank conversationId are indexed, and only after notify has
        // run.
        rememberNotification(context, payload, notificationId)
        Log.i(TAG, "Local notification shown event=${payload["event"].orEmpty()}")
    }

    /**
     * Uses the same blank-skipping and call.ring.start renaming as showLocalNotification. NEW_TASK
     * is needed because startActivity may be called from a non-activity context, and an empty
     * payload starts nothing.
     */
    fun launchNotificationPayload(context: Context, payload: Map<String, String>) {
        if (payload.isEmpty()) return
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        payload.forEach { (key, value) ->
            if (key.isBlank() || value.isBlank()) return@forEach
            val normalizedValue = if (
                key == "event" && value == "call.ring.start"
            ) {
                "call.invited"
            } else {
                value
            }
            intent.putExtra(key, normalizedValue)
        }
        context.startActivity(intent)
    }

    fun setAppForeground(context: Context, foreground: Boolean) {
        context
            .getSharedPreferences(APP_STATE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(APP_FOREGROUND_KEY, foreground)
            .apply()
    }

    /**
     * Clears the tray, the whole per-conversation id index and the badge.
     */
    fun clearAllNotifications(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
        clearNotificationIndex(context)
        NativeAppBadgeManager.clear(context)
    }

    fun clearNotificationsForConversation(context: Context, conversationId: String?) {
        if (conversationId.isNullOrBlank()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val preferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        val key = conversationNotificationKey(conversationId)
        val ids = preferences.getStringSet(key, emptySet()).orEmpty().toSet()
        ids.forEach { value ->
            value.toIntOrNull()?.let { manager.cancel(it) }
        }
        // Also cancels the id hashed from the conversationId alone, which is the id used when the
        // payload had no callId or messageId, even if that id never reached the index.
        manager.cancel(notificationId(mapOf("conversationId" to conversationId)))
        preferences.edit().remove(key).apply()
    }

    /**
     * The id is recomputed from the payload, so a call-ended payload must carry the same callId,
     * or the same fallback field, as the notification it removes.
     */
    private fun cancelNotification(context: Context, payload: Map<String, String>) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = notificationId(payload)
        manager.cancel(notificationId)
        forgetNotification(context, payload, notificationId)
    }

    /**
     * Below Android 8 this does nothing. Otherwise it resubmits an existing message channel with
     * badges on, or creates it, and creates the security channel only when it is absent.
     */
    fun ensureNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // For an existing channel, let returns Unit, which is never null, so the elvis branch
            // builds a new channel only when the lookup finds none.
            manager.getNotificationChannel("secure_chat_messages")?.let {
                it.setShowBadge(true)
                manager.createNotificationChannel(it)
            } ?: NotificationChannel(
                "secure_chat_messages",
                "密小聊通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "消息和语音来电提醒"
                enableVibration(true)
                setShowBadge(true)
                manager.createNotificationChannel(this)
            }
            if (manager.getNotificationChannel(SECURITY_NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel(
                    SECURITY_NOTIFICATION_CHANNEL_ID,
                    "账号安全",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "异地登录、会话失效和账号风险提醒"
                    enableVibration(true)
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    manager.createNotificationChannel(this)
                }
            }
        }
    }

    /**
     * The set from getStringSet is copied before adding, because it must not be modified in place;
     * adding the same id twice leaves a single entry.
     */
    private fun rememberNotification(context: Context, payload: Map<String, String>, notificationId: Int) {
        val conversationId = payload["conversationId"]?.takeIf { it.isNotBlank() } ?: return
        val preferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        val key = conversationNotificationKey(conversationId)
        val ids = preferences.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        ids.add(notificationId.toString())
        preferences.edit().putStringSet(key, ids).apply()
    }

    /**
     * Preferences are rewritten only when the id was actually present.
     */
    private fun forgetNotification(context: Context, payload: Map<String, String>, notificationId: Int) {
        val conversationId = payload["conversationId"]?.takeIf { it.isNotBlank() } ?: return
        val preferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        val key = conversationNotificationKey(conversationId)
        val ids = preferences.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        if (ids.remove(notificationId.toString())) {
            preferences.edit().putStringSet(key, ids).apply()
        }
    }

    private fun clearNotificationIndex(context: Context) {
        context
            .getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun isAppForeground(context: Context): Boolean {
        return context
            .getSharedPreferences(APP_STATE_PREFS, Context.MODE_PRIVATE)
            .getBoolean(APP_FOREGROUND_KEY, false)
    }

    private fun conversationNotificationKey(conversationId: String): String {
        return "$CONVERSATION_IDS_PREFIX$conversationId"
    }

    /**
     * Returns the first non-null, non-blank value, trimmed, or the empty string; for example null,
     * a blank string and " Hi " give "Hi".
     */
    private fun firstNonBlank(vararg values: String?): String {
        return values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
    }

    /**
     * missedCall=true always wins; otherwise any answeredAt means answered; otherwise only the
     * reasons cancelled or timeout count as missed, so reason=rejected gives false.
     */
    private fun shouldShowMissedCallNotification(payload: Map<String, String>): Boolean {
        if (payload["missedCall"] == "true") return true
        if (!payload["answeredAt"].isNullOrBlank()) return false
        return payload["reason"] == "cancelled" || payload["reason"] == "timeout"
    }

    /**
     * Badge bumping is on by default: only false, 0 or no, trimmed and in any case, turn it off,
     * while a missing key or a value such as yes counts as on.
     */
    private fun shouldIncrementBadge(payload: Map<String, String>): Boolean {
        val value = payload["badgeIncrement"]?.trim()?.lowercase()
        return value != "false" && value != "0" && value != "no"
    }

    private fun isSecurityNotification(payload: Map<String, String>): Boolean {
        return payload["event"] == "session.kicked" ||
            payload["category"]?.equals("SECURITY", ignoreCase = true) == true
    }

    /**
     * Takes the first present field among callId, messageId and conversationId, even if its value
     * is empty. Failing those, it joins event with clientDeviceId and loginAt, giving
     * session.kicked:dev1: when loginAt is absent. The current time is used only when there is no
     * event either.
     */
    private fun notificationId(payload: Map<String, String>): Int {
        val source = payload["callId"]
            ?: payload["messageId"]
            ?: payload["conversationId"]
            ?: payload["event"]?.let {
                listOf(
                    it,
                    payload["clientDeviceId"].orEmpty(),
                    payload["loginAt"].orEmpty(),
                ).joinToString(":")
            }
            ?: System.currentTimeMillis().toString()
        // Masking the sign bit keeps the id non-negative; a hash of -5 becomes 2147483643.
        return source.hashCode() and 0x7fffffff
    }
}
