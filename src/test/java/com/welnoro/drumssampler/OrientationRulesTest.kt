/*
 * Feeds raw device angles into the two orientation listeners and reads back what each one sets:
 * the activity's requested orientation, or a compensation angle held in a float state.
 */
package com.welnoro.drumssampler

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
import android.view.OrientationEventListener.ORIENTATION_UNKNOWN
import androidx.compose.runtime.mutableFloatStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnoro.drumssampler.ui.DeviceRotationListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** How the device's angle turns into the requested orientation and the content's compensation. */
@RunWith(AndroidJUnit4::class)
class OrientationRulesTest {
    @Test
    fun autoOrientationFollowsTheDeviceBetweenPortraitsAndHoldsBetweenBands() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val listener = ScreenOrientationListener(activity)
        // Calls the listener, then reads the orientation it left on the activity.
        fun turnTo(angle: Int): Int = listener.onOrientationChanged(angle).let { activity.requestedOrientation }
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, turnTo(180))
        // 135 and an unknown angle both keep the last choice, reverse portrait.
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, turnTo(135))
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, turnTo(ORIENTATION_UNKNOWN))
        // 270 and 345 give portrait, while 180 and 210 give reverse portrait.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, turnTo(270))
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, turnTo(210))
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, turnTo(345))
    }

    @Test
    fun landscapeIsCompensatedByTheNearestQuarterTurn() {
        val compensation = mutableFloatStateOf(0f)
        val listener = DeviceRotationListener(ApplicationProvider.getApplicationContext(), compensation)
        // Calls the listener, then reads the compensation it wrote.
        fun turnTo(angle: Int): Float = listener.onOrientationChanged(angle).let { compensation.floatValue }
        assertEquals(-90f, turnTo(100))
        // An unknown angle keeps -90 and 300 gives -270, while 170 and 350 give no compensation.
        assertEquals(-90f, turnTo(ORIENTATION_UNKNOWN))
        assertEquals(-270f, turnTo(300))
        assertEquals(0f, turnTo(170))
        assertEquals(0f, turnTo(350))
    }
}
