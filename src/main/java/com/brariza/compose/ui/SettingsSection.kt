/*
 * Settings part: switches, voice sliders, sound tests, font size, update check, cache, proxy
 * browser and logout. Every control calls the view model, which keeps the value across restarts.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

/**
 * Adds three parts in order: the settings card as one item, then whatever items
 * voiceSettingsSection adds, then the application card as one item.
 */
internal fun LazyListScope.settingsSection(vm: BerlogaViewModel, onOpenProxyBrowser: () -> Unit) {
    item {
        SettingsCard("Настройки") {
            // Each switch shows the view model's current value and does not hold state of its own,
            // so it moves only after its handler changes that value.
            SettingSwitch("Уведомления о сообщениях", vm.notifsEnabled.value, MoreTabNotifsToggle(vm))
            SettingSwitch("Режим производительности", vm.performanceMode.value, MoreTabPerformanceToggle(vm))
            SettingSwitch("Звук сообщений", vm.sfxMessages.value, MoreTabSfxMessagesToggle(vm))
            SettingSwitch("Звук вызовов", vm.sfxTags.value, MoreTabSfxTagsToggle(vm))
            SettingSwitch("Звук рации", vm.sfxRadio.value, MoreTabSfxRadioToggle(vm))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The three test buttons sit side by side in one row, and each plays through a
                // handler built from the view model.
                OutlinedButton(onClick = MoreTabTestMessageSound(vm)) { Text("🔊 Сообщение", fontSize = 11.sp) }
                OutlinedButton(onClick = MoreTabTestTagSound(vm)) { Text("🔊 Вызов", fontSize = 11.sp) }
                OutlinedButton(onClick = MoreTabTestRadioSound(vm), content = RadioTestLabel.content)
            }
            Text("Размер шрифта", color = BerlogaColors.textMuted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pair maps a mode id to its label. A chip is selected when its id equals
                // fontScaleMode, so a mode that matches none of the three leaves every chip
                // unselected.
                listOf("compact" to "Компактный", "normal" to "Обычный", "large" to "Крупный").forEach { (id, label) ->
                    FilterChip(selected = vm.fontScaleMode.value == id, onClick = MoreTabFontScaleAction(vm, id), label = { Text(label) })
                }
            }
        }
    }
    // The voice settings are added between the two cards, as separate list items.
    voiceSettingsSection(vm)
    item {
        SettingsCard("Приложение") {
            OutlinedButton(onClick = MoreTabCheckUpdate(vm), modifier = Modifier.fillMaxWidth()) { Text("Проверить обновления") }
            OutlinedButton(onClick = MoreTabClearCache(vm), modifier = Modifier.fillMaxWidth()) { Text("Очистить кэш") }
            // The proxy browser button calls the caller's callback directly, with no view model
            // step in between.
            OutlinedButton(onClick = onOpenProxyBrowser, modifier = Modifier.fillMaxWidth()) { Text("🌐 Прокси-браузер") }
            // Logout is the last button and is set apart by its red text.
            OutlinedButton(onClick = MoreTabLogout(vm), modifier = Modifier.fillMaxWidth()) { Text("Выйти", color = BerlogaColors.red) }
        }
    }
}

/**
 * Wraps a titled group of controls in a bordered dark card; the content runs inside the Column, so
 * its children stack vertically 6dp apart below the title.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
        border = BorderStroke(1.dp, BerlogaColors.cardBorder)
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = BerlogaColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * One labelled switch row; the whole state and change handling belong to the caller.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the row's spare width, which pushes the switch to the end edge; a long
        // label wraps rather than squeezing the switch.
        Text(label, color = BerlogaColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // onChange receives the new checked value that the switch requests.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
