/*
 * Admin part: server telemetry with logs, users and PC devices.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.data.AdminDeviceItem
import com.brariza.compose.data.AdminUserItem
import com.brariza.compose.data.ServerTelemetry
import com.brariza.compose.ui.theme.BerlogaColors

internal fun LazyListScope.adminSection(vm: BerlogaViewModel) {
    // The classes of composable function types are called through a lambda: handed over as
    // function values they fail at run time (the Compose compiler leaves out their erased bridge).
    vm.telemetry.value?.let { t -> item { MoreTabTelemetryItem(t, vm)(this) } }
    item { MoreTabCreateUserCard(vm) }
    val users = vm.adminUsers.toList()
    item { Text("👥 Пользователи (${users.size})", color = BerlogaColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    items(users.size, AdminUserItemKey(MoreTabAdminUsername, users), AdminUserItemContentType({ "admin-user" }, users)) { AdminUserItemContent(users, vm)(this, it) }
    item { MoreTabDevicesHeader(vm)(this) }
    val devs = vm.adminDevices.toList()
    items(devs.size, { MoreTabItemKey({ "pc:" + (it as AdminDeviceItem).mac }, devs)(it)!! }, MoreTabContentType(MoreTabNoContentType, devs)) { i ->
        val d = devs[i]
        Row(Modifier.fillMaxWidth().background(BerlogaColors.cardDark, RoundedCornerShape(8.dp)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text((if (d.online) "🟢 " else "⚫ ") + d.pcName, color = BerlogaColors.textPrimary, fontSize = 13.sp)
                Text("${d.username} • ${d.ip} • ${d.mac}", color = BerlogaColors.textMuted, fontSize = 10.sp)
            }
            DeviceButton(Icons.Filled.Bolt, "Разбудить", MoreTabWolAction(vm, d))
            DeviceButton(Icons.Filled.RestartAlt, "Перезагрузить", MoreTabRebootAction(vm, d))
            DeviceButton(Icons.Filled.PowerSettingsNew, "Выключить", MoreTabShutdownAction(vm, d))
        }
    }
    if (vm.wolStatus.value.isNotEmpty()) item { Text(vm.wolStatus.value, color = BerlogaColors.amber, fontSize = 12.sp) }
}

@Composable
private fun DeviceButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(34.dp)) { Icon(icon, label, tint = BerlogaColors.accent, modifier = Modifier.size(18.dp)) }
}

/** Edits the nickname, role and (when typed) the password of one user. */
@Composable
internal fun AdminUserEditDialog(vm: BerlogaViewModel, u: AdminUserItem, onDismiss: () -> Unit) {
    val nick = remember { mutableStateOf(u.nickname) }
    val admin = remember { mutableStateOf(u.role == "admin") }
    val pass = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Правка @${u.username}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(nick.value, { nick.value = it }, label = { Text("Позывной") }, singleLine = true)
                OutlinedTextField(pass.value, { pass.value = it }, label = { Text("Новый пароль (пусто: прежний)") }, singleLine = true)
                Row(Modifier.toggleable(admin.value) { admin.value = it }, verticalAlignment = Alignment.CenterVertically) { Text("Админ", Modifier.weight(1f)); Switch(admin.value, null) }
            }
        },
        confirmButton = {
            TextButton(enabled = nick.value.isNotBlank(), onClick = {
                vm.editAdminUser(u.username, nick.value, if (admin.value) "admin" else "user", pass.value); onDismiss()
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}

/** Body of the telemetry card; showLogs is remembered here because a new one comes each time. */
internal fun MoreTabCardContent(telemetry: ServerTelemetry, vm: BerlogaViewModel): @Composable ColumnScope.() -> Unit = {
    val showLogs = remember { mutableStateOf(false) }
    val t = telemetry
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("📡 Сервер", color = BerlogaColors.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        line("Аптайм: %dд %02d:%02d • Клиентов: %d".format(t.uptimeSec / 86400, t.uptimeSec / 3600 % 24, t.uptimeSec / 60 % 60, t.onlineClients))
        line("CPU: %d%% • RAM: %.1f / %.1f ГБ".format(t.cpuPct, t.ramUsedGb, t.ramTotalGb))
        if (t.gpuName.isNotBlank()) line("GPU: ${t.gpuName} ${t.gpuTempC}°C ${t.gpuUtilPct}% • VRAM ${t.vramUsedMb} / ${t.vramTotalMb} МБ")
        line("Голос: ${t.voiceRooms} комн., ${t.voiceUsers} чел. • Архив: %.2f / %.0f ГБ".format(t.storageUsedGb, t.storageQuotaGb))
        if (t.serverMac.isNotBlank()) line("MAC сервера: ${t.serverMac}")
        Text("Службы (нажмите — перезапуск):", color = BerlogaColors.textMuted, fontSize = 11.sp)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((name, id, on) in listOf(
                Triple("Ollama", "ollama", t.svcOllama), Triple("OllamaProxy", "ollama_proxy", t.svcOllamaProxy),
                Triple("sing-box", "singbox", t.svcSingBox), Triple("CiaDPI", "ciadpi", t.svcCiaDpi),
                Triple("WARP", "warp", t.svcWarp), Triple("TURN", "turn", t.svcTurn)
            )) {
                OutlinedButton(onClick = { vm.adminServerAction(id, "restart") }, enabled = !vm.adminBusy.value) {
                    Text((if (on) "🟢 " else "🔴 ") + "$name ↻", fontSize = 11.sp)
                }
            }
        }
        Button(onClick = { showLogs.value = !showLogs.value }) { MoreTabLogsToggleText(showLogs)(this) }
        if (showLogs.value) Box(Modifier.heightIn(max = 240.dp).fillMaxWidth().background(BerlogaColors.bgDark, RoundedCornerShape(6.dp))) { MoreTabLogsText(t)() }
    }
}

@Composable
private fun line(text: String) = Text(text, color = BerlogaColors.textPrimary, fontSize = 12.sp)
