/*
 * Stores kits on disk, one directory per kit id, and keeps small state in shared preferences.
 * loadKit and saveKit are the core pair. Every copy, swap and pad operation loads the kits
 * involved, moves sample files, then writes a re-stamped kit.json through saveKit. A kit's id
 * exists only as its directory name, and each track's hasSample flag is recomputed on load from
 * whether its .wav file exists. Reading and writing bass settings share one pair of JSON helpers,
 * used both inline in kit.json and for the separate global file.
 */
package com.welnoro.drumssampler.audio

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Only these slots get bundled content, read from asset folders named factory_kit_<slot>.
 */
internal val FACTORY_KIT_SLOTS = 1..2

// Kit persistence:
//   filesDir/kits/<id>/kit.json        name, settings, per-track config, bass settings
//   filesDir/kits/<id>/samples/*.wav   sample bytes, one file per track id
//   filesDir/global_bass.json          global bass settings, outside any kit
class KitRepository(context: Context) {

    /**
     * Created at construction, so every later path under kits has a parent directory to write
     * into.
     */
    private val kitsDir = File(context.filesDir, "kits").apply { mkdirs() }

    // Small preferences: last active kit id and the factory-kits-offered flag.
    private val prefs: SharedPreferences =
        context.getSharedPreferences("drumssampler", Context.MODE_PRIVATE)

    /**
     * Taken from the application context, so the repository does not hold on to the passed context
     * for asset access.
     */
    private val assets: AssetManager = context.applicationContext.assets

    private val globalBassFile = File(context.filesDir, "global_bass.json")

    /**
     * Null until an id has been stored.
     */
    var lastActiveKitId: String?
        get() = prefs.getString("lastActiveKitId", null)
        set(value) {
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // a read right after the set already sees the new id.
            prefs.edit().putString("lastActiveKitId", value).apply()
        }

    /**
     * Directories without a readable kit.json are skipped, and an unreadable kits directory gives
     * an empty list. An unknown or missing icon name becomes NONE. Sort example: slots 3, 0 "B",
     * 1, 0 "A" come out as 1, 3, A, B.
     */
    fun listKits(): List<KitSummary> =
        (kitsDir.listFiles { f -> f.isDirectory }
            ?.mapNotNull { dir -> readKitJson(dir)?.let { dir.name to it } }
            ?.map { (id, json) ->
                KitSummary(
                    id = id,
                    name = json.getString("name"),
                    slot = json.optInt("slot", 0),
                    icon = KitIcon.entries.find { it.name == json.optString("icon") }
                        ?: KitIcon.NONE,
                    backgroundColorIndex = json.optInt("backgroundColorIndex", 0),
                    safe = json.optBoolean(
                        "safe", json.optBoolean("locked", false)) // old builds: locked=safe
                )
            }
            ?.sortedWith(
                compareBy(
                    { if (it.slot > 0) 0 else 1 },
                    { it.slot },
                    { it.name })
            ) // occupied slots first, free shelves (0) after in name order
            ?: emptyList())

    /**
     * Returns null when kit.json is missing or unparsable. Each track's hasSample comes from
     * whether samples/<trackId>.wav exists, not from the JSON.
     */
    fun loadKit(id: String): Kit? {
        val kitDir = File(kitsDir, id)
        val json = readKitJson(kitDir) ?: return null
        val tracks = buildList {
            val arr = json.getJSONArray("tracks")
            for (i in 0 until arr.length()) {
                val trackJson = arr.getJSONObject(i)
                add(trackFromJson(trackJson, sampleFile(id, trackJson.getInt("trackId")).exists()))
            }
        }
        // Fill in any missing default tracks
        val existingIds = tracks.map { it.trackId }.toSet()
        // Example: a kit.json holding only tracks 0-11 gets default tracks 12-23 appended.
        val missing = defaultTracks().filter { it.trackId !in existingIds }
        // Sorting keeps tracks in trackId order no matter how the stored and default tracks
        // interleave.
        val finalTracks = (tracks + missing).sortedBy { it.trackId }
        val kit = Kit(
            id = id,
            name = json.getString("name"),
            slot = json.optInt("slot", 0),
            masterVolumeDb = json.optDouble("masterVolumeDb", 0.0).toFloat(),
            tracks = finalTracks,
            bassSettings = jsonToBassSettings(json.optJSONObject("bassSettings")),
            reverbTime = json.optDouble("reverbTime", 0.25).toFloat(),
            reverbHfDamping = json.optDouble("reverbHfDamping", 0.75).toFloat(),
            reverbLfDamping = json.optDouble("reverbLfDamping", 0.75).toFloat(),
            icon = KitIcon.entries.find { it.name == json.optString("icon") }
                ?: KitIcon.NONE,
            backgroundColorIndex = json.optInt("backgroundColorIndex", 0),
            safe = json.optBoolean("safe", json.optBoolean("locked", false))
        )
        // Persist if missing tracks were added
        if (missing.isNotEmpty()) {
            // Loading therefore can write to disk, so the next load finds all tracks and skips
            // this step.
            saveKit(kit)
        }
        return kit
    }

