/*
 * Voice settings of the settings part: voice mode, VAD threshold, mic and master gain, echo
 * cancellation, noise suppression and automatic 2G.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors
import java.util.Locale

/**
 * Adds a single item to the caller's lazy list, so this section scrolls with the other settings
 * entries. Every control reads a view model state and writes back through a MoreTab action object.
 */
internal fun LazyListScope.voiceSettingsSection(vm: BerlogaViewModel) {
    item {
        Card(
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
            border = BorderStroke(1.dp, BerlogaColors.cardBorder)
        ) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Голос", color = BerlogaColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Any value other than "always" or "ptt", including an unknown one, is shown as
                // the VAD mode.
                val mode = when (vm.voiceMode.value) { "always" -> "Всегда в эфире"; "ptt" -> "Рация (PTT)"; else -> "По голосу (VAD)" }
                // The label reflects the current mode. What a tap changes is left to
                // MoreTabVoiceModeCycle.
                OutlinedButton(onClick = MoreTabVoiceModeCycle(vm), modifier = Modifier.fillMaxWidth()) { Text("Режим: $mode", fontSize = 12.sp) }
                // The integer percentage is turned into a Float for the slider over 0 to 100. The
                // handler receives the Float the slider reports.
                VoiceSlider("Порог голоса: ${vm.vadThresholdPct.value} %", vm.vadThresholdPct.value.toFloat(), 0f..100f, MoreTabVadThresholdSlider(vm))
                // Both gain sliders run from 0 to 3, and their labels show one decimal place
                // through gain().
                VoiceSlider("Усиление микрофона: ×${gain(vm.micGain.value)}", vm.micGain.value, 0f..3f, MoreTabMicGainSlider(vm))
                VoiceSlider("Общая громкость: ×${gain(vm.masterGain.value)}", vm.masterGain.value, 0f..3f, MoreTabMasterGainSlider(vm))
                VoiceSwitch("Эхоподавление", vm.echoCancel.value, MoreTabEchoCancelToggle(vm))
                VoiceSwitch("Шумоподавление", vm.noiseSuppress.value, MoreTabNoiseSuppressToggle(vm))
                VoiceSwitch("Авто 2G при плохом пинге", vm.autoLowBandwidth2G.value, MoreTabAutoLowBandwidthToggle(vm))
            }
        }
    }
}

/**
 * Locale.US keeps a dot as the separator whatever the device locale, so 2f shows as "2.0" and 1.5f
 * as "1.5".
 */
private fun gain(g: Float) = String.format(Locale.US, "%.1f", g)

/**
 * The label sits above the slider. No steps are set, so the slider reports continuous values
 * within the range.
 */
@Composable
private fun VoiceSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Text(label, color = BerlogaColors.textMuted, fontSize = 12.sp)
    Slider(value = value, onValueChange = onChange, valueRange = range)
}

/**
 * The label takes all width left by the switch, which keeps the switches aligned at the right
 * edge.
 */
@Composable
private fun VoiceSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = BerlogaColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
