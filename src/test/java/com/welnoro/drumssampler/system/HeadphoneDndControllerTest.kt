/*
 * Starts HeadphoneDndController, adds and removes a wired headset through the shadow AudioManager,
 * and reads the interruption filter. The headset only turns Do Not Disturb on once notification
 * policy access is granted. The filter returns to ALL when the headset is removed or the
 * controller stops.
 */
package com.welnoro.drumssampler.system

import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(AndroidJUnit4::class)
class HeadphoneDndControllerTest {
    @Test
    fun headphonesTurnDndOnWithPolicyAccessAndRestoreTheEarlierFilter() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val notifications = context.getSystemService(NotificationManager::class.java)
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        val controller = HeadphoneDndController(context).apply { start() }

        // Without policy access, a headset leaves the filter at ALL.
        audio.addOutputDevice(headset, true)
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        audio.removeOutputDevice(headset, true)

        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        audio.addOutputDevice(headset, true)
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        audio.removeOutputDevice(headset, true)
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)

        // Stopping with the headset still connected also restores the earlier filter.
        audio.addOutputDevice(headset, true)
        controller.stop()
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
    }
}
