/*
 * Drives NativePushNotificationHandler through HonorPushMessageService with flat JSON data
 * messages, then settles the Host and checks the results. These cover the channel, the
 * notification id and the default text, whether the badge counts a push, and how call events
 * start, time out and stop ringing. Time-based cases advance the main looper clock with
 * waitSeconds. Without a grant the notification permission is denied, which several call tests
 * rely on to check ringing alone.
 */
package com.meldetor.im

import android.Manifest
import android.app.Notification
import com.hihonor.push.sdk.HonorPushDataMsg
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** The shared handler's jobs, driven from a vendor's entry point (Honor's, which hands the data on as it is). */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    /**
     * Declared before honor, so the Host's setup of PushClient and the media player runs before
     * the service is created.
     */
    private val host = Host()
    private val honor = Robolectric.buildService(HonorPushMessageService::class.java).create().get()
    /**
     * A getter, so it turns null once settle has destroyed the service.
     */
    private val callService get() = host.service(CallRingtoneService::class.java.name)

    /**
     * Every field is a string in one flat JSON object. settle lets services the handler started
     * run their commands before any assertion.
     */
    private fun push(vararg fields: Pair<String, String>) {
        honor.onMessageReceived(HonorPushDataMsg(JSONObject(fields.toMap()).toString()))
        host.settle()
    }

    /**
     * Computes the expected notification id: the hashCode with its sign bit cleared, so a negative
     * hash becomes a non-negative id.
     */
    private fun idOf(source: String) = source.hashCode() and 0x7fffffff

    /**
     * With no title or text in the data, defaults are shown. The notification's number and the
     * badge both become 1, and the id is recorded as a string under the conversation's index key.
     */
    @Test
    fun ordinaryPushPostsMessageNotificationWithDefaultsAndBadge() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        push("event" to "message.new", "conversationId" to "c1", "messageId" to "m1")
        val posted = host.notificationManager.activeNotifications.single()
        val notification = posted.notification
        assertEquals("secure_chat_messages", notification.channelId)
        assertEquals("密小聊", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("你有一条新消息", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(1, notification.number)
        assertEquals(1, NativeAppBadgeManager.current(host.app))
        val index = host.app.getSharedPreferences("secure_chat_notifications", 0)
        assertEquals(setOf(posted.id.toString()), index.getStringSet("conversation_notification_ids:c1", null))
    }

    /**
     * No grant here, so nothing is posted, the badge is not counted and the index stays empty.
     */
    @Test
    fun deniedNotificationPermissionPostsNothing() {
        push("event" to "message.new", "conversationId" to "c1")
        assertTrue(host.notifications.isEmpty())
        assertEquals(0, NativeAppBadgeManager.current(host.app))
        assertTrue(host.app.getSharedPreferences("secure_chat_notifications", 0).all.isEmpty())
    }

    /**
     * " FALSE ", "0" and "No" each suppress the increment, ignoring case and surrounding spaces.
     * "true" and a missing field both count, giving 2. The distinct messageIds keep each push on
     * its own notification.
     */
    @Test
    fun onlyFalseZeroOrNoStopTheBadgeIncrement() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        listOf(" FALSE ", "0", "No").forEachIndexed { index, value ->
            push("messageId" to "s$index", "badgeIncrement" to value)
        }
        assertEquals(0, NativeAppBadgeManager.current(host.app))
        push("messageId" to "t", "badgeIncrement" to "true")
        push("messageId" to "u")
        assertEquals(2, NativeAppBadgeManager.current(host.app))
    }

    /**
     * A session.kicked event and a push with category "security" both go to the security channel.
     */
    @Test
    fun securityEventsUseTheAccountSecurityChannel() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        push("event" to "session.kicked", "clientDeviceId" to "d1")
        push("event" to "login.alert", "category" to "security", "messageId" to "m1")
        assertEquals(
            listOf(NativePushNotificationHandler.SECURITY_NOTIFICATION_CHANNEL_ID).let { it + it },
            host.notifications.map { it.channelId },
        )
    }

    /**
     * The id key is chosen in order: callId, then messageId, then conversationId. A session.kicked
     * push with none of these falls back to a key built from the event and clientDeviceId.
     */
    @Test
    fun notificationIdTakesCallIdThenMessageIdThenConversationIdThenEvent() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        push("event" to "call.ended", "callId" to "k1", "messageId" to "m0", "missedCall" to "true")
        push("messageId" to "m1", "conversationId" to "c1")
        push("conversationId" to "c2", "event" to "message.new")
        push("event" to "session.kicked", "clientDeviceId" to "d1")
        assertEquals(
            setOf(idOf("k1"), idOf("m1"), idOf("c2"), idOf("session.kicked:d1:")),
            host.notificationManager.activeNotifications.map { it.id }.toSet(),
        )
    }

    /**
     * The 1000 ms timeout is raised: the call still rings after 4 s and has stopped after 5 s, and
     * by then its service and notification are gone too. While ringing, the notification uses the
     * call category, takes its id from the callId and counts once on the badge.
     */
    @Test
    fun incomingCallInBackgroundRingsUntilItsClampedTimeout() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        push("event" to "call.ring.start", "callId" to "k1", "title" to "Alice", "timeoutMs" to "1000")
        assertEquals(1, NativeAppBadgeManager.current(host.app))
        assertTrue(NativeCallRingtonePlayer.isActive())
        val notification = host.notificationManager.activeNotifications.single()
        assertEquals(idOf("k1"), notification.id)
        assertEquals(Notification.CATEGORY_CALL, notification.notification.category)
        assertEquals("Alice", notification.notification.extras.getString(Notification.EXTRA_TITLE))

        host.waitSeconds(4)
        assertTrue(NativeCallRingtonePlayer.isActive())
        host.waitSeconds(1)
        assertFalse(NativeCallRingtonePlayer.isActive())
        assertNull(callService)
        assertTrue(host.notifications.isEmpty())
    }

    @Test
    fun ringtoneThatCannotPlayIsReleasedAndTheToneRingsInstead() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // With no media info for any source the player cannot prepare. The test expects it to be
        // released, with ringing still reported active.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        push("event" to "call.invited", "callId" to "k1")
        assertTrue(NativeCallRingtonePlayer.isActive())
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        CallRingtoneService.stop(host.app, "k1")
        host.settle()
        assertFalse(NativeCallRingtonePlayer.isActive())
    }

    /**
     * 300000 ms is cut down: ringing holds at 119 s and has stopped by 120 s.
     */
    @Test
    fun ringingTimeoutIsClampedToTwoMinutes() {
        push("event" to "call.invited", "callId" to "k1", "timeoutMs" to "300000")
        host.waitSeconds(119)
        assertTrue(NativeCallRingtonePlayer.isActive())
        host.waitSeconds(1)
        assertFalse(NativeCallRingtonePlayer.isActive())
        assertNull(callService)
    }

    /**
     * With the activity in the foreground, an invite only counts on the badge; nothing rings and
     * no service starts.
     */
    @Test
    fun incomingCallInForegroundOnlyCountsTheBadge() {
        host.launch()
        push("event" to "call.invited", "callId" to "k1")
        assertEquals(1, NativeAppBadgeManager.current(host.app))
        assertFalse(NativeCallRingtonePlayer.isActive())
        assertNull(callService)
    }

    /**
     * A timeout end for k1 stops ringing and posts the missed-call text under the same id. For k2,
     * a ring.stop carrying answeredAt stops ringing and removes k2's notification, leaving only
     * k1's.
     */
    @Test
    fun callEndStopsRingingThenPostsMissedCallOrCancels() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        push("event" to "call.invited", "callId" to "k1")
        push("event" to "call.ended", "callId" to "k1", "reason" to "timeout")
        assertFalse(NativeCallRingtonePlayer.isActive())
        assertNull(callService)
        val missed = host.notificationManager.activeNotifications.single()
        assertEquals(idOf("k1"), missed.id)
        assertEquals("[未接通话]", missed.notification.extras.getString(Notification.EXTRA_TEXT))

        push("event" to "call.invited", "callId" to "k2")
        push("event" to "call.ring.stop", "callId" to "k2", "answeredAt" to "1700000000")
        assertFalse(NativeCallRingtonePlayer.isActive())
        assertNull(callService)
        assertEquals(listOf(idOf("k1")), host.notificationManager.activeNotifications.map { it.id })
    }

    /**
     * An explicit missedCall=true wins over answeredAt (a). answeredAt without the flag means
     * answered, even with reason timeout (b). With neither, reason "cancelled" counts as missed
     * (c) and "rejected" does not (d).
     */
    @Test
    fun missedCallRuleWeighsFlagThenAnswerThenReason() {
        host.grant(Manifest.permission.POST_NOTIFICATIONS)
        push("event" to "call.ended", "callId" to "a", "missedCall" to "true", "answeredAt" to "1")
        push("event" to "call.ended", "callId" to "b", "answeredAt" to "1", "reason" to "timeout")
        push("event" to "call.ended", "callId" to "c", "reason" to "cancelled")
        push("event" to "call.ended", "callId" to "d", "reason" to "rejected")
        assertEquals(
            setOf(idOf("a"), idOf("c")),
            host.notificationManager.activeNotifications.map { it.id }.toSet(),
        )
    }

    /**
     * A stop naming another callId leaves the ringing, the service and the notification alone.
     * After k1 is stopped, one more stop for an unknown callId leaves no service running.
     */
    @Test
    fun stopForAnotherCallLeavesRingingAloneAndAnyStopEndsAnIdleService() {
        push("event" to "call.invited", "callId" to "k1")
        CallRingtoneService.stop(host.app, "other")
        host.settle()
        assertTrue(NativeCallRingtonePlayer.isActive())
        assertNotNull(callService)
        assertEquals(listOf(idOf("k1")), host.notificationManager.activeNotifications.map { it.id })
        CallRingtoneService.stop(host.app, "k1")
        host.settle()
        CallRingtoneService.stop(host.app, "late")
        host.settle()
        assertNull(callService)
    }
}
