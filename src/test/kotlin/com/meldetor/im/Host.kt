/*
 * Plays Android's and Flutter's part around the app under Robolectric. It launches MainActivity,
 * moves it between foreground and background, sends Flutter calls through the engine's messenger
 * and taps notifications. Each action ends in settle, which repeatedly idles the main looper and
 * carries out the service and activity starts and stops the app requested, until a pass changes
 * nothing. Services are kept one per class in services and reused across starts. Each step appends
 * a line to events, and the caller drains that list.
 */
package com.meldetor.im

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.vivo.push.PushClient
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * Plays Android's and Flutter's part around the app under Robolectric: launches MainActivity, runs
 * the services and activities the app starts as Android would, and calls the native channel as
 * Flutter does. What it did is logged in [events].
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val events = mutableListOf<String>()
    /**
     * Keyed by the service's full class name. Insertion order keeps the stopped-by-self scan in
     * creation order.
     */
    private val services = linkedMapOf<String, ServiceController<out Service>>()
    private var activity: ActivityController<MainActivity>? = null
    /**
     * Incremented before every command, so the first command gets start id 1 and no two commands
     * share one.
     */
    private var startId = 0
    /**
     * Lets settle bring a backgrounded activity forward when a notification opens it.
     */
    private var inBackground = false

    init {
        // The device decodes any audio it is given; a long duration keeps the emulated playback from looping.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(Int.MAX_VALUE, 0) }
        // The regId is class-level state on PushClient that outlives a single Host, so each Host
        // starts with no regId.
        PushClient.serviceRegId = null
    }

    /**
     * Null until launch has run.
     */
    val mainActivity: MainActivity? get() = activity?.get()

    val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Read through the shadow on every access, so it reflects cancellations made since the last
     * read.
     */
    val notifications: List<Notification> get() = shadowOf(notificationManager).allNotifications

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Defaults to the package's launcher intent. Any earlier controller is replaced without being
     * destroyed.
     */
    fun launch(intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        inBackground = false
        settle()
        return activity!!.get()
    }

    fun background() {
        // ?. makes this a no-op for the activity before any launch, but the Host is still marked
        // as in the background.
        activity?.pause()?.stop()
        inBackground = true
        settle()
    }

    fun foreground() {
        // restart followed by resume mirrors returning from the stopped state that background
        // left.
        activity?.restart()?.resume()
        inBackground = false
        settle()
    }

    /** Flutter calls [method] on the native channel; the replies come back in order. */
    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val messenger = activity!!.get().flutterEngine!!.dartExecutor.binaryMessenger
        messenger.callFromFlutter(MainActivity.CHANNEL, method, arguments, reply)
        settle()
        return reply
    }

    /** What the app handed to Flutter on its channel. */
    val flutterReceived: List<MethodCall>
        get() = activity?.get()?.flutterEngine?.dartExecutor?.binaryMessenger?.receivedByFlutter.orEmpty()
            .filter { it.first == MainActivity.CHANNEL }.map { it.second }

    fun tap(notification: Notification) {
        // Sending the content intent only records the start; the settle that follows opens or
        // updates MainActivity.
        notification.contentIntent.send()
        settle()
    }

    fun waitSeconds(seconds: Long) {
        // idleFor advances the clock and runs delayed tasks that fall due, such as ring timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle()
    }

    fun service(name: String): Service? = services[name]?.get()

    /** Runs what is due on the main looper and what the app asked of Android, until nothing is left. */
    fun settle() {
        val shadowApp = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            while (true) {
                val intent = shadowApp.nextStartedService ?: break
                val name = intent.component!!.className
                // The service is created only on its first start; later starts reuse the instance
                // and log just a command.
                val controller = services.getOrPut(name) {
                    events += "service created ${intent.component!!.shortClassName}"
                    Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
                }
                events += "service command ${intent.component!!.shortClassName} ${intent.action}"
                // withIntent hands this command its own intent, and the flags are always 0.
                controller.withIntent(intent).startCommand(0, ++startId)
                changed = true
            }
            while (true) {
                val intent = shadowApp.nextStoppedService ?: break
                // A stop for a service that is not running is consumed without an event.
                services.remove(intent.component!!.className)?.let { destroy(intent.component!!.className, it) }
                changed = true
            }
            // filter builds its own list first, so removing entries from services inside forEach
            // does not disturb the iteration.
            services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
                services.remove(it.key)
                destroy(it.key, it.value)
                changed = true
            }
            while (true) {
                val intent = shadowApp.nextStartedActivity ?: break
                // Extras are logged with sorted keys through getStringExtra, so non-string extras
                // show as null.
                events += "activity started ${intent.component?.shortClassName} ${intent.extras?.keySet()?.sorted()
                    ?.associateWith { intent.getStringExtra(it) }.orEmpty()}"
                val current = activity
                // With no activity, or with one that is finishing, a new one is launched; launch
                // settles again from inside this loop.
                if (current == null || current.get().isFinishing) {
                    launch(intent)
                } else {
                    // An opened notification brings the app back to the front.
                    current.newIntent(intent)
                    // foreground also settles, nested inside this settle.
                    if (inBackground) foreground()
                }
                changed = true
            }
        } while (changed)
    }

    private fun destroy(name: String, controller: ServiceController<out Service>) {
        events += "service destroyed ${name.substringAfterLast('.')}"
        controller.destroy()
    }

    /**
     * Records every answer in order: an error as "error:" followed by its code, and notImplemented
     * as NOT_IMPLEMENTED. A call answered twice shows two entries.
     */
    class Reply : MethodChannel.Result {
        val answers = mutableListOf<Any?>()

        override fun success(result: Any?) {
            answers += result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answers += "error:$errorCode"
        }

        override fun notImplemented() {
            answers += NOT_IMPLEMENTED
        }
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
