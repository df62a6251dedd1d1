/*
 * Checks MainActivity's channel methods end to end through Host: foreground tracking, push
 * registration per vendor, opening notifications, clearing notifications, badge limits, the
 * active-call service and stopping the ringtone. Every test launches the activity and calls the
 * channel as Flutter would, then inspects preferences, notifications, broadcasts and running
 * services. A missing or extra answer fails through single().
 */
package com.meldetor.im

import android.Manifest
import android.app.Notification
import com.vivo.push.PushClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPowerManager
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh Host and activity.
     */
    private val host = Host()
    /**
     * A getter, so each use opens the push preferences anew; mode 0 is Context.MODE_PRIVATE.
     */
    private val push get() = host.app.getSharedPreferences("secure_chat_push", 0)

    /**
     * Each lookup's default is the opposite of the expected value, so a missing key fails the
     * assertion instead of passing by accident.
     */
    @Test
    fun launchJoinsFlutterAndTracksForeground() {
        host.launch()
        assertEquals(listOf(Host.NOT_IMPLEMENTED), host.call("unknownMethod").answers)
        val state = host.app.getSharedPreferences("secure_chat_app_state", 0)
        assertTrue(state.getBoolean("app_foreground", false))
        host.background()
        assertFalse(state.getBoolean("app_foreground", true))
        host.foreground()
        assertTrue(state.getBoolean("app_foreground", false))
    }

    /**
     * With a regId available from PushClient, the answer carries it with source "vivo_pushclient",
     * and the same value is stored under vivo_push_token.
     */
    @Test
    fun vivoRegistrationReportsTheRegIdAndSavesIt() {
        ShadowBuild.setManufacturer("vivo")
        PushClient.serviceRegId = "vivo-reg-1"
        host.launch()
        val reply = host.call("registerPush").answers.single() as Map<*, *>
        assertEquals("vivo-reg-1", reply["token"])
        assertEquals("vivo_pushclient", reply["source"])
        assertEquals("vivo-reg-1", push.getString("vivo_push_token", null))
    }

    /**
     * Traces the vivo fallbacks in order. With no regId and nothing saved, the reason is
     * vivo_regid_failed with the error code. A blank regId gives vivo_regid_empty with the push
     * state. A saved regId fills in for a blank one, and for a missing one it comes back with
     * source "vivo_saved_regid".
     */
    @Test
    fun vivoRegistrationFallsBackToSavedRegIdThenReasons() {
        ShadowBuild.setManufacturer("vivo")
        host.launch()
        var reply = host.call("registerPush").answers.single() as Map<*, *>
        assertEquals("vivo_regid_failed:${PushClient.ERROR_NO_REG_ID}", reply["reason"])
        assertEquals(true, reply["vivoDevice"])

        // A single space counts as empty, just as a missing regId would.
        PushClient.serviceRegId = " "
        reply = host.call("registerPush").answers.single() as Map<*, *>
        assertEquals("vivo_regid_empty:${PushClient.STATE_ON}", reply["reason"])

        // commit writes synchronously, so the next registerPush call already sees the saved value.
        push.edit().putString("vivo_push_token", "saved-reg").commit()
        reply = host.call("registerPush").answers.single() as Map<*, *>
        assertEquals("saved-reg", reply["token"])
        PushClient.serviceRegId = null
        reply = host.call("registerPush").answers.single() as Map<*, *>
        assertEquals(listOf("saved-reg", "vivo_saved_regid"), listOf(reply["token"], reply["source"]))
    }

    /**
     * Feeds a success and then a failure into one listener that shares a single BooleanRef; only
     * the first reaches the Reply.
     */
    @Test
    fun vivoRegistrationAnswersFlutterOnce() {
        val activity = host.launch()
        val reply = Host.Reply()
        val listener = VivoPushQueryListener(activity, 0, Ref.BooleanRef(), reply)
        listener.onSuccess("first")
        listener.onFail(7)
        host.settle()
        assertEquals("first", (reply.answers.single() as Map<*, *>)["token"])
    }

    /**
     * The manufacturer is set in capitals to show the lookup is case-insensitive. With no saved
     * token the answer is registered=false with huaweiDevice=true; once a token is saved it names
     * the provider and the token.
     */
    @Test
    fun otherDevicesReportTheirVendorsSavedToken() {
        ShadowBuild.setManufacturer("HUAWEI")
        host.launch()
        var reply = host.call("registerPush").answers.single() as Map<*, *>
        assertEquals(listOf(false, true), listOf(reply["registered"], reply["huaweiDevice"]))
        push.edit().putString("huawei_push_token", "hw-token").commit()
        reply = host.call("registerPush").answers.single() as Map<*, *>
        assertEquals(listOf("huawei", "hw-token"), listOf(reply["provider"], reply["token"]))
    }

    /**
     * The push arrives while the app is in the background. The tap goes through settle, which
     * delivers the intent to the running activity, and Flutter gets back exactly the payload's
     * fields as string extras.
     */
    @Test
    fun tappedNotificationOpensMainActivityAndReachesFlutter() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        host.launch()
        host.background()
        val payload = mapOf("event" to "message.new", "conversationId" to "c1", "messageId" to "m1", "title" to "Hi")
        NativePushNotificationHandler.handlePush(host.app, "test", null, null, payload)
        host.tap(host.notifications.single())
        val opened = host.flutterReceived.single()
        assertEquals("onNotificationOpened", opened.method)
        assertEquals(payload, opened.arguments)
    }

    /**
     * Clearing everything removes the posted notifications, empties the notification index
     * preferences and sets the badge to 0.
     */
    @Test
    fun clearAllRemovesNotificationsIndexAndBadge() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        host.launch()
        NativePushNotificationHandler.handlePush(host.app, "test", "a", "b", mapOf("conversationId" to "c1"))
        NativePushNotificationHandler.handlePush(host.app, "test", "a", "b", mapOf("conversationId" to "c2"))
        host.call("clearAllNotifications")
        assertTrue(host.notifications.isEmpty())
        assertTrue(host.app.getSharedPreferences("secure_chat_notifications", 0).all.isEmpty())
        assertEquals(0, NativeAppBadgeManager.current(host.app))
    }

    /**
     * Three notifications are posted across two conversations; only c2's survives clearing c1,
     * identified by the messageId extra in its content intent.
     */
    @Test
    fun clearConversationCancelsOnlyItsNotifications() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        host.launch()
        NativePushNotificationHandler.handlePush(host.app, "test", "a", "b", mapOf("conversationId" to "c1", "messageId" to "m1"))
        NativePushNotificationHandler.handlePush(host.app, "test", "a", "b", mapOf("conversationId" to "c1", "messageId" to "m2"))
        NativePushNotificationHandler.handlePush(host.app, "test", "a", "b", mapOf("conversationId" to "c2", "messageId" to "m3"))
        host.call("clearConversationNotifications", mapOf("conversationId" to "c1"))
        assertEquals(listOf("m3"), host.notifications.map { intentOf(it).getStringExtra("messageId") })
    }

    /**
     * 150 is stored as 100 and broadcast with the badge_count extra. Adjusting by -3 then gives
     * 97, and by -120 gives 0 instead of -23.
     */
    @Test
    fun badgeIsClampedStoredAndSentToLaunchers() {
        host.launch()
        assertEquals(listOf(100), host.call("setBadgeCount", mapOf("count" to 150)).answers)
        assertEquals(100, NativeAppBadgeManager.current(host.app))
        val broadcast = shadowOf(host.app).broadcastIntents
            .last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(100, broadcast.getIntExtra("badge_count", -1))
        assertEquals(listOf(97), host.call("adjustBadgeCount", mapOf("delta" to -3)).answers)
        assertEquals(listOf(0), host.call("adjustBadgeCount", mapOf("delta" to -120)).answers)
    }

    /**
     * The started service runs in the foreground under the expected notification id and holds a
     * wake lock. An update for another callId leaves the default status text in place, while one
     * for its own callId replaces it. Stopping destroys the service, releases the lock and removes
     * the notification.
     */
    @Test
    fun activeCallRunsInForegroundAndTakesUpdatesForItsCallOnly() {
        host.grant(Manifest.permission.RECORD_AUDIO)
        host.launch()
        host.call("startActiveCall", mapOf("callId" to "a1", "title" to "Alice"))
        val service = host.service(ActiveCallService::class.java.name)!!
        assertEquals(42041, shadowOf(service).lastForegroundNotificationId)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        host.call("updateActiveCall", mapOf("callId" to "other", "status" to "Other"))
        assertEquals("通话中", textOf(host.notificationManager.activeNotifications.single().notification))
        host.call("updateActiveCall", mapOf("callId" to "a1", "status" to "Muted"))
        assertEquals("Muted", textOf(host.notificationManager.activeNotifications.single().notification))
        host.call("stopActiveCall")
        assertNull(host.service(ActiveCallService::class.java.name))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(host.notifications.isEmpty())
    }

    /**
     * Without RECORD_AUDIO granted, startActiveCall leaves no running ActiveCallService.
     */
    @Test
    fun activeCallNeedsRecordAudio() {
        host.launch()
        host.call("startActiveCall", mapOf("callId" to "a1"))
        assertNull(host.service(ActiveCallService::class.java.name))
    }

    /**
     * The app is in the background, so call.invited starts ringing. Passing
     * removeNotification=false stops the player and ends the service, but the call's single
     * notification stays posted.
     */
    @Test
    fun stopRingtoneFromFlutterCanKeepTheCallNotification() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        host.launch()
        host.background()
        NativePushNotificationHandler.handlePush(host.app, "test", null, null, mapOf("event" to "call.invited", "callId" to "k1"))
        assertTrue(NativeCallRingtonePlayer.isActive())
        host.call("stopCallRingtone", mapOf("callId" to "k1", "removeNotification" to false))
        assertFalse(NativeCallRingtonePlayer.isActive())
        assertNull(host.service(CallRingtoneService::class.java.name))
        assertEquals(1, host.notifications.size)
    }

    /**
     * The shadow exposes the Intent wrapped in the PendingIntent, so the test can read that
     * Intent's extras.
     */
    private fun intentOf(notification: Notification) =
        shadowOf(notification.contentIntent).savedIntent

    private fun textOf(notification: Notification) = notification.extras.getString(Notification.EXTRA_TEXT)
}
