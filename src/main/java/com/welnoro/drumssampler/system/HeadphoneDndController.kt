package com.welnoro.drumssampler.system

import android.app.NotificationManager
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * Turns Do Not Disturb on while headphones are connected, so no notification sounds into the
 * performance, and puts back the interruption filter that was in force before when they go.
 * Without notification-policy access it changes nothing.
 */
class HeadphoneDndController(context: Context) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val notificationManager = context.getSystemService(NotificationManager::class.java)

    // The filter in force before this controller turned DND on; null while it has changed nothing.
    private var savedFilter: Int? = null

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = update()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = update()
    }

    fun start() {
        // Registering reports the devices already connected as added, so update() runs at once.
        audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
    }

    fun stop() {
        audioManager.unregisterAudioDeviceCallback(callback)
        restore()
    }

    private fun update() {
        val headphones = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADPHONE_TYPES }
        if (!headphones) {
            restore()
        } else if (savedFilter == null && notificationManager.isNotificationPolicyAccessGranted) {
            savedFilter = notificationManager.currentInterruptionFilter
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        }
    }

    private fun restore() {
        val filter = savedFilter ?: return
        savedFilter = null
        if (notificationManager.isNotificationPolicyAccessGranted) notificationManager.setInterruptionFilter(filter)
    }

    private companion object {
        val HEADPHONE_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        )
    }
}
