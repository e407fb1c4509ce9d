/*
 * Drives MainActivity through its Backup page and kit menus, answers each file picker with a
 * document from StubDocuments, and then checks the documents, the kit folder under filesDir and
 * the settings store. Zips are built with zip and read back with unzip, so the checks compare
 * entry names and raw bytes rather than parsed kits. The rule starts the activity before
 * documents() runs, so every test runs with StubDocuments installed on the live activity. Every
 * export or import opens its picker through a click, and answerPicker must come after that click.
 */
package com.welnoro.drumssampler

import android.content.Intent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnoro.drumssampler.audio.BackupManager
import com.welnoro.drumssampler.audio.EngineSettingsStore
import com.welnoro.drumssampler.stubs.StubDocuments
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Backup, kit export/import, Teensy export and sample loading through MainActivity, on documents of the stand-in provider. */
@RunWith(AndroidJUnit4::class)
class BackupJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every use reads the activity the rule holds at that moment.
     */
    private val act get() = rule.activity
    /**
     * The app's kit store: each kit has a folder kits/<id>/ holding kit.json and
     * samples/<pad>.wav, as the assertions below read it.
     */
    private val kits get() = File(act.filesDir, "kits")
    /**
     * Loads the kit in the given slot. It throws if no listed kit has that slot or if the load
     * returns null.
     */
    private fun kit(slot: Int) = act.kitRepository.run { loadKit(listKits().first { it.slot == slot }.id)!! }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun backupPage() { rule.onNodeWithText("⚙").performClick(); click("Backup") }
    private fun kitMenu(slot: Int, item: String) { rule.onNodeWithTag("kit-menu-$slot").performClick(); click(item) }
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    /** A kit.json as the app writes it, of an empty kit. */
    private fun kitJson(name: String, slot: Int) =
        JSONObject(File(kits, "${kit(8).id}/kit.json").readText()).put("name", name).put("slot", slot).toString()

    /**
     * Each pair becomes one entry: a ByteArray value is written as is, and any other value as the
     * bytes of its toString, such as a JSON string. use closes the ZipOutputStream before
     * toByteArray runs, so the finished archive is in the bytes.
     */
    private fun zip(vararg entries: Pair<String, Any>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            entries.forEach { (name, v) -> z.putNextEntry(ZipEntry(name)); z.write(v as? ByteArray ?: v.toString().toByteArray()) }
        }
    }.toByteArray()

    /**
     * Maps every entry name to its bytes, reading until nextEntry returns null. A repeated name
     * keeps its last bytes.
     */
    private fun unzip(bytes: ByteArray) =
        ZipInputStream(bytes.inputStream()).use { z -> generateSequence { z.nextEntry }.associate { it.name to z.readBytes() } }

    /**
     * Runs before each test, after the rule has started the activity.
     */
    @Before fun documents() = StubDocuments.install(act)

    @Test
    fun exportBackupZipsKitsSamplesAndSettings() {
        backupPage()
        click("Export backup")
        val out = StubDocuments.newDocument("drumssampler-backup.zip")
        // Completes the save picker that Export backup opened, using the new document.
        act.answerPicker(out)
        shows("Exported successfully.")
        val entries = unzip(StubDocuments.bytes(out))
        val id = kit(1).id
        // The slot 1 kit's pad 0 sample is stored byte for byte under the same path below kits/.
        assertArrayEquals(File(kits, "$id/samples/0.wav").readBytes(), entries["kits/$id/samples/0.wav"])
        // One kit.json per kit, eight in all.
        assertEquals(8, entries.keys.count { it.endsWith("/kit.json") })
        assertTrue(entries.keys.containsAll(listOf("kits/$id/kit.json", "settings.json", "global_bass.json")))
    }

    @Test
    fun exportKitZipsOnlyThatKitUnderItsName() {
        kitMenu(2, "Export Kit")
        val out = StubDocuments.newDocument("Electronic.zip")
        // The picker is given the slot 2 kit's name, Electronic, as the file title.
        assertEquals("Electronic.zip", act.answerPicker(out).getStringExtra(Intent.EXTRA_TITLE))
        val id = kit(2).id
        val names = unzip(StubDocuments.bytes(out)).keys
        assertTrue(names.all { it.startsWith("kits/$id/") })
        assertTrue(names.containsAll(listOf("kits/$id/kit.json", "kits/$id/samples/0.wav")))
    }

    @Test
    fun importBackupReplacesKitsButSafeOnesAndRestoresSettings() {
        // Marks slot 3 safe, so the import must leave it alone.
        kitMenu(3, "Safe")
        val safe = kit(3)
        val electronic = kit(2).id
        backupPage()
        click("Import backup")
        // Bytes that aren't a zip fail before any kit is touched, so slot 2 keeps its kit id.
        act.answerPicker(StubDocuments.file("notes.zip", "not a zip".toByteArray()))
        shows("Import failed - not a valid kit or backup file.")
        assertEquals(electronic, kit(2).id)

        click("Import backup")
        // The file holds three kits and a settings entry. Funk targets slot 1 with samples on pads
        // 0 and 4, one kit targets the safe slot 3, one reuses the safe kit's id for slot 6, and
        // the settings set drumsChannel 7.
        act.answerPicker(StubDocuments.file("backup.zip", zip(
            "kits/a/kit.json" to kitJson("Funk", 1), "kits/a/samples/0.wav" to wav(), "kits/a/samples/4.wav" to wav(2),
            "kits/b/kit.json" to kitJson("Same slot", 3), "kits/${safe.id}/kit.json" to kitJson("Same name", 6),
            "settings.json" to """{"drumsChannel":7}""",
        )))
        shows("Import backup?")
        shows("Kits in the file: 3")
        click("Import")
        // Only Funk comes in, with its two samples. The kit for slot 3 and the one sharing the
        // safe kit's id are both skipped.
        shows("Imported 1 kit(s), 2 pad(s) with samples")
        assertEquals(7, EngineSettingsStore(act).settings.drumsChannel)
        assertEquals(safe, kit(3))
        // The slot 2 kit's folder is gone even though the file had no slot 2 kit, so a backup
        // import replaces every kit that isn't safe.
        assertFalse(File(kits, electronic).exists())
        assertTrue(act.kitRepository.listKits().none { it.name.startsWith("Same") })
        click("<")
        rule.onNodeWithTag("kit-1").assertTextEquals("1. Funk")
        // The entry samples/4.wav became pad 4's sample.
        assertTrue(kit(1).tracks[4].hasSample)
    }

    @Test
    fun importKitFillsTheSlotPicksAnInnerKitAndSparesASafeKit() {
        // One kit that names slot 4, with a sample on pad 2. It is reused below against a safe
        // slot.
        val one = StubDocuments.file("solo.zip", zip("kits/x/kit.json" to kitJson("Solo", 4), "kits/x/samples/2.wav" to wav()))
        kitMenu(5, "Import Kit"); click("Import")
        act.answerPicker(one)
        shows("Imported 1 kit(s), 1 pad(s) with samples")
        // The kit lands in slot 5, the slot whose menu was used, not the slot 4 named in its
        // kit.json.
        rule.onNodeWithTag("kit-5").assertTextEquals("5. Solo")
        assertTrue(kit(5).tracks[2].hasSample)

        kitMenu(6, "Import Kit"); click("Import")
        // A file with two kits makes the app ask which one to take.
        act.answerPicker(StubDocuments.file("two.zip", zip("kits/p/kit.json" to kitJson("Pop", 1), "kits/q/kit.json" to kitJson("Jazz", 2))))
        shows("Import kit")
        // Picks the entry tagged import-kit-2; the test expects Jazz to land in slot 6.
        rule.onNodeWithTag("import-kit-2").performClick()
        click("Import")
        rule.onNodeWithTag("kit-6").assertTextEquals("6. Jazz")

        kitMenu(7, "Safe")
        val safe = kit(7)
        kitMenu(7, "Import Kit"); click("Import")
        act.answerPicker(one)
        // A safe slot keeps its kit when a kit is imported into it.
        assertEquals(safe, kit(7))
    }

    @Test
    fun exportForTeensyWritesEightKitFoldersAndSettings() {
        // A folder tree, opened as a real directory on the next line so the test can seed and read
        // it.
        val tree = StubDocuments.tree("teensy")
        val root = StubDocuments.folder(tree)
        // Seeds an old sample in kit1 that the export must clear.
        File(root, "kit1/samples").mkdirs()
        File(root, "kit1/samples/old.wav").writeBytes(wav())
        backupPage()
        click("Export for Teensy")
        act.answerPicker(tree)
        shows("Exported for Teensy successfully.")
        val id = kit(1).id
        // The root holds exactly kit1 to kit8 and settings.json, nothing else.
        assertEquals((1..8).map { "kit$it" } + "settings.json", root.list()!!.sorted())
        assertTrue((1..8).all { File(root, "kit$it/kit.json").isFile })
        // kit1/samples matches the slot 1 kit's sample names, so old.wav was removed.
        assertEquals(File(kits, "$id/samples").list()!!.sorted(), File(root, "kit1/samples").list()!!.sorted())
        assertArrayEquals(File(kits, "$id/kit.json").readBytes(), File(root, "kit1/kit.json").readBytes())
        assertEquals(10, JSONObject(File(root, "settings.json").readText()).getInt("drumsChannel"))
    }

    @Test
    fun loadSampleFromAPickedWav() {
        val bytes = wav(2, 300)
        rule.onNodeWithTag("edit-toggle").performClick()
        // Scrolls the pad list until pad 5's menu is composed and can be clicked.
        rule.onNodeWithTag("pad-list").performScrollToNode(hasTestTag("pad-menu-5"))
        rule.onNodeWithTag("pad-menu-5").performClick()
        click("Load sample")
        act.answerPicker(StubDocuments.file("snare.wav", bytes))
        shows("snare.wav")
        with(kit(1).tracks[5]) { assertTrue(hasSample); assertEquals("snare.wav", sampleName) }
        // The stored sample is the picked bytes, unchanged.
        assertArrayEquals(bytes, act.kitRepository.readSampleBytes(kit(1).id, 5))
    }

    @Test
    fun backupManagerRefusesBrokenFilesAndUnsafeEntries() {
        val store = EngineSettingsStore(act)
        // One kit for slot 2, plus an entry whose name climbs one folder up.
        val good = zip("kits/k/kit.json" to kitJson("Good", 2), "../evil.txt" to "x")
        val before = act.kitRepository.listKits()
        // A zip cut short can't be read; a zip without kits imports nothing, not even its settings.
        val cut = StubDocuments.file("cut.zip", good.copyOf(50))
        assertNull(BackupManager.peekKits(act, cut))
        assertNull(BackupManager.import(act, store, cut))
        val noKits = StubDocuments.file("settings.zip", zip("settings.json" to """{"drumsChannel":3}"""))
        // A readable zip with no kits makes peekKits return an empty list, not null.
        assertEquals(emptyList<Any>(), BackupManager.peekKits(act, noKits))
        assertNull(BackupManager.import(act, store, noKits))
        // The settings.json inside was not applied, so drumsChannel is still 10.
        assertEquals(10, store.settings.drumsChannel)
        // Only slots 1..8 can be targets.
        val uri = StubDocuments.file("good.zip", good)
        assertNull(BackupManager.import(act, store, uri, targetSlot = 9))
        assertNull(BackupManager.import(act, store, uri, targetSlot = 0))
        // The refused targets changed no kit.
        assertEquals(before, act.kitRepository.listKits())
        // An entry climbing out of the import folder is not written.
        assertEquals(1, BackupManager.import(act, store, uri, targetSlot = 2)!!.kitCount)
        // Checks where ../evil.txt would land if it were written from an import folder directly
        // under cacheDir.
        assertFalse(File(act.cacheDir, "evil.txt").exists())
        // Settings that aren't JSON leave the settings as they were; the kits still come in.
        val badSettings = StubDocuments.file("bad.zip", zip("kits/k/kit.json" to kitJson("Good", 2), "settings.json" to "{"))
        assertEquals(1, BackupManager.import(act, store, badSettings)!!.kitCount)
        assertEquals(10, store.settings.drumsChannel)
        // The backup_import folder under cacheDir is removed once the import ends.
        assertFalse(File(act.cacheDir, "backup_import").exists())
    }
}
