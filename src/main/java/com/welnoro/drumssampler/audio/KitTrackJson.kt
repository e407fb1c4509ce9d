/*
 * Converts a KitTrack to and from org.json objects. toJson writes every field except hasSample,
 * and writes sampleName only when it is set. trackFromJson reads those keys back with the same
 * defaults as KitTrack, clamps the pan, stereo and gain fields, and takes hasSample from the
 * caller. A missing name or MIDI note falls back to the defaultTracks entry at the same index.
 */
package com.welnoro.drumssampler.audio

import org.json.JSONObject

/** JSON (de)serialization helpers for [KitTrack], kept out of the data class itself. */

internal fun KitTrack.toJson(): JSONObject = JSONObject().apply {
    put("trackId", trackId)
    put("name", name)
    put("midiNote", midiNote)
    // Float fields are widened to Double so that JSONObject's double overload stores them as
    // numbers.
    put("volumeDb", volumeDb.toDouble())
    put("chokeGroup", chokeGroup)
    // The enum is stored by name. When reading, an unknown or absent name loads as SAMPLE.
    put("soundSource", soundSource.name)
    put("reverbSendDb", reverbSendDb.toDouble())
    put("bassEqDb", bassEqDb.toDouble())
    put("midEqDb", midEqDb.toDouble())
    put("highEqDb", highEqDb.toDouble())
    put("pitchSemitones", pitchSemitones)
    put("lowCutEnabled", lowCutEnabled)
    put("lowCutHz", lowCutHz.toDouble())
    put("lowCutSlopeDb", lowCutSlopeDb)
    put("pan", pan)
    put("stereoMode", stereoMode)
    put("stereoKind", stereoKind)
    put("monoGain", monoGain.toDouble())
    // The key is left out when sampleName is null, and the reader turns an absent key back into
    // null.
    if (sampleName != null) put("sampleName", sampleName)
}

internal fun trackFromJson(t: JSONObject, hasSample: Boolean): KitTrack {
    // getInt throws a JSONException if trackId is missing or not numeric, so the whole track fails
    // to load.
    val id = t.getInt("trackId")
    // The result is null when the id lies outside defaultTracks. For example, id 40 would then be
    // named "Pad 41" with MIDI note 0.
    val default = defaultTracks().getOrNull(id)
    // Out-of-range stored values are clamped rather than rejected: pan 9 becomes 5, stereoKind 3
    // becomes 2, and monoGain 0.5 becomes 1.
    return KitTrack(
        trackId        = id,
        name           = t.optString("name", default?.name ?: "Pad ${id + 1}"),
        midiNote       = t.optInt("midiNote", default?.midiNote ?: 0),
        volumeDb       = t.optDouble("volumeDb", 0.0).toFloat(),
        chokeGroup     = t.optInt("chokeGroup", 0),
        hasSample      = hasSample,
        sampleName     = if (t.has("sampleName")) t.getString("sampleName") else null,
        soundSource    = SoundSource.entries.firstOrNull { it.name == t.optString("soundSource") }
            ?: SoundSource.SAMPLE,
        reverbSendDb   = t.optDouble("reverbSendDb", MUTE_DB.toDouble()).toFloat(),
        bassEqDb       = t.optDouble("bassEqDb", 0.0).toFloat(),
        midEqDb        = t.optDouble("midEqDb", 0.0).toFloat(),
        highEqDb       = t.optDouble("highEqDb", 0.0).toFloat(),
        pitchSemitones = t.optInt("pitchSemitones", 0),
        lowCutEnabled  = t.optBoolean("lowCutEnabled", false),
        lowCutHz       = t.optDouble("lowCutHz", 50.0).toFloat(),
        lowCutSlopeDb  = t.optInt("lowCutSlopeDb", 12),
        pan            = t.optInt("pan", 0).coerceIn(-5, 5),
        stereoMode     = t.optInt("stereoMode", 0).coerceIn(0, 2),
        stereoKind     = t.optInt("stereoKind", 0).coerceIn(0, 2),
        monoGain       = t.optDouble("monoGain", 1.0).toFloat().coerceIn(1f, 2f)
    )
}

/**
 * Copies [source]'s settings onto the pad identity of [target] (`trackId`, `name`,
 * `midiNote`). The sample name is carried over only when [sampleCopied] is true.
 */
internal fun copiedPad(source: KitTrack, target: KitTrack, sampleCopied: Boolean): KitTrack =
    source.copy(
        trackId = target.trackId,
        name = target.name,
        midiNote = target.midiNote,
        hasSample = sampleCopied,
        sampleName = if (sampleCopied) source.sampleName else null
    )
