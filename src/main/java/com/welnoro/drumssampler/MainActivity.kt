/*
 * Runs the drum sampler as a single activity. It loads saved engine settings and kits, starts the
 * native engine at the device output rate, and routes incoming MIDI either to sample pads on the
 * drums channel or to the FM bass voice on the bass channel. Compose reads the mutableStateOf
 * fields below and calls back into private methods, which persist through KitRepository or
 * EngineSettingsStore and push the change to NativeEngine. Every kit change goes through
 * activateKit, which reloads the engine's samples, bass and reverb. A 500 ms coroutine loop
 * handles auto exit and idle revert to kit 1, and the backup launchers pass context from launch to
 * result through the pending fields.
 */
package com.welnoro.drumssampler

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.OrientationEventListener
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.welnoro.drumssampler.audio.BackupManager
import com.welnoro.drumssampler.audio.EngineSettings
import com.welnoro.drumssampler.audio.EngineSettingsStore
import com.welnoro.drumssampler.audio.FmBassSettings
import com.welnoro.drumssampler.audio.ImportPrompt
import com.welnoro.drumssampler.audio.Kit
import com.welnoro.drumssampler.audio.KitIcon
import com.welnoro.drumssampler.audio.KIT_SWITCH_TRACK_ID
import com.welnoro.drumssampler.audio.KIT_SWITCH_VELOCITIES
import com.welnoro.drumssampler.audio.KitRepository
import com.welnoro.drumssampler.audio.KitTrack
import com.welnoro.drumssampler.audio.MUTE_DB
import com.welnoro.drumssampler.audio.NativeEngine
import com.welnoro.drumssampler.audio.PADS_PER_KIT
import com.welnoro.drumssampler.audio.ScreenOrientationMode
import com.welnoro.drumssampler.audio.SoundSource
import com.welnoro.drumssampler.midi.MidiController
import com.welnoro.drumssampler.system.DrumsSamplerService
import com.welnoro.drumssampler.system.HeadphoneDndController
import com.welnoro.drumssampler.ui.DrumsSamplerScreen
import com.welnoro.drumssampler.ui.oledDarkColorScheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.ceil

/**
 * MIDI controller number for channel volume; only this controller, arriving on the bass channel,
 * drives the bass-zone mute in the raw-message callback.
 */
private const val CP33_ZONE_VOLUME_CC = 7

/**
 * Labels the high nibble of a status byte for the debug line, so a status of 0xB3 arrives as 0xB0
 * and reads "CC"; any nibble not listed, such as 0xF0, prints as two-digit hex.
 */
private fun midiCommandName(command: Int): String = when (command) {
    0x90 -> "Note On"
    0x80 -> "Note Off"
    0xB0 -> "CC"
    0xD0 -> "Chan AT"
    0xA0 -> "Poly AT"
    0xC0 -> "Program"
    0xE0 -> "Pitch Bend"
    else -> String.format("0x%02X", command)
}

/** Sends every FM bass parameter to the engine. */
internal fun pushFmSettingsToEngine(bass: FmBassSettings) {
    // There is one setter per field, so a single call switches the engine's FM voice between
    // global and per-kit bass settings; a new FmBassSettings field needs its own line here or the
    // engine keeps its old value.
    NativeEngine.nativeSetFmModulatorRatio(bass.modulatorRatio)
    NativeEngine.nativeSetFmModulationIndex(bass.modulationIndex)
    NativeEngine.nativeSetFmAttackMs(bass.attackMs)
    NativeEngine.nativeSetFmDecayMs(bass.decayMs)
    NativeEngine.nativeSetFmSustainLevel(bass.sustainLevel)
    NativeEngine.nativeSetFmNoteSustainSeconds(bass.noteSustainSeconds)
    NativeEngine.nativeSetFmReleaseMs(bass.releaseMs)
    NativeEngine.nativeSetFmFilterCutoffHz(bass.filterCutoffHz)
    NativeEngine.nativeSetFmFilterEnvAmountOctaves(bass.filterEnvAmountOctaves)
    NativeEngine.nativeSetFmFilterResonanceQ(bass.filterResonanceQ)
}

/**
 * The lateinit fields are assigned in onCreate, and the MIDI callbacks, the polling loop and the
 * UI lambdas all read and write the same state declared here.
 */
class MainActivity : ComponentActivity() {
    /**
     * Built in onCreate with three callbacks: note-on, note-off, and one that sees every raw
     * message.
     */
    private lateinit var midiController: MidiController
    internal lateinit var kitRepository: KitRepository
    private lateinit var engineSettingsStore: EngineSettingsStore
    // Target slot when the import was started for a specific kit.
    // null = normal import; non-null = import into a specific kit slot.
    private var pendingImportIntoSlot: Int? = null
    // Picked import file waiting for confirmImport.
    private var pendingImportUri: Uri? = null
    /**
     * Started in onCreate and stopped in both exitApp and onDestroy.
     */
    private lateinit var dndController: HeadphoneDndController
    // Set when a single kit is exported; null means "export all"
    private var pendingExportKitId: String? = null
    /**
     * Set only in AUTO orientation mode; onPause and onResume disable and re-enable it, and
     * applyScreenOrientation drops it whenever the mode is applied again.
     */
    private var autoOrientationListener: OrientationEventListener? = null

