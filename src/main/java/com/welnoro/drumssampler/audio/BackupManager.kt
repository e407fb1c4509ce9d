package com.welnoro.drumssampler.audio

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Exports/imports the kit library (the `kits` directory) and engine
 * settings as a single zip file.
 */
object BackupManager {

    /**
     * With kitIds null, this writes the full library plus settings and the global bass file; with
     * kitIds set, it writes only those kit folders, chosen by the first path segment under kits.
     * Returns false only when the output stream can't be opened.
     */
    fun export(context: Context, engineSettingsStore: EngineSettingsStore, uri: Uri, kitIds: List<String>? = null): Boolean {
        val kitsDir = File(context.filesDir, "kits")
        context.contentResolver.openOutputStream(uri)?.use { output ->
            ZipOutputStream(output).use { zip ->
                kitsDir.walkTopDown()
                    .filter { it.isFile }
                    .filter { kitIds == null || kitIds.contains(it.relativeTo(kitsDir).path.substringBefore(File.separatorChar)) }
                    .forEach { file ->
                        val entryName = "kits/" +
                            file.relativeTo(kitsDir).path.replace(File.separatorChar, '/')
                        zip.putNextEntry(ZipEntry(entryName))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                if (kitIds == null) {
                    zip.putNextEntry(ZipEntry("settings.json"))
                    zip.write(settingsToJson(engineSettingsStore.settings).toString().toByteArray())
                    zip.closeEntry()
                    val bassFile = File(context.filesDir, "global_bass.json")
                    if (bassFile.isFile) {
                        zip.putNextEntry(ZipEntry("global_bass.json"))
                        bassFile.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
            }
        } ?: return false
        return true
    }

    /**
     * Lists the kits contained in [uri] as (slot, name) pairs. Returns null if the
     * file isn't a readable zip. Only slots 1..8 are listed.
     */
    fun peekKits(context: Context, uri: Uri): List<Pair<Int, String>>? {
        // Null means the backup couldn't be read; a readable zip with no slotted kits gives an
        // empty list.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        return try {
            input.use { stream ->
                ZipInputStream(stream).use { zip ->
                    val result = mutableListOf<Pair<Int, String>>()
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val parts = entry.name.split('/')
                        // Only entries shaped like kits/<dir>/kit.json qualify; deeper or
                        // shallower paths are ignored.
                        if (!entry.isDirectory && parts.size == 3 &&
                            parts[0] == "kits" && parts[2] == "kit.json") {
                            try {
                                // readBytes stops at the end of the current entry, so one kit.json
                                // is read at a time.
                                val json = JSONObject(String(zip.readBytes()))
                                val slot = json.optInt("slot", 0)
                                if (slot in 1..FIXED_KIT_COUNT) result += slot to json.optString("name", "Kit $slot")
                            } catch (_: Exception) {}
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                    result
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Imports kits from the [uri] backup into the user's library. If [targetSlot]
     * is null: every non-safe kit in the user's library is removed, then each
     * incoming kit is copied in unless a safe-zone kit already holds its name or
     * its slot; settings are applied as well. If [targetSlot] is set: the kit whose
     * slot is [sourceSlot] (or the first kit with a slot in 1..8) is placed into
     * that interactive slot, replacing whatever is there (except a safe-zone kit,
     * in which case nothing is imported). Returns an [ImportSummary], or null if
     * the backup couldn't be read.
     */
    fun import(
        context: Context,
        engineSettingsStore: EngineSettingsStore,
        uri: Uri,
        targetSlot: Int? = null,
        sourceSlot: Int? = null,
    ): ImportSummary? {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // Cleared first so files left by an earlier import can't mix into this one.
        val tempDir = File(context.cacheDir, "backup_import").apply {
            deleteRecursively()
            mkdirs()
        }
        var foundKits = false
        try {
            input.use { stream ->
                ZipInputStream(stream).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            val target = File(tempDir, entry.name)
                            // Guard against zip-slip path traversal.
                            if (target.canonicalPath.startsWith(tempDir.canonicalPath + File.separator)) {
                                target.parentFile?.mkdirs()
                                target.outputStream().use { zip.copyTo(it) }
                            }
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
            }
            // Set only once every entry has been extracted; an exception partway through counts as
            // an unreadable backup.
            foundKits = true
        } catch (_: Exception) {
            // An unreadable archive falls through to the cleanup below.
        }
        val importedKitsDir = File(tempDir, "kits")
        // A readable zip with no kits folder returns null before the library is touched.
        if (!foundKits || !importedKitsDir.isDirectory) {
            tempDir.deleteRecursively()
            return null
        }

        val kitsDir = File(context.filesDir, "kits").apply { mkdirs() }
        val summary = (if (targetSlot != null) {
            importOneKit(kitsDir, importedKitsDir, targetSlot, sourceSlot)
        } else {
            importAllKits(kitsDir, importedKitsDir, tempDir, engineSettingsStore)
        }) ?: run {
            tempDir.deleteRecursively()
            return null
        }
        // The global bass file is restored whenever no sourceSlot was given, including a
        // targetSlot import without one.
        if (sourceSlot == null) {
            // Bring the backup's global fallback back along with the kits.
            val importedBass = File(tempDir, "global_bass.json")
            if (importedBass.isFile) importedBass.copyTo(File(context.filesDir, "global_bass.json"), overwrite = true)
        }
        tempDir.deleteRecursively()
        return summary
    }

    /**
     * Counts only .wav files directly inside samples, ignoring case.
     */
    private fun countSamples(kitDir: File): Int =
        File(kitDir, "samples")
            .listFiles { f -> f.isFile && f.extension.equals("wav", ignoreCase = true) }
            ?.size ?: 0

    /**
     * Restores the whole library: every non-safe local kit is removed, then each
     * incoming kit is copied in unless a safe local kit already holds its name or
     * its slot.
     */
    private fun importAllKits(
        kitsDir: File,
        importedKitsDir: File,
        tempDir: File,
        engineSettingsStore: EngineSettingsStore,
    ): ImportSummary {
        // A safe kit must survive any import untouched; an interactive kit yields its slot.
        val localSafe = kitsDir.listFiles { f -> f.isDirectory }
            ?.filter { readKitSafeAndSlot(it)?.first == true }
            .orEmpty()
        val safeNames = localSafe.map { it.name }.toSet()
        // Slot 0 means "no slot", so unslotted safe kits block only by name.
        val safeSlots = localSafe.mapNotNull { readKitSafeAndSlot(it)?.second }.filter { it > 0 }.toSet()

        // Removes every entry not named by a safe kit, including loose files in the kits
        // directory.
        kitsDir.listFiles()?.forEach { if (it.name !in safeNames) it.deleteRecursively() }

        var restored = 0
        var samples = 0
        importedKitsDir.listFiles { f -> f.isDirectory }?.forEach { kitDir ->
            val slot = readKitSafeAndSlot(kitDir)?.second ?: 0
            // Skip kits clashing with a safe kit's name or slot; everything else is adopted.
            if (kitDir.name in safeNames || (slot > 0 && slot in safeSlots)) return@forEach
            kitDir.copyRecursively(File(kitsDir, kitDir.name), overwrite = true)
            restored += 1
            samples += countSamples(kitDir)
        }

        // Settings ride along with the whole library, not a single-slot restore.
        val settingsFile = File(tempDir, "settings.json")
        if (settingsFile.isFile) {
            // A settings file that isn't JSON, or a settings object that can't be built, leaves the
            // engine settings as they were.
            try { jsonToSettings(JSONObject(settingsFile.readText())) } catch (_: JSONException) { null }
                ?.let { engineSettingsStore.settings = it }
        }
        return ImportSummary(restored, samples)
    }

    private fun importOneKit(
        kitsDir: File,
        importedKitsDir: File,
        targetSlot: Int,
        sourceSlot: Int?,
    ): ImportSummary? {
        // Only interactive slots 1..8 can be targets.
        if (targetSlot !in 1..FIXED_KIT_COUNT) return null
        // The kit to restore: the one backed up from [sourceSlot] if given, else
        // the first kit with a slot in 1..8.
        val sourceDir = importedKitsDir.listFiles { f -> f.isDirectory }?.firstOrNull { dir ->
            val s = readKitSafeAndSlot(dir)?.second
            // An explicit sourceSlot is matched exactly, even outside 1..8.
            if (sourceSlot != null) s == sourceSlot else s != null && s in 1..FIXED_KIT_COUNT
        } ?: return null
        val existing = kitsDir.listFiles { f -> f.isDirectory }
            ?.firstOrNull { readKitSafeAndSlot(it)?.second == targetSlot }
        // An existing kit in the target slot keeps its directory name; otherwise the kit gets a
        // new random one.
        val targetDir = existing ?: File(kitsDir, UUID.randomUUID().toString())
        // A safe-zone kit in the target slot is untouchable — skip rather than overwrite.
        val (existingSafe, _) = readKitSafeAndSlot(targetDir) ?: (false to 0)
        if (existingSafe) return null

        val json = try {
            JSONObject(File(sourceDir, "kit.json").readText())
        } catch (_: Exception) { return null }
        // The restored kit always lands as an interactive kit in the target slot, whatever its
        // flags were in the backup.
        json.put("slot", targetSlot)
        json.put("safe", false)
        json.remove("locked")

        // Only the samples folder is cleared, so stale samples from a replaced kit don't linger;
        // other files already in a reused kit directory stay.
        File(targetDir, "samples").deleteRecursively()
        targetDir.mkdirs()
        val samplesDir = File(sourceDir, "samples")
        if (samplesDir.isDirectory) samplesDir.copyRecursively(File(targetDir, "samples"), overwrite = true)
        File(targetDir, "kit.json").writeText(json.toString())
        return ImportSummary(1, countSamples(targetDir))
    }

    /** Reads whether a kit directory is safe-zone (and its slot), tolerating the legacy "locked" key. */
    private fun readKitSafeAndSlot(kitDir: File): Pair<Boolean, Int>? {
        val json = File(kitDir, "kit.json")
        if (!json.isFile) return null
        return try {
            val obj = JSONObject(json.readText())
            Pair(
                obj.optBoolean("safe", obj.optBoolean("locked", false)),
                obj.optInt("slot", 0),
            )
        } catch (_: JSONException) { null }
    }

    /**
     * Exports the current library for the Teensy sampler: a `kit1`…`kit8` folder
     * per configured slot (slot = folder number), each holding `kit.json` plus a
     * flat `samples/` directory, with `settings.json` at the tree root. Kits without
     * a 1..8 slot are skipped. Writes into the user-picked directory tree via the
     * Storage Access Framework.
     */
    fun exportForTeensy(context: Context, engineSettingsStore: EngineSettingsStore, treeUri: Uri): Boolean {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return false
        val kitsDir = File(context.filesDir, "kits")
        val kitDirs = kitsDir.listFiles { f -> f.isDirectory } ?: return false
        kitDirs.forEach { kitDir ->
            val json = File(kitDir, "kit.json")
            if (!json.isFile) return@forEach
            val slot = try {
                JSONObject(json.readText()).optInt("slot", 0)
            } catch (_: JSONException) { return@forEach }
            if (slot !in 1..FIXED_KIT_COUNT) return@forEach

            // When two local kits share a slot, the one listed later replaces the earlier one's
            // folder.
            val slotDir = createFreshDir(root, "kit$slot") ?: return@forEach
            writeDocFile(context, slotDir, "kit.json", "application/json", json.readBytes())
            // Only plain files are copied, so the samples folder stays flat. A kit without a
            // samples directory still gets its kit.json.
            val samples = File(kitDir, "samples").listFiles { f -> f.isFile }
                ?: return@forEach
            // No samples folder is created for a kit with no sample files.
            if (samples.isNotEmpty()) {
                val samplesDir = createFreshDir(slotDir, "samples") ?: return@forEach
                samples.forEach { sample ->
                    writeDocFile(context, samplesDir, sample.name, "audio/wav", sample.readBytes())
                }
            }
        }
        writeDocFile(context, root, "settings.json", "application/json",
            settingsToJson(engineSettingsStore.settings).toString().toByteArray())
        return true
    }

    /** Deletes any existing `name` entry under [parent], then creates a fresh directory. */
    private fun createFreshDir(parent: DocumentFile, name: String): DocumentFile? {
        // Removing the old entry first keeps contents from a previous export out of the new
        // folder.
        parent.findFile(name)?.delete()
        return parent.createDirectory(name)
    }

    /** Overwrites a file under [dir] via the SAF, replacing any existing file of the same name. */
    private fun writeDocFile(context: Context, dir: DocumentFile, name: String, mime: String, bytes: ByteArray) {
        // Deleting first gives a full overwrite rather than a second file next to the old one.
        dir.findFile(name)?.delete()
        val file = dir.createFile(mime, name) ?: return
        context.contentResolver.openOutputStream(file.uri)?.use { it.write(bytes) }
    }

    private fun settingsToJson(s: EngineSettings) = JSONObject().apply {
        put("dynamicRange", s.dynamicRange.name)
        put("dynamicEq", s.dynamicEq.name)
        put("headroomDb", s.headroomDb.toDouble())
        put("chokeFadeoutMs", s.chokeFadeoutMs)
        put("chokeSustainMs", s.chokeSustainMs)
        put("drumsChannel", s.drumsChannel)
        put("bassChannel", s.bassChannel)
        put("midiDiagnosticsEnabled", s.midiDiagnosticsEnabled)
        put("usbAutoLaunchEnabled", s.usbAutoLaunchEnabled)
        put("kitSwitchEnabled", s.kitSwitchEnabled)
        put("kitIdleRevertSeconds", s.kitIdleRevertSeconds)
        put("cp33BassZoneEnabled", s.cp33BassZoneEnabled)
        put("cp33ZoneThresholdPercent", s.cp33ZoneThresholdPercent)
        put("ignoreDoubleNotes", s.ignoreDoubleNotes)
        put("globalBassEnabled", s.globalBassEnabled)
        put("autoExitMinutes", s.autoExitMinutes)
        put("screenOrientation", s.screenOrientation.name)
    }

    /**
     * kitSwitchEnabled, kitIdleRevertSeconds and globalBassEnabled are never read from the backup;
     * they are always reset to fixed values.
     */
    private fun jsonToSettings(j: JSONObject) = try {
        fun String.toDynamicRangeOrDefault() = DynamicRange.entries.find { it.name == this } ?: DynamicRange.MEDIUM
        fun String.toDynamicEqOrDefault() = DynamicEq.entries.find { it.name == this } ?: DynamicEq.NONE
        // Unknown enum names fall back to MEDIUM, NONE and AUTO. headroomDb is clamped to -6..0,
        // so 3.5 becomes 0 and -9 becomes -6. drumsChannel falls back to the legacy "midiChannel"
        // key, then to 10.
        EngineSettings(
            dynamicRange = j.optString("dynamicRange").toDynamicRangeOrDefault(),
            dynamicEq = j.optString("dynamicEq").toDynamicEqOrDefault(),
            headroomDb = j.optDouble("headroomDb", 0.0).toFloat().coerceIn(-6f, 0f),
            chokeFadeoutMs = j.optInt("chokeFadeoutMs", 250),
            chokeSustainMs = j.optInt("chokeSustainMs", 250),
            drumsChannel = j.optInt("drumsChannel", j.optInt("midiChannel", 10)),
            bassChannel = j.optInt("bassChannel", 2),
            midiDiagnosticsEnabled = j.optBoolean("midiDiagnosticsEnabled", false),
            usbAutoLaunchEnabled = j.optBoolean("usbAutoLaunchEnabled", false),
            kitSwitchEnabled = false,
            kitIdleRevertSeconds = 0,
            cp33BassZoneEnabled = j.optBoolean("cp33BassZoneEnabled", false),
            cp33ZoneThresholdPercent = j.optInt("cp33ZoneThresholdPercent", 10),
            ignoreDoubleNotes = j.optBoolean("ignoreDoubleNotes", false),
            globalBassEnabled = true,
            autoExitMinutes = j.optInt("autoExitMinutes", 0),
            screenOrientation = j.optString("screenOrientation")
                .let { raw -> ScreenOrientationMode.entries.find { it.name == raw } ?: ScreenOrientationMode.AUTO },
        )
    } catch (_: Exception) {
        // Null leaves the current settings unchanged on import.
        null
    }
}
