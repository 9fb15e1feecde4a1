/*
 * The Bento modules: their numbers and the pane shown under BentoTopBar while one is open. The
 * numbers follow the header's mapping (chat 0, voice 1, AI 2, storage 3, profile 4, P2P 5, admin 6,
 * the Terminal tab order extended), and the screen-capture and amber tiles get their own. Each pane
 * is a tab or a part of the Terminal SYS tab, so both styles share one implementation.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

const val MODULE_CHAT = 0
const val MODULE_VOICE = 1
const val MODULE_AI = 2
const val MODULE_STORAGE = 3
const val MODULE_PROFILE = 4
const val MODULE_P2P = 5
const val MODULE_ADMIN = 6
const val MODULE_SCREEN_CAPTURE = 7
const val MODULE_AMBER = 8

@Composable
fun BentoPaneContent(
    padding: PaddingValues,
    module: Int,
    vm: BerlogaViewModel,
    onPickChatFile: () -> Unit,
    onRequestScreenShare: () -> Unit,
    onVoiceInputAi: () -> Unit,
    onPickStorageFile: () -> Unit,
    onPickP2pFile: (String) -> Unit,
    onOpenProxyBrowser: () -> Unit
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        when (module) {
            MODULE_CHAT -> ChatTab(vm, onPickChatFile)
            MODULE_VOICE, MODULE_SCREEN_CAPTURE -> VoiceTab(vm, onRequestScreenShare)
            MODULE_AI -> AiTab(vm, onVoiceInputAi)
            MODULE_STORAGE -> StorageTab(vm, onPickStorageFile)
            MODULE_P2P -> SectionList { p2pSection(vm, onPickP2pFile) }
            MODULE_ADMIN -> SectionList { adminSection(vm) }
            MODULE_AMBER -> AmberPane(vm)
            else -> SectionList { profileSection(vm); settingsSection(vm, onOpenProxyBrowser) }
        }
    }
}

/** A scrolling list of the SYS-tab sections that make up a Bento pane. */
@Composable
internal fun SectionList(content: LazyListScope.() -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

/** The pairing values of the amber remote the view model holds; blank ones show a dash. */
@Composable
private fun AmberPane(vm: BerlogaViewModel) {
    val paired = vm.amberHostIp.value.isNotBlank() && vm.amberHostCert.value.isNotBlank() && vm.amberPairToken.value.isNotBlank()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (paired) "Пульт сопряжён" else "Пульт не сопряжён",
            color = if (paired) BerlogaColors.accent else BerlogaColors.amber, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("Хост: ${vm.amberHostIp.value.ifBlank { "—" }}", color = BerlogaColors.textPrimary, fontSize = 13.sp)
        Text("Сертификат: ${if (vm.amberHostCert.value.isNotBlank()) "есть" else "—"}", color = BerlogaColors.textMuted, fontSize = 13.sp)
        Text("Токен сопряжения: ${if (vm.amberPairToken.value.isNotBlank()) "есть" else "—"}", color = BerlogaColors.textMuted, fontSize = 13.sp)
    }
}
