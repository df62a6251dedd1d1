/*
 * Runs the app under Robolectric from a script file, treating each non-blank, non-# line as one
 * host event: a manufacturer change, a permission grant, a lifecycle change, a Flutter call, a
 * vendor push, token or click, a notification tap or a wait. After each line it settles the Host
 * and prints only what changed: notifications posted or cancelled since the last report, the
 * Host's logged events, the calls to Flutter not yet printed, and the badge count. report keeps
 * the previous snapshot in shown, remembers the last posted id for tap, and counts Flutter calls
 * already printed per MainActivity instance. Vendor services are built lazily, and vendor
 * receivers are plain objects.
 */
package com.meldetor.im

import android.app.Notification
import android.os.Bundle
import com.heytap.msp.push.mode.DataMessage
import com.hihonor.push.sdk.HonorPushDataMsg
import com.huawei.hms.push.RemoteMessage
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.vivo.push.PushClient
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.File

/**
 * The app's start (README): runs the app in Robolectric from a script of host events, one a line,
 * and prints what comes out after each. `mvn test` leaves it out; name it with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    /**
     * One Host per run, so notifications, services and the activity persist from line to line.
     */
    private val host = Host()
    /**
     * lazy builds and creates the service only when a script line first reaches this vendor.
     */
    private val huawei by lazy { Robolectric.buildService(PushMessageService::class.java).create().get() }
    private val honor by lazy { Robolectric.buildService(HonorPushMessageService::class.java).create().get() }
    private val oppo by lazy { Robolectric.buildService(OppoPushMessageService::class.java).create().get() }
    private val xiaomi = XiaomiPushMessageReceiver()
    private val vivo = VivoPushMessageReceiver()
    private val meizu = MeizuPushMessageReceiver()
    /**
     * Notification id to its describe text at the last report, used to find which ids were posted,
     * changed or cancelled.
     */
    private var shown = mapOf<Int, String>()
    /**
     * The id that tap targets: the most recently posted or changed notification, reset to null
     * once it is cancelled.
     */
    private var lastPosted: Int? = null
    /**
     * How many entries of the current activity's Flutter list have already been printed.
     */
    private var flutterSeen = 0
    private var flutterActivity: MainActivity? = null

    @Test
    fun run() {
        // This check runs outside the per-line try, so a missing script property fails the whole
        // run.
        val script = System.getProperty("script") ?: error("name a script: -Dscript=FILE")
        // Lines are trimmed first, so indented comments and blank lines are skipped too.
        File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            // A line that throws is reported, and the run goes on; settle and report still run for
            // that line.
            try {
                play(line)
            } catch (error: Exception) {
                println("  ! cannot read this line: ${error.message ?: error}")
            }
            host.settle()
            report()
        }
    }

    private fun play(line: String) {
        // limit = 3 keeps everything after the second word whole, so JSON with spaces survives:
        // `push huawei {"title": "Hi"}` splits into "push", "huawei" and the full JSON text.
        val words = line.split(Regex("\\s+"), limit = 3)
        val arg = words.getOrNull(1)
        val rest = words.getOrNull(2)
        // grant splits the line again with no limit, so it takes any number of names, each
        // prefixed with "android.permission.". flutter needs a method name, and its optional third
        // part must be a JSON object. tap needs lastPosted to be showing, and wait advances the
        // looper clock by whole seconds.
        when (words[0]) {
            "maker" -> ShadowBuild.setManufacturer(arg)
            "grant" -> host.grant(*line.split(Regex("\\s+")).drop(1).map { "android.permission.$it" }.toTypedArray())
            "launch" -> host.launch()
            "background" -> host.background()
            "foreground" -> host.foreground()
            "flutter" -> println("  reply ${host.call(arg!!, rest?.let { toMap(JSONObject(it)) }).answers}")
            "push" -> push(arg, JSONObject(rest ?: "{}"))
            "token" -> token(arg, rest)
            "click" -> click(arg, JSONObject(rest ?: "{}"))
            "tap" -> host.tap(
                host.notificationManager.activeNotifications.firstOrNull { it.id == lastPosted }?.notification
                    ?: error("no posted notification is showing"),
            )
            "regid" -> PushClient.serviceRegId = arg
            "wait" -> host.waitSeconds(arg!!.toLong())
            else -> error("unknown event ${words[0]}")
        }
    }

    /**
     * Builds each vendor's own message object from the JSON fields and hands it to that vendor's
     * entry point, as that SDK would.
     */
    private fun push(vendor: String?, json: JSONObject) {
        val app = host.app
        when (vendor) {
            "huawei" -> huawei.onMessageReceived(
                RemoteMessage(
                    json.optString("data"),
                    if (json.has("title") || json.has("body")) {
                        // The Huawei message carries a notification part only when the JSON has a
                        // title or body; otherwise it is data-only.
                        RemoteMessage.Notification(json.text("title"), json.text("body"))
                    } else {
                        null
                    },
                ),
            )
            "honor" -> honor.onMessageReceived(HonorPushDataMsg(json.optString("data"), json.optInt("type")))
            "xiaomi" -> xiaomi.onReceivePassThroughMessage(app, miMessage(json))
            "xiaomi-arrived" -> xiaomi.onNotificationMessageArrived(app, miMessage(json))
            "oppo" -> oppo.processMessage(
                app,
                DataMessage(json.text("title"), json.text("description"), json.text("content"), json.text("dataExtra")),
            )
            "vivo" -> vivo.onTransmissionMessage(app, UnvarnishedMessage(json.text("message"), strings(json, "params")))
            "meizu" -> meizu.onMessage(app, json.text("message"), json.text("platformExtra"))
            else -> error("unknown vendor $vendor")
        }
    }

    /**
     * A missing token reaches each vendor as null, except Xiaomi: listOfNotNull turns it into an
     * empty argument list.
     */
    private fun token(vendor: String?, token: String?) {
        val app = host.app
        when (vendor) {
            "huawei" -> huawei.onNewToken(token, Bundle())
            "honor" -> honor.onNewToken(token)
            "xiaomi" -> xiaomi.onReceiveRegisterResult(app, MiPushCommandMessage("register", 0L, listOfNotNull(token)))
            "vivo" -> vivo.onReceiveRegId(app, token)
            "meizu" -> meizu.onRegisterStatus(app, RegisterStatus(token))
            else -> error("unknown vendor $vendor")
        }
    }

    /**
     * Only Xiaomi, vivo and Meizu have click entry points here; any other vendor is reported as an
     * unreadable line.
     */
    private fun click(vendor: String?, json: JSONObject) {
        val app = host.app
        when (vendor) {
            "xiaomi" -> xiaomi.onNotificationMessageClicked(app, miMessage(json))
            "vivo" -> vivo.onNotificationMessageClicked(
                app,
                UPSNotificationMessage(
                    strings(json, "params"),
                    json.text("skipContent"),
                    json.text("customValue"),
                    json.optLong("msgId"),
                ),
            )
            "meizu" -> meizu.onNotificationClicked(app, MzPushMessage(json.text("selfDefineContentString"), json.text("content")))
            else -> error("no notification clicks from vendor $vendor")
        }
    }

    /**
     * Diffs the active notifications against the last snapshot. An id whose text changed counts as
     * posted again: id 5 going from "number=1" to "number=2" prints a second "posted id=5".
     */
    private fun report() {
        val now = host.notificationManager.activeNotifications.associate { it.id to describe(it.notification) }
        now.forEach { (id, text) ->
            if (shown[id] != text) {
                println("  notification posted id=$id $text")
                lastPosted = id
            }
        }
        (shown.keys - now.keys).forEach {
            println("  notification cancelled id=$it")
            if (it == lastPosted) lastPosted = null
        }
        shown = now
        host.events.forEach { println("  $it") }
        host.events.clear()
        // flutterSeen counted the old activity's list, so a new MainActivity instance starts the
        // count again at zero.
        if (host.mainActivity !== flutterActivity) {
            flutterActivity = host.mainActivity
            flutterSeen = 0
        }
        host.flutterReceived.drop(flutterSeen).forEach { println("  to Flutter ${it.method} ${it.arguments}") }
        flutterSeen = host.flutterReceived.size
        // The badge is printed after every line, whether it changed or not.
        println("  badge ${NativeAppBadgeManager.current(host.app)}")
    }

    /**
     * This text is what report compares, so a change of channel, title, text or number shows up as
     * a new posting.
     */
    private fun describe(notification: Notification): String {
        val extras = notification.extras
        return "channel=${notification.channelId} title=${extras.getString(Notification.EXTRA_TITLE)} " +
            "text=${extras.getString(Notification.EXTRA_TEXT)} number=${notification.number}"
    }

    private fun miMessage(json: JSONObject) = MiPushMessage(
        json.text("title"),
        json.text("description"),
        json.text("content"),
        strings(json, "extra"),
        json.text("messageId"),
    )

    /** A field as text; a nested object arrives as its JSON text, as the vendors send it. */
    private fun JSONObject.text(key: String): String? = if (has(key)) optString(key) else null

    /**
     * Turns a nested object into string values, for example {"params":{"a":1}} into {"a":"1"}. It
     * gives null when the key is missing or does not hold an object.
     */
    private fun strings(json: JSONObject, key: String): Map<String, String>? =
        json.optJSONObject(key)?.let { toMap(it).mapValues { (_, value) -> value.toString() } }

    /**
     * Shallow: JSON null becomes Kotlin null, and nested objects and arrays stay as org.json
     * values.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> json.get(key).takeIf { it != JSONObject.NULL } }
}