    // --- Observable state read by the Compose UI ---
    private var activeKit by mutableStateOf<Kit?>(null)
    /**
     * Debug readout of the last MIDI event; note callbacks write it directly, and all other
     * messages go through midiCommandName.
     */
    private var lastMidiDebug by mutableStateOf<String?>(null)
    /**
     * Written together with connectedMidiDevices in handleMidiStatus after every connect or
     * disconnect.
     */
    private var midiConnectionStatus by mutableStateOf<String?>(null)
    private var connectedMidiDevices by mutableStateOf<List<String>>(emptyList())
    /**
     * Re-checked in onCreate and on every onResume, since access is granted in system settings
     * while the app is in the background.
     */
    private var notificationPolicyGranted by mutableStateOf(false)
    /**
     * Keyed by track id, with -200 used for bass notes; the count changes on every hit, including
     * repeated hits of the same pad.
     */
    private val padHitCounters = mutableStateMapOf<Int, Int>()
    /**
     * Bumped after an import; the listKits lambda reads it, so Compose queries the repository
     * again.
     */
    private var kitListVersion by mutableStateOf(0)
    private var engineSettings by mutableStateOf(EngineSettings())
    private var globalBassSettings by mutableStateOf(FmBassSettings())
    /**
     * While true, the next note-on on any channel is stored in midiLearnedNote and learning ends;
     * that note is still played normally.
     */
    private var midiLearnActive by mutableStateOf(false)
    private var midiLearnedNote by mutableStateOf<Int?>(null)
    /**
     * Blocks bass note-ons only; both the manual button and the bass-zone fader change it through
     * updateBassMuted.
     */
    private var bassMuted by mutableStateOf(false)
    // True once the idle revert has fired; cleared by the next MIDI message.
    private var midiIdleResetDone = false
    // Last time any MIDI message was received; used for idle reset.
    private var lastMidiActivityMillis = System.currentTimeMillis()
    private var editMode by mutableStateOf(false)
    // Backup export/import status shown in the UI.
    private var backupStatus by mutableStateOf<String?>(null)
    /**
     * Non-null while the UI shows an import confirmation or the kit picker; confirmImport and
     * cancelImport both clear it.
     */
    private var importPrompt by mutableStateOf<ImportPrompt?>(null)

    // Bass mute state last applied from the CP33 fader; null until the next
    // fader message is read.
    private var cp33FaderMuted: Boolean? = null

    /**
     * A missing key counts as 0, so the first hit stores 1.
     */
    private fun markPadHit(id: Int) {
        padHitCounters[id] = (padHitCounters[id] ?: 0) + 1
    }