    /**
     * The id is a random UUID. The kit is saved at once, so listKits sees it even before any
     * sample is added.
     */
    fun createKit(name: String, slot: Int = 0): Kit {
        val id = UUID.randomUUID().toString()
        File(kitsDir, id).mkdirs()
        File(kitsDir, "$id/samples").mkdirs()
        val kit = Kit(id = id, name = name, slot = slot, tracks = defaultTracks())
        saveKit(kit)
        return kit
    }

    // Makes sure slots 1-8 each hold a kit: a free-shelf kit named "Kit N" is moved
    // back to slot N, otherwise a new kit is created and, for factory slots, filled
    // from the bundled assets.
    fun ensureDefaultKits() {
        val existing = listKits()
        // Only slots 1 to FIXED_KIT_COUNT count as occupied; slot 0 is the free shelf.
        val occupiedSlots = existing.filter { it.slot in 1..FIXED_KIT_COUNT }.map { it.slot }.toSet()
        for (slot in 1..FIXED_KIT_COUNT) {
            if (slot in occupiedSlots) continue
            // Prefer backfilling a same-named lost kit over creating a duplicate.
            val lost = existing.find { it.slot == 0 && it.name == "Kit $slot" }
            if (lost != null) {
                // Keeps the kit's id and samples and changes only its slot. loadKit may itself
                // backfill tracks first.
                loadKit(lost.id)?.let { saveKit(it.copy(slot = slot)) }
            } else {
                val kit = createKit("Kit $slot", slot = slot)
                // If installFactoryKit fails, the blank kit just created stays in the slot.
                if (slot in FACTORY_KIT_SLOTS) installFactoryKit(kit.id, slot)
            }
        }
        // Offered once per install: factory shelves that are not safe, still named
        // "Kit N" and hold no .wav samples get the factory content.
        if (!prefs.getBoolean("factoryKitsOffered", false)) {
            for (slot in FACTORY_KIT_SLOTS) {
                // listKits is read again here because the first loop may have created or moved
                // kits. A slot with no kit is skipped.
                val shelf = listKits().find { it.slot == slot } ?: continue
                if (shelf.safe || shelf.name != "Kit $slot") continue
                // Only .wav files count, in any letter case; a missing samples directory counts as
                // having none.
                val hasSamples = File(kitsDir, "${shelf.id}/samples")
                    .listFiles { f -> f.isFile && f.extension.equals("wav", ignoreCase = true) }
                    ?.isNotEmpty() == true
                if (!hasSamples) installFactoryKit(shelf.id, slot)
            }
            prefs.edit().putBoolean("factoryKitsOffered", true).apply()
        }
    }

    // Copies the bundled factory kit's bytes into an existing kit's directory.
    private fun installFactoryKit(kitId: String, slot: Int): Boolean = try {
        val dir = "factory_kit_$slot"
        val samples = assets.list("$dir/samples") ?: emptyArray()
        samples.isNotEmpty() && assets.open("$dir/kit.json").use { it.readBytes() }.let { kitJson ->
            val target = File(kitsDir, "$kitId/samples")
            // Old samples are removed so no file from the previous kit mixes with the factory set.
            target.deleteRecursively()
            target.mkdirs()
            for (name in samples) {
                assets.open("$dir/samples/$name").use { input ->
                    File(target, name).outputStream().use { input.copyTo(it) }
                }
            }
            // The asset kit.json replaces the whole file and is written only after all samples are
            // copied.
            File(kitsDir, "$kitId/kit.json").writeBytes(kitJson)
            true
        }
    } catch (e: Exception) {
        false
    }

