/*
 * Runs a two-way voice link with optional screen or camera video. Microphone audio is gated by
 * mode and loudness, optionally amplified and compressed, and handed to onSendAudio as Base64.
 * Incoming frames go through playIncomingFrame into a bounded queue that a playback thread drains
 * into an AudioTrack. startVoice and stopVoice share voiceSeq and voiceLock: each call bumps the
 * sequence so the previous session's threads exit, and old audio objects are released under the
 * lock. Screen share and camera run separate capture loops that emit JPEG data URLs only while
 * watchersCount is positive, and preview bitmaps only while isForeground is set.
 */
package com.brariza.compose.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Surface
import android.view.WindowManager
import com.brariza.compose.service.VoiceCallService
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Callbacks are invoked from the engine's own worker threads (voice, screen, camExec);
 * onScreenStopped can also arrive on the main looper from the projection's stop callback, so
 * receivers must switch threads themselves if they touch UI.
 */
class VoiceEngine(
    private val context: Context,
    private val onSendAudio: (data: String, speaking: Boolean) -> Unit,
    private val onSendSilent: () -> Unit,
    private val onSendVideoFrame: (dataUrl: String) -> Unit,
    private val onLocalPreviewFrame: (Bitmap) -> Unit,
    private val onScreenStopped: () -> Unit,
    private val onScreenError: (String) -> Unit = {}
) {
    // Read only by the auto branch of applyAudioRouting: when false and no external headset is
    // connected, audio goes to the earpiece; when true, the normal mode is restored.
    @Volatile var speakerphone: Boolean = true
    @Volatile var noiseSuppress: Boolean = true
    @Volatile var echoCancel: Boolean = true
    // Compared with the mean absolute 16-bit sample value of one capture frame; in low-bandwidth
    // mode the effective threshold is raised to at least 95, so 60 behaves as 95 there.
    @Volatile var vadThreshold: Int = 60
    // Applied only when it differs from 1.0 by more than 0.05; each amplified sample is clamped to
    // the 16-bit range, so large gains clip instead of wrapping.
    @Volatile var micGain: Float = 1.0f
    // Multiplied with the per-peer volume in playIncomingFrame; the product, not this value alone,
    // decides whether incoming samples are rescaled.
    @Volatile var masterGain: Float = 1.0f
    // Режим слабого интернета: голос уходит в ADPCM 8 кГц, видео — в меньшем разрешении и качестве.
    @Volatile
    var lowBandwidthMode: Boolean = false
    
    // NS / AEC / AGC привязаны к текущей аудиосессии AudioRecord и пересоздаются при каждом startVoice().
    private var ns: NoiseSuppressor? = null
    private var aec: AcousticEchoCanceler? = null
    // Unlike NS and AEC, AGC has no user flag: when available it is always created enabled.
    private var agc: AutomaticGainControl? = null
    // Число зрителей видеопотока; кадры на сервер шлются только если > 0.
    @Volatile var watchersCount: Int = 0
    
    // Аудио маршрутизация: "auto", "speaker", "earpiece", "bluetooth". Применяется через applyAudioRouting().
    @Volatile var audioRouteMode: String = "auto"

    // Технические поля стриминга
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var screenReader: ImageReader? = null
    private var camera: Camera? = null
    private var camTexture: SurfaceTexture? = null
    
    // Created by the voice thread under voiceLock and detached to null by startVoice/stopVoice on
    // the caller's thread before release, so only one owner ever releases a given instance.
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    
    // Together with voiceSeq decides whether the record and playback loops keep going; either a
    // false value or a changed sequence ends them.
    @Volatile var voiceRunning = false
    // Номер текущей голосовой сессии; потоки старой сессии сверяют его и завершаются.
    private val voiceSeq = AtomicInteger(0)
    // Общий lock: создание и освобождение аудиообъектов между start/stop.
    private val voiceLock = Object()
    // Очередь входящих аудиокадров на воспроизведение; при переполнении выкидывается самый старый.
    private val playQueue = ArrayBlockingQueue<ByteArray>(16)
    // Single thread, so stopVoice's release work and routing updates requested by the device
    // callback run one at a time in submission order.
    private val bgExec: ExecutorService = Executors.newSingleThreadExecutor()
    // Single thread for camera JPEG encoding; combined with the encoding flag in startCamera, at
    // most one frame is being encoded at any moment.
    private val camExec: ExecutorService = Executors.newSingleThreadExecutor()
    
    private var deviceCallback: AudioDeviceCallback? = null
    // Time of the last camera frame accepted for encoding, used to throttle the frame rate;
    // stopCamera does not reset it, so it carries across camera restarts.
    private var lastCamFrameMs: Long = 0L

    // Режим передачи голоса: `always` = всё пишем, `ptt` = только
    // пока кнопка удержана, `vad` = по порогу громкости.
    @Volatile var voiceMode: String = "vad"
    // Consulted only when voiceMode is "ptt".
    @Volatile var pttPressed: Boolean = false
    // While set, no audio is sent; if the last sent frame was speech, one onSendSilent is emitted
    // first.
    @Volatile var muted: Boolean = false
    // Blocks both enqueuing in playIncomingFrame and writing in the playback thread, so frames
    // already queued are drained without being played.
    @Volatile var deaf: Boolean = false
    // Gates local preview frames in both the screen and camera loops; server frames depend only on
    // watchersCount.
    @Volatile var isForeground: Boolean = true

    // Set true only after a projection is obtained; cleared by stopScreenShare or by the
    // projection's onStop, and the capture loop checks it (and screenSeq) at the top of every
    // iteration.
    @Volatile var screenRunning = false
    // Number of the current screen share; the capture loop and projection callback of an older one
    // stop reacting once it changes.
    private val screenSeq = AtomicInteger(0)
    @Volatile var camRunning = false

    // Helpers
    private fun hasExternalHeadset(am: AudioManager): Boolean {
        // Any failure counts as no headset, so auto routing then falls back on the speakerphone
        // flag alone.
        return try {
            val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            devices.any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            }
        } catch (_: Exception) { false }
    }

    /** Меняет состояние шумоподавления; сразу применяется к текущему эффекту, если он есть. */
    fun setNoiseSuppressEnabled(enabled: Boolean) {
        // The flag is also what the next startVoice uses when it creates a fresh effect; if no
        // effect exists yet, only the flag changes.
        noiseSuppress = enabled
        try { ns?.setEnabled(enabled) } catch (_: Exception) {}
    }

    /** См. [setNoiseSuppressEnabled]. То же самое для эхоподавления. */
    fun setEchoCancelEnabled(enabled: Boolean) {
        echoCancel = enabled
        try { aec?.setEnabled(enabled) } catch (_: Exception) {}
    }

    /** Makes the built-in earpiece the call track's preferred device, for the earpiece routes. */
    private fun preferEarpiece(am: AudioManager) {
        audioTrack?.setPreferredDevice(am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE })
    }

    // Маршрутизация звука по audioRouteMode (API 31+ через setCommunicationDevice, иначе legacy-вызовы).
    fun applyAudioRouting() {
        try {
            // The whole method swallows exceptions, so a failure part way leaves whatever settings
            // were already applied.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            val useHeadset = hasExternalHeadset(am)
            // The call's track has media usage, which the communication device does not steer: the
            // earpiece routes below also make it the track's preferred device, the others clear it.
            audioTrack?.setPreferredDevice(null)
            when (audioRouteMode) {
                "bluetooth" -> {
                    // On API 31+ the first SCO, A2DP or BLE headset device is selected and the
                    // method returns; otherwise, or if that throws, the legacy SCO calls below
                    // run.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val btDev = am.availableCommunicationDevices.firstOrNull {
                            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        }
                        if (btDev != null) {
                            try { am.mode = AudioManager.MODE_IN_COMMUNICATION; am.setCommunicationDevice(btDev); return } catch (_: Exception) {}
                        }
                    }
                    // Also reached on API 31+ when no Bluetooth communication device is listed.
                    am.mode = AudioManager.MODE_IN_COMMUNICATION
                    am.startBluetoothSco(); am.isBluetoothScoOn = true; am.isSpeakerphoneOn = false
                }
                "earpiece" -> {
                    try { am.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
                    // If no built-in earpiece is listed on API 31+, the mode changes but no device
                    // is selected.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val earpiece = am.availableCommunicationDevices.firstOrNull {
                            it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                        }
                        if (earpiece != null) {
                            am.setCommunicationDevice(earpiece)
                        }
                    } else {
                        am.isSpeakerphoneOn = false
                    }
                    preferEarpiece(am)
                }
                "speaker" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val spk = am.availableCommunicationDevices.firstOrNull {
                            it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        }
                        if (spk != null) {
                            try { am.mode = AudioManager.MODE_IN_COMMUNICATION; am.setCommunicationDevice(spk); return } catch (_: Exception) {}
                        }
                    }
                    // Fallback for older APIs or when no built-in speaker device is listed or
                    // selecting it threw.
                    am.mode = AudioManager.MODE_IN_COMMUNICATION; am.isSpeakerphoneOn = true
                }
                else -> {
                    // Auto: без гарнитуры и без громкой связи — разговорный динамик,
                    // иначе обычный режим (звук идёт на гарнитуру или динамик).
                    if (!useHeadset && !speakerphone) {
                        try { am.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val earpiece = am.availableCommunicationDevices.firstOrNull {
                                it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                            }
                            if (earpiece != null) {
                                am.setCommunicationDevice(earpiece)
                            }
                        } else {
                            am.isSpeakerphoneOn = false
                        }
                        preferEarpiece(am)
                    } else {
                        // Headset present or speakerphone wanted: every explicit selection is
                        // undone and the mode returns to normal, letting the system route to the
                        // headset or speaker.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { try { am.clearCommunicationDevice() } catch (_: Exception) {} }
                        try { am.isBluetoothScoOn = false; am.stopBluetoothSco() } catch (_: Exception) {}
                        try { am.isSpeakerphoneOn = false } catch (_: Exception) {}
                        am.mode = AudioManager.MODE_NORMAL
                    }
                }
            }
        } catch (_: Exception) {}
    }

    // AUDIO
    fun startVoice() {
        // Номер этой сессии: все её потоки работают, пока voiceSeq не сменился.
        val mySeq = voiceSeq.incrementAndGet()
        // Объекты прошлой сессии забираем в локальные переменные и освобождаем под voiceLock.
        val oldNs: NoiseSuppressor? = ns
        ns = null
        val oldAec: AcousticEchoCanceler? = aec
        aec = null
        val oldAgc: AutomaticGainControl? = agc
        agc = null
        val oldRec: AudioRecord? = audioRecord
        audioRecord = null
        val oldTrack: AudioTrack? = audioTrack
        audioTrack = null
        // Set before the worker starts, so a stopVoice arriving in between clears it and the
        // worker's check under the lock bails out.
        voiceRunning = true
        // Foreground-сервис звонка, чтобы микрофон работал в фоне.
        try {
            // The service is started before any audio object exists; failures are ignored and
            // recording proceeds regardless.
            val i = Intent(context, VoiceCallService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        } catch (_: Exception) {}
        // Перемаршрутизация при подключении/отключении аудиоустройств во время звонка.
        registerDeviceCallback()
        // The lock is held for the whole session, including the recording loop below, so the next
        // session's worker and stopVoice's release task only proceed after this loop notices the
        // sequence change and exits; the worker waits for the release task besides.
        Thread({
            // Release tasks that stopVoice queued run first: once this session holds the lock they
            // could not free the old recorder until it ends.
            try { bgExec.submit {}.get() } catch (_: Exception) {}
            synchronized(voiceLock) {
                // The previous session's objects are released first, before the new recorder takes
                // the microphone.
                releaseObjects(oldNs, oldAec, oldAgc, oldRec, oldTrack)
                // Пока ждали lock, сессия могла быть остановлена или заменена новой.
                if (!voiceRunning || voiceSeq.get() != mySeq) return@synchronized
                try { applyAudioRouting() } catch (_: Exception) {}
            try {
                val sampleRate = 16000
                val channelIn = AudioFormat.CHANNEL_IN_MONO
                val encFmt = AudioFormat.ENCODING_PCM_16BIT
                // 16 kHz mono PCM16 capture; the buffer is the platform minimum but never below
                // 2048 bytes.
                val bufSize = AudioRecord.getMinBufferSize(sampleRate, channelIn, encFmt).coerceAtLeast(2048)
                val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelIn, encFmt, bufSize)
                audioRecord = rec
                // The effects below attach to this recorder's audio session id, which is why they
                // are recreated on every start.
                val sid = rec.audioSessionId
                // Эффекты создаются заново для сессии записи и включаются по флагам пользователя.
                try {
                    if (NoiseSuppressor.isAvailable()) {
                        ns = NoiseSuppressor.create(sid)?.also { it.setEnabled(noiseSuppress) }
                    }
                    if (AcousticEchoCanceler.isAvailable()) {
                        aec = AcousticEchoCanceler.create(sid)?.also { it.setEnabled(echoCancel) }
                    }
                    if (AutomaticGainControl.isAvailable()) {
                        agc = AutomaticGainControl.create(sid)?.also { it.setEnabled(true) }
                    }
                } catch (_: Exception) {}

                val outCh = AudioFormat.CHANNEL_OUT_MONO
                val trackBufSize = AudioTrack.getMinBufferSize(sampleRate, outCh, encFmt).coerceAtLeast(2048)
                // Playback uses the same 16 kHz mono PCM16 format as capture, so decoded incoming
                // frames are written without conversion.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(encFmt)
                        .setSampleRate(sampleRate)
                        .setChannelMask(outCh)
                        .build())
                    .setBufferSizeInBytes(trackBufSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                audioTrack = track
                // Routed again now that the track exists, for its preferred device.
                applyAudioRouting()
                track.play()

                // Поток воспроизведения: забирает кадры из playQueue и пишет их в AudioTrack.
                playQueue.clear()
                // Polls with a 100 ms timeout so that, even with no incoming traffic, it rechecks
                // voiceRunning and the sequence at least that often and exits promptly.
                Thread({
                    while (voiceRunning && voiceSeq.get() == mySeq) {
                        try {
                            val bytes = playQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                            if (!deaf && voiceSeq.get() == mySeq) {
                                // In stream mode a blocking write paces this thread to the
                                // playback rate.
                                track.write(bytes, 0, bytes.size)
                            }
                        } catch (_: Exception) {}
                    }
                }, "BerlogaPlay").start()

                // 1920 bytes are 960 16-bit samples, that is 60 ms of audio at 16 kHz, the largest
                // unit sent per onSendAudio.
                val rawBuf = ByteArray(1920)
                // Отдельный буфер под сэмплы с применённым усилением микрофона.
                val gainBuf = ByteArray(1920)
                try {
                    rec.startRecording()
                    var lastWasSpeaking = false
                    while (voiceRunning && voiceSeq.get() == mySeq) {
                        // A read may return fewer bytes than the buffer; only the first read bytes
                        // are used from here on.
                        val read = rec.read(rawBuf, 0, rawBuf.size)
                        // An error code (a dead audio service, a taken microphone) is not retried
                        // at full speed.
                        if (read <= 0) { Thread.sleep(20); continue }
                        // Mute — пакет не отправляем; после речи один раз шлём тишину.
                        if (muted) {
                            // onSendSilent fires once per transition from speech to mute, not on
                            // every muted frame.
                            if (lastWasSpeaking) { onSendSilent(); lastWasSpeaking = false }
                            continue
                        }
                        // Средняя амплитуда кадра для VAD.
                        var sum = 0L
                        var i = 0
                        while (i + 1 < read) {
                            // Little-endian assembly: the low byte is masked, the high byte keeps
                            // its sign. For example, bytes 0x10, 0xFF give 0xFF10, which is -240.
                            val s = ((rawBuf[i].toInt() and 0xFF) or (rawBuf[i + 1].toInt() shl 8)).toShort()
                            sum += abs(s.toInt())
                            i += 2
                        }
                        // Example: 960 samples whose absolute values sum to 57600 give 60, which
                        // is not above the default threshold of 60, so the frame counts as
                        // silence; max(1, …) avoids division by zero when read is 1.
                        val avg = (sum / max(1, read / 2)).toInt()
                        val speakingNow = avg > if (lowBandwidthMode) max(vadThreshold, 95) else vadThreshold
                        // Any mode other than "always" or "ptt" behaves like "vad".
                        val canTx = when (voiceMode) {
                            "always" -> true
                            "ptt" -> pttPressed
                            else -> speakingNow
                        }
                        if (canTx) {
                            // In ptt mode this stays true while sending, so releasing the key
                            // always yields one onSendSilent; the speaking flag passed to
                            // onSendAudio is still the VAD result.
                            lastWasSpeaking = if (voiceMode == "ptt") true else speakingNow
                            val gain = micGain
                            // Example: gain 1.5 turns a sample of 30000 into 45000, clamped to
                            // 32767; gains from 0.95 to 1.05 skip the loop and send rawBuf
                            // directly.
                            val effective = if (abs(gain - 1.0f) > 0.05f) {
                                var j = 0
                                while (j + 1 < read) {
                                    val s = ((rawBuf[j].toInt() and 0xFF) or (rawBuf[j+1].toInt() shl 8)).toShort().toFloat()
                                    val amp = (s * gain).toInt().coerceIn(-32768, 32767)
                                    gainBuf[j] = (amp and 0xFF).toByte()
                                    gainBuf[j+1] = (amp shr 8 and 0xFF).toByte()
                                    j += 2
                                }
                                // gainBuf is reused every frame; only its first read bytes are
                                // valid, which is why the length passed on is always read.
                                gainBuf
                            } else rawBuf
                            if (lowBandwidthMode) {
                                // A full 1920-byte frame becomes 480 averaged samples packed two
                                // nibbles per byte: 8 + 240 = 248 bytes before Base64.
                                val adpcm = encodePcm16kToAd8k(effective, read)
                                onSendAudio(Base64.encodeToString(adpcm, 0, adpcm.size, Base64.NO_WRAP), speakingNow)
                            } else {
                                onSendAudio(Base64.encodeToString(effective, 0, read, Base64.NO_WRAP), speakingNow)
                            }
                        } else if (lastWasSpeaking) {
                            onSendSilent(); lastWasSpeaking = false
                        }
                    }
                } catch (_: Exception) {}
            } catch (_: Exception) {}
            }
        }, "BerlogaVoice").start()
    }

    // Сжимает PCM16 16 кГц в IMA ADPCM 8 кГц (среднее по парам сэмплов) с 8-байтным заголовком:
    // "AD8K", начальный предиктор (LE), индекс шага и резерв.
    private fun encodePcm16kToAd8k(pcm16le: ByteArray, length: Int): ByteArray {
        // With fewer than two input samples there is nothing to average, and the raw bytes are
        // returned without a header, so the receiver treats them as plain PCM.
        val samples16 = length / 2
        val pairs = samples16 / 2
        if (pairs <= 0) return pcm16le.copyOf(length)
        // Two nibbles per byte; (pairs + 1) / 2 rounds up, so an odd pair count leaves the high
        // nibble of the last byte zero.
        val out = ByteArray(8 + ((pairs + 1) / 2))
        out[0] = 'A'.code.toByte(); out[1] = 'D'.code.toByte(); out[2] = '8'.code.toByte(); out[3] = 'K'.code.toByte()
        // The predictor starts at the first input sample and is written little-endian into bytes 4
        // and 5; byte 6 holds 0, matching the starting step index the decoder reads back.
        var predictor = ((pcm16le[0].toInt() and 0xFF) or (pcm16le[1].toInt() shl 8)).toShort().toInt()
        out[4] = (predictor and 0xFF).toByte(); out[5] = ((predictor shr 8) and 0xFF).toByte(); out[6] = 0; out[7] = 0
        var index = 0
        for (pair in 0 until pairs) {
            val off = pair * 4
            val s0 = ((pcm16le[off].toInt() and 0xFF) or (pcm16le[off + 1].toInt() shl 8)).toShort().toInt()
            val s1 = ((pcm16le[off + 2].toInt() and 0xFF) or (pcm16le[off + 3].toInt() shl 8)).toShort().toInt()
            // Averaging each pair of 16 kHz samples halves the rate to 8 kHz before quantizing.
            val target = (s0 + s1) shr 1
            val step = IMA_STEP[index]
            var diff = target - predictor
            var nibble = 0
            // Quantization: bit 8 is the sign, bits 4, 2 and 1 test the magnitude against step,
            // step/2 and step/4. Example: step 7, diff 10 → 10 ≥ 7 sets 4, leaving 3; 3 ≥ 3 sets
            // 2, leaving 0; 0 < 1 leaves bit 1 clear, so the nibble is 6.
            if (diff < 0) { nibble = 8; diff = -diff }
            if (diff >= step) { nibble = nibble or 4; diff -= step }
            if (diff >= (step shr 1)) { nibble = nibble or 2; diff -= step shr 1 }
            if (diff >= (step shr 2)) nibble = nibble or 1
            // The delta is rebuilt from the nibble exactly as the decoder does, so the encoder's
            // predictor tracks the decoder's. For nibble 6 with step 7: 0 + 7 + 3 = 10, so the
            // predictor rises by 10.
            var delta = step shr 3
            if ((nibble and 4) != 0) delta += step
            if ((nibble and 2) != 0) delta += step shr 1
            if ((nibble and 1) != 0) delta += step shr 2
            predictor = if ((nibble and 8) != 0) max(-32768, predictor - delta) else min(32767, predictor + delta)
            // The index is clamped to 0..88, the valid range of IMA_STEP.
            index = (index + IMA_IDX[nibble]).coerceIn(0, 88)
            val byteOff = 8 + pair / 2
            // Even pairs fill the low nibble and odd pairs OR the high nibble into the same byte,
            // the order the decoder reads them.
            if ((pair and 1) == 0) out[byteOff] = (nibble and 0x0F).toByte() else out[byteOff] = (out[byteOff].toInt() or ((nibble and 0x0F) shl 4)).toByte()
        }
        return out
    }

    // Обратное преобразование: каждый nibble даёт два сэмпла 16 кГц —
    // среднее предыдущего и нового предиктора и сам новый предиктор.
    private fun decodeAd8kToPcm16k(buf: ByteArray): ByteArray {
        // Starting predictor and step index come from the header written by the encoder; the index
        // is clamped so a corrupt byte cannot index outside IMA_STEP.
        var predictor = ((buf[4].toInt() and 0xFF) or (buf[5].toInt() shl 8)).toShort().toInt()
        var index = (buf[6].toInt() and 0xFF).coerceIn(0, 88)
        // Every payload byte holds two nibbles and each nibble yields two 16-bit samples (4
        // bytes). A 248-byte frame gives 480 nibbles and 1920 bytes, the original length for an
        // even pair count.
        val pairs = (buf.size - 8) * 2
        val out = ByteArray(pairs * 4)
        for (pair in 0 until pairs) {
            val raw = buf[8 + pair / 2].toInt() and 0xFF
            val nibble = if ((pair and 1) == 0) raw and 0x0F else (raw shr 4) and 0x0F
            val step = IMA_STEP[index]
            var delta = step shr 3
            if ((nibble and 4) != 0) delta += step
            if ((nibble and 2) != 0) delta += step shr 1
            if ((nibble and 1) != 0) delta += step shr 2
            val prev = predictor
            predictor = if ((nibble and 8) != 0) max(-32768, predictor - delta) else min(32767, predictor + delta)
            index = (index + IMA_IDX[nibble]).coerceIn(0, 88)
            // The first output sample is the midpoint between the old and new predictor, a linear
            // interpolation back up to 16 kHz.
            val s0 = (prev + predictor) shr 1
            val s1 = predictor
            val off = pair * 4
            out[off] = (s0 and 0xFF).toByte(); out[off+1] = ((s0 shr 8) and 0xFF).toByte();
            out[off+2] = (s1 and 0xFF).toByte(); out[off+3] = ((s1 shr 8) and 0xFF).toByte();
        }
        return out
    }

    // Декодирует входящий кадр, применяет громкость собеседника и общую громкость
    // и кладёт его в очередь воспроизведения.
    fun playIncomingFrame(b64: String, peerVol: Float) {
        if (deaf) return
        if (!voiceRunning) return
        if (b64.isEmpty()) return
        try {
            // Decoding and volume scaling run on the caller's thread; any failure, such as bad
            // Base64, silently drops the frame.
            val payload = Base64.decode(b64, Base64.DEFAULT)
            // Only payloads of at least 9 bytes starting with "AD8K" are treated as ADPCM;
            // everything else is assumed to be raw 16 kHz PCM16.
            val bytes = if (payload.size >= 9 && payload[0].toInt() == 'A'.code && payload[1].toInt() == 'D'.code && payload[2].toInt() == '8'.code && payload[3].toInt() == 'K'.code) decodeAd8kToPcm16k(payload) else payload
            // Example: peer volume 0.5 with master gain 1.0 halves every sample; a product of 0.97
            // counts as unity and leaves the bytes untouched.
            val v = (peerVol * masterGain)
            if (abs(v - 1.0f) > 0.05f) {
                // A trailing odd byte, if any, is left unscaled.
                for (i in 0 until bytes.size - 1 step 2) {
                    val s = ((bytes[i].toInt() and 0xFF) or (bytes[i+1].toInt() shl 8)).toShort().toFloat()
                    val amp = (s * v).toInt().coerceIn(-32768, 32767)
                    bytes[i] = (amp and 0xFF).toByte()
                    bytes[i+1] = (amp shr 8 and 0xFF).toByte()
                }
            }
            if (!playQueue.offer(bytes)) {
                playQueue.poll()  // drop-oldest
                playQueue.offer(bytes)
            }
        } catch (_: Exception) {}
    }

    fun stopVoice() {
        // The sequence is bumped first so the record and playback loops exit on their next check,
        // and a pending startVoice worker bails out after taking the lock.
        voiceSeq.incrementAndGet()
        voiceRunning = false
        // Frames left from this session are discarded so a later session does not play them.
        playQueue.clear()
        unregisterDeviceCallback()
        // Ending the voice session also ends screen share and camera.
        stopScreenShare()
        stopCamera()
        val oldNs = ns
        ns = null
        val oldAec = aec
        aec = null
        val oldAgc = agc
        agc = null
        val oldRec = audioRecord
        audioRecord = null
        val oldTrack = audioTrack
        audioTrack = null
        // Освобождение в фоне и под voiceLock, чтобы не пересечься с новым startVoice().
        bgExec.execute {
            // This task waits for the recording loop to leave voiceLock before releasing anything.
            synchronized(voiceLock) {
                releaseObjects(oldNs, oldAec, oldAgc, oldRec, oldTrack)
                // Если за это время уже запущена новая сессия, сервис и режим звука не трогаем.
                if (!voiceRunning) {
                    try { context.stopService(Intent(context, VoiceCallService::class.java)) } catch (_: Exception) {}
                    try {
                        // Возвращаем аудиосистему в обычный режим.
                        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                        if (am != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                try { am.clearCommunicationDevice() } catch (_: Exception) {}
                            }
                            try { am.isBluetoothScoOn = false; am.stopBluetoothSco() } catch (_: Exception) {}
                            // Together with the lines above, undoes every routing choice
                            // applyAudioRouting can make.
                            am.isSpeakerphoneOn = false
                            am.mode = AudioManager.MODE_NORMAL
                        }
                    } catch (_: Exception) {}
                }
            }
        }
    }

    /** Вызывается ТОЛЬКО под voiceLock. Освобождает переданные объекты. */
    private fun releaseObjects(
        oldNs: NoiseSuppressor?,
        oldAec: AcousticEchoCanceler?,
        oldAgc: AutomaticGainControl?,
        oldRec: AudioRecord?,
        oldTrack: AudioTrack?
    ) {
        // Each release has its own try so one failing object does not prevent the others from
        // being freed.
        try { oldNs?.release() } catch (_: Exception) {}
        try { oldAec?.release() } catch (_: Exception) {}
        try { oldAgc?.release() } catch (_: Exception) {}
        // Recorder and track are stopped before release.
        try { oldRec?.stop(); oldRec?.release() } catch (_: Exception) {}
        try { oldTrack?.stop(); oldTrack?.release() } catch (_: Exception) {}
    }

    /**
     * При подключении/отключении аудиоустройств во время звонка
     * заново применяет [applyAudioRouting].
     */
    private fun registerDeviceCallback() {
        // Idempotent: startVoice calls this on every start, but only one callback is ever
        // registered.
        if (deviceCallback != null) return
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            val cb = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                    if (!voiceRunning) return
                    // Routing is reapplied on bgExec, off the main thread and ordered with
                    // stopVoice's release tasks.
                    bgExec.execute { applyAudioRouting() }
                }
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                    if (!voiceRunning) return
                    bgExec.execute { applyAudioRouting() }
                }
            }
            deviceCallback = cb
            // Device change notifications are delivered on the main looper.
            am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
        } catch (_: Exception) {}
    }

    private fun unregisterDeviceCallback() {
        if (deviceCallback == null) return
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            am?.unregisterAudioDeviceCallback(deviceCallback)
        } catch (_: Exception) {}
        // Cleared even if unregistering failed, so a later register call is not blocked.
        deviceCallback = null
    }

    // SCREEN SHARE
    fun startScreenShare(resCode: Int, data: Intent) {
        val mySeq = screenSeq.incrementAndGet()
        // Any previous share is torn down first, so only one capture loop and projection exist.
        stopScreenShare()
        // Reset before starting the service so the wait below only observes readiness signalled by
        // this request.
        VoiceCallService.projectionReady = false
        try {
            val i = Intent(context, VoiceCallService::class.java).putExtra("withProjection", true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        } catch (_: Exception) {}
        Thread({
            try {
                // Ждём, пока сервис перейдёт в режим foreground с типом mediaProjection.
                var waitTicks = 0
                // Waits up to 60 × 50 ms = 3 s, then 200 ms more if still not ready, and proceeds
                // either way.
                while (waitTicks < 60 && !VoiceCallService.projectionReady) {
                    Thread.sleep(50); waitTicks++
                }
                if (!VoiceCallService.projectionReady) Thread.sleep(200)
                val mgr = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
                if (mgr == null) {
                    onScreenError("MediaProjectionManager недоступен")
                    onScreenStopped()
                    return@Thread
                }
                val mp = mgr.getMediaProjection(resCode, data)
                if (mp == null) {
                    onScreenError("Не удалось получить MediaProjection")
                    onScreenStopped()
                    return@Thread
                }
                mediaProjection = mp
                // onStop arrives on the main looper; clearing screenRunning makes the capture loop
                // exit at its next iteration.
                mp.registerCallback(object : MediaProjection.Callback() {
                    override fun onStop() {
                        if (screenSeq.get() != mySeq) return
                        screenRunning = false
                        onScreenStopped()
                    }
                }, Handler(Looper.getMainLooper()))
                screenRunning = true
                // Output stream, row buffer, packed buffer and bitmap are reused across frames and
                // reallocated only when the size changes.
                val jpegOut = ByteArrayOutputStream()
                var lastPreviewMs = 0L
                var rowBuf: ByteArray? = null
                var packed: ByteBuffer? = null
                var sendBmp: Bitmap? = null
                var curW = 0; var curH = 0

                while (true) {
                    if (!screenRunning || screenSeq.get() != mySeq) {
                        sendBmp?.recycle()
                        return@Thread
                    }
                    val metrics = context.resources.displayMetrics
                    val targetW: Int
                    val targetH: Int
                    if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
                        // Меньшая сторона кадра ограничена 360 px (240 px в режиме слабого интернета).
                        val maxSide = if (lowBandwidthMode) 240.0f else 360.0f
                        // Scale is capped at 1 so small screens are never upscaled. Example: 1080
                        // × 2400 in normal mode gives scale 360/1080 and a 360 × 800 frame; both
                        // sides are rounded down to multiples of 4, with at least 4.
                        val scale = minOf(1.0f, maxSide / minOf(metrics.widthPixels, metrics.heightPixels))
                        targetW = max(4, ((metrics.widthPixels * scale).toInt() / 4) * 4)
                        targetH = max(4, ((metrics.heightPixels * scale).toInt() / 4) * 4)
                    } else { targetW = 360; targetH = 640 }

                    // Пересоздаём захват при первом проходе и при смене размера.
                    if (screenReader == null || virtualDisplay == null || targetW != curW || targetH != curH) {
                        try { virtualDisplay?.release() } catch (_: Exception) {}
                        try { screenReader?.close() } catch (_: Exception) {}
                        // Two-image RGBA reader; each acquired image must be closed before the
                        // display can deliver more.
                        val reader = ImageReader.newInstance(targetW, targetH, PixelFormat.RGBA_8888, 2)
                        screenReader = reader
                        virtualDisplay = mp.createVirtualDisplay("BerlogaScreen", targetW, targetH,
                            metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            reader.surface, null, null)
                        sendBmp?.recycle()
                        sendBmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
                        rowBuf = ByteArray(targetW * 4)
                        packed = ByteBuffer.allocateDirect(targetW * targetH * 4)
                        curH = targetH; curW = targetW
                    }

                    val now = System.currentTimeMillis()
                    val streamToServer = watchersCount > 0
                    // Local preview is limited to one frame per 55 ms.
                    val drawPreview = isForeground && now - lastPreviewMs >= 55L
                    // With no watchers and no preview due, nothing is acquired and the loop idles
                    // for 120 ms.
                    if (!streamToServer && !drawPreview) {
                        Thread.sleep(120L)
                        continue
                    }

                    val bmp = sendBmp
                    val packBuf = packed
                    val row = rowBuf
                    var gotFrame = false
                    var img: Image? = null
                    try {
                        // acquireLatestImage discards older pending images, so only the newest
                        // screen content is encoded.
                        img = screenReader?.acquireLatestImage()
                        if (img != null && bmp != null && packBuf != null && row != null) {
                            gotFrame = true
                            val plane = img.planes[0]
                            val buffer = plane.buffer
                            val pixelStride = plane.pixelStride
                            val stride = plane.rowStride
                            val rowWidth = targetW * pixelStride
                            buffer.rewind()
                            // Fast path when rows are tightly packed and the buffer holds a whole
                            // frame; otherwise rows are compacted into packBuf first.
                            if (stride == rowWidth && buffer.remaining() >= targetW * targetH * 4) {
                                bmp.copyPixelsFromBuffer(buffer)
                            } else {
                                // Строки с выравниванием: копируем построчно в плотный буфер.
                                packBuf.clear()
                                for (y in 0 until targetH) {
                                    val rowStart = y * stride
                                    if (rowStart + rowWidth > buffer.limit()) continue
                                    buffer.position(rowStart)
                                    buffer.get(row, 0, minOf(rowWidth, row.size))
                                    packBuf.put(row, 0, minOf(targetW * 4, row.size))
                                }
                                packBuf.rewind()
                                bmp.copyPixelsFromBuffer(packBuf)
                            }
                            if (drawPreview) {
                                try {
                                    // The preview receives its own copy because sendBmp is reused
                                    // for the next frame and recycled when the loop ends.
                                    onLocalPreviewFrame(bmp.copy(Bitmap.Config.ARGB_8888, false))
                                } finally {
                                    // The preview timestamp advances even if the callback throws,
                                    // so a failing receiver is not called more often than once per
                                    // 55 ms.
                                    lastPreviewMs = now
                                }
                            }
                            if (streamToServer) {
                                jpegOut.reset()
                                // JPEG quality 46 normally, 26 in low-bandwidth mode.
                                bmp.compress(Bitmap.CompressFormat.JPEG, if (lowBandwidthMode) 26 else 46, jpegOut)
                                onSendVideoFrame("data:image/jpeg;base64," + Base64.encodeToString(jpegOut.toByteArray(), Base64.NO_WRAP))
                            }
                        }
                    } catch (_: Exception) {
                    } finally {
                        // Closing the image frees its slot in the two-image reader.
                        img?.close()
                    }
                    // Pause after a frame: 50 ms while streaming (about 20 fps at most), 115 ms in
                    // low-bandwidth mode, 65 ms when only previewing, and 16 ms when no image was
                    // available, to poll again quickly.
                    var pause = if (lowBandwidthMode) 115L else 50L
                    if (!gotFrame) pause = 16L
                    else if (!streamToServer) pause = 65L
                    Thread.sleep(pause)
                }
            } catch (e: Exception) {
                // Only failures outside the per-frame block reach here; they end sharing and
                // report both an error and a stop, unless a newer share has begun meanwhile.
                if (screenSeq.get() != mySeq) return@Thread
                onScreenError("Ошибка захвата экрана: " + (e.message ?: e.javaClass.simpleName))
                stopScreenShare()
                onScreenStopped()
            }
        }, "BerlogaScreenShare").start()
    }

    fun stopScreenShare() {
        // May be called from any thread: the capture loop sees the flag on its next pass. The
        // virtual display is released before its reader surface is closed.
        screenRunning = false
        try { virtualDisplay?.release(); virtualDisplay = null } catch (_: Exception) {}
        try { screenReader?.close(); screenReader = null } catch (_: Exception) {}
        try { mediaProjection?.stop(); mediaProjection = null } catch (_: Exception) {}
    }

    // CAMERA
    fun startCamera(front: Boolean): Boolean {
        stopCamera()
        return try {
            val targetFacing = if (front) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
            var camIndex = -1
            val info = Camera.CameraInfo()
            // Takes the first camera with the requested facing; if none matches, camera 0 is used
            // whenever any camera exists.
            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, info)
                if (info.facing == targetFacing) { camIndex = i; break }
            }
            if (camIndex < 0 && Camera.getNumberOfCameras() > 0) camIndex = 0
            // No camera at all: returns false without opening anything.
            if (camIndex < 0) false
            else {
                camera = Camera.open(camIndex)
                val p = camera!!.parameters
                p.previewFormat = ImageFormat.NV21
                val sizes = p.supportedPreviewSizes
                if (!sizes.isNullOrEmpty()) {
                    // Ширина превью ближе всего к 360 в пределах 240..640, иначе последний размер.
                    val targetW = 360
                    // Example: among 320×240, 640×480 and 1280×720, the widths 320 and 640
                    // qualify; 320 is 40 away from 360 and 640 is 280 away, so 320×240 is chosen.
                    val sel = sizes.filter { it.width in 240..640 }
                        .minByOrNull { abs(it.width - targetW) }
                        ?: sizes.last()
                    p.setPreviewSize(sel.width, sel.height)
                }
                camera!!.parameters = p
                // The preview needs a target to start; a SurfaceTexture that is never drawn serves
                // as that target.
                camTexture = SurfaceTexture(0)
                camera!!.setPreviewTexture(camTexture)
                // Поворот кадра с учётом ориентации сенсора и текущего поворота экрана.
                val mgrCam = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                val winRot = mgrCam?.defaultDisplay?.rotation ?: Surface.ROTATION_0
                val winDeg = when (winRot) {
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> 0
                }
                val facingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                // Example: a back camera with orientation 90 on an unrotated screen gives 90; a
                // front camera with orientation 270 on a screen rotated 90 gives 360 % 360 = 0.
                val userRot = if (facingFront) (info.orientation + winDeg) % 360
                                 else (info.orientation - winDeg + 360) % 360
                camRunning = true
                // True while a frame is being encoded on camExec; it guards the shared encCopy,
                // rotOut and jpegSink buffers.
                val encoding = AtomicBoolean(false)
                val ps = camera!!.parameters.previewSize
                // NV21 uses 12 bits per pixel, so 320×240 needs 115200 bytes.
                val nv21Size = ps.width * ps.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8
                // Буферы переиспользуются между кадрами: копия кадра для кодирования и результат поворота.
                val encCopy = ByteArray(nv21Size)
                val rotOut = ByteArray(nv21Size)
                val jpegSink = ByteArrayOutputStream()
                var lastPreviewMs = 0L

                // Two buffers are queued; a frame is delivered only while a buffer is queued, so
                // every path below hands the buffer back.
                camera!!.addCallbackBuffer(ByteArray(nv21Size))
                camera!!.addCallbackBuffer(ByteArray(nv21Size))
                // Preview bitmaps are decoded as RGB_565, half the memory of ARGB_8888.
                val previewOpts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }

                camera!!.setPreviewCallbackWithBuffer { data, cam ->
                    if (!camRunning || data == null) return@setPreviewCallbackWithBuffer
                    val now = System.currentTimeMillis()
                    val needServerJpeg = watchersCount > 0
                    // A minimum of 55 ms between encoded frames (about 18 fps), or 115 ms (about
                    // 8–9 fps) in low-bandwidth mode.
                    val minFrameIntervalMs = if (lowBandwidthMode) 115 else 55
                    val needPreview = isForeground && now - lastPreviewMs >= 55L
                    if (!needServerJpeg && !needPreview) {
                        try { cam.addCallbackBuffer(data) } catch (_: Exception) {}
                        return@setPreviewCallbackWithBuffer
                    }
                    if (now - lastCamFrameMs < minFrameIntervalMs) {
                        try { cam.addCallbackBuffer(data) } catch (_: Exception) {}
                        return@setPreviewCallbackWithBuffer
                    }
                    // Предыдущий кадр ещё кодируется — этот пропускаем.
                    if (!encoding.compareAndSet(false, true)) {
                        try { cam.addCallbackBuffer(data) } catch (_: Exception) {}
                        return@setPreviewCallbackWithBuffer
                    }
                    // Stamped only when a frame is actually taken for encoding, so skipped frames
                    // do not delay the next one.
                    lastCamFrameMs = now
                    // Копируем кадр и сразу возвращаем буфер камере.
                    val copyLen = minOf(data.size, encCopy.size)
                    System.arraycopy(data, 0, encCopy, 0, copyLen)
                    // The camera buffer is returned right after the copy, so capture continues
                    // while this frame is encoded.
                    try { cam.addCallbackBuffer(data) } catch (_: Exception) {}
                    camExec.execute {
                        try {
                            val w: Int; val h: Int; val toEnc: ByteArray
                            // Front frames are always passed through rotateNv21 even at 0°, so
                            // they are mirrored horizontally.
                            if (userRot != 0 || facingFront) {
                                rotateNv21(encCopy, rotOut, ps.width, ps.height, userRot, facingFront)
                                // For 90° and 270°, width and height swap, matching the dimensions
                                // rotateNv21 produced.
                                w = if (userRot == 90 || userRot == 270) ps.height else ps.width
                                h = if (userRot == 90 || userRot == 270) ps.width else ps.height
                                toEnc = rotOut
                            } else { w = ps.width; h = ps.height; toEnc = encCopy }
                            jpegSink.reset()
                            val yuv = YuvImage(toEnc, ImageFormat.NV21, w, h, null)
                            // JPEG quality 50 normally, 28 in low-bandwidth mode.
                            yuv.compressToJpeg(Rect(0, 0, w, h), if (lowBandwidthMode) 28 else 50, jpegSink)
                            val jpeg = jpegSink.toByteArray()
                            // The preview is decoded from the same JPEG that is sent, so it shows
                            // exactly what watchers receive.
                            if (camRunning && needPreview) {
                                lastPreviewMs = System.currentTimeMillis()
                                val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, previewOpts)
                                if (bmp != null) onLocalPreviewFrame(bmp)
                            }
                            if (!camRunning || !needServerJpeg) return@execute
                            val dataUrl = "data:image/jpeg;base64," +
                                    Base64.encodeToString(jpeg, Base64.NO_WRAP)
                            onSendVideoFrame(dataUrl)
                        } catch (_: Exception) {
                        } finally {
                            // Cleared in finally so a failed encode does not block all later
                            // frames.
                            encoding.set(false)
                        }
                    }
                }
                camera!!.startPreview()
                true
            }
        } catch (_: Exception) { stopCamera(); false }
    }
    fun stopCamera() {
        // Cleared first so in-flight preview callbacks and queued encode tasks stop emitting
        // frames.
        camRunning = false
        try { camera?.setPreviewCallback(null); camera?.stopPreview(); camera?.release() } catch (_: Exception) {}
        camera = null
        try { camTexture?.release() } catch (_: Exception) {}
        camTexture = null
    }

    // Поворот NV21-кадра на rot градусов (0/90/180/270) с необязательным зеркалированием по горизонтали.
    // Y переносится попиксельно, пары VU — по одной на блок 2x2.
    private fun rotateNv21(src: ByteArray, dst: ByteArray, w: Int, h: Int, rot: Int, mirror: Boolean) {
        // For 90° and 270°, the output dimensions are the source dimensions swapped.
        val ow = if (rot == 90 || rot == 270) h else w
        val oh = if (rot == 90 || rot == 270) w else h
        // In NV21 the interleaved VU plane follows the w·h luma bytes; the same layout is kept in
        // dst.
        val srcUvOff = w * h
        val dstUvOff = ow * oh
        for (dy in 0 until oh) {
            val evenRow = ((dy and 1) == 0)
            for (dx in 0 until ow) {
                // Mirroring flips the output column before it is mapped into the source.
                val mx = if (mirror) (ow - 1 - dx) else dx
                val srcRow: Int
                val srcCol: Int
                when (rot) {
                    // Example for 90° with w = 4 and h = 2: the output is 2 wide and 4 tall, and
                    // output (0, 0) takes source row 1, column 0, so the bottom-left pixel moves
                    // to the top-left, a clockwise turn.
                    90  -> { srcRow = h - 1 - mx; srcCol = dy }
                    180 -> { srcRow = h - 1 - dy; srcCol = w - 1 - mx }
                    270 -> { srcRow = mx;         srcCol = w - 1 - dy }
                    else -> { srcRow = dy;        srcCol = mx }
                }
                dst[dy * ow + dx] = src[srcRow * w + srcCol]
                // Chroma is written once per 2×2 output block, at even rows and even columns.
                if (evenRow && (dx and 1) == 0) {
                    val dstUv = (dy shr 1) * ow + dstUvOff + dx
                    // The source chroma row is the luma row halved, and clearing the column's low
                    // bit aligns to the start of its VU pair.
                    val srcUv = (srcRow shr 1) * w + srcUvOff + (srcCol and 1.inv())
                    dst[dstUv] = src[srcUv]
                    dst[dstUv + 1] = src[srcUv + 1]
                }
            }
        }
    }

    // Standard IMA ADPCM tables: 89 step sizes indexed 0..88, which is why every step index is
    // clamped to that range.
    companion object {
        // Таблицы IMA ADPCM: размеры шага и изменение индекса шага по nibble.
        private val IMA_STEP = intArrayOf(7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
            66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
            544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
            3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
            13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767)
        /**
         * Indexed by the 4-bit nibble; entries 8..15 repeat 0..7, so the sign bit never changes
         * the step adjustment.
         */
        private val IMA_IDX = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)
    }
}
