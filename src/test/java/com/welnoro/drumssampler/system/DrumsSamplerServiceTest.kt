/*
 * Starts MainActivity, plugs in and pulls out a MIDI device from StubMidi, and reads the service
 * starts and stops that Robolectric records on the application. The main looper is idled after
 * each change, so the app's reaction is recorded before it is checked.
 */
package com.welnoro.drumssampler.system

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnoro.drumssampler.MainActivity
import com.welnoro.drumssampler.stubs.StubMidi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DrumsSamplerServiceTest {
    @Test
    fun connectedMidiDeviceKeepsTheForegroundServiceRunning() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val services = shadowOf(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With no device plugged in, no service is started.
        assertNull(services.nextStartedService)

        val pads = StubMidi.plugIn("Test Pads")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DrumsSamplerService::class.java.name, services.nextStartedService.component?.className)
        // The "Opening ..." step, before the port was open, stopped the service once.
        assertEquals(DrumsSamplerService::class.java.name, services.nextStoppedService.component?.className)
        assertNull(services.nextStoppedService)

        // Builds and starts the service directly to read the notification it posts in the
        // foreground.
        val service = Robolectric.buildService(DrumsSamplerService::class.java).create().startCommand(0, 1).get()
        val posted = shadowOf(service).lastForegroundNotification
        assertEquals("MIDI connected", shadowOf(posted).contentText)
        // The foreground notification is the one NotificationManager holds under the same id.
        assertSame(posted, shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(shadowOf(service).lastForegroundNotificationId))

        StubMidi.pullOut(pads)
        shadowOf(Looper.getMainLooper()).idle()
        // Unplugging the device stops the service.
        assertEquals(DrumsSamplerService::class.java.name, services.nextStoppedService.component?.className)
    }
}