    // Kit copy/swap between shelves: the target keeps its own id, slot and safe flag.

    fun copyKit(sourceId: String, targetId: String) {
        // Both kits must load; otherwise nothing is touched.
        if (sourceId == targetId) return
        val source = loadKit(sourceId) ?: return
        val target = loadKit(targetId) ?: return
        val targetSamples = File(kitsDir, "$targetId/samples").apply { mkdirs() }
        // Every file in the target samples directory is removed first, so target pads the source
        // leaves empty end up without a sample.
        targetSamples.listFiles()?.forEach { it.delete() }
        // Copy the sample of each source track that has one.
        for (track in source.tracks) {
            if (track.hasSample) {
                // A sample file that vanished since loading is skipped instead of failing the
                // copy.
                val bytes = readSampleBytes(sourceId, track.trackId) ?: continue
                importSample(targetId, track.trackId, bytes)
            }
        }
        // Tracks, names, bass and reverb settings all come from the source. The hasSample flags
        // match the files just copied.
        saveKit(source.copy(id = targetId, slot = target.slot, safe = target.safe))
    }

    // Swaps the sample directories by renames: A -> .swap, B -> A, .swap -> B,
    // undoing the earlier renames if a later one fails.
    fun swapKits(idA: String, idB: String) {
        // Both kits are loaded before any rename, so a missing kit aborts with no change.
        if (idA == idB) return
        val kitA = loadKit(idA) ?: return
        val kitB = loadKit(idB) ?: return
        val dirA = File(kitsDir, "$idA/samples").apply { mkdirs() }
        val dirB = File(kitsDir, "$idB/samples").apply { mkdirs() }
        // The temp directory lives inside A's kit directory, and any leftover from an earlier swap
        // is cleared first.
        val temp = File(kitsDir, "$idA/samples.swap").apply { deleteRecursively() }
        // If this first rename fails, nothing has moved.
        if (!dirA.renameTo(temp)) return
        if (!dirB.renameTo(dirA)) {
            temp.renameTo(dirA) // put it back — nothing else touched
            return
        }
        if (!temp.renameTo(dirB)) {
            // Rolls back in reverse: B's files go back to dirB, then A's files return to dirA.
            dirA.renameTo(dirB)
            temp.renameTo(dirA)
            return
        }
        // Each kit takes the other's CONTENT but its own POSITION: A gets B's kit.json
        // re-stamped with A's id/slot/safe flag, and symmetrically.
        saveKit(kitB.copy(id = idA, slot = kitA.slot, safe = kitA.safe))
        saveKit(kitA.copy(id = idB, slot = kitB.slot, safe = kitB.safe))
    }

    /**
     * Only bassSettings is replaced. Every other field of the target, and all samples, stay as
     * they are.
     */
    fun copyBass(sourceKitId: String, targetKitId: String) {
        if (sourceKitId == targetKitId) return
        val source = loadKit(sourceKitId) ?: return
        val target = loadKit(targetKitId) ?: return
        saveKit(target.copy(bassSettings = source.bassSettings))
    }

    // Copies one pad (sample and track settings) onto another pad, possibly in another kit.
    fun copyPad(sourceKitId: String, sourceTrackId: Int, targetKitId: String, targetTrackId: Int) {
        // Copying between two different pads of the same kit is allowed; only a pad onto itself is
        // a no-op.
        if (sourceKitId == targetKitId && sourceTrackId == targetTrackId) return
        val source = loadKit(sourceKitId) ?: return
        val sourceTrack = source.tracks.find { it.trackId == sourceTrackId } ?: return
        val target = loadKit(targetKitId) ?: return
        val targetTrack = target.tracks.find { it.trackId == targetTrackId } ?: return
        // Null when the source pad has no sample or its file is gone. The target's sample is then
        // deleted, so the target pad ends up empty.
        val bytes = if (sourceTrack.hasSample) readSampleBytes(sourceKitId, sourceTrackId) else null
        if (bytes != null) {
            importSample(targetKitId, targetTrackId, bytes)
        } else {
            clearSample(targetKitId, targetTrackId)
        }
        // The flag passed is whether bytes were actually written, not the source track's
        // hasSample.
        val copied = copiedPad(sourceTrack, targetTrack, bytes != null)
        // Only the target track is replaced; the target kit's other tracks and settings are saved
        // unchanged.
        saveKit(target.copy(tracks = target.tracks.map { if (it.trackId == targetTrackId) copied else it }))
    }

