package com.meldetor.im

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()

    @Test
    fun launchJoinsFlutterAndTracksForeground() {
        host.launch()
        assertEquals(listOf(Host.NOT_IMPLEMENTED), host.call("unknownMethod").answers)
        val state = host.app.getSharedPreferences("secure_chat_app_state", 0)
        assertEquals(true, state.getBoolean("app_foreground", false))
        host.background()
        assertEquals(false, state.getBoolean("app_foreground", true))
    }
}
