/*
 * Voice rooms and streams against the stub: the app as Стрелок, and Аня as a second member on raw
 * sockets. The microphone, camera frames and the screen-capture grant are fed through shadows.
 */
package com.brariza.compose

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.hardware.display.VirtualDisplay
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.brariza.compose.media.VoiceEngine
import com.brariza.compose.service.VoiceCallService
import com.brariza.compose.ui.MODULE_VOICE
import com.brariza.compose.ui.SessionPingUpdate
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app plays Стрелок while Аня is a Peer on raw sockets; what she receives is read through
 * all(type). The microphone is a shadow source producing a square wave at level, and every buffer
 * the app writes to an AudioTrack is kept in played. Engine state that has no public accessor is
 * read through engine() by reflection.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceTest : AppTest() {
    /** The microphone: each frame is a square wave of this amplitude (mean absolute sample). */
    @Volatile var level = 0
    /** What the app's AudioTrack was given to play. */
    private val played = CopyOnWriteArrayList<ByteArray>()
    private val trackListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.add(data) }

    /**
     * n bytes of 16-bit little-endian samples. Sample i is +level when i/16 is even and −level
     * otherwise, so the wave flips every 16 samples and its mean absolute value is level. With
     * level 1000, the bytes are E8 03 for each positive sample and 18 FC for each negative one. An
     * odd last byte stays 0.
     */
    fun tone(n: Int) = ByteArray(n).also { b ->
        for (i in 0 until n / 2) { val s = if (i / 16 % 2 == 0) level else -level; b[2 * i] = s.toByte(); b[2 * i + 1] = (s shr 8).toByte() }
    }

    @Before
    fun microphone() {
        // A frame every 60 ms, as a real microphone delivers them.
        ShadowAudioRecord.setSourceProvider {
            // Every read sleeps 60 ms, fills all n requested bytes with the tone and reports n.
            // level is read on each call, so changing it in a test changes the next frames.
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                    Thread.sleep(60); tone(n).copyInto(b, off); return n
                }
            }
        }
        // Records every buffer the app writes to an AudioTrack, from here until speaker() removes
        // it.
        ShadowAudioTrack.addAudioDataListener(trackListener)
    }

    @After
    fun speaker() = ShadowAudioTrack.removeAudioDataListener(trackListener)

    /** Аня online (the server has told her her id). */
    private fun ann() = Peer().also { it.await("hello") }

    /** The member id as Аня's last room list shows it. */
    private fun Peer.member(id: String) = all("voice_rooms").lastOrNull()?.getJSONArray("rooms")?.let { rs ->
        (0 until rs.length()).flatMap { r -> rs.getJSONObject(r).getJSONArray("members").let { m -> (0 until m.length()).map { m.getJSONObject(it) } } }
    }?.firstOrNull { it.optString("id") == id }

    /**
     * The number of voice_audio messages Аня has received so far.
     */
    private fun Peer.audioFrames() = all("voice_audio").size

    /** Logs in, joins «Основная» with Аня and opens the voice module. */
    private fun inRoomWithAnn(): Peer {
        // The app joins before Аня, and the voice module is opened last. The wait for her name
        // ensures the room list on screen already holds both members.
        login()
        val ann = ann()
        vm.joinVoiceRoom("Основная")
        ann.send("voice_join", "room" to "Основная")
        vm.pendingOpenModule.value = MODULE_VOICE
        UiDriver.waitFor("• Аня")
        return ann
    }

    /** Asserts the microphone sends Аня nothing for a while (frames in flight are let through first). */
    private fun quiet(ann: Peer) {
        // The first 200 ms lets frames already sent arrive; then 420 ms, seven 60 ms microphone
        // frames, must pass without a new voice_audio.
        Thread.sleep(200)
        val n = ann.audioFrames()
        Thread.sleep(420)
        assertEquals(n, ann.audioFrames())
    }

    /**
     * Standard base64 with padding, the encoding the frames carry in their data field.
     */
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    /** A private field of the app's voice engine. */
    private fun <T> engine(name: String) = VoiceEngine::class.java.getDeclaredField(name).apply { isAccessible = true }.get(vm.voiceEngine) as T?

    private fun touch(text: String, action: Int) {
        // Finds the first unmerged node whose text contains text and dispatches one raw touch at
        // the centre of its window bounds. click() only invokes the click action, which cannot
        // press a button and hold it.
        val n = UiDriver.nodes(false).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text.contains(text) } == true }
        val c = n.boundsInWindow.center
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, c.x, c.y, 0))
        UiDriver.idle()
    }

    /**
     * A room is joined from the picker on screen rather than through the view model, so the voice
     * module shows the room and its member list.
     */
    @Test
    fun joinsARoomFromThePickerAndLeavesIt() {
        login()
        UiDriver.click("Войти в голосовую")
        UiDriver.waitFor("Штаб")
        UiDriver.click("Штаб")
        UiDriver.waitFor("В эфире: Штаб")
        UiDriver.waitFor("• Стрелок")
        assertTrue(vm.voiceEngine.voiceRunning)
        // Joining starts the call service.
        assertEquals(VoiceCallService::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
        // Left and joined again at once: the old recorder is freed while the new call goes on.
        UiDriver.waitUntil("recording") { engine<AudioRecord>("audioRecord") != null }
        val old = engine<AudioRecord>("audioRecord")!!
        // Leave and join at once: the new call must get a new recorder while the old one is
        // released.
        vm.leaveVoiceRoom()
        vm.joinVoiceRoom("Штаб")
        UiDriver.waitUntil("a new recorder") { engine<AudioRecord>("audioRecord").let { it != null && it !== old } }
        // A released AudioRecord reports STATE_UNINITIALIZED.
        UiDriver.waitUntil("the old one released") { old.state == AudioRecord.STATE_UNINITIALIZED }
        UiDriver.click("Покинуть комнату")
        UiDriver.waitFor("Вы не в голосовой комнате")
        UiDriver.waitUntil("server list without him") { !UiDriver.shows("Стрелок") }
        assertFalse(vm.voiceEngine.voiceRunning)
        // Leaving stops the call service.
        UiDriver.waitUntil("call service stopped") { shadowOf(activity.application).nextStoppedService != null }
    }

    @Test
    fun aReconnectRejoinsTheRoomAndLogoutLeavesIt() {
        inRoomWithAnn()
        // Kept to tell the new session from the old one, since the restarted server gives the app
        // a new client id.
        val before = vm.myClientId.value
        server.restart()
        UiDriver.waitUntil("back in the room") {
            // Only a member entry with the new id proves the app joined the room again after the
            // reconnect.
            vm.myClientId.value != before && vm.voiceRooms.any { r -> r.id == "Основная" && r.members.any { it.id == vm.myClientId.value } }
        }
        // Logging out must stop the voice engine and clear the room at once, without a wait.
        vm.logout()
        assertFalse(vm.voiceEngine.voiceRunning)
        assertEquals(null, vm.myVoiceRoom.value)
    }

    @Test
    fun twoMembersHearEachOther() {
        // 1000 is loud enough for the app to send frames under the voice settings in force when
        // the test starts.
        level = 1000
        val ann = inRoomWithAnn()
        UiDriver.waitUntil("his frames at Аня") { ann.audioFrames() >= 2 }
        val f = ann.all("voice_audio").last()
        assertEquals(vm.myClientId.value, f.getString("from"))
        assertTrue(f.getBoolean("speaking"))
        // Frames leave unchanged: 1920 bytes, which are 960 samples, equal tone(1920) byte for
        // byte.
        assertArrayEquals(tone(1920), Base64.getDecoder().decode(f.getString("data")))
        UiDriver.waitFor("🔊 Стрелок")

        // Her PCM follows a pattern, it % 7, so that the played buffer can be matched exactly.
        val pcm = ByteArray(1920) { (it % 7).toByte() }
        ann.send("voice_audio", "data" to b64(pcm), "speaking" to true)
        // Her frame must reach the AudioTrack unchanged, byte for byte.
        UiDriver.waitUntil("her frame played") { played.any { it.contentEquals(pcm) } }
        UiDriver.waitFor("🔊 Аня")
        // voice_silent turns her speaking mark back into the plain bullet.
        ann.send("voice_silent")
        UiDriver.waitFor("• Аня")
    }

    @Test
    fun controlsReachTheEngineAndTheRoomAndPersist() {
        inRoomWithAnn()
        UiDriver.click("Микро ВКЛ")
        UiDriver.click("Звук ВКЛ")
        // Each button flips its flag: the first mutes the microphone and the second turns sound
        // off.
        assertTrue(vm.voiceEngine.muted && vm.voiceEngine.deaf)
        UiDriver.waitFor("• Стрелок 🔇 🙉")
        UiDriver.click("📶 2G")
        assertTrue(vm.voiceEngine.lowBandwidthMode)
        // The second argument is a percentage; the engine reads back 100, twice 50, as 20 gives 40
        // further down.
        vm.setVoiceSettings("ptt", 50, 2f, 0.5f)
        UiDriver.waitFor("Удерживайте")
        vm.toggleEchoCancel()
        vm.toggleNoiseSuppress()
        vm.setAutoLowBandwidth2G(false)

        // A new start of the app reads them back into a new engine.
        controller.pause().stop().destroy()
        UiDriver.install()
        start()
        with(vm.voiceEngine) {
            assertEquals("ptt", voiceMode)
            assertEquals(100, vadThreshold)
            assertEquals(2f, micGain)
            assertEquals(0.5f, masterGain)
            // Each switch was toggled once and both are read back off.
            assertFalse(echoCancel || noiseSuppress)
            // The 📶 2G click survives the restart.
            assertTrue(lowBandwidthMode)
        }
        assertFalse(vm.autoLowBandwidth2G.value)
    }

    @Test
    fun vadAndPushToTalkGateTheMicrophone() {
        // 50 lies above the VAD threshold set further down, yet the settings in force before send
        // nothing at this level.
        level = 50
        val ann = inRoomWithAnn()
        quiet(ann)
        // 20 % is a threshold of 40, which 50 exceeds.
        vm.setVoiceSettings("vad", 20, 1f, 1f)
        UiDriver.waitUntil("speech passes") { ann.audioFrames() > 0 }
        // 10 lies under the threshold of 40, so speech ends with one voice_silent.
        level = 10
        UiDriver.waitUntil("silence after speech") { ann.all("voice_silent").size == 1 }
        quiet(ann)

        // In push-to-talk mode even level 1000 sends nothing until the button is held.
        vm.setVoiceSettings("ptt", 20, 1f, 1f)
        level = 1000
        UiDriver.waitFor("Удерживайте")
        quiet(ann)
        val before = ann.audioFrames()
        touch("Удерживайте", MotionEvent.ACTION_DOWN)
        assertTrue(vm.voiceEngine.pttPressed)
        // More than one new frame shows that frames keep coming while the button is held.
        UiDriver.waitUntil("frames while held") { ann.audioFrames() > before + 1 }
        touch("Удерживайте", MotionEvent.ACTION_UP)
        assertFalse(vm.voiceEngine.pttPressed)
        // Releasing the button sends the second voice_silent.
        UiDriver.waitUntil("silence on release") { ann.all("voice_silent").size == 2 }
        quiet(ann)
    }

    @Test
    fun pushToTalkSoundsTheRadioWhileItsSwitchIsOn() {
        // Set up before the join so that every player the app creates is counted.
        val players = UiDriver.mediaPlayers()
        inRoomWithAnn()
        vm.setVoiceSettings("ptt", 20, 1f, 1f)
        UiDriver.waitFor("Удерживайте")
        touch("Удерживайте", MotionEvent.ACTION_DOWN)
        touch("Удерживайте", MotionEvent.ACTION_UP)
        // Press and release together create a single player, the one for radio_pshhk.
        assertEquals(listOf(R.raw.radio_pshhk), players.map { it.sourceResId })
        // With the third switch off, pressing again creates no player.
        vm.setSfxToggles(true, true, false)
        touch("Удерживайте", MotionEvent.ACTION_DOWN)
        assertEquals(1, players.size)
    }

    @Test
    fun in2GFramesAreAdpcmAndDecodeOnTheOtherSide() {
        level = 1000
        login()
        // Set before the join, so the very first frames are sent in the 2G form.
        vm.setLowBandwidth2G(true)
        val ann = ann()
        vm.joinVoiceRoom("Основная")
        ann.send("voice_join", "room" to "Основная")
        UiDriver.waitUntil("his frames at Аня") { ann.audioFrames() >= 2 }
        val data = ann.all("voice_audio").last().getString("data")
        val ad = Base64.getDecoder().decode(data)
        // Each 2G frame starts with the four ASCII bytes AD8K.
        assertEquals("AD8K", String(ad, 0, 4))
        // 248 bytes travel instead of the 1920 bytes of PCM.
        assertEquals(248, ad.size)
        // The room list marks him with voice2g.
        assertTrue(ann.member(vm.myClientId.value)!!.getBoolean("voice2g"))

        // Sent back as her frame, it plays as 60 ms of 16 kHz PCM at about the tone's level.
        ann.send("voice_audio", "data" to data, "speaking" to true)
        UiDriver.waitUntil("decoded and played") { played.isNotEmpty() }
        val pcm = played.first()
        assertEquals(1920, pcm.size)
        // Reads each 16-bit little-endian sample, takes its absolute value and averages over 960
        // samples. The tone has level 1000, so 800 to 1200 allows the codec 20 % error.
        val mean = (0 until 960).sumOf { abs(((pcm[2 * it].toInt() and 0xFF) or (pcm[2 * it + 1].toInt() shl 8)).toShort().toInt()) } / 960
        assertTrue("mean $mean", mean in 800..1200)
    }

    @Test
    fun pingSwitches2GUnlessItIsSetByHand() {
        login()
        val ann = ann()
        // The first ping is awaited, so the updates below replace a measured value.
        UiDriver.waitUntil("first ping") { vm.netPingMs.value > 0 }
        vm.joinVoiceRoom("Основная")
        val me = vm.myClientId.value
        UiDriver.waitUntil("in the room") { ann.member(me) != null }
        // Pings are applied directly: 500 turns 2G on, 80 turns it off, and −1 turns it on again.
        SessionPingUpdate(vm, 500).run()
        assertTrue(vm.lowBandwidth2G.value && vm.voiceEngine.lowBandwidthMode)
        UiDriver.waitUntil("2G told to the room") { ann.member(me)!!.getBoolean("voice2g") }
        SessionPingUpdate(vm, 80).run()
        assertFalse(vm.voiceEngine.lowBandwidthMode)
        UiDriver.waitUntil("2G off told") { !ann.member(me)!!.getBoolean("voice2g") }
        SessionPingUpdate(vm, -1).run()
        assertTrue(vm.voiceEngine.lowBandwidthMode)

        // 2G set by hand stays on even at a ping of 80.
        vm.setLowBandwidth2G(true)
        SessionPingUpdate(vm, 80).run()
        assertTrue(vm.voiceEngine.lowBandwidthMode)
        vm.setLowBandwidth2G(false)
        // With the automatic switch off as well, a ping of 900 does not turn 2G on.
        vm.setAutoLowBandwidth2G(false)
        SessionPingUpdate(vm, 900).run()
        assertFalse(vm.voiceEngine.lowBandwidthMode)
    }

    @Test
    @Config(shadows = [RoutedTrack::class])
    fun audioRouteFollowsTheDevices() {
        val am = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        fun dev(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        // The only communication device is the earpiece, while the outputs include the speaker.
        shadowOf(am).setAvailableCommunicationDevices(listOf(dev(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)))
        shadowOf(am).setOutputDevices(listOf(dev(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), dev(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        inRoomWithAnn()
        UiDriver.waitUntil("the call's track") { engine<AudioTrack>("audioTrack") != null }
        val track = Shadow.extract<RoutedTrack>(engine<AudioTrack>("audioTrack"))
        // No speaker device listed: the speakerphone switch.
        UiDriver.click("Авто звук")
        assertTrue(am.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        UiDriver.click("Динамик")
        // Each click moves one step along auto, speaker, earpiece, Bluetooth and back to auto; the
        // button shows the route in force.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.communicationDevice?.type)
        // The call's voice plays there too.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, track.preferred?.type)
        // The Bluetooth headset appears while the call is running, and listeners are notified.
        shadowOf(am).addAvailableCommunicationDevice(dev(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true)
        UiDriver.click("У уха")
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, am.communicationDevice?.type)
        // On Bluetooth, the track no longer has a preferred device.
        assertNull(track.preferred)
        UiDriver.click("Bluetooth")
        UiDriver.waitFor("Авто звук")
        assertNull(am.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        // The route is saved as auto.
        assertEquals("auto", vm.prefs.getString("voice_route", null))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [GreyJpeg::class])
    fun cameraFramesReachTheWatcherAndHersBecomeATile() {
        // A front camera whose orientation is 270.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        val ann = inRoomWithAnn()
        // Аня joins after the app, and the app counts her as watching.
        UiDriver.waitUntil("Аня watches") { vm.voiceEngine.watchersCount == 1 }
        UiDriver.click("📹 Камера")
        assertTrue(vm.isStreamingCam.value)
        val cam = engine<Camera>("camera")!!
        // 115 200 bytes, the size of one 320×240 YUV 4:2:0 preview frame, all set to 90. GreyJpeg
        // turns the frame into a JPEG.
        shadowOf(cam).invokePreviewCallback(ByteArray(320 * 240 * 3 / 2) { 90 })
        UiDriver.waitUntil("frame at Аня") { ann.all("voice_video").isNotEmpty() }
        // The frame is a JPEG data URL; /9j/ is the base64 of the JPEG start marker.
        assertTrue(ann.all("voice_video")[0].getString("data").startsWith("data:image/jpeg;base64,/9j/"))
        UiDriver.waitFor("📹 Ваша камера")
        UiDriver.waitUntil("streaming in the list") { ann.member(vm.myClientId.value)!!.getBoolean("streaming") }

        // A 64×36 JPEG for her stream.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // Her streaming flag is sent before her frame.
        ann.send("voice_update", "streaming" to true)
        ann.send("voice_video", "data" to "data:image/jpeg;base64," + b64(jpeg.toByteArray()))
        UiDriver.waitFor("🔴 Аня")
        UiDriver.click("🔴 Аня")
        UiDriver.click("✕ Закрыть")
        // Her tile opens full screen and closes, which clears fullscreenStreamId.
        assertNull(vm.fullscreenStreamId.value)

        UiDriver.click("⏹️ Камера")
        UiDriver.waitUntil("not streaming") { !ann.member(vm.myClientId.value)!!.getBoolean("streaming") }
        assertFalse(UiDriver.shows("Ваша камера"))
        ann.send("voice_leave")
        // When she leaves, the watcher count drops and her tile goes.
        UiDriver.waitUntil("no watcher, her tile gone") { vm.voiceEngine.watchersCount == 0 && !UiDriver.shows("🔴 Аня") }
    }

    @Test
    fun aCameraStartedBeforeTheJoinIsToldToTheRoom() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        login()
        val ann = ann()
        vm.pendingOpenModule.value = MODULE_VOICE
        UiDriver.click("📹 Камера")
        assertTrue(vm.isStreamingCam.value)
        // The join must tell the room about the camera that was already running, as the streaming
        // flag in her list shows.
        UiDriver.click("Войти")
        // optBoolean, because the flag or the member itself may not be there yet.
        UiDriver.waitUntil("streaming in her list") { ann.member(vm.myClientId.value)?.optBoolean("streaming") == true }
    }

    @Test
    @Config(shadows = [GrantedProjectionManager::class, GrantedProjection::class])
    fun screenShareRunsFromTheConsentUntilStopped() {
        val ann = inRoomWithAnn()
        UiDriver.click("📺 Экран")
        // The consent request is answered with RESULT_OK, as if the user had agreed.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertTrue(vm.isStreamingScreen.value)
        // The call service, started for the projection, lets the capture begin.
        val start = generateSequence { shadowOf(activity.application).nextStartedService }.first { it.getBooleanExtra("withProjection", false) }
        // Builds and starts the service by hand, in place of the system.
        Robolectric.buildService(VoiceCallService::class.java, start).create().startCommand(0, 1)
        UiDriver.waitUntil("capturing") { vm.voiceEngine.screenRunning }
        UiDriver.waitUntil("streaming in the list") { ann.member(vm.myClientId.value)!!.getBoolean("streaming") }
        // The consent given again while the capture idles (in the background, nobody watching):
        // the old capture loop ends and the new share goes on.
        ann.send("voice_leave")
        UiDriver.waitUntil("no watcher") { vm.voiceEngine.watchersCount == 0 }
        // The capture goes idle: in the background with no one watching.
        vm.voiceEngine.isForeground = false
        // The screen capture's threads, counted by name.
        fun loops() = Thread.getAllStackTraces().keys.count { it.name == "BerlogaScreenShare" }
        val one = loops()
        // Each new grant must leave the same number of capture loops as before, so the old one
        // ends every time.
        repeat(4) {
            vm.startScreenStream(Activity.RESULT_OK, Intent())
            Robolectric.buildService(VoiceCallService::class.java, start).create().startCommand(0, 1)
            UiDriver.waitUntil("capturing again") { vm.voiceEngine.screenRunning }
            Thread.sleep(150)
            UiDriver.waitUntil("one capture loop") { loops() == one }
        }
        assertTrue(vm.voiceEngine.screenRunning)
        UiDriver.click("⏹️ Стоп экран")
        // Stopping takes effect at once: no wait before the check.
        assertFalse(vm.voiceEngine.screenRunning || vm.isStreamingScreen.value)
        UiDriver.waitUntil("not streaming") { !ann.member(vm.myClientId.value)!!.getBoolean("streaming") }
    }
}

/** The system grants the screen capture: a projection whose virtual display shows nothing. */
@Implements(MediaProjectionManager::class)
class GrantedProjectionManager {
    /**
     * A bare MediaProjection, built without a real grant.
     */
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection = Shadow.newInstanceOf(MediaProjection::class.java)
}

@Implements(MediaProjection::class)
class GrantedProjection {
    /**
     * Callbacks are ignored, so the projection never reports that it stopped.
     */
    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {}

    /**
     * An empty virtual display is returned, so nothing is drawn on the surface.
     */
    @Implementation
    fun createVirtualDisplay(name: String, w: Int, h: Int, dpi: Int, flags: Int, surface: Surface?, cb: VirtualDisplay.Callback?, handler: Handler?): VirtualDisplay =
        Shadow.newInstanceOf(VirtualDisplay::class.java)

    /**
     * Stopping does nothing.
     */
    @Implementation
    fun stop() {}
}

/** Robolectric's AudioTrack keeps no preferred device: this one keeps it. */
@Implements(AudioTrack::class)
class RoutedTrack : ShadowAudioTrack() {
    /**
     * Holds the last device set on the track, so the test can check it; it is null when cleared.
     */
    var preferred: AudioDeviceInfo? = null

    /**
     * Always reports success.
     */
    @Implementation
    fun setPreferredDevice(device: AudioDeviceInfo?): Boolean { preferred = device; return true }
}

/** Robolectric's YuvImage encodes nothing: this one writes a grey JPEG of the frame's size. */
@Implements(YuvImage::class)
class GreyJpeg {
    /**
     * Writes a grey bitmap of the rect's size at the quality given and returns the result of
     * compress.
     */
    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean =
        Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.GRAY) }
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
}
