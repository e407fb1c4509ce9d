package com.welnoro.drumssampler

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf

/** A 16-bit PCM WAV of [frames] frames: a decaying tone, the channels apart when stereo. */
fun wav(channels: Int = 1, frames: Int = 441): ByteArray {
    val data = frames * channels * 2
    val buf = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(channels.toShort()).putInt(44100).putInt(44100 * channels * 2)
        .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(data)
    for (i in 0 until frames) for (c in 0 until channels) {
        buf.putShort((12000 * exp(-i / 150.0) * sin(i * (0.1 + 0.07 * c))).toInt().toShort())
    }
    return buf.array()
}

/** Answers the picker the activity launched last with [uri] (null: the person cancelled). */
fun Activity.answerPicker(uri: Uri?): Intent {
    val started = shadowOf(this).nextStartedActivityForResult ?: error("no picker was launched")
    shadowOf(this).receiveResult(
        started.intent,
        if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
        uri?.let { Intent().setData(it) },
    )
    shadowOf(Looper.getMainLooper()).idle()
    return started.intent
}
