/*
 * Robolectric tests of the preferences and the update flow, run on a 3000 dp tall screen. Each
 * test logs in and changes a setting through the UI; restart then destroys the activity and starts
 * a new one over the same preferences to check what was kept. The profile tests find rows by their
 * label and flip the switch beside them. The update tests move the modification time of the stub
 * server's update file to decide whether an update is offered, then follow the offer to the
 * installer intent, a postponement, a cancel or a failure.
 */
package com.brariza.compose

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNotificationManager
import stubs.updateFile

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SettingsTest : AppTest() {

    /** Flips the switch on the row labelled label. */
    private fun toggle(label: String) {
        // The unmerged tree keeps the label's text node separate. The switch is the toggleable
        // node whose vertical centre is closest to the label's, so the row's own switch must sit
        // nearer than any other.
        val nodes = UiDriver.nodes(merged = false)
        val labelNode = nodes.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        val y = labelNode.boundsInRoot.center.y
        nodes.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .minBy { kotlin.math.abs(it.boundsInRoot.center.y - y) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Idling lets the click's effects run before the caller checks state.
        UiDriver.idle()
    }

    private fun restart() {
        // Pause, stop and destroy end the activity in order, and UiDriver is installed again
        // before the next start.
        controller.pause().stop().destroy()
        UiDriver.install()
        start()
    }

    private fun openProfile() {
        UiDriver.click("ПРОФИЛЬ")
        UiDriver.waitFor("Очистить кэш")
    }

    @Test
    fun themeAndSnowFromTheHomeAreKeptAcrossARestart() {
        login()
        UiDriver.click("Тема")
        UiDriver.click("Кибер-Неон")
        UiDriver.click("Снег")
        assertEquals("cyber", vm.colorScheme.value)
        restart()
        assertEquals("cyber", vm.colorScheme.value)
        assertTrue(vm.snowEnabled.value)
    }

    @Test
    fun performanceModeAndFontSizeAreKeptAcrossARestart() {
        login()
        openProfile()
        toggle("Режим производительности")
        UiDriver.click("Крупный")
        assertTrue(vm.performanceMode.value)
        restart()
        assertTrue(vm.performanceMode.value)
        assertEquals("large", vm.fontScaleMode.value)
    }

    @Test
    fun soundTestsPlayTheirTonesAndTheSwitchesAreKept() {
        // The player list is taken before login, so every tone played later lands in it, in click
        // order.
        val played = UiDriver.mediaPlayers()
        login()
        openProfile()
        UiDriver.click("🔊 Сообщение")
        UiDriver.click("🔊 Вызов")
        UiDriver.click("🔊 Рация")
        assertEquals(listOf(R.raw.message, R.raw.tag_call, R.raw.radio_pshhk), played.map { it.sourceResId })
        // Started, then released once played out.
        assertTrue(played.all { it.state in setOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.END) })
        // Only call sounds are turned off: after the restart, messages and radio stay on while
        // tags are off.
        toggle("Звук вызовов")
        restart()
        assertEquals(listOf(true, false, true), listOf(vm.sfxMessages.value, vm.sfxTags.value, vm.sfxRadio.value))
    }

    @Test
    fun clearCacheEmptiesTheCacheFolder() {
        login()
        // A 4 KB file placed in the cache before clearing must be gone once the toast confirms.
        val junk = File(activity.cacheDir, "junk.bin").apply { writeBytes(ByteArray(4096)) }
        openProfile()
        UiDriver.click("Очистить кэш")
        UiDriver.waitUntil("toast") { vm.toastMsg.value?.startsWith("Кэш приложения очищен") == true }
        assertFalse(junk.exists())
    }

    @Test
    fun logoutButtonReturnsToTheForm() {
        login()
        openProfile()
        UiDriver.click("Выйти")
        UiDriver.waitFor("Логин")
        assertFalse(vm.isLoggedIn.value)
    }

    @Test
    fun notificationsSwitchIsKeptAndTellsOfMessages() {
        login()
        openProfile()
        toggle("Уведомления о сообщениях")
        restart()
        assertTrue(vm.notifsEnabled.value)
        UiDriver.waitUntil("socket") { vm.wsConnected.value }
        // The peer waits for its hello before sending, so its socket has joined by the time the
        // chat message goes to the general room.
        Peer().apply { await("hello") }.send("chat", "room" to "general", "text" to "привет")
        val nm = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
        UiDriver.waitUntil("a notification") { nm.allNotifications.isNotEmpty() }
    }

    @Test
    fun anUpdateIsDownloadedAndHandedToTheInstaller() {
        // The file's time is set 60000 ms past the base time used in these tests; at the base time
        // itself, a check reports that the current version is installed.
        server.updateFile.setLastModified(1796930378150L + 60_000)
        login()
        UiDriver.waitFor("Бенто — доступно обновление")
        UiDriver.click("Обновить")
        UiDriver.waitUntil("installer") { !vm.updateDownloading.value }
        // Once updateDownloading is false, the started intents are scanned for the one with the
        // package-archive MIME type.
        val intent = generateSequence { shadowOf(activity.application).nextStartedActivity }
            .first { it.type == "application/vnd.android.package-archive" }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The handed-over file time is kept as pending, and the offer is cleared.
        assertEquals(1796930378150L + 60_000, vm.prefs.getLong("pending_bento_mtime", 0))
        assertNull(vm.availableBentoUpdate.value)
    }

    @Test
    fun laterPostponesTheOfferUntilAManualCheck() {
        server.updateFile.setLastModified(1796930378150L + 60_000)
        login()
        UiDriver.waitFor("Позже")
        UiDriver.click("Позже")
        restart()
        UiDriver.waitUntil("socket") { vm.wsConnected.value }
        // After Позже and a restart, the automatic check offers nothing even once the socket is up
        // and 500 ms have passed. Only checkBentoUpdate(true) brings the offer back.
        UiDriver.idle(500)
        assertNull(vm.availableBentoUpdate.value)
        vm.checkBentoUpdate(true)
        UiDriver.waitFor("Бенто — доступно обновление")
    }

    @Test
    fun cancelStopsTheDownload() {
        server.updateFile.setLastModified(1796930378150L + 60_000)
        // A 2 MiB file sent at 64 KB per second takes about 32 s, so the cancel lands
        // mid-download.
        server.updateFile.writeBytes(ByteArray(2 * 1024 * 1024))
        server.route("GET", "/api/app/download") {
            MockResponse().setBody(okio.Buffer().write(server.updateFile.readBytes())).throttleBody(64 * 1024, 1, java.util.concurrent.TimeUnit.SECONDS)
        }
        login()
        UiDriver.click("Обновить")
        UiDriver.waitFor("Отменить")
        UiDriver.click("Отменить")
        assertFalse(vm.updateDownloading.value)
        // 300 ms of idling gives any late install step time to start before the check that none
        // did.
        UiDriver.idle(300)
        val started = generateSequence { shadowOf(activity.application).nextStartedActivity }
        assertTrue(started.none { it.type == "application/vnd.android.package-archive" })
    }

    @Test
    fun anUpdateIsOfferedOnlyPastTheThresholdAndWhenNotInstalled() {
        server.updateFile.setLastModified(1796930378150L)
        login()
        vm.checkBentoUpdate(true)
        UiDriver.waitFor("Установлена актуальная версия")
        assertNull(vm.availableBentoUpdate.value)
        val newer = 1796930378150L + 60_000
        server.updateFile.setLastModified(newer)
        // Handed to the installer by another build: this build is that update.
        vm.prefs.edit().putLong("pending_bento_mtime", newer).putLong("pending_bento_build_time", 1L).commit()
        vm.checkBentoUpdate(true)
        // Nothing visible changes when no offer is made, so idling and sleeping give the
        // background check time to finish before the assert.
        UiDriver.idle(300); Thread.sleep(300); UiDriver.idle(300)
        assertNull(vm.availableBentoUpdate.value)
        // Handed over by this very build: the installer never ran, so it is offered again.
        vm.prefs.edit().putLong("pending_bento_build_time", BuildConfig.BUILD_TIME_MS).commit()
        vm.checkBentoUpdate(true)
        UiDriver.waitUntil("offer") { vm.availableBentoUpdate.value != null }
    }

    @Test
    fun aFailedDownloadShowsItsMessage() {
        server.updateFile.setLastModified(1796930378150L + 60_000)
        login()
        UiDriver.waitFor("Обновить")
        // Deleting the file after the offer is shown makes the download fail, while the offer
        // itself stays.
        server.updateFile.delete()
        UiDriver.click("Обновить")
        UiDriver.waitFor("Не удалось скачать APK")
        assertNotNull(vm.availableBentoUpdate.value)
    }
}
