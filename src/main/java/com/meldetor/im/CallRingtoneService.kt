/*
 * Rings for an incoming call as a foreground service with a high-priority call notification,
 * stopping on request or after a timeout. start sends a start intent; startRinging records
 * currentCallId, posts the notification with startForeground, hands a string payload to
 * NativeCallRingtonePlayer and schedules a timeout on the main-thread handler. stop silences the
 * player directly and then sends a stop intent that is applied only if it targets the ringing call
 * or nothing rings. currentCallId and preserveNotificationOnDestroy are shared by onStartCommand,
 * stopRinging and onDestroy and decide whether the notification is removed or left showing after
 * the service ends.
 */
package com.meldetor.im

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

class CallRingtoneService : Service() {
  /**
   * Holds only the ring timeout; removeCallbacksAndMessages(null) cancels it wherever ringing
   * stops or restarts.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var currentCallId: String? = null
  /**
   * Set when a stop asks to keep the notification, so the stopRinging in onDestroy detaches
   * instead of removing it.
   */
  private var preserveNotificationOnDestroy = false

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Returns START_REDELIVER_INTENT while a call is ringing, so a killed service is restarted with
   * its last intent; once currentCallId is cleared it returns START_NOT_STICKY.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> startRinging(intent!!)
      ACTION_STOP -> {
        // The intent cannot be null here because its action matched ACTION_STOP.
        val callId = intent!!.getStringExtra(EXTRA_CALL_ID)
        val removeNotification = intent.getBooleanExtra(EXTRA_REMOVE_NOTIFICATION, true)
        // A stop without an id, with the id of the ringing call, or while nothing rings, is
        // applied. A stop for any other call is ignored.
        if (callId.isNullOrBlank() || currentCallId == null || callId == currentCallId) {
          // The flag is set before stopSelf so the later onDestroy keeps a notification this stop
          // chose to keep.
          preserveNotificationOnDestroy = !removeNotification
          // The stop's id is passed as a fallback so the notification can still be cancelled when
          // currentCallId is already null.
          stopRinging(removeNotification, callId)
          stopSelf()
        }
      }
    }
    return if (currentCallId.isNullOrBlank()) START_NOT_STICKY else START_REDELIVER_INTENT
  }

  override fun onDestroy() {
    // Runs stopRinging again for every stop path; whether the notification is removed follows the
    // flag, which is then reset.
    stopRinging(removeNotification = !preserveNotificationOnDestroy)
    preserveNotificationOnDestroy = false
    super.onDestroy()
  }

  private fun startRinging(intent: Intent) {
    preserveNotificationOnDestroy = false
    val callId = intent.getStringExtra(EXTRA_CALL_ID)
    val title = intent.getStringExtra(EXTRA_TITLE) ?: "密小聊语音来电"
    val body = intent.getStringExtra(EXTRA_BODY) ?: "你有一个语音通话邀请"
    // The timeout is clamped: 2000 becomes 5000, 300000 becomes 120000, and a missing extra gives
    // 45000.
    val timeoutMs = intent.getLongExtra(EXTRA_TIMEOUT_MS, DEFAULT_TIMEOUT_MS).coerceIn(5000L, 120000L)
    // A repeated start for the call that is already ringing only refreshes the foreground
    // notification, which also satisfies the startForeground call each startForegroundService
    // requires; the player and the timeout are left running.
    if (!callId.isNullOrBlank() && callId == currentCallId && NativeCallRingtonePlayer.isActive()) {
      startForeground(notificationId(callId), buildNotification(intent, title, body, callId))
      return
    }

    // A different or null id replaces the current call, and any timeout still pending is cancelled
    // before a new one is scheduled.
    currentCallId = callId
    handler.removeCallbacksAndMessages(null)
    val payload = mapOf(
      "callId" to (callId ?: ""),
      "conversationId" to (intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: ""),
      "title" to title,
      "body" to body,
      "timeoutMs" to timeoutMs.toString(),
    )
    // The service becomes foreground before the player is started.
    startForeground(notificationId(callId), buildNotification(intent, title, body, callId))
    NativeCallRingtonePlayer.start(this, payload)
    // When the timeout fires, ringing stops with the notification removed and the service ends.
    handler.postDelayed({
      stopRinging()
      stopSelf()
    }, timeoutMs)
  }

  private fun buildNotification(intent: Intent, title: String, body: String, callId: String?): Notification {
    ensureNotificationChannel()
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
      ?: Intent(this, MainActivity::class.java)
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    launchIntent.putExtra("event", "call.invited")
    // Conversation and call ids are added to the tap intent only when present.
    intent.getStringExtra(EXTRA_CONVERSATION_ID)?.let { launchIntent.putExtra("conversationId", it) }
    callId?.let { launchIntent.putExtra("callId", it) }
    // The request code comes from the call id, so different calls get distinct PendingIntents
    // while the same call updates its existing one.
    val pendingIntent = PendingIntent.getActivity(
      this,
      notificationId(callId),
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      Notification.Builder(this)
    }
    // PRIORITY_MAX and default vibration apply before Android 8; from then on the channel's high
    // importance governs how it alerts.
    builder
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setAutoCancel(false)
      .setShowWhen(true)
      // 通知携带当前未读数作为角标
      .setNumber(NativeAppBadgeManager.current(this))
      .setCategory(Notification.CATEGORY_CALL)
      .setPriority(Notification.PRIORITY_MAX)
      .setDefaults(Notification.DEFAULT_VIBRATE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setBadgeIconType(Notification.BADGE_ICON_SMALL)
    }
    val notification = builder.build()
    // The badge count is read again and handed to NativeAppBadgeManager together with the built
    // notification.
    NativeAppBadgeManager.applyBadgeToNotification(notification, NativeAppBadgeManager.current(this))
    return notification
  }

  /**
   * The channel id is shared with message notifications; an existing channel is re-registered with
   * its badge flag set rather than being replaced.
   */
  private fun ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val existingChannel = manager.getNotificationChannel(CHANNEL_ID)
    if (existingChannel != null) {
      existingChannel.setShowBadge(true)
      manager.createNotificationChannel(existingChannel)
      return
    }
    val channel = NotificationChannel(
      CHANNEL_ID,
      "密小聊通知",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "消息和语音来电提醒"
      enableVibration(true)
      setShowBadge(true)
    }
    manager.createNotificationChannel(channel)
  }

  /**
   * currentCallId is read before being cleared; the player is stopped with currentCallId only,
   * while the notification id may come from the fallback. STOP_FOREGROUND_DETACH leaves the
   * notification on screen but no longer tied to the service.
   */
  private fun stopRinging(removeNotification: Boolean = true, fallbackCallId: String? = null) {
    val callId = currentCallId ?: fallbackCallId
    handler.removeCallbacksAndMessages(null)
    NativeCallRingtonePlayer.stop(currentCallId)
    if (removeNotification && !callId.isNullOrBlank()) {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      manager.cancel(notificationId(callId))
    }
    currentCallId = null
    stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
  }

  companion object {
    private const val TAG = "AnxunCallRing"
    private const val CHANNEL_ID = "secure_chat_messages"
    private const val ACTION_START = "com.meldetor.im.action.START_CALL_RING"
    private const val ACTION_STOP = "com.meldetor.im.action.STOP_CALL_RING"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_BODY = "body"
    private const val EXTRA_CALL_ID = "callId"
    private const val EXTRA_CONVERSATION_ID = "conversationId"
    private const val EXTRA_REMOVE_NOTIFICATION = "removeNotification"
    private const val EXTRA_TIMEOUT_MS = "timeoutMs"
    private const val DEFAULT_TIMEOUT_MS = 45000L

    /**
     * A timeoutMs that does not parse falls back to the default: "abc" gives 45000, while "3000"
     * is sent as is and raised to 5000 in startRinging.
     */
    fun start(context: Context, payload: Map<String, String>) {
      val intent = Intent(context, CallRingtoneService::class.java).apply {
        action = ACTION_START
        putExtra(EXTRA_CALL_ID, payload["callId"])
        putExtra(EXTRA_CONVERSATION_ID, payload["conversationId"])
        putExtra(EXTRA_TITLE, payload["title"] ?: "密小聊语音来电")
        putExtra(EXTRA_BODY, payload["body"] ?: "你有一个语音通话邀请")
        putExtra(EXTRA_TIMEOUT_MS, payload["timeoutMs"]?.toLongOrNull() ?: DEFAULT_TIMEOUT_MS)
      }
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      } catch (error: Exception) {
        Log.w(TAG, "Unable to start ringtone service", error)
      }
    }

    fun stop(context: Context, callId: String? = null, removeNotification: Boolean = true) {
      // 先直接停止铃声，再通知服务停止
      NativeCallRingtonePlayer.stop(callId)
      val intent = Intent(context, CallRingtoneService::class.java).apply {
        action = ACTION_STOP
        putExtra(EXTRA_CALL_ID, callId)
        putExtra(EXTRA_REMOVE_NOTIFICATION, removeNotification)
      }
      try {
        // If the service is not running, this creates it; with currentCallId null the stop is
        // applied, runs stopRinging, and the service stops itself.
        context.startService(intent)
      } catch (error: Exception) {
        Log.w(TAG, "Unable to stop ringtone service", error)
      }
    }

    /**
     * A blank id maps to a fixed key, and masking with 0x7fffffff clears the sign bit so the id is
     * never negative: a hash of -7 becomes 2147483641.
     */
    fun notificationId(callId: String?): Int {
      return (callId.orEmpty().ifBlank { "call-ringtone" }).hashCode() and 0x7fffffff
    }
  }
}
