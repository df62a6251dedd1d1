/*
 * Plays a looping call ringtone from a bundled raw resource, falling back to a repeating beep when
 * the asset cannot be played, and stops it on request or after a timeout. All state lives in this
 * singleton's fields, and the public methods are synchronized on the object, as is the beep loop.
 * start tears down any previous ring, takes transient audio focus, starts playback and schedules a
 * stop for its call ID. stopInternal undoes each piece, cancelling every callback posted to the
 * main-thread handler and abandoning focus.
 */
package com.meldetor.im

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

internal object NativeCallRingtonePlayer {
    private const val TAG = "AnxunCallRing"
    private const val DEFAULT_TIMEOUT_MS = 45_000L

    /**
     * Shared by the timeout and the beep loop; stopInternal clears all of its callbacks at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    private var fallbackTone: ToneGenerator? = null
    private var fallbackRunnable: Runnable? = null
    /**
     * ID of the call now ringing, or null when the payload had none or nothing rings.
     */
    private var currentCallId: String? = null

    @Synchronized
    fun start(context: Context, payload: Map<String, String>) {
        val callId = payload["callId"]
        // A repeat start for the call already ringing is ignored, so the sound does not restart. A
        // missing or blank callId always restarts.
        if (!callId.isNullOrBlank() && callId == currentCallId && isActive()) return
        stopInternal()
        currentCallId = callId
        val appContext = context.applicationContext
        // timeoutMs is clamped to 5 to 120 seconds: "2000" becomes 5000, "300000" becomes 120000,
        // and a missing or non-numeric value uses 45000.
        val timeoutMs = payload["timeoutMs"]?.toLongOrNull()?.coerceIn(5_000L, 120_000L)
            ?: DEFAULT_TIMEOUT_MS
        requestAudioFocus(appContext)
        try {
            val assetFd = appContext.resources.openRawResourceFd(R.raw.call_ring)
                ?: throw IllegalStateException("Bundled call ringtone is unavailable")
            // The field takes the player before it is set up, so one that fails below is released.
            val mediaPlayer = MediaPlayer()
            player = mediaPlayer
            mediaPlayer.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK)
                assetFd.use { descriptor ->
                    setDataSource(
                        descriptor.fileDescriptor,
                        descriptor.startOffset,
                        descriptor.length,
                    )
                }
                isLooping = true
                prepare()
                start()
            }
            Log.i(TAG, "Native call ringtone player started callId=${callId.orEmpty()}")
        } catch (error: Exception) {
            Log.w(TAG, "Unable to play ringtone, using fallback tone", error)
            // Any failure to load, prepare or start the asset releases the player and switches to a
            // repeating ToneGenerator beep.
            player?.release()
            player = null
            startFallbackTone()
        }
        // Posted after both the player path and the fallback path, so either one stops on time.
        handler.postDelayed({ stop(callId) }, timeoutMs)
    }

    @Synchronized
    fun stop(callId: String? = null) {
        // A non-blank ID that differs from the current call is ignored. A null or blank ID, or no
        // current call, stops unconditionally.
        if (!callId.isNullOrBlank() && currentCallId != null && callId != currentCallId) return
        stopInternal()
    }

    @Synchronized
    fun isActive(): Boolean {
        // The fallback counts as active while its generator exists, even between beeps.
        return player?.isPlaying == true || fallbackTone != null
    }

    private fun startFallbackTone() {
        fallbackTone = ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME)
        val runnable = object : Runnable {
            override fun run() {
                // Runs under the lock, so a stop on another thread cannot release the tone midway,
                // and a run that waited out a stop does not re-post itself.
                synchronized(this@NativeCallRingtonePlayer) {
                    if (fallbackRunnable !== this) return
                    // Each run plays a 900 ms alert and re-posts itself 1400 ms later, leaving
                    // about a 500 ms gap between beeps.
                    fallbackTone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900)
                    handler.postDelayed(this, 1_400L)
                }
            }
        }
        fallbackRunnable = runnable
        handler.post(runnable)
    }

    private fun requestAudioFocus(context: Context) {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager = manager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Requests transient gain with the same ringtone attributes as the player. The
                // focus-change listener ignores every change, so nothing reacts if focus is lost.
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    .setOnAudioFocusChangeListener { }
                    .build()
                // Kept so that abandonAudioFocus can release the same request object.
                focusRequest = request
                manager.requestAudioFocus(request)
            } else {
                @Suppress("DEPRECATION")
                manager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        } catch (error: Exception) {
            Log.w(TAG, "Unable to request ringtone audio focus", error)
        }
    }

    private fun abandonAudioFocus() {
        // Returns when focus was never requested.
        val manager = audioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let(manager::abandonAudioFocusRequest)
            } else {
                @Suppress("DEPRECATION")
                manager.abandonAudioFocus(null)
            }
        } catch (_: Exception) {
        }
        focusRequest = null
        audioManager = null
    }

    private fun stopInternal() {
        // A null token removes every pending runnable and message on the handler, including the
        // timeout and the next beep.
        handler.removeCallbacksAndMessages(null)
        // Cleared before release, so a beep run already waiting on the lock sees a different
        // runnable and exits.
        fallbackRunnable = null
        try {
            // An exception from stop is swallowed so that release and the rest of the cleanup
            // still run.
            player?.stop()
        } catch (_: Exception) {
        }
        player?.release()
        player = null
        fallbackTone?.release()
        fallbackTone = null
        currentCallId = null
        abandonAudioFocus()
    }
}
