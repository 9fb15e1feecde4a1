/*
 * Robolectric tests of the home screen's shell on a 411×891 dp screen: each tile opens its module,
 * the back arrow returns home, and the home squares start their actions. The admin tile, the voice
 * chip, performance mode and short-screen scrolling must follow the view model's state. The
 * helpers find nodes in the semantics tree by text and screen bounds, so they depend on layout:
 * back presses the clickable node without text left of a module's title, and scrolls looks for any
 * node that can scroll. The last test swaps in the Terminal style to check its tabs and its offer
 * dialog.
 */
package com.brariza.compose

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.brariza.compose.ui.TerminalAppScreen
import com.brariza.compose.ui.theme.BerlogaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest : AppTest() {

    /** The top bar's back arrow: the clickable node without a text left of the module's title. */
    private fun back(title: String) {
        // The title's bounds anchor the search: the arrow must end left of the title and overlap
        // it vertically, and of those candidates the leftmost is pressed.
        val titleBounds = UiDriver.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } }.boundsInRoot
        UiDriver.nodes().filter {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.boundsInRoot.right <= titleBounds.left && it.boundsInRoot.top < titleBounds.bottom && it.boundsInRoot.bottom > titleBounds.top
        }.minBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!.invoke()
        // Seeing the ПРОКСИ tile again confirms the home is back.
        UiDriver.waitFor("ПРОКСИ")
        // Lets the pane's exit animation end.
        UiDriver.idle(400)
    }

    private fun scrolls() = UiDriver.nodes().any { it.config.getOrNull(SemanticsActions.ScrollBy) != null }

    @Test
    fun everyTileOpensItsModuleAndBackLeadsHome() {
        login()
        // Tall enough for the weighted layout: the home does not scroll.
        assertFalse(scrolls())
        for ((tile, title) in listOf("ЧАТ" to "ЧАТЫ ЗОНЫ", "УПРАВЛЯЕМ" to "УПРАВЛЯЕМ", "ХРАНИЛИЩЕ" to "АРХИВ КПК",
            "P2P" to "P2P РАДАР", "ПРОФИЛЬ" to "ДОСЬЕ И ТОП", "ADMIN" to "АДМИН-ПАНЕЛЬ", "Войти в голосовую" to "ГОЛОС И СТРИМЫ")) {
            UiDriver.click(tile)
            UiDriver.waitFor(title)
            if (tile == "УПРАВЛЯЕМ") UiDriver.waitFor("Пульт не сопряжён")
            // For the voice tile, Закрыть is pressed before going back.
            if (tile.startsWith("Войти")) UiDriver.click("Закрыть")
            back(title)
        }
        UiDriver.click("ПРОКСИ")
        // The proxy tile must start a view intent whose data is the stub server's address.
        val browser = generateSequence { shadowOf(activity.application).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(server.url, browser.dataString)
    }

    @Test
    fun theHomeSquaresShowTheLastMessagesAndTheToast() {
        login()
        // The screen square opens the screen module and asks for the capture consent.
        UiDriver.click("Включить экран")
        UiDriver.waitFor("ГОЛОС И СТРИМЫ")
        assertEquals("com.android.systemui", shadowOf(activity).nextStartedActivityForResult.intent.component?.packageName)
        back("ГОЛОС И СТРИМЫ")
        // In a room the voice square leaves it.
        vm.joinVoiceRoom("Основная")
        // Pressing the voice square while in a room leaves the room, so the room value turns null
        // and the square offers to join again.
        UiDriver.click("Вы в голосовой комнате")
        UiDriver.waitFor("Войти в голосовую")
        assertEquals(null, vm.myVoiceRoom.value)
        listOf("раз", "два", "три").forEach { vm.sendChatMessage(it) }
        UiDriver.waitFor("Стрелок: три")
        // Of the three messages sent, the square shows only the last two.
        assertTrue(UiDriver.shows("Стрелок: два") && !UiDriver.shows("Стрелок: раз"))
        vm.showToast("Связь есть")
        UiDriver.waitFor("Связь есть")
        // The storage icon uploads: the host's document picker opens.
        UiDriver.click("Загрузить файл")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun anOpenPaneShowsTheMessagesOfTheViewModel() {
        login()
        UiDriver.click("ЧАТ")
        UiDriver.click("Новая комната")
        UiDriver.click("Создать")
        // Creating a room with no name shows the prompt and keeps the chat pane open.
        UiDriver.waitFor("Введите название комнаты")
        assertTrue(UiDriver.shows("ЧАТЫ ЗОНЫ"))
    }

    @Test
    fun theAdminTileIsOnlyForAdmins() {
        login("ann", "anomaly")
        UiDriver.waitFor("Аня")
        // ann isn't an admin, so the ADMIN tile must not be shown.
        assertFalse(UiDriver.shows("ADMIN"))
    }

    @Test
    fun theVoiceChipOfAnotherModuleOpensTheVoiceModule() {
        login()
        vm.joinVoiceRoom("Основная")
        UiDriver.click("ХРАНИЛИЩЕ")
        // The voice chip shows in other modules while the app is in a room; leaving at the end
        // resets the room.
        UiDriver.click("🎙️ Основная")
        UiDriver.waitFor("ГОЛОС И СТРИМЫ")
        vm.leaveVoiceRoom()
    }

    @Test
    fun performanceModeSwitchesModulesAtOnce() {
        login()
        vm.setPerformanceMode(true)
        UiDriver.click("ХРАНИЛИЩЕ")
        // With performance mode on, the switch is immediate, so the home's ПРОКСИ tile is already
        // gone.
        assertTrue(UiDriver.shows("АРХИВ КПК") && !UiDriver.shows("ПРОКСИ"))
        back("АРХИВ КПК")
        // The 500 ms wait lets the back transition end before the mode changes.
        UiDriver.idle(500)
        vm.setPerformanceMode(false)
        UiDriver.click("ХРАНИЛИЩЕ")
        // Mid-animation both screens are composed.
        assertTrue(UiDriver.shows("АРХИВ КПК") && UiDriver.shows("ПРОКСИ"))
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun aShortScreenScrollsTheHome() {
        login()
        UiDriver.waitFor("ADMIN")
        // On a 320×470 dp screen, the home must offer a scroll action.
        assertTrue(scrolls())
    }

    @Test
    fun theTerminalTabsShowTheirPanesAndLoadTheirData() {
        login()
        // The Terminal style, as MainActivity shows it when BuildConfig.UI_STYLE is "terminal".
        activity.setContent { BerlogaTheme(vm.colorScheme.value, vm.fontScaleMode.value) { TerminalAppScreen(vm, {}, {}, {}, {}, {}, {}) } }
        UiDriver.waitFor("strelok@berloga:~# [ONLINE:1]")
        UiDriver.click("[3:AI]")
        UiDriver.waitFor("Призрак на связи")
        UiDriver.click("[4:FS]")
        UiDriver.waitFor("Загрузить")
        UiDriver.click("[5:SYS]")
        UiDriver.waitFor("@strelok • Ветеран")
        // The SYS tab must load both the top list and the admin users.
        UiDriver.waitUntil("top list and admin data") { vm.topStalkers.isNotEmpty() && vm.adminUsers.isNotEmpty() }
        UiDriver.click("[2:VOICE]")
        UiDriver.waitFor("Основная")
        vm.showToast("проверка")
        UiDriver.waitFor("[SYS] проверка")
        UiDriver.click("[1:CHAT]")
        UiDriver.waitFor("[+NEW]")
        // A file offer from another stalker comes up as the Terminal's dialog.
        val ann = Peer()
        // Аня joining raises the online count to 2; only then is the offer sent to the app's id.
        UiDriver.waitFor("[ONLINE:2]")
        ann.send("p2p_offer", "id" to "t1", "to" to vm.myClientId.value, "fileName" to "карта.png", "fileSize" to 4096)
        UiDriver.waitFor("[P2P_OFFER] Аня")
        UiDriver.click("[DECLINE]")
        // A decline from the Terminal dialog must carry no offline field.
        assertEquals(false, ann.await("p2p_declined").has("offline"))
    }
}
