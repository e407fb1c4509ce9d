package com.welnoro.drumssampler.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.welnoro.drumssampler.MainActivity
import com.welnoro.drumssampler.R

/**
 * Foreground service that keeps the app playing while a MIDI device is connected. MainActivity
 * starts it when a device connects and stops it when none is left and on exit.
 */
class DrumsSamplerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "MIDI playback", NotificationManager.IMPORTANCE_LOW)
        )
        // Tapping the notification brings the running activity back rather than a new one.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("MIDI connected")
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        // Not restarted after the process dies: it only makes sense beside the running activity.
        return START_NOT_STICKY
    }

    companion object {
        const val CHANNEL_ID = "midi_playback"
        const val NOTIFICATION_ID = 1
    }
}