    /**
     * Launchers are field initializers because registerForActivityResult must run before the
     * activity is started. The single-kit id is taken and cleared before the cancel check, so a
     * cancelled kit export cannot narrow the next full backup; a null id list goes to
     * BackupManager as a full export.
     */
    private val exportBackupLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        val kitIds = pendingExportKitId?.let { listOf(it) }
        pendingExportKitId = null
        if (uri == null) return@registerForActivityResult
        val ok = BackupManager.export(this, engineSettingsStore, uri, kitIds)
        reportBackupResult(if (ok) "Exported successfully." else "Export failed.")
    }

    /**
     * Writes the message to the status field that the UI keeps showing, and also shows it briefly
     * as a toast.
     */
    private fun reportBackupResult(message: String) {
        backupStatus = message
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Import happens in two steps: the result only peeks at the file and parks its URI, and
     * confirmImport performs the actual import, either right away for a single kit into a chosen
     * slot or after the user answers importPrompt.
     */
    private val importBackupLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult

        val peeked = BackupManager.peekKits(this, uri)
        // The target slot is taken and cleared before the file is validated, so a rejected file
        // does not carry the slot over to the next import.
        val slot = pendingImportIntoSlot
        pendingImportIntoSlot = null

        // An unreadable or empty file parks nothing and shows no prompt.
        if (peeked == null || peeked.isEmpty()) {
            reportBackupResult("Import failed - not a valid kit or backup file.")
            return@registerForActivityResult
        }

        if (slot != null) {
            // Import into a specific slot: park the URI and either import the
            // single kit directly or show the inner-kit picker (multi-kit zip).
            pendingImportUri = uri
            // A file with one kit imports straight into the slot with no prompt, passing that
            // entry's Int key as the source.
            if (peeked.size == 1) {
                confirmImport(slot, peeked[0].first)
            } else {
                // Several kits: the entries are sorted by their Int key for the picker, which then
                // calls confirmImport with the chosen key.
                importPrompt = ImportPrompt(peeked.size, null, peeked.sortedWith(SortedByFirstComparator()), slot)
            }
            return@registerForActivityResult
        }

        // Normal full import: park the URI and ask for confirmation.
        pendingImportUri = uri
        // Full import: the prompt gets the entry count, plus the second value of the entry when
        // the file holds exactly one.
        importPrompt = ImportPrompt(peeked.size, peeked.singleOrNull()?.second)
    }

    /**
     * Picks a folder instead of a file; the outcome is written only to backupStatus, with no
     * toast.
     */
    private val exportTeensyLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        if (treeUri == null) return@registerForActivityResult
        backupStatus = if (BackupManager.exportForTeensy(this, engineSettingsStore, treeUri)) {
            "Exported for Teensy successfully."
        } else {
            "Teensy export failed."
        }
    }

    /**
     * Clears the parked URI and the prompt before importing, so a repeated confirm or a later
     * cancel does nothing. A null targetSlot means a full import; sourceSlot is the Int key of one
     * entry as returned by peekKits.
     */
    private fun confirmImport(targetSlot: Int?, sourceSlot: Int? = null) {
        val uri = pendingImportUri
        pendingImportUri = null
        importPrompt = null
        if (uri == null) return
        val summary = BackupManager.import(this, engineSettingsStore, uri, targetSlot, sourceSlot)
        if (summary == null) {
            reportBackupResult("Import failed - not a valid kit or backup file.")
            return
        }
        // The import was given engineSettingsStore and can replace settings as well as kits, so
        // both are read again before the result is reported.
        reloadAfterImport()
        reportBackupResult("Imported ${summary.kitCount} kit(s), ${summary.samplePadCount} pad(s) with samples")
    }

    private fun cancelImport() {
        pendingImportUri = null
        importPrompt = null
    }

    /**
     * Sets the slot that the import result callback consumes; both zip and generic binary MIME
     * types are offered in the picker.
     */
    private fun importIntoKit(slot: Int) {
        pendingImportIntoSlot = slot
        importBackupLauncher.launch(arrayOf("application/zip", "application/octet-stream"))
    }

    /**
     * An id not found in the list falls back to the name "Kit".
     */
    private fun exportKit(kitId: String) {
        val kitName = kitRepository.listKits().find { it.id == kitId }?.name ?: "Kit"
        // Sanitize the name so it is safe as a filename
        val fileName = kitName.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".zip"
        pendingExportKitId = kitId
        exportBackupLauncher.launch(fileName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before anything else and may open a system settings screen on top of the activity.
        requestIgnoreBatteryOptimizations()

        // The runtime notification permission exists only from Android 13; the result is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        dndController = HeadphoneDndController(this)
        dndController.start()
        // Read after the controller starts, for the first render.
        notificationPolicyGranted = isNotificationPolicyGranted()

        kitRepository = KitRepository(this)
        globalBassSettings = kitRepository.loadGlobalBass()
        engineSettingsStore = EngineSettingsStore(this)
        // Settings must be loaded before the engine setters below and before the MIDI callbacks
        // compare channels against them.
        engineSettings = engineSettingsStore.settings
        applyScreenOrientation(engineSettings.screenOrientation)
        applyUsbAutoLaunchSetting(engineSettings.usbAutoLaunchEnabled)

        // Use the device's native output sample rate to avoid resampling artifacts.
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // The property can be missing or non-numeric, and either case falls back to 48000.
        val nativeSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            ?.toIntOrNull() ?: 48000
        // Must come before the engine setters below and before loadInitialKit loads any samples.
        NativeEngine.nativeInit(nativeSampleRate)
        NativeEngine.nativeSetVelocityCurveExponent(engineSettings.dynamicRange.exponent)
        // The ordinal is sent as the depth, so NONE is 0 and HARD is 3.
        NativeEngine.nativeSetDynamicEqDepth(engineSettings.dynamicEq.ordinal)
        NativeEngine.nativeSetHeadroomDb(engineSettings.headroomDb)

        midiController = MidiController(
            this,
            { note, velocity, channel ->
                var contextDebug = "Note ON  ch=$channel note=$note vel=$velocity"

                // Learning captures the note whatever its channel, and playback continues below.
                if (midiLearnActive) {
                    midiLearnedNote = note
                    midiLearnActive = false
                }
                if (channel == engineSettings.drumsChannel) {
                    // The track at index 23 doubles as the kit-switch pad when
                    // kit switching is enabled: its velocity picks the kit.
                    val kitSwitchNote = activeKit?.tracks?.getOrNull(KIT_SWITCH_TRACK_ID)?.midiNote
                    // With kit switching off, or with no kit-switch track, this note plays as an
                    // ordinary pad.
                    if (engineSettings.kitSwitchEnabled && kitSwitchNote != null && note == kitSwitchNote) {
                        // The pad does not sound; only the debug line records the switch, and only
                        // when a kit was found.
                        val kitName = switchKitByVelocity(velocity)
                        if (kitName != null) {
                            contextDebug += " -> switch to $kitName"
                        }
                    } else {
                        // The counter bumps for the first track with this note, even without a
                        // sample; only SAMPLE tracks with a loaded sample are played below.
                        activeKit?.tracks?.firstOrNull { it.midiNote == note }?.let { markPadHit(it.trackId) }
                        activeKit?.tracks?.let { tracks ->
                            val hit = tracks.firstOrNull {
                                it.midiNote == note && it.soundSource == SoundSource.SAMPLE
                            }
                            // FM pads on the drums channel stay silent from MIDI; triggerPad can
                            // still play them from the UI.
                            if (hit != null && hit.hasSample) {
                                NativeEngine.nativeNoteOn(
                                    hit.trackId, hit.trackId, hit.midiNote, velocity,
                                    hit.volumeDb, hit.reverbSendDb,
                                    hit.bassEqDb, hit.midEqDb, hit.highEqDb,
                                    hit.pitchSemitones, hit.chokeGroup,
                                    engineSettings.chokeFadeoutMs,
                                    engineSettings.chokeSustainMs,
                                    false, // useFmSynth
                                    hit.effectiveLowCutHz, hit.lowCutSlopeDb, hit.effectivePan,
                                    hit.effectiveStereoMode, hit.monoGain
                                )
                            }
                        }
                    }
                } else if (channel == engineSettings.bassChannel) {
                    // Bass note-on: routed to the FM bass voice, not the sampler.
                    markPadHit(-200)
                    // Hits are counted and logged even while the bass is muted; only the engine
                    // call is skipped.
                    val bass = effectiveBassSettings()
                    if (!bassMuted) {
                        NativeEngine.nativeNoteOn(
                            -200, -200, note, velocity,
                            bass.volumeDb, bass.reverbSendDb,
                            bass.bassEqDb, bass.midEqDb, bass.highEqDb,
                            0, 0, // pitch=0, no choke
                            engineSettings.chokeFadeoutMs,
                            engineSettings.chokeSustainMs,
                            true, // useFmSynth
                            bass.effectiveLowCutHz,
                            bass.lowCutSlopeDb,
                            0.0f, 0, 1.0f
                        )
                    }
                }
                lastMidiDebug = contextDebug
            },
            { note, channel ->
                lastMidiDebug = "Note OFF ch=$channel note=$note"
                if (channel == engineSettings.drumsChannel) {
                    // The note-off goes to the first track with that note, whatever its sound
                    // source.
                    activeKit?.tracks?.firstOrNull { it.midiNote == note }?.let { track ->
                        NativeEngine.nativeNoteOff(track.trackId, note)
                    }
                } else if (channel == engineSettings.bassChannel) {
                    // Bass note-offs are sent even while muted, so a voice started before the mute
                    // still gets its release.
                    NativeEngine.nativeNoteOff(-200, note)
                }
            },
            { status, data1, data2 ->
                lastMidiActivityMillis = System.currentTimeMillis()
                midiIdleResetDone = false
                val command = status and 0xF0
                // Example: status 0xB1 gives command 0xB0 and channel 2, which matches the default
                // bass channel.
                val midiChannel = (status and 0x0F) + 1
                if (command == 0x90 || command == 0x80) {
                    // handled by note callbacks
                } else {
                    lastMidiDebug = "${midiCommandName(command)} ch=$midiChannel d1=$data1 d2=$data2"
                }

                // CP33 bass-zone automation: the fader (CC7) on the bass
                // channel, compared with the calibrated threshold, decides
                // the bass mute. When toggled off, bass stays under the
                // manual mute button only.
                if (engineSettings.cp33BassZoneEnabled &&
                    command == 0xB0 &&
                    midiChannel == engineSettings.bassChannel &&
                    data1 == CP33_ZONE_VOLUME_CC
                ) {
                    // The threshold is ceil(percent * 127 / 100), but at least 1: the default 10%
                    // gives 13, so values 13 to 127 mute the bass and 0 to 12 unmute it; 0% gives
                    // 1, and 100% gives 127.
                    val faderMuted = data2 >= cp33ZoneThresholdCc()
                    // Acting only when the fader crosses the threshold leaves the manual mute
                    // button in force until the fader moves to the other side.
                    if (faderMuted != cp33FaderMuted) {
                        cp33FaderMuted = faderMuted
                        updateBassMuted(faderMuted)
                    }
                }
            }
        )
        // A newly added device is connected and reports its status; for a removed device the
        // status is refreshed only when disconnect returns true.
        midiController.registerDeviceCallback(
            { device ->
                midiController.connect(device) { status -> handleMidiStatus(status) }
            },
            { device ->
                if (midiController.disconnect(device.id)) {
                    handleMidiStatus(midiController.statusSummary())
                }
            }
        )
        // Later changes are synced in updateEngineSettings.
        midiController.ignoreDoubleNotes = engineSettings.ignoreDoubleNotes
        // Connects devices that are already attached; onNewIntent retries the same way.
        attemptMidiAutoReconnect()

        // The loop runs in lifecycleScope, so it is cancelled with the activity; each 500 ms tick
        // checks auto exit first, then idle revert.
        lifecycleScope.launch {
            var idleStartMillis: Long? = null
            while (true) {
                delay(500)
                // Auto exit after the configured minutes with neither a MIDI
                // connection nor external power.
                val minutes = engineSettings.autoExitMinutes
                if (minutes > 0) {
                    val idle = !midiController.isConnected && !isPowerConnected()
                    if (idle) {
                        if (idleStartMillis == null) idleStartMillis = System.currentTimeMillis()
                        if (System.currentTimeMillis() - (idleStartMillis!!) >= minutes.toLong() * 60_000L) {
                            // exitApp kills the process; the return only ends the coroutine.
                            exitApp()
                            return@launch
                        }
                    } else {
                        idleStartMillis = null
                    }
                } else {
                    idleStartMillis = null
                }
                // Idle reset: revert to kit 1 after configured seconds of no MIDI activity.
                val resetSeconds = engineSettings.kitIdleRevertSeconds
                // Example: 30 seconds reverts once 30000 ms have passed since the last message;
                // the done flag keeps it to one revert until the next message clears it.
                if (resetSeconds > 0 && !midiIdleResetDone) {
                    val idleMs = System.currentTimeMillis() - lastMidiActivityMillis
                    if (idleMs >= resetSeconds.toLong() * 1_000L) {
                        midiIdleResetDone = true
                        // If slot 1 has no kit, or that kit is already active, the revert is only
                        // marked done.
                        val kit1 = kitRepository.listKits().firstOrNull { it.slot == 1 }
                        if (kit1 != null && kit1.id != activeKit?.id) {
                            // Voices keep ringing across the revert.
                            activateKit(kit1.id, stopActiveVoices = false)
                        }
                    }
                }
            }
        }

        // Runs after the MIDI controller and the loop are in place; the UI renders nothing until
        // this sets activeKit.
        loadInitialKit()

        setContent {
            // Every state field read inside this block recomposes the screen when it changes.
            MaterialTheme(colorScheme = oledDarkColorScheme) {
                // Nothing is shown until a kit is active.
                activeKit?.let { kit ->
                    DrumsSamplerScreen(
                        kit = kit,
                        isMidiAvailable = midiController.isAvailable,
                        midiDebugInfo = lastMidiDebug,
                        midiConnectionStatus = midiConnectionStatus,
                        connectedMidiDevices = connectedMidiDevices,
                        padHitCounters = padHitCounters,
                        midiLearnedNote = midiLearnedNote,
                        onStartMidiLearn = { midiLearnActive = true },
                        onStopMidiLearn = { midiLearnActive = false },
                        onClearMidiLearned = { midiLearnedNote = null },
                        onTriggerPad = { track -> triggerPad(track) },
                        onLoadSample = { track, bytes, name -> loadSampleForTrack(track, bytes, name) },
                        onClearSample = { track -> clearSampleForTrack(track) },
                        onUpdateTrack = { track -> updateTrack(track) },
                        onSetMasterVolume = { db -> setMasterVolume(db) },
                        bassSettings = effectiveBassSettings(),
                        onUpdateBassSettings = { bass -> updateBassSettings(bass) },
                        onUpdateKitReverb = { time, hf, lf -> updateKitReverbSettings(time, hf, lf) },
                        editMode = editMode,
                        onToggleEditMode = { editMode = !editMode },
                        bassMuted = bassMuted,
                        onToggleBassMute = { updateBassMuted(!bassMuted) },
                        engineSettings = engineSettings,
                        onUpdateEngineSettings = { settings -> updateEngineSettings(settings) },
                        listKits = {
                            // Read kitListVersion so this refreshes after an import
                            kitListVersion
                            kitRepository.listKits()
                        },
                        onSelectKit = { kitId -> activateKit(kitId) },
                        onUpdateKitMeta = { kitId, newName, newIcon, bgIndex -> updateKitMeta(kitId, newName, newIcon, bgIndex) },
                        onCopyKit = { srcId, tgtId -> copyKit(srcId, tgtId) },
                        onSwapKits = { aId, bId -> swapKits(aId, bId) },
                        onExportKit = { kitId -> exportKit(kitId) },
                        onImportIntoKit = { slot -> importIntoKit(slot) },
                        onSetKitSafe = { kitId, safe -> setKitSafe(kitId, safe) },
                        loadKitById = { kitId -> kitRepository.loadKit(kitId)?.tracks ?: emptyList() },
                        onCopyPad = { srcKitId, srcPadId, tgtKitId, tgtPadId -> copyPad(srcKitId, srcPadId, tgtKitId, tgtPadId) },
                        onCopyBass = { srcKitId, tgtKitId -> copyBass(srcKitId, tgtKitId) },
                        onAnalyzeSample = { padId -> analyzeTrackSample(padId) },
                        isNotificationPolicyGranted = notificationPolicyGranted,
                        onOpenNotificationPolicySettings = { openNotificationPolicySettings() },
                        onExitApp = { exitApp() },
                        backupStatus = backupStatus,
                        onExportBackup = { pendingExportKitId = null; exportBackupLauncher.launch("drumssampler-backup.zip") },
                        importPrompt = importPrompt,
                        onConfirmImport = { slot, src -> confirmImport(slot, src) },
                        onCancelImport = { cancelImport() },
                        onImportBackup = { importBackupLauncher.launch(arrayOf("application/zip", "application/octet-stream")) },
                        onExportForTeensy = { exportTeensyLauncher.launch(null) },
                    )
                }
            }
        }
    }

    /** Ensures the default kits exist and activates the last active kit, or the first one. */
    private fun loadInitialKit() {
        // Precondition: listKits must return at least one kit after this call, because first()
        // throws on an empty list.
        kitRepository.ensureDefaultKits()
        val kits = kitRepository.listKits()
        val lastKitId = kitRepository.lastActiveKitId
        // A stored id that no longer matches any kit falls back to the first kit listed.
        val startingKitId = if (lastKitId != null && kits.any { it.id == lastKitId }) {
            lastKitId
        } else {
            kits.first().id
        }
        activateKit(startingKitId)
    }

    /** Re-applies settings and reloads the kit bank after an import. */
    private fun reloadAfterImport() {
        // Repeats onCreate's settings setup without nativeInit, then picks the starting kit as
        // loadInitialKit does; kitListVersion is bumped last so the kit list refreshes.
        engineSettings = engineSettingsStore.settings
        applyScreenOrientation(engineSettings.screenOrientation)
        globalBassSettings = kitRepository.loadGlobalBass()
        NativeEngine.nativeSetVelocityCurveExponent(engineSettings.dynamicRange.exponent)
        NativeEngine.nativeSetDynamicEqDepth(engineSettings.dynamicEq.ordinal)
        NativeEngine.nativeSetHeadroomDb(engineSettings.headroomDb)
        applyUsbAutoLaunchSetting(engineSettings.usbAutoLaunchEnabled)
        kitRepository.ensureDefaultKits()
        val kits = kitRepository.listKits()
        val lastKitId = kitRepository.lastActiveKitId
        val startingKitId = if (lastKitId != null && kits.any { it.id == lastKitId }) lastKitId else kits.first().id
        activateKit(startingKitId)
        kitListVersion++
    }

    /** Loads a kit's samples and settings into the engine and makes it active. */
    private fun activateKit(kitId: String, stopActiveVoices: Boolean = true) {
        // An unknown id returns before touching the engine, so the current kit keeps playing.
        val kit = kitRepository.loadKit(kitId) ?: return
        if (stopActiveVoices) NativeEngine.nativeAllNotesOff()
        // Every pad slot is unloaded first, so pads that are empty in the new kit do not keep the
        // previous kit's samples.
        for (i in 0 until PADS_PER_KIT) NativeEngine.nativeUnloadSample(i)
        // Load every sample that has been assigned in this kit
        kit.tracks.forEach { track ->
            if (track.hasSample) {
                // A sample whose bytes cannot be read is skipped, and its track still reports
                // hasSample.
                kitRepository.readSampleBytes(kit.id, track.trackId)?.let { bytes ->
                    NativeEngine.nativeLoadSample(track.trackId, bytes)
                }
            }
        }
        NativeEngine.nativeSetMasterVolumeDb(kit.masterVolumeDb)
        // The first kit activated with global bass on seeds the stored global bass with its own
        // settings.
        if (engineSettings.globalBassEnabled) {
            // Initialize global bass from this kit on first migration
            if (!kitRepository.globalBassExists()) {
                val initial = kit.bassSettings
                globalBassSettings = initial
                kitRepository.saveGlobalBass(initial)
            }
        }
        // The same choice that effectiveBassSettings makes, so the engine and the UI agree.
        pushFmSettingsToEngine(if (engineSettings.globalBassEnabled) globalBassSettings else kit.bassSettings)
        pushReverbCharacterToEngine(kit)
        // Stored so the next launch, and reloadAfterImport, start on this kit.
        kitRepository.lastActiveKitId = kitId
        // Set last, so the UI switches only after the engine holds the new samples, bass and
        // reverb.
        activeKit = kit
    }

    /** CP33 bass-zone threshold as the CC value the message must reach. */
    private fun cp33ZoneThresholdCc(): Int =
        ceil(engineSettings.cp33ZoneThresholdPercent * 127.0 / 100.0).toInt().coerceAtLeast(1)

    /**
     * A UI tap always uses velocity 110; unlike the MIDI drums path, FM pads play here without a
     * sample.
     */
    private fun triggerPad(track: KitTrack) {
        val isFm = track.soundSource == SoundSource.FM_BASS
        if (!track.hasSample && !isFm) return
        NativeEngine.nativeNoteOn(
            track.trackId, track.trackId, track.midiNote, 110,
            track.volumeDb, track.reverbSendDb,
            track.bassEqDb, track.midEqDb, track.highEqDb,
            track.pitchSemitones, track.chokeGroup,
            engineSettings.chokeFadeoutMs, engineSettings.chokeSustainMs,
            isFm,
            track.effectiveLowCutHz, track.lowCutSlopeDb, track.effectivePan,
            track.effectiveStereoMode, track.monoGain
        )
    }

    /**
     * Each check compares against the still-current engineSettings, so the assignment at the end
     * must stay last; only values that changed are pushed.
     */
    private fun updateEngineSettings(updated: EngineSettings) {
        if (updated.dynamicRange != engineSettings.dynamicRange) {
            NativeEngine.nativeSetVelocityCurveExponent(updated.dynamicRange.exponent)
        }
        if (updated.dynamicEq != engineSettings.dynamicEq) {
            NativeEngine.nativeSetDynamicEqDepth(updated.dynamicEq.ordinal)
        }
        if (updated.headroomDb != engineSettings.headroomDb) {
            NativeEngine.nativeSetHeadroomDb(updated.headroomDb)
        }
        if (updated.usbAutoLaunchEnabled != engineSettings.usbAutoLaunchEnabled) {
            applyUsbAutoLaunchSetting(updated.usbAutoLaunchEnabled)
        }
        if (updated.ignoreDoubleNotes != engineSettings.ignoreDoubleNotes) {
            midiController.ignoreDoubleNotes = updated.ignoreDoubleNotes
        }
        if (updated.screenOrientation != engineSettings.screenOrientation) {
            applyScreenOrientation(updated.screenOrientation)
        }
        if (updated.globalBassEnabled != engineSettings.globalBassEnabled) {
            // Turning global bass on for the first time seeds it from the active kit, or from
            // defaults when no kit is active.
            if (updated.globalBassEnabled) {
                // Initialize global bass from current kit on first enable
                if (!kitRepository.globalBassExists()) {
                    val initial = activeKit?.bassSettings ?: FmBassSettings()
                    globalBassSettings = initial
                    kitRepository.saveGlobalBass(initial)
                }
                pushFmSettingsToEngine(globalBassSettings)
            } else {
                // Turning it off points the engine back at the kit's bass; the stored global
                // settings stay for the next time it is turned on.
                pushFmSettingsToEngine(activeKit?.bassSettings ?: FmBassSettings())
            }
        }
        // Toggling bass-zone automation re-arms the edge detector so the
        // current fader position is read fresh instead of assumed.
        if (updated.cp33BassZoneEnabled != engineSettings.cp33BassZoneEnabled) {
            // Clearing the last fader state means the next fader message applies its side even if
            // it matches the old one.
            cp33FaderMuted = null
        }
        // Saved first, then published to Compose.
        engineSettingsStore.settings = updated
        engineSettings = updated
    }

    /** Enables or disables the alias that launches the app when a USB device is attached. */
    private fun applyUsbAutoLaunchSetting(enabled: Boolean) {
        val component = ComponentName(this, "com.welnoro.drumssampler.UsbAttachAlias")
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        packageManager.setComponentEnabledSetting(
            component,
            if (enabled) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            },
            PackageManager.DONT_KILL_APP,
        )
    }

    private fun applyScreenOrientation(mode: ScreenOrientationMode) {
        // The old listener is disabled first, so at most one sensor listener drives the
        // orientation.
        autoOrientationListener?.disable()
        autoOrientationListener = null
        when (mode) {
            ScreenOrientationMode.PORTRAIT ->
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ScreenOrientationMode.UPSIDE_DOWN ->
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            ScreenOrientationMode.AUTO -> {
                // Start from portrait unless one of the two portrait
                // orientations is already requested.
                if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT &&
                    requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                autoOrientationListener = ScreenOrientationListener(this).also { it.enable() }
            }
        }
    }

    private fun isPowerConnected(): Boolean {
        // With a null receiver, registerReceiver returns the last sticky battery intent without
        // registering anything; a null intent counts as unplugged.
        val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        return plugged != 0  // 0 = unplugged; 1=AC, 2=USB, 4=wireless, 8=dock
    }

    /**
     * The teardown happens here step by step, because the process is killed right after the task
     * finishes.
     */
    private fun exitApp() {
        dndController.stop()
        midiController.disconnectAll()
        NativeEngine.nativeShutdown()
        stopService(Intent(this, DrumsSamplerService::class.java))
        finishAndRemoveTask()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun loadSampleForTrack(track: KitTrack, bytes: ByteArray, fileName: String?) {
        // With no active kit, nothing is stored or loaded.
        val kit = activeKit ?: return
        // The bytes are stored before the engine loads them; if the engine rejects them, the track
        // record stays unchanged.
        kitRepository.importSample(kit.id, track.trackId, bytes)
        // Analysis index 0 is clamped to stereo kind 1..2 and index 1 to gain 1.0..2.0; for
        // example, [0.0, 2.5] stores kind 1 and gain 2.0.
        if (NativeEngine.nativeLoadSample(track.trackId, bytes)) {
            // Analyze the bytes just loaded for the stereo kind and mono gain.
            val stereo = NativeEngine.nativeAnalyzeSample(bytes)
            // A new sample starts from neutral send, EQ, pitch, pan and stereo mode.
            updateTrack(
                track.copy(
                    hasSample = true,
                    sampleName = fileName,
                    reverbSendDb = MUTE_DB,
                    bassEqDb = 0.0f,
                    midEqDb = 0.0f,
                    highEqDb = 0.0f,
                    pitchSemitones = 0,
                    lowCutEnabled = false,
                    pan = 0,
                    stereoMode = 0,
                    stereoKind = stereo[0].toInt().coerceIn(1, 2),
                    monoGain = stereo[1].coerceIn(1.0f, 2.0f),
                )
            )
        }
    }

    /**
     * Analyzes a pad's stored sample off the main thread and stores the result
     * if the kit is still active and the pad's stereo kind is still unknown.
     */
    private fun analyzeTrackSample(trackId: Int) {
        // The kit id is captured before suspending, so the result can be matched against whichever
        // kit is active afterwards.
        val kitId = activeKit?.id ?: return
        lifecycleScope.launch {
            // The file read and the analysis run on the Default dispatcher; null means no stored
            // bytes, and the work ends quietly.
            val stereo = withContext(Dispatchers.Default) {
                analyzeTrackSampleBytes(this@MainActivity, kitId, trackId)
            } ?: return@launch
            // activeKit is read again after the suspension, because the kit or its tracks may have
            // changed in the meantime.
            val kit = activeKit ?: return@launch
            if (kit.id != kitId) return@launch // kit switched mid-analysis
            val current = kit.tracks.firstOrNull { it.trackId == trackId } ?: return@launch
            // Only a stereo kind of 0 (unknown) is filled in, so a cleared pad or one analyzed on
            // load is left as it is.
            if (current.hasSample && current.stereoKind == 0) {
                updateTrack(
                    current.copy(
                        stereoKind = stereo[0].toInt().coerceIn(1, 2),
                        monoGain = stereo[1].coerceIn(1.0f, 2.0f),
                    )
                )
            }
        }
    }

    private fun clearSampleForTrack(track: KitTrack) {
        val kit = activeKit ?: return
        kitRepository.clearSample(kit.id, track.trackId)
        NativeEngine.nativeUnloadSample(track.trackId)
        // The stereo fields return to unknown kind 0 and gain 1, so a later sample gets analyzed
        // again.
        updateTrack(track.copy(hasSample = false, sampleName = null, stereoMode = 0, stereoKind = 0, monoGain = 1f))
    }

    /**
     * Used by the bass note-on path and the UI, so both play and show the same settings.
     */
    private fun effectiveBassSettings(): FmBassSettings =
        if (engineSettings.globalBassEnabled) globalBassSettings
        else activeKit?.bassSettings ?: FmBassSettings()

    private fun updateBassSettings(bass: FmBassSettings) {
        // Global mode saves to the global store and leaves the kit untouched; per-kit mode needs
        // an active kit, or the change is dropped, engine included.
        if (engineSettings.globalBassEnabled) {
            pushFmSettingsToEngine(bass)
            globalBassSettings = bass
            kitRepository.saveGlobalBass(bass)
        } else {
            val kit = activeKit ?: return
            pushFmSettingsToEngine(bass)
            val updated = kit.copy(bassSettings = bass)
            kitRepository.saveKit(updated)
            activeKit = updated
        }
    }

    /**
     * Muting cuts sounding bass voices at once; unmuting restarts nothing and only lets new notes
     * through.
     */
    private fun updateBassMuted(muted: Boolean) {
        bassMuted = muted
        if (muted) {
            NativeEngine.nativeKillVoicesForTrack(-200)
        }
    }

    /**
     * Reverb character is stored per kit, so activateKit and the reverb editor both push it from a
     * Kit.
     */
    private fun pushReverbCharacterToEngine(kit: Kit) {
        NativeEngine.nativeSetReverbTime(kit.reverbTime)
        NativeEngine.nativeSetReverbHfDamping(kit.reverbHfDamping)
        NativeEngine.nativeSetReverbLfDamping(kit.reverbLfDamping)
    }

    private fun updateKitReverbSettings(time: Float, hf: Float, lf: Float) {
        val kit = activeKit ?: return
        val updated = kit.copy(reverbTime = time, reverbHfDamping = hf, reverbLfDamping = lf)
        pushReverbCharacterToEngine(updated)
        kitRepository.saveKit(updated)
        activeKit = updated
    }

    /**
     * The engine is not called here: volume, EQ, pan and similar values travel with each note-on,
     * so edits apply from the next hit. An unmatched trackId still saves the kit, unchanged.
     */
    private fun updateTrack(track: KitTrack) {
        val kit = activeKit ?: return
        val updatedTracks = kit.tracks.map { if (it.trackId == track.trackId) track else it }
        val updatedKit = kit.copy(tracks = updatedTracks)
        kitRepository.saveKit(updatedKit)
        activeKit = updatedKit
    }

    /**
     * Applied to the engine at once, then saved with the kit.
     */
    private fun setMasterVolume(db: Float) {
        val kit = activeKit ?: return
        NativeEngine.nativeSetMasterVolumeDb(db)
        val updatedKit = kit.copy(masterVolumeDb = db)
        kitRepository.saveKit(updatedKit)
        activeKit = updatedKit
    }

    private fun updateKitMeta(kitId: String, newName: String, newIcon: KitIcon, bgIndex: Int) {
        // activeKit is non-null here because its id matched; editing it in memory keeps the UI
        // current, while other kits are loaded, changed and saved, and unknown ids are ignored.
        if (kitId == activeKit?.id) {
            val current = activeKit!!
            val updated = current.copy(name = newName, icon = newIcon, backgroundColorIndex = bgIndex)
            kitRepository.saveKit(updated)
            activeKit = updated
        } else {
            kitRepository.loadKit(kitId)?.let { kit ->
                kitRepository.saveKit(kit.copy(name = newName, icon = newIcon, backgroundColorIndex = bgIndex))
            }
        }
    }

    private fun setKitSafe(kitId: String, safe: Boolean) {
        // Same pattern as updateKitMeta: the active kit is changed in memory, others are loaded
        // and saved.
        if (kitId == activeKit?.id) {
            val current = activeKit!!
            val updated = current.copy(safe = safe)
            kitRepository.saveKit(updated)
            activeKit = updated
        } else {
            kitRepository.loadKit(kitId)?.let { kit -> kitRepository.saveKit(kit.copy(safe = safe)) }
        }
    }

    private fun copyBass(sourceKitId: String, targetKitId: String) {
        kitRepository.copyBass(sourceKitId, targetKitId)
    }

    private fun copyPad(sourceKitId: String, sourcePadId: Int, targetKitId: String, targetPadId: Int) {
        kitRepository.copyPad(sourceKitId, sourcePadId, targetKitId, targetPadId)
        // Only a change to the active kit needs a reload; voices keep ringing.
        if (targetKitId == activeKit?.id) {
            activateKit(targetKitId, stopActiveVoices = false)
        }
    }

    private fun swapKits(aId: String, bId: String) {
        kitRepository.swapKits(aId, bId)
        val currentId = activeKit?.id ?: return
        // Reloads, stopping voices, only when the active kit took part in the swap.
        if (currentId == aId || currentId == bId) activateKit(currentId)
    }

    private fun copyKit(sourceId: String, targetId: String) {
        kitRepository.copyKit(sourceId, targetId)
        // Overwriting the active kit reloads it and stops voices.
        if (targetId == activeKit?.id) activateKit(targetId)
    }

    /**
     * Switches to the kit in the slot of the nearest kit-switch velocity.
     * Returns the kit name, or null if there is no such kit.
     */
    private fun switchKitByVelocity(velocity: Int): String? {
        // Picks the index whose velocity is closest; on a tie, minByOrNull keeps the first index,
        // and an empty table returns null.
        val slotIndex = KIT_SWITCH_VELOCITIES.indices.minByOrNull { abs(velocity - KIT_SWITCH_VELOCITIES[it]) }
            ?: return null
        // Index 0 maps to slot 1, index 1 to slot 2, and so on.
        val slot = slotIndex + 1
        val target = kitRepository.listKits().firstOrNull { it.slot == slot } ?: return null
        // Voices keep ringing, so a hit that switches the kit does not cut notes already playing.
        activateKit(target.id, stopActiveVoices = false)
        return target.name
    }

    override fun onPause() {
        // The sensor stays off while the activity is not visible.
        autoOrientationListener?.disable()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        autoOrientationListener?.enable()
        // Picks up a grant made in system settings while the activity was paused.
        notificationPolicyGranted = isNotificationPolicyGranted()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent to the running activity retries connecting to attached MIDI devices.
        attemptMidiAutoReconnect()
    }

    override fun onDestroy() {
        dndController.stop()
        // The same teardown as exitApp, without the task removal and the process kill.
        midiController.disconnectAll()
        NativeEngine.nativeShutdown()
        super.onDestroy()
    }

    private fun attemptMidiAutoReconnect() {
        midiController.connectAll { status -> handleMidiStatus(status) }
    }

    /** Applies a MIDI connection update to the UI and foreground service. */
    private fun handleMidiStatus(status: String) {
        // Every connect or disconnect goes through here, so the status text, device list,
        // screen-on flag and service stay in step.
        midiConnectionStatus = status
        connectedMidiDevices = midiController.connectedDeviceNames()
        updateKeepAwake(midiController.isConnected)
    }

    private fun updateKeepAwake(connected: Boolean) {
        // While any MIDI device is connected, the screen stays on and the foreground service runs;
        // both are dropped when the last one goes.
        if (connected) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            ContextCompat.startForegroundService(this, Intent(this, DrumsSamplerService::class.java))
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            stopService(Intent(this, DrumsSamplerService::class.java))
        }
    }

    // --- Notification Policy (Zen mode) ---

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    /**
     * Read by the UI to decide whether to offer the settings shortcut.
     */
    private fun isNotificationPolicyGranted(): Boolean =
        getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted

    private fun openNotificationPolicySettings() {
        startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
    }

    private fun requestIgnoreBatteryOptimizations() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Asks only when the app is not already exempt; devices without that settings screen skip
        // it silently.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                startActivity(Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + packageName)
                ))
            } catch (e: ActivityNotFoundException) { /* no settings screen to open */ }
        }
    }
}
