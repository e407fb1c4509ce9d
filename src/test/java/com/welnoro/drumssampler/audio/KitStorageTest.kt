/*
 * Checks KitRepository and EngineSettingsStore against the app's own storage. The tests cover
 * settings written by one store and read by a fresh one, the pad list of a new kit, and when
 * ensureDefaultKits may overwrite kits with factory content. That overwrite depends on a flag kept
 * in the drumssampler preferences.
 */
package com.welnoro.drumssampler.audio

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnoro.drumssampler.wav
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class KitStorageTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun engineSettingsRoundTripThroughTheStore() {
        // Built positionally, so the arguments follow the constructor's parameter order.
        val stored = EngineSettings(
            DynamicRange.HIGH, DynamicEq.HARD, -4.5f, 120, 80, 3, 5, true, true, true, 30, true, 40, true,
            false, 7, ScreenOrientationMode.UPSIDE_DOWN,
        )
        // Written through one store and read through a new one, so the value comes from storage
        // rather than memory.
        EngineSettingsStore(context).settings = stored
        // Kit switching, idle revert and the global bass are read back fixed, whatever was stored.
        assertEquals(
            stored.copy(kitSwitchEnabled = false, kitIdleRevertSeconds = 0, globalBassEnabled = true),
            EngineSettingsStore(context).settings,
        )
    }

    @Test
    fun newKitHasTheDefaultPads() {
        val repo = KitRepository(context)
        val tracks = repo.loadKit(repo.createKit("New").id)!!.tracks
        assertEquals(24, tracks.size)
        // Pads 0, 12 and 23 are Drum 1 on note 33, Perc 1 on note 60 and Perc 12 on note 80.
        assertEquals(listOf("Drum 1" to 33, "Perc 1" to 60, "Perc 12" to 80),
            listOf(0, 12, 23).map { tracks[it].name to tracks[it].midiNote })
    }

    @Test
    fun factoryContentIsOfferedOnceAndOnlyToUntouchedShelves() {
        val repo = KitRepository(context)
        // Slot 1 is made safe and slot 2 gets a sample on pad 5, so neither counts as untouched.
        val one = repo.createKit("Kit 1", slot = 1).also { repo.saveKit(it.copy(safe = true)) }.id
        val two = repo.createKit("Kit 2", slot = 2).also { repo.importSample(it.id, 5, wav()) }.id
        repo.ensureDefaultKits()
        assertEquals(listOf("Kit 1", "Kit 2"), listOf(one, two).map { repo.loadKit(it)!!.name })
        // The offer was made: an untouched shelf stays as it is until the flag is gone.
        repo.saveKit(repo.loadKit(one)!!.copy(safe = false))
        repo.ensureDefaultKits()
        assertEquals("Kit 1", repo.loadKit(one)!!.name)
        // Clearing the preferences removes the flag that records the offer was made.
        context.getSharedPreferences("drumssampler", Context.MODE_PRIVATE).edit().clear().commit()
        repo.clearSample(two, 5)
        repo.saveKit(repo.loadKit(two)!!.copy(name = "Mine"))
        repo.ensureDefaultKits()
        // Slot 1, now untouched, gets the Acoustic factory kit, while the renamed slot 2 keeps its
        // name.
        assertEquals(listOf("Acoustic", "Mine"), listOf(one, two).map { repo.loadKit(it)!!.name })
        // The factory kit has samples on pads 0, 1 and 3.
        assertEquals(listOf(0, 1, 3), repo.loadKit(one)!!.tracks.filter { it.hasSample }.map { it.trackId })
    }
}
