package com.welnoro.drumssampler.midi

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.Looper

/**
 * Listens to external MIDI hardware - drum pads, keyboards - and reports
 * note-on/note-off events through the given callbacks.
 * Opens the device, parses the byte stream, and hands the results to the
 * caller.
 *
 * USB MIDI peripherals may need an asynchronous permission prompt before they
 * can be opened, and any device can vanish at any time. Every open device and
 * every open still in flight is tracked by its device id so teardown can be
 * done from a single place.
 */
class MidiController(
    private val context: Context,
    private val onNoteOn: (note: Int, velocity: Int, channel: Int) -> Unit,
    private val onNoteOff: (note: Int, channel: Int) -> Unit,
    private val onAnyMessage: (status: Int, data1: Int, data2: Int) -> Unit =
        { _, _, _ -> },
) {
    /** Guards [connections] and [pending]. */
    private val lock = Any()

    /** Null when MIDI isn't supported on this device. */
    private val midiManager: MidiManager? =
        context.getSystemService(Context.MIDI_SERVICE) as? MidiManager

    // Keyed by device id. Entries exist only for devices with at least one output port open.
    private val connections = HashMap<Int, Connection>()

    /**
     * Device ids with an [MidiManager.openDevice] call in flight but not yet
     * resolved. Tracked separately from [connections] since a pending open has
     * no map entry until the moment it succeeds.
     */
    private val pending = HashSet<Int>()

    /**
     * When enabled, identical note events (same status, note number and
     * velocity) arriving within a 1 ms window are treated as a single stroke.
     */
    var ignoreDoubleNotes = false
    val isAvailable get() = midiManager != null
    val isConnected: Boolean get() = synchronized(lock) { connections.isNotEmpty() }

    /** Display names of everything currently open. */
    fun connectedDeviceNames(): List<String> = synchronized(lock) {
        connections.values.map { it.name }
    }

    fun statusSummary(): String {
        val names = connectedDeviceNames()
        return if (names.isEmpty()) "No MIDI hardware connected"
        else "Listening to: ${names.joinToString(", ")}"
    }

    /**
     * Enumerates every MIDI device Android can see, regardless of type -
     * including virtual devices, which [isHardware] filters out before any
     * connection attempt.
     */
    fun listDevices(): List<MidiDeviceInfo> = midiManager?.devices?.toList() ?: emptyList()

    /**
     * Observes devices coming and going while the app is running, with the
     * callbacks delivered on the main thread. This does not connect or
     * disconnect anything itself.
     */
    fun registerDeviceCallback(onDeviceAdded: (MidiDeviceInfo) -> Unit,
                               onDeviceRemoved: (MidiDeviceInfo) -> Unit = {}) {
        // Does nothing when MIDI is unsupported.
        midiManager?.registerDeviceCallback(
            object : MidiManager.DeviceCallback() {
                override fun onDeviceAdded(info: MidiDeviceInfo) = onDeviceAdded.invoke(info)
                override fun onDeviceRemoved(info: MidiDeviceInfo) = onDeviceRemoved.invoke(info)
            },
            Handler(Looper.getMainLooper()),
        )
    }

    /** Convenience: opens every device [isHardware] accepts, skipping already-connected ones. */
    fun connectAll(onStatus: (String) -> Unit = {}) {
        listDevices().forEach { connect(it, onStatus) }
    }

    /**
     * Opens [info] and subscribes every one of its output ports for MIDI in.
     * [onStatus] is called with a short human-readable message at each step -
     * the caller decides how to surface it (Toast, status line, etc.) so this
     * class itself has no UI dependency beyond the callbacks it's given.
     *
     * A no-op if [info] isn't a hardware source, has no output ports, or is
     * already open/in-flight.
     * Opening a USB peripheral may show a system permission prompt first;
     * [onStatus] will be called from [MidiManager.openDevice]'s own callback
     * thread - which isn't guaranteed to be the main thread - when that
     * prompt resolves.
     */
    fun connect(info: MidiDeviceInfo, onStatus: (String) -> Unit = {}) {
        if (!isHardware(info) || info.outputPortCount == 0) return

        val deviceId = info.id
        synchronized(lock) {
            if (deviceId in connections) return
            // A second connect for the same device id while the first is waiting on its prompt
            // returns here.
            if (!pending.add(deviceId)) return  // already opening
        }

        val name = deviceName(info)
        onStatus("Opening $name - watch for a USB permission prompt...")

        midiManager?.openDevice(info, { device ->
            if (device == null) {
                synchronized(lock) { pending.remove(deviceId) }
                onStatus("Failed to open $name - permission denied, or device no longer available")
                return@openDevice
            }

            // Re-check before committing - disconnectAll(), or this same device
            // being disconnected directly via disconnect(), can land here first
            // while openDevice() was still waiting on its permission prompt.
            val stillWanted = synchronized(lock) { deviceId in pending }
            // The device was cancelled while the permission prompt was up. It is closed here
            // before any port is opened, so nothing is left registered.
            if (!stillWanted) {
                device.close()
                return@openDevice
            }

            val ports = info.ports
                .filter { it.type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT }
                .mapNotNull { portInfo ->
                    device.openOutputPort(portInfo.portNumber)?.also {
                        // Every port of every device feeds the one shared receiver.
                        it.connect(receiver)
                    }
                }

            // Only a device with at least one open port gets a connections entry. Otherwise it is
            // released right away.
            if (ports.isEmpty()) {
                synchronized(lock) { pending.remove(deviceId) }
                device.close()
                onStatus("$name opened but none of its MIDI output ports could be opened")
                return@openDevice
            }

            // Committed only if still pending, so a disconnect that landed after the check above
            // closes the device here instead of leaving it open.
            val connection = Connection(device, ports, name)
            val committed = synchronized(lock) {
                pending.remove(deviceId).also { if (it) connections[deviceId] = connection }
            }
            if (!committed) {
                closeConnection(connection)
                return@openDevice
            }
            // The summary is built after the lock is released, and it includes the device just
            // added.
            onStatus(statusSummary())
        }, null)
    }

    /**
     * Disconnects a single device by its [MidiDeviceInfo.getId] and cancels any
     * open still in flight for it. Returns true if it was open.
     */
    fun disconnect(deviceId: Int): Boolean {
        val connection: Connection?
        synchronized(lock) {
            pending.remove(deviceId)
            connection = connections.remove(deviceId)
        }
        // A device that was only pending returns false. Its in-flight callback will close the
        // device once it sees that the id is gone from pending.
        if (connection == null) return false
        closeConnection(connection)
        return true
    }

    /**
     * Disconnects everything - open connections, and any device open currently
     * stuck waiting on its permission prompt - then clears the duplicate-note
     * history.
     */
    fun disconnectAll() {
        val toClose: List<Connection>
        synchronized(lock) {
            pending.clear()
            toClose = connections.values.toList()
            connections.clear()
        }
        // Closing happens outside the lock, so slow or failing device calls never block the
        // connection lock.
        toClose.forEach(::closeConnection)
        synchronized(dedupLock) { lastNoteEventNanos.clear() }
    }

    private fun closeConnection(connection: Connection) {
        // Each port gets its own try, so one failure still lets the rest of the ports and the
        // device be closed.
        connection.ports.forEach {
            try {
                it.disconnect(receiver)
                it.close()
            } catch (_: Exception) {
                // The device (or its port objects) may already be gone out
                // from under us - nothing actionable here.
            }
        }
        try {
            connection.device.close()
        } catch (_: Exception) { }
    }

    private class Connection(
        val device: MidiDevice,
        val ports: List<MidiOutputPort>,
        val name: String)

    /** Dedupes identical note events arriving within [DUPLICATE_NOTE_WINDOW_NANOS]. */
    private fun isDuplicateNoteEvent(command: Int,
                                     note: Int,
                                     velocity: Int,
                                     timestamp: Long): Boolean {
        // Pack status, note and velocity into a single key
        val identity = (command shl 16) or (note shl 8) or velocity
        /**
         * A zero timestamp falls back to the local clock, so the same key can be compared across
         * two time sources.
         */
        val eventTime = if (timestamp > 0) timestamp else System.nanoTime()
        synchronized(dedupLock) {
            // The newest time is always stored, even for a duplicate. This means a steady stream
            // spaced under 1 ms apart keeps suppressing every event after the first. For example,
            // status 0x99, note 0x24 and velocity 0x64 give the key 0x992464.
            val previous = lastNoteEventNanos.put(identity, eventTime)
            if (previous != null) {
                val elapsed = eventTime - previous
                // A negative elapsed time, from an out-of-order timestamp, is never treated as a
                // duplicate. For example, 5_000_000 followed by 5_400_000 gives 400_000, which is
                // under 1_000_000 and so counts as a duplicate.
                if (elapsed in 0L until DUPLICATE_NOTE_WINDOW_NANOS) return true
            }
        }
        return false
    }

    // Kept separate from the connection lock, so parsing on the receiver thread never waits on
    // connect or disconnect.
    private val dedupLock = Any()
    private val lastNoteEventNanos = HashMap<Int, Long>()

    /** Parses raw MIDI byte streams into channel messages. */
    private val receiver = object : MidiReceiver() {
        override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
            var i = offset
            val end = offset + count

            while (i < end) {
                val byte = msg[i].toInt() and 0xFF
                // Bytes below 0x80 are data bytes with no status byte before them in this buffer,
                // so they are skipped. Bytes 0xF8 and up are single-byte real-time messages that
                // can appear anywhere, so they are skipped one at a time without ending the parse.
                if (byte < 0x80 || byte >= 0xF8) {
                    i++
                    continue
                }
                // Everything after this point in the buffer is dropped, including any channel
                // messages that follow.
                if (byte >= 0xF0) break  // 0xF0-0xF7 = SysEx/system common: stop parsing this buffer

                val command = byte and 0xF0
                // Channel is reported as 1-16. For example, status 0x93 gives command 0x90 and
                // channel 4.
                val channel = (byte and 0x0F) + 1
                val length = CHANNEL_MESSAGE_LENGTH[command] ?: 1
                // A message cut short at the end of the buffer is dropped, not carried into the
                // next call.
                if (i + length > end) break //  doesn't fit in what's left
                val note = if (length >= 2) msg[i + 1].toInt() and 0x7F else 0
                val velocity = if (length >= 3) msg[i + 2].toInt() and 0x7F else 0

                // Called for every channel message, with the full status byte and before any
                // dedup, so suppressed duplicates still reach it.
                onAnyMessage(byte, note, velocity)

                if (command == 0x80 || command == 0x90) {
                    // A suppressed event still updates the duplicate window
                    // without firing a trigger.
                    val isDuplicate = ignoreDoubleNotes &&
                            isDuplicateNoteEvent(byte, note, velocity, timestamp)
                    if (!isDuplicate) {
                        // A note-on with velocity 0 is treated as a note-off.
                        if (command == 0x90 && velocity > 0) onNoteOn(note, velocity, channel)
                        else onNoteOff(note, channel)
                    }
                }
                i += length
            }
        }
    }

    companion object {
        /** True for a USB or Bluetooth source, false for a virtual device. */
        fun isHardware(info: MidiDeviceInfo): Boolean =
            info.type == MidiDeviceInfo.TYPE_USB || info.type == MidiDeviceInfo.TYPE_BLUETOOTH

        /**
         * Best-effort human name from the device's properties: the name, then
         * the product, falling back to "MIDI device" when neither is set.
         */
        fun deviceName(info: MidiDeviceInfo): String {
            val props = info.properties
            // A blank property counts as unset and falls through to the next choice.
            val getString = { key: String -> props.getString(key)?.takeIf { it.isNotBlank() } }
            return getString(MidiDeviceInfo.PROPERTY_NAME)
                ?: getString(MidiDeviceInfo.PROPERTY_PRODUCT)
                ?: "MIDI device"
        }
    }
}

/**
 * Events from the same key that are 1_000_000 ns or more apart are both delivered.
 */
private const val DUPLICATE_NOTE_WINDOW_NANOS = 1_000_000L // 1ms
/**
 * MIDI channel message - command nibble → message length in bytes.
 * System messages (0xF0 and up) aren't covered.
 */
private val CHANNEL_MESSAGE_LENGTH = mapOf(
    0x80 to 3, //  note-off: status, note, velocity
    0x90 to 3, //  note-on: status, note, velocity
    0xA0 to 3, //  aftertouch: status, note, pressure
    0xB0 to 3, //  control-change: status, controller, value
    0xC0 to 2, //  program-change: status, program no.
    0xD0 to 2, //  channel-pressure (after-touch): status, pressure
    0xE0 to 3, //  pitch-bend: status, LSB, MSB
)