    /**
     * Overwrites the whole kit.json. The id is not stored in it, because the directory name is the
     * id that listKits and loadKit use. Float values are stored as doubles.
     */
    fun saveKit(kit: Kit) {
        val dir = File(kitsDir, kit.id).apply { mkdirs() }
        val json = JSONObject().apply {
            put("name", kit.name)
            put("slot", kit.slot)
            put("masterVolumeDb", kit.masterVolumeDb.toDouble())
            put("reverbTime", kit.reverbTime.toDouble())
            put("reverbHfDamping", kit.reverbHfDamping.toDouble())
            put("reverbLfDamping", kit.reverbLfDamping.toDouble())
            put("icon", kit.icon.name)
            put("backgroundColorIndex", kit.backgroundColorIndex)
            put("safe", kit.safe)
            // Bass settings are stored inline in kit.json.
            put("bassSettings", bassSettingsToJson(kit.bassSettings))
            val tracksArr = JSONArray()
            kit.tracks.forEach { tracksArr.put(it.toJson()) }
            put("tracks", tracksArr)
        }
        File(dir, "kit.json").writeText(json.toString())
    }

    fun importSample(kitId: String, trackId: Int, bytes: ByteArray) {
        val samplesDir = File(kitsDir, "$kitId/samples").apply { mkdirs() }
        // Overwrites any existing sample for the track, with no format check. kit.json is not
        // touched, but the next loadKit sees the file and sets hasSample.
        File(samplesDir, "$trackId.wav").writeBytes(bytes)
    }

    fun clearSample(kitId: String, trackId: Int) {
        // A missing file leaves nothing to delete. The next loadKit reports hasSample false.
        sampleFile(kitId, trackId).delete()
    }

    /**
     * Null when the track has no sample file.
     */
    fun readSampleBytes(kitId: String, trackId: Int): ByteArray? =
        sampleFile(kitId, trackId).takeIf { it.exists() }?.readBytes()

    private fun sampleFile(kitId: String, trackId: Int) =
        File(kitsDir, "$kitId/samples/$trackId.wav")

    /**
     * The keys written here must match the ones jsonToBassSettings reads, or a saved field falls
     * back to its default on load.
     */
    private fun bassSettingsToJson(b: FmBassSettings) = JSONObject().apply {
        put("volumeDb", b.volumeDb.toDouble())
        put("modulatorRatio", b.modulatorRatio.toDouble())
        put("modulationIndex", b.modulationIndex.toDouble())
        put("attackMs", b.attackMs.toDouble())
        put("decayMs", b.decayMs.toDouble())
        put("sustainLevel", b.sustainLevel.toDouble())
        put("noteSustainSeconds", b.noteSustainSeconds.toDouble())
        put("releaseMs", b.releaseMs.toDouble())
        put("filterCutoffHz", b.filterCutoffHz.toDouble())
        put("filterEnvAmountOctaves", b.filterEnvAmountOctaves.toDouble())
        put("filterResonanceQ", b.filterResonanceQ.toDouble())
        put("reverbSendDb", b.reverbSendDb.toDouble())
        put("bassEqDb", b.bassEqDb.toDouble())
        put("midEqDb", b.midEqDb.toDouble())
        put("highEqDb", b.highEqDb.toDouble())
        put("lowCutEnabled", b.lowCutEnabled)
        put("lowCutHz", b.lowCutHz.toDouble())
        put("lowCutSlopeDb", b.lowCutSlopeDb)
    }

