/*
 * Keeps an ongoing voice call alive as a foreground service with a quiet, non-dismissable
 * notification and a partial wake lock. The companion's start sends a start intent only when the
 * payload has a call id and microphone permission is granted. onStartCommand then records
 * currentCallId, takes the wake lock and promotes the service with startForeground. Update intents
 * rebuild the same notification only when their call id matches currentCallId, so updates for
 * other calls are dropped. The failure path, task removal and onDestroy all release the wake lock
 * and clear currentCallId, so no call state outlives the service.
 */
package com.meldetor.im

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

class ActiveCallService : Service() {
  /**
   * Non-null only between acquireWakeLock and releaseWakeLock; releaseWakeLock always resets it to
   * null.
   */
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Id of the call being shown; update intents are checked against it, and it is null before a
   * start and after any cleanup.
   */
  private var currentCallId: String? = null

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Every path returns START_NOT_STICKY, so the system does not recreate the service after killing
   * it. A null intent or an unknown action does nothing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val callId = intent?.getStringExtra(EXTRA_CALL_ID)
    when (intent?.action) {
      ACTION_START -> {
        // A start without a call id stops the service before it takes the wake lock or posts a
        // notification.
        if (callId.isNullOrBlank()) {
          stopSelf()
          return START_NOT_STICKY
        }
        currentCallId = callId
        // The wake lock is taken before promotion; if promotion throws,
        // handleForegroundStartFailure releases it again.
        acquireWakeLock()
        // The intent cannot be null here because its action matched ACTION_START.
        promoteToForeground(intent!!)
      }
      ACTION_UPDATE -> {
        // An update before any start (currentCallId null), with a blank id, or for a different
        // call is ignored.
        if (!callId.isNullOrBlank() && callId == currentCallId) {
          val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
          // Posting under the same id used by startForeground replaces the foreground notification
          // in place.
          manager.notify(NOTIFICATION_ID, buildNotification(intent!!))
        }
      }
    }
    return START_NOT_STICKY
  }

  /**
   * Returns true once promoted; a SecurityException or any other RuntimeException from
   * startForeground goes to the same cleanup and yields false.
   */
  private fun promoteToForeground(intent: Intent): Boolean {
    return try {
      startForeground(NOTIFICATION_ID, buildNotification(intent))
      true
    } catch (error: SecurityException) {
      handleForegroundStartFailure(error)
      false
    } catch (error: RuntimeException) {
      handleForegroundStartFailure(error)
      false
    }
  }

  private fun handleForegroundStartFailure(error: RuntimeException) {
    // 前台服务启动失败时释放唤醒锁并停止服务
    Log.w(TAG, "Unable to promote active call service", error)
    releaseWakeLock()
    currentCallId = null
    stopSelf()
  }

  /**
   * Cleanup runs here for every stop path, including stopService from the companion and stopSelf
   * from task removal or failure.
   */
  override fun onDestroy() {
    releaseWakeLock()
    currentCallId = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // 应用任务被移除时停止通话服务
    Log.i(TAG, "App task removed while call service is active; releasing service")
    // stopSelf leads to onDestroy, which releases the wake lock and removes the notification.
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  /**
   * Missing title or status fall back to the same defaults serviceIntent uses; missing ids become
   * empty strings in the tap intent.
   */
  private fun buildNotification(intent: Intent): Notification {
    ensureNotificationChannel()
    val callId = intent.getStringExtra(EXTRA_CALL_ID).orEmpty()
    val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()
    val title = intent.getStringExtra(EXTRA_TITLE) ?: "密小聊语音通话"
    val status = intent.getStringExtra(EXTRA_STATUS) ?: "通话中"
    // The package's launch intent is preferred; MainActivity is used only when the package manager
    // returns none.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
      ?: Intent(this, MainActivity::class.java)
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    launchIntent.putExtra("event", "call.active")
    launchIntent.putExtra(EXTRA_CALL_ID, callId)
    launchIntent.putExtra(EXTRA_CONVERSATION_ID, conversationId)
    // A fixed request code with FLAG_UPDATE_CURRENT means each rebuild overwrites the extras of
    // the one PendingIntent, so a tap carries the latest call id.
    val pendingIntent = PendingIntent.getActivity(
      this,
      NOTIFICATION_ID,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      Notification.Builder(this)
    }
    builder
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(status)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setAutoCancel(false)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_CALL)
      .setPriority(Notification.PRIORITY_LOW)
      .setShowWhen(true)
    // On Android 12 and later this asks the system to show the foreground notification at once
    // instead of possibly delaying it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    return builder.build()
  }

  /**
   * The channel is created only when absent, so an existing channel keeps its current settings;
   * new ones get low importance, no sound, no vibration and no badge.
   */
  private fun ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "正在进行的语音通话",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "保持语音通话并提供返回通话入口"
      setShowBadge(false)
      enableVibration(false)
      setSound(null, null)
    }
    manager.createNotificationChannel(channel)
  }

  private fun acquireWakeLock() {
    // Repeated starts reuse a lock that is still held instead of creating another one.
    if (wakeLock?.isHeld == true) return
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    val nextWakeLock = powerManager.newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK,
      "${packageName}:active-call",
    )
    // Without reference counting, one release frees the lock however many times acquire ran; no
    // timeout is given, so it stays held until released.
    nextWakeLock.setReferenceCounted(false)
    nextWakeLock.acquire()
    wakeLock = nextWakeLock
  }

  /**
   * A RuntimeException from release is swallowed, and the field is cleared in finally so the next
   * acquire builds a fresh lock.
   */
  private fun releaseWakeLock() {
    try {
      if (wakeLock?.isHeld == true) {
        wakeLock?.release()
      }
    } catch (_: RuntimeException) {
      // ignore
    } finally {
      wakeLock = null
    }
  }

  companion object {
    private const val TAG = "AnxunActiveCall"
    private const val CHANNEL_ID = "secure_chat_active_calls"
    private const val NOTIFICATION_ID = 42041
    private const val ACTION_START = "com.meldetor.im.action.START_ACTIVE_CALL"
    private const val ACTION_UPDATE = "com.meldetor.im.action.UPDATE_ACTIVE_CALL"
    private const val EXTRA_CALL_ID = "callId"
    private const val EXTRA_CONVERSATION_ID = "conversationId"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_STATUS = "status"

    /**
     * Does nothing for a blank callId or without RECORD_AUDIO permission. On Android 8 and later
     * startForegroundService is used; any exception from starting is logged, not thrown.
     */
    fun start(context: Context, payload: Map<String, String>) {
      val callId = payload["callId"].orEmpty()
      if (callId.isBlank()) return
      // 麦克风权限未授予时不启动服务
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        Log.w(TAG, "Microphone permission is not ready; active call service not started")
        return
      }
      val intent = serviceIntent(context, ACTION_START, payload)
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      } catch (error: Exception) {
        Log.w(TAG, "Unable to start active call service", error)
      }
    }

    fun update(context: Context, payload: Map<String, String>) {
      val callId = payload["callId"].orEmpty()
      if (callId.isBlank()) return
      try {
        // A plain startService is used because an update goes to an already running service.
        context.startService(serviceIntent(context, ACTION_UPDATE, payload))
      } catch (error: Exception) {
        Log.w(TAG, "Unable to update active call service", error)
      }
    }

    fun stop(context: Context) {
      try {
        // Stopping triggers onDestroy, which does the wake-lock and notification cleanup.
        context.stopService(Intent(context, ActiveCallService::class.java))
      } catch (error: Exception) {
        Log.w(TAG, "Unable to stop active call service", error)
      }
    }

    /**
     * Copies the payload keys into extras; title and status defaults are applied here and again in
     * buildNotification.
     */
    private fun serviceIntent(context: Context, actionName: String, payload: Map<String, String>): Intent {
      return Intent(context, ActiveCallService::class.java).apply {
        action = actionName
        putExtra(EXTRA_CALL_ID, payload["callId"])
        putExtra(EXTRA_CONVERSATION_ID, payload["conversationId"])
        putExtra(EXTRA_TITLE, payload["title"] ?: "密小聊语音通话")
        putExtra(EXTRA_STATUS, payload["status"] ?: "通话中")
      }
    }
  }
}
