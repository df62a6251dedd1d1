/*
 * Keeps an unread badge count in shared preferences and pushes it to the launcher through several
 * vendor-specific channels. Each write goes through set, which clamps the value to 0..100 and
 * stores it. It then tries a Huawei content-provider call, a Samsung badge-provider row and six
 * launcher broadcasts in turn. Each channel catches its own exceptions, so one failing does not
 * stop the later ones. increment and adjust read the stored value, change it and write it back
 * through set. applyBadgeToNotification instead attaches a count to a single Notification by
 * reflection.
 */
package com.meldetor.im

import android.app.Notification
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

internal object NativeAppBadgeManager {
    private const val TAG = "AnxunBadge"
    private const val PREFS = "secure_chat_badge"
    private const val BADGE_COUNT_KEY = "badge_count"
    private const val MAX_BADGE_COUNT = 100
    private const val HUAWEI_BADGE_URI = "content://com.huawei.android.launcher.settings/badge/"

    fun increment(context: Context): Int {
        // The count stops at MAX_BADGE_COUNT, so a stored 100 stays 100.
        val next = minOf(current(context) + 1, MAX_BADGE_COUNT)
        set(context, next)
        return next
    }

    fun adjust(context: Context, delta: Int): Int {
        // Delta may be negative, and the sum is clamped. Current 3 with delta -5 gives 0; current
        // 98 with delta 10 gives 100.
        val next = (current(context) + delta).coerceIn(0, MAX_BADGE_COUNT)
        set(context, next)
        return next
    }

    fun current(context: Context): Int {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(BADGE_COUNT_KEY, 0)
            .coerceIn(0, MAX_BADGE_COUNT)
    }

    fun clear(context: Context) {
        set(context, 0)
    }

    fun set(context: Context, count: Int) {
        val safeCount = count.coerceIn(0, MAX_BADGE_COUNT)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(BADGE_COUNT_KEY, safeCount)
            .apply()
        // Launchers receive the clamped value, not the requested count.
        updateHuaweiBadge(context, safeCount)
        updateSamsungBadge(context, safeCount)
        sendLauncherBadgeBroadcasts(context, safeCount)
    }

    fun applyBadgeToNotification(notification: Notification, count: Int) {
        try {
            // The field and its setMessageCount(int) method are looked up by name. A missing field
            // or method throws and is logged. A null field value returns early, leaving the
            // notification unchanged.
            val extraNotificationField = notification.javaClass.getDeclaredField("extraNotification")
            extraNotificationField.isAccessible = true
            val extraNotification = extraNotificationField.get(notification) ?: return
            val setMessageCount = extraNotification.javaClass.getDeclaredMethod(
                "setMessageCount",
                Int::class.javaPrimitiveType,
            )
            setMessageCount.invoke(extraNotification, count.coerceIn(0, MAX_BADGE_COUNT))
        } catch (error: Exception) {
            Log.d(TAG, "Xiaomi notification badge update skipped", error)
        }
    }

    private fun updateHuaweiBadge(context: Context, count: Int) {
        try {
            val extras = Bundle().apply {
                putString("package", context.packageName)
                putString("class", MainActivity::class.java.name)
                putInt("badgenumber", count)
            }
            // Calls the provider's change_badge method with the package, the MainActivity class
            // and the count in the extras. Any exception, such as one from a missing provider, is
            // only logged.
            context.contentResolver.call(
                Uri.parse(HUAWEI_BADGE_URI),
                "change_badge",
                null,
                extras,
            )
        } catch (error: Exception) {
            Log.d(TAG, "Launcher badge update skipped", error)
        }
    }

    private fun updateSamsungBadge(context: Context, count: Int) {
        try {
            val uri = Uri.parse("content://com.sec.badge/apps?notify=true")
            val values = ContentValues().apply {
                put("package", context.packageName)
                put("class", MainActivity::class.java.name)
                put("badgecount", count)
            }
            // Looks up an existing row for this package. If one is found, the _id from its first
            // row is updated; otherwise a new row is inserted, so repeated calls update the found
            // row instead of inserting again.
            context.contentResolver.query(
                uri,
                arrayOf("_id"),
                "package=?",
                arrayOf(context.packageName),
                null,
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val id = cursor.getInt(0)
                    context.contentResolver.update(uri, values, "_id=?", arrayOf(id.toString()))
                } else {
                    context.contentResolver.insert(uri, values)
                }
            }
        } catch (error: Exception) {
            Log.d(TAG, "Samsung launcher badge update skipped", error)
        }
    }

    /**
     * All six intents are sent regardless of which launcher is installed. Each carries the package
     * and MainActivity class under the key names its launcher family reads.
     */
    private fun sendLauncherBadgeBroadcasts(context: Context, count: Int) {
        val packageName = context.packageName
        val className = MainActivity::class.java.name
        sendBadgeBroadcast(
            context,
            Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
                putExtra("badge_count", count)
                putExtra("badge_count_package_name", packageName)
                putExtra("badge_count_class_name", className)
            },
        )
        sendBadgeBroadcast(
            context,
            Intent("com.sonyericsson.home.action.UPDATE_BADGE").apply {
                // This intent hides the badge when count is 0 and sends the number as a string.
                putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0)
                putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", className)
                putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", count.toString())
                putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", packageName)
            },
        )
        sendBadgeBroadcast(
            context,
            Intent("com.htc.launcher.action.SET_NOTIFICATION").apply {
                // The component is given as package/class in one string.
                putExtra("com.htc.launcher.extra.COMPONENT", "$packageName/$className")
                putExtra("com.htc.launcher.extra.COUNT", count)
            },
        )
        sendBadgeBroadcast(
            context,
            Intent("com.htc.launcher.action.UPDATE_SHORTCUT").apply {
                putExtra("packagename", packageName)
                putExtra("count", count)
            },
        )
        sendBadgeBroadcast(
            context,
            Intent("com.vivo.notification.action.APP_BADGE").apply {
                putExtra("packageName", packageName)
                putExtra("className", className)
                putExtra("notificationNum", count)
            },
        )
        sendBadgeBroadcast(
            context,
            Intent("com.teslacoilsw.launcher.action.UPDATE_BADGE").apply {
                putExtra("com.teslacoilsw.launcher.extra.PACKAGE", packageName)
                putExtra("com.teslacoilsw.launcher.extra.CLASS", className)
                putExtra("com.teslacoilsw.launcher.extra.COUNT", count)
            },
        )
    }

    /**
     * Wraps sendBroadcast so that an exception from one intent is logged and the remaining
     * broadcasts still go out.
     */
    private fun sendBadgeBroadcast(context: Context, intent: Intent) {
        try {
            context.sendBroadcast(intent)
        } catch (error: Exception) {
            Log.d(TAG, "Launcher badge broadcast skipped", error)
        }
    }
}