    // Each field falls back to the FmBassSettings default when it is absent or
    // when there is no bass object at all.
    private fun jsonToBassSettings(bassJson: JSONObject?): FmBassSettings {
        // The default instance supplies every fallback. For example, {"attackMs": 5} gives
        // attackMs 5 and defaults for all other fields, and a null object gives all defaults.
        val d = FmBassSettings()
        return FmBassSettings(
            volumeDb = bassJson?.optDouble("volumeDb", d.volumeDb.toDouble())?.toFloat()
                ?: d.volumeDb,
            modulatorRatio = bassJson?.optDouble("modulatorRatio", d.modulatorRatio.toDouble())?.toFloat()
                ?: d.modulatorRatio,
            modulationIndex = bassJson?.optDouble("modulationIndex", d.modulationIndex.toDouble())?.toFloat()
                ?: d.modulationIndex,
            attackMs = bassJson?.optDouble("attackMs", d.attackMs.toDouble())?.toFloat()
                ?: d.attackMs,
            decayMs = bassJson?.optDouble("decayMs", d.decayMs.toDouble())?.toFloat()
                ?: d.decayMs,
            sustainLevel = bassJson?.optDouble("sustainLevel", d.sustainLevel.toDouble())?.toFloat()
                ?: d.sustainLevel,
            noteSustainSeconds = bassJson?.optDouble("noteSustainSeconds", d.noteSustainSeconds.toDouble())?.toFloat()
                ?: d.noteSustainSeconds,
            releaseMs = bassJson?.optDouble("releaseMs", d.releaseMs.toDouble())?.toFloat()
                ?: d.releaseMs,
            filterCutoffHz = bassJson?.optDouble("filterCutoffHz", d.filterCutoffHz.toDouble())?.toFloat()
                ?: d.filterCutoffHz,
            filterEnvAmountOctaves = bassJson?.optDouble("filterEnvAmountOctaves", d.filterEnvAmountOctaves.toDouble())?.toFloat()
                ?: d.filterEnvAmountOctaves,
            filterResonanceQ = bassJson?.optDouble("filterResonanceQ", d.filterResonanceQ.toDouble())?.toFloat()
                ?: d.filterResonanceQ,
            reverbSendDb = bassJson?.optDouble("reverbSendDb", d.reverbSendDb.toDouble())?.toFloat()
                ?: d.reverbSendDb,
            bassEqDb = bassJson?.optDouble("bassEqDb", d.bassEqDb.toDouble())?.toFloat()
                ?: d.bassEqDb,
            midEqDb = bassJson?.optDouble("midEqDb", d.midEqDb.toDouble())?.toFloat()
                ?: d.midEqDb,
            highEqDb = bassJson?.optDouble("highEqDb", d.highEqDb.toDouble())?.toFloat()
                ?: d.highEqDb,
            lowCutEnabled = bassJson?.optBoolean("lowCutEnabled", d.lowCutEnabled)
                ?: d.lowCutEnabled,
            lowCutHz = bassJson?.optDouble("lowCutHz", d.lowCutHz.toDouble())?.toFloat()
                ?: d.lowCutHz,
            lowCutSlopeDb = bassJson?.optInt("lowCutSlopeDb", d.lowCutSlopeDb)
                ?: d.lowCutSlopeDb
        )
    }

    // Global bass settings, stored in filesDir/global_bass.json outside any kit directory.
    fun globalBassExists(): Boolean = globalBassFile.isFile

    /**
     * Any failure, including a missing file, gives defaults, so callers use globalBassExists to
     * tell a saved default from none.
     */
    fun loadGlobalBass(): FmBassSettings = try {
        jsonToBassSettings(JSONObject(globalBassFile.readText()))
    } catch (e: Exception) {
        FmBassSettings() // missing/corrupt -> defaults
    }

    fun saveGlobalBass(settings: FmBassSettings) {
        // Replaces the whole file with the given settings.
        globalBassFile.writeText(bassSettingsToJson(settings).toString())
    }

    // A missing or unparsable kit.json reads as no kit.
    private fun readKitJson(dir: File): JSONObject? {
        val file = File(dir, "kit.json")
        if (!file.exists()) return null
        // Only JSON parse errors are caught; an error while reading the file propagates to the
        // caller.
        return try {
            JSONObject(file.readText())
        } catch (e: JSONException) {
            null
        }
    }
}
