/*
 * Drives each vendor push entry point of the app the way its SDK would call it under Robolectric,
 * then checks what is observable: tokens saved in the secure_chat_push shared preferences, the one
 * posted notification's title, text and content-intent extras, and the arguments that reached the
 * Flutter side after a click. A shared Host supplies the application, the posted notifications and
 * the record of Flutter calls. The @Before grant runs ahead of every test, and every test that
 * shows something expects exactly one notification.
 */
package com.meldetor.im

import android.Manifest
import android.app.Notification
import android.os.Bundle
import com.heytap.msp.push.mode.DataMessage
import com.hihonor.push.sdk.HonorPushDataMsg
import com.huawei.hms.push.RemoteMessage
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each vendor's push service calls the project's entry point as its SDK would. */
@RunWith(RobolectricTestRunner::class)
class VendorPushTest {
    /**
     * A new Host per test, because JUnit builds a new instance of the class for each test method,
     * so notifications and Flutter records never carry over between tests.
     */
    private val host = Host()
    private val app = host.app

    /**
     * Granted before each test because assertShown expects a notification to have been posted.
     */
    @Before
    fun grant() = host.grant(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun eachVendorTokenCallbackSavesItsTokenAndBlankKeepsIt() {
        // Huawei gets both token overloads; the two-argument one must also save, since the
        // expected value is hw-2, which replaces hw-1.
        val huawei = Robolectric.buildService(PushMessageService::class.java).create().get()
        huawei.onNewToken("hw-1")
        huawei.onNewToken("hw-2", Bundle())
        Robolectric.buildService(HonorPushMessageService::class.java).create().get().onNewToken("honor-1")
        // Xiaomi's token is the first entry of the register result's argument list, taken when
        // resultCode is 0.
        XiaomiPushMessageReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", 0L, listOf("mi-1")))
        VivoPushMessageReceiver().onReceiveRegId(app, "vivo-1")
        MeizuPushMessageReceiver().onRegisterStatus(app, RegisterStatus("mz-1"))
        // Exactly these five keys, each holding that vendor's latest token; push.all must contain
        // nothing else.
        val expected = mapOf(
            "huawei_push_token" to "hw-2",
            "honor_push_token" to "honor-1",
            "xiaomi_push_token" to "mi-1",
            "vivo_push_token" to "vivo-1",
            "meizu_push_token" to "mz-1",
        )
        val push = app.getSharedPreferences("secure_chat_push", 0)
        assertEquals(expected, push.all)

        // A blank token, a null regId, a failed register command and a non-register command must
        // all leave the stored map exactly as it was.
        huawei.onNewToken(" ")
        VivoPushMessageReceiver().onReceiveRegId(app, null)
        XiaomiPushMessageReceiver().onCommandResult(app, MiPushCommandMessage("register", 1L, listOf("mi-bad")))
        XiaomiPushMessageReceiver().onCommandResult(app, MiPushCommandMessage("subscribe", 0L, listOf("topic")))
        assertEquals(expected, push.all)
    }

    @Test
    fun huaweiMessagePrefersItsNotificationText() {
        // The notification part's title and body win over the data's title, while data keys such
        // as conversationId still reach the content intent.
        Robolectric.buildService(PushMessageService::class.java).create().get().onMessageReceived(
            RemoteMessage("""{"title":"data title","conversationId":"c1"}""", RemoteMessage.Notification("Hi", "Body")),
        )
        assertShown("Hi", "Body", "conversationId" to "c1")
    }

    @Test
    fun honorMessageUsesItsDataFields() {
        Robolectric.buildService(HonorPushMessageService::class.java).create().get()
            .onMessageReceived(HonorPushDataMsg("""{"title":"T","body":"B","messageId":"m1"}"""))
        assertShown("T", "B", "messageId" to "m1")
    }

    @Test
    fun xiaomiPassThroughMergesExtrasThenContentJson() {
        // Worked merge: extra gives title "extra title" and conversationId c1; the content JSON
        // then overrides the title with "json title", and its nested data object overrides
        // conversationId with c9. The description supplies the text, and messageId arrives as
        // xiaomiMessageId.
        XiaomiPushMessageReceiver().onReceivePassThroughMessage(
            app,
            MiPushMessage(
                description = "plain text",
                content = """{"title":"json title","data":{"conversationId":"c9"}}""",
                extra = mapOf("title" to "extra title", "conversationId" to "c1"),
                messageId = "x1",
            ),
        )
        assertShown("json title", "plain text", "conversationId" to "c9", "xiaomiMessageId" to "x1")
    }

    @Test
    fun xiaomiArrivedNotificationHandsOnCallEventsOnly() {
        val receiver = XiaomiPushMessageReceiver()
        // A message.new event posts nothing; only the call.ended event below shows a notification.
        receiver.onNotificationMessageArrived(app, MiPushMessage(content = """{"event":"message.new","messageId":"m1"}"""))
        assertTrue(host.notifications.isEmpty())
        receiver.onNotificationMessageArrived(
            app,
            MiPushMessage("Missed", "Call from A", """{"event":"call.ended","callId":"k1","missedCall":"true"}"""),
        )
        assertShown("Missed", "Call from A", "callId" to "k1")
    }

    @Test
    fun oppoMessageMergesEveryFieldLaterSourcesWinning() {
        // The shown title is the plain title field, not content's T. conversationId takes
        // content's value over dataExtra's, and messageId m7 is found inside dataExtra's nested
        // payload object.
        Robolectric.buildService(OppoPushMessageService::class.java).create().get().processMessage(
            app,
            DataMessage(
                title = "Plain",
                description = "desc",
                content = """{"conversationId":"from-content","title":"T"}""",
                dataExtra = """{"conversationId":"from-extra","payload":{"messageId":"m7"}}""",
            ),
        )
        assertShown("Plain", "desc", "conversationId" to "from-content", "messageId" to "m7")
    }

    @Test
    fun vivoTransmissionLetsParamsWinOverTheMessage() {
        // The params title beats the message JSON's title. The params data string is parsed as
        // JSON, giving messageId m2, while body and conversationId still come from the message.
        VivoPushMessageReceiver().onTransmissionMessage(
            app,
            UnvarnishedMessage(
                """{"title":"message title","body":"B","conversationId":"c1"}""",
                mapOf("title" to "param title", "data" to """{"messageId":"m2"}"""),
            ),
        )
        assertShown("param title", "B", "conversationId" to "c1", "messageId" to "m2")
    }

    @Test
    fun meizuMessageLetsPlatformExtraWin() {
        // The extra's title wins, but its blank body does not replace the message's B.
        MeizuPushMessageReceiver().onMessage(app, """{"title":"message","body":"B"}""", """{"title":"extra","body":" "}""")
        assertShown("extra", "B")
    }

    @Test
    fun vendorClicksOpenMainActivityWithTheirMergedPayload() {
        // Clicks are checked through host.flutterReceived, one entry per click in click order, so
        // settle runs after each click before the next.
        host.launch()
        XiaomiPushMessageReceiver().onNotificationMessageClicked(
            app,
            MiPushMessage(extra = mapOf("event" to "call.ring.start", "callId" to "k1")),
        )
        host.settle()
        VivoPushMessageReceiver().onNotificationMessageClicked(
            app,
            UPSNotificationMessage(mapOf("callId" to "param"), customValue = """{"callId":"custom"}""", msgId = 5L),
        )
        host.settle()
        MeizuPushMessageReceiver().onNotificationClicked(
            app,
            MzPushMessage("""{"callId":"self","event":"message.new"}""", """{"callId":"content"}"""),
        )
        host.settle()
        // Xiaomi's call.ring.start arrives as call.invited. vivo's customValue callId beats the
        // one in params, and msgId 5 becomes the string vivoMessageId. Meizu's content callId
        // beats the one in selfDefineContentString, while that string's event is kept.
        assertEquals(
            listOf(
                mapOf("event" to "call.invited", "callId" to "k1"),
                mapOf("callId" to "custom", "vivoMessageId" to "5"),
                mapOf("callId" to "content", "event" to "message.new"),
            ),
            host.flutterReceived.map { it.arguments },
        )
    }

    /**
     * single() fails unless exactly one notification was posted; each extra is compared as a
     * string read from the intent saved in the notification's content PendingIntent.
     */
    private fun assertShown(title: String, text: String, vararg extras: Pair<String, String>) {
        val notification = host.notifications.single()
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT))
        val intent = shadowOf(notification.contentIntent).savedIntent
        extras.forEach { (key, value) -> assertEquals(value, intent.getStringExtra(key)) }
    }
}
