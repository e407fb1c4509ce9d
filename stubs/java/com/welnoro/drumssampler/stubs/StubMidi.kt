/*
 * Stand-in for the system MIDI service and a USB MIDI device, used by the tests and the start
 * command under Robolectric. Shadows make the real android.media.midi.MidiManager path work: the
 * app's contexts hand out one MidiManager per application, and devices plugged in through StubMidi
 * are listed, announced to the registered callbacks, opened, and play bytes into the receivers
 * the app connected to their output port. Registered in src/test/resources/robolectric.properties.
 */
package com.welnoro.drumssampler.stubs

import android.app.Application
import android.content.Context
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import java.io.FileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** What a test or the start does with the stand-in's devices. */
object StubMidi {
    private var owner: Application? = null
    private var manager: MidiManager? = null

    /**
     * The one MidiManager of the running application. A new application (each test) gets a new
     * manager, so nothing plugged in, registered or opened outlives its test.
     */
    fun manager(): MidiManager {
        val app = RuntimeEnvironment.getApplication()
        if (owner !== app) {
            owner = app
            manager = MidiManager(null as IMidiManager?)
        }
        return manager!!
    }

    private fun host(): ShadowMidiManager = Shadow.extract(manager())

    /** Plugs in a USB device with one output port, named [name]; callbacks hear of it. */
    fun plugIn(name: String): MidiDeviceInfo {
        val host = host()
        val props = Bundle().apply {
            putString(MidiDeviceInfo.PROPERTY_NAME, name)
            putString(MidiDeviceInfo.PROPERTY_PRODUCT, name)
        }
        val info = MidiDeviceInfo(
            MidiDeviceInfo.TYPE_USB, host.nextId++, 0, 1, null, null, props, false,
            MidiDeviceInfo.PROTOCOL_UNKNOWN,
        )
        host.devices[info.id] = info
        host.announce { it.onDeviceAdded(info) }
        return info
    }

    /** Pulls [info] out: it is no longer listed or openable, its ports go dead, callbacks hear of it. */
    fun pullOut(info: MidiDeviceInfo) {
        val host = host()
        if (host.devices.remove(info.id) == null) return
        host.ports.removeAll { it.device.info.id == info.id }
        host.announce { it.onDeviceRemoved(info) }
    }

    /** Sends [bytes] from [info]'s output port to every receiver connected to it, stamped now. */
    fun play(info: MidiDeviceInfo, vararg bytes: Int) {
        val msg = ByteArray(bytes.size) { bytes[it].toByte() }
        host().ports.filter { it.device.info.id == info.id }.flatMap { it.receivers.toList() }
            .forEach { it.send(msg, 0, msg.size, System.nanoTime()) }
    }
}

private fun deliver(handler: Handler?, block: () -> Unit) {
    if (handler != null) handler.post(block) else block()
}

/** Every context of the app (application, activity, service) answers MIDI_SERVICE. */
@Implements(className = "android.app.ContextImpl")
class ShadowMidiContextImpl : ShadowContextImpl() {
    @Implementation
    override fun getSystemService(name: String): Any? =
        if (name == Context.MIDI_SERVICE) StubMidi.manager() else super.getSystemService(name)
}

/** The system MIDI service as the app sees it: plugged devices, device callbacks, opening. */
@Implements(MidiManager::class)
class ShadowMidiManager {
    internal var nextId = 1
    internal val devices = LinkedHashMap<Int, MidiDeviceInfo>()
    internal val callbacks = LinkedHashMap<MidiManager.DeviceCallback, Handler?>()
    internal val ports = mutableListOf<ShadowMidiOutputPort>()

    internal fun announce(event: (MidiManager.DeviceCallback) -> Unit) =
        callbacks.toList().forEach { (callback, handler) -> deliver(handler) { event(callback) } }

    @Implementation
    fun getDevices(): Array<MidiDeviceInfo> = devices.values.toTypedArray()

    @Implementation
    fun registerDeviceCallback(callback: MidiManager.DeviceCallback, handler: Handler?) {
        callbacks[callback] = handler
    }

    @Implementation
    fun openDevice(info: MidiDeviceInfo, listener: MidiManager.OnDeviceOpenedListener, handler: Handler?) {
        val device = devices[info.id]?.let {
            ReflectionHelpers.callConstructor(
                MidiDevice::class.java, from(MidiDeviceInfo::class.java, it),
                from(IMidiDeviceServer::class.java, null), from(IMidiManager::class.java, null),
                from(IBinder::class.java, null), from(IBinder::class.java, null),
            ).also { d -> Shadow.extract<ShadowMidiDevice>(d).host = this }
        }
        deliver(handler) { listener.onDeviceOpened(device) }
    }
}

/** An opened device: hands out its output ports until closed. */
@Implements(MidiDevice::class)
class ShadowMidiDevice {
    internal lateinit var host: ShadowMidiManager
    internal lateinit var info: MidiDeviceInfo
    private var closed = false

    @Implementation
    fun __constructor__(
        info: MidiDeviceInfo, server: IMidiDeviceServer?, service: IMidiManager?,
        client: IBinder?, token: IBinder?,
    ) {
        this.info = info
    }

    @Implementation
    fun openOutputPort(portNumber: Int): MidiOutputPort? {
        if (closed || info.id !in host.devices || portNumber !in 0 until info.outputPortCount) return null
        val port = ReflectionHelpers.callConstructor(
            MidiOutputPort::class.java, from(IMidiDeviceServer::class.java, null),
            from(IBinder::class.java, null), from(FileDescriptor::class.java, null),
            from(Int::class.javaPrimitiveType, portNumber),
        )
        host.ports += Shadow.extract<ShadowMidiOutputPort>(port).also { it.device = this }
        return port
    }

    @Implementation
    fun close() {
        if (closed) return // also reached from finalize()
        closed = true
        host.ports.removeAll { it.device === this }
    }
}

/** An open output port: keeps the receivers connected to it until closed. */
@Implements(MidiOutputPort::class)
class ShadowMidiOutputPort {
    internal lateinit var device: ShadowMidiDevice
    internal val receivers = mutableListOf<MidiReceiver>()

    @Implementation
    fun __constructor__(server: IMidiDeviceServer?, token: IBinder?, fd: FileDescriptor?, portNumber: Int) = Unit

    @Implementation
    fun onConnect(receiver: MidiReceiver) {
        receivers += receiver
    }

    @Implementation
    fun onDisconnect(receiver: MidiReceiver) {
        receivers.remove(receiver)
    }

    @Implementation
    fun close() {
        receivers.clear()
        device.host.ports.remove(this)
    }
}
