/*
 * Builds the top-level Bento screen: a home grid that swaps into a single module pane, with
 * dialogs, an alert banner and a snow effect layered over both. BentoAppScreen keeps the open
 * module in local state, and the view model can also ask for a module through pendingOpenModule,
 * which an effect copies into that state and then clears. Each dialog appears while its view-model
 * value or a local flag is set, and hands every choice back to the view model. SnowOverlay moves a
 * fixed set of mutable flakes in a per-frame loop and triggers redraws through a tick state that
 * the canvas reads.
 */
package com.brariza.compose.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.data.VoiceRoom
import com.brariza.compose.ui.theme.BerlogaColors
import com.brariza.compose.ui.theme.berlogaPalettes
import java.util.Random
import kotlin.math.sin

/**
 * Root composable for the Bento UI. The picker callbacks are passed straight through to the home
 * grid and module panes, so the host decides how files, screen sharing, voice input and the proxy
 * browser are started.
 */
@Composable
fun BentoAppScreen(
    vm: BerlogaViewModel,
    onPickChatFile: () -> Unit,
    onPickStorageFile: () -> Unit,
    onPickP2pFile: (String) -> Unit,
    onRequestScreenShare: () -> Unit,
    onVoiceInputAi: () -> Unit,
    onOpenProxyBrowser: () -> Unit
) {
    // Null means the home grid is shown. Any other value is the module number given to
    // BentoPaneContent, and the back action in its top bar sets it to null again.
    var openedModule by remember { mutableStateOf<Int?>(null) }
    var showVoiceRoomPicker by remember { mutableStateOf(false) }
    var showThemeDialog by remember { mutableStateOf(false) }

    // Keyed on the pending value, so a new request restarts the effect. It opens the module and
    // resets the request to null, so each request is used once; the restart that follows sees null
    // and does nothing.
    LaunchedEffect(vm.pendingOpenModule.value) {
        vm.pendingOpenModule.value?.let {
            openedModule = it
            vm.pendingOpenModule.value = null
        }
    }

    // Children are drawn in order inside this Box, so the tag alert banner and the snow canvas at
    // the end appear over the home or module content.
    Box(Modifier.fillMaxSize()) {
        AnimatedContent(
            targetState = openedModule,
            transitionSpec = {
                if (vm.performanceMode.value) {
                    // Zero-length tweens make the swap between home and module instant when
                    // performance mode is on. Otherwise the new screen fades in over 170 ms while
                    // scaling up from 97 %, and the old one fades out over 130 ms.
                    fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                } else {
                    (fadeIn(tween(170)) + scaleIn(tween(170), initialScale = 0.97f)) togetherWith fadeOut(tween(130))
                }
            },
            label = "bento_nav"
        ) { module ->
            if (module != null) {
                // The top bar's close callback clears openedModule, which runs the same animated
                // transition back to the home grid.
                Scaffold(containerColor = BerlogaColors.bgDark, topBar = { BentoTopBar(vm, module, null) { openedModule = null }() }) { p ->
                    BentoPaneContent(p, module, vm, onPickChatFile, onRequestScreenShare, onVoiceInputAi, onPickStorageFile, onPickP2pFile, onOpenProxyBrowser)
                }
            } else {
                // Counts members across all voice rooms; for example, rooms with 3 and 2 members
                // give 5.
                val users = vm.voiceRooms.sumOf { it.members.size }
                val streams = vm.streamTiles.size
                // Takes only the last two messages of the current room for the home preview, or an
                // empty list when that room has no entry in the map.
                val recentMessages = vm.roomMessages[vm.currentRoom.value]?.takeLast(2) ?: emptyList()
                // Leaves out this device's own client id, so a single connected client shows 0
                // online.
                val onlineCount = vm.onlinePeers.count { it.id != vm.myClientId.value }
                // The admin flag comes from an exact string match on the session role, so any
                // other value, including different letter case, counts as not admin.
                val isAdmin = vm.session.value.role == "admin"

                BoxWithConstraints(Modifier.fillMaxSize().background(BerlogaColors.bgDark)) {
                    BentoHomeContent(
                        vm           = vm,
                        isAdmin      = isAdmin,
                        showThemeDialog = { showThemeDialog = true },
                        openModule = { openedModule = it },
                        userCount    = users,
                        streamCount  = streams,
                        showVoiceRoomPicker = { showVoiceRoomPicker = true },
                        onRequestScreenShare = onRequestScreenShare,
                        recentMessages = recentMessages,
                        onOpenProxyBrowser = onOpenProxyBrowser,
                        onPickStorageFile = onPickStorageFile,
                        onlineCount  = onlineCount
                    )
                }
            }
        }

        // ── Dialogs ────────────────────────────────────────────────────────────

        if (showVoiceRoomPicker) {
            // When the view model has no voice rooms, the picker still shows one room named
            // "Основная" with no members, so the user always has something to join.
            val rooms = vm.voiceRooms.ifEmpty { listOf(VoiceRoom("Основная", emptyList())) }
            AlertDialog(
                onDismissRequest = { showVoiceRoomPicker = false },
                title = { Text("Голосовые комнаты") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        rooms.forEach { room ->
                            Surface(Modifier.fillMaxWidth().clickable {
                                // The picker closes before the join call, and the voice module is
                                // then opened directly instead of going through pendingOpenModule.
                                showVoiceRoomPicker = false
                                vm.joinVoiceRoom(room.id)
                                openedModule = MODULE_VOICE
                            }, shape = RoundedCornerShape(12.dp), color = BerlogaColors.cardDark, border = BorderStroke(1.dp, BerlogaColors.cardBorder)) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Box(Modifier.size(40.dp).clip(CircleShape).background(BerlogaColors.accentDim), contentAlignment = Alignment.Center) {
                                        Text("🗣", fontSize = 18.sp)
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    // This column and the spacer after it both have weight 1f, so
                                    // they split the free width equally and push "Войти" toward
                                    // the right edge.
                                    Column(Modifier.weight(1f)) {
                                        Text(room.name, fontWeight = FontWeight.SemiBold, color = BerlogaColors.textPrimary)
                                        Text("${room.members.size} участн.", fontSize = 12.sp, color = BerlogaColors.textMuted)
                                    }
                                    Spacer(Modifier.weight(1f))
                                    Text("Войти", color = BerlogaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { showVoiceRoomPicker = false }) { Text("Закрыть") } },
                containerColor = BerlogaColors.surfaceDark
            )
        }

        // Theme picker. The snow card only toggles the setting and leaves the dialog open, while
        // tapping a palette applies it and closes the dialog. The list is capped at 390 dp high
        // and scrolls when there are more palettes than fit.
        if (showThemeDialog) {
            AlertDialog(
                onDismissRequest = { showThemeDialog = false },
                title = { Text("Тема оформления") },
                text = {
                    Column(
                        Modifier.heightIn(max = 390.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Снег как отдельная карточка
                        Surface(
                            Modifier.fillMaxWidth().clickable { vm.setSnowEnabled(!vm.snowEnabled.value) },
                            shape = RoundedCornerShape(12.dp),
                            color = if (vm.snowEnabled.value) BerlogaColors.accentDim else BerlogaColors.cardDark,
                            border = BorderStroke(1.dp, if (vm.snowEnabled.value) BerlogaColors.accent else BerlogaColors.cardBorder)
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("❄️", fontSize = 20.sp)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text("Снег на фоне", fontWeight = FontWeight.Bold,
                                        color = if (vm.snowEnabled.value) BerlogaColors.accent else BerlogaColors.textPrimary)
                                    Text("Анимированные снежинки", fontSize = 11.sp, color = BerlogaColors.textMuted)
                                }
                                Spacer(Modifier.weight(1f))
                                Text(if (vm.snowEnabled.value) "вкл" else "выкл",
                                    color = if (vm.snowEnabled.value) BerlogaColors.accent else BerlogaColors.textMuted,
                                    fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }

                        // Each card is drawn in its own palette's colors, so it works as a
                        // preview. The current palette, matched by id, gets a 2 dp accent border
                        // and a check mark.
                        berlogaPalettes.forEach { p ->
                            val selected = vm.colorScheme.value == p.id
                            Surface(
                                Modifier.fillMaxWidth().clickable {
                                    vm.setColorScheme(p.id)
                                    showThemeDialog = false
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = p.cardDark,
                                border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) p.accent else p.cardBorder)
                            ) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(p.emoji, fontSize = 20.sp)
                                    Spacer(Modifier.width(10.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(p.label, fontWeight = FontWeight.Bold, color = p.textPrimary)
                                        Text(p.tagline, fontSize = 11.sp, color = p.textMuted)
                                    }
                                    Spacer(Modifier.weight(1f))
                                    if (selected) Text("✓", color = p.accent, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { showThemeDialog = false }) { Text("Закрыть") } },
                containerColor = BerlogaColors.surfaceDark
            )
        }

        // Shown while an incoming file offer is pending. Tapping outside the dialog counts as a
        // decline, the same as "Отклонить". The size is shown as the byte count divided by 1024.
        vm.pendingOffer.value?.let { offer ->
            AlertDialog(
                onDismissRequest = { vm.respondP2pOffer(false) },
                confirmButton = { Button(onClick = { vm.respondP2pOffer(true) }) { Text("Принять") } },
                dismissButton = { TextButton(onClick = { vm.respondP2pOffer(false) }) { Text("Отклонить") } },
                title = { Text("Входящая передача файла") },
                text = { Text("Сталкер ${offer.fromName} передаёт «${offer.fileName}» (${offer.fileSize / 1024} КБ).") }
            )
        }

        // The pair holds the download URL and the file name. Both actions clear the value, which
        // hides the dialog; "Скачать" starts the download first.
        vm.p2pReadyDownloadUrl.value?.let { (url, fileName) ->
            AlertDialog(
                onDismissRequest = { vm.p2pReadyDownloadUrl.value = null },
                confirmButton = {
                    Button(onClick = {
                        vm.downloadP2pFile(url, fileName)
                        vm.p2pReadyDownloadUrl.value = null
                    }) { Text("Скачать") }
                },
                dismissButton = { TextButton(onClick = { vm.p2pReadyDownloadUrl.value = null }) { Text("Отмена") } },
                title = { Text("P2P файл готов") },
                text = { Text("Файл «$fileName» готов к скачиванию.") }
            )
        }

        // Only the second element, the sender's display name, is shown. Dismissing the dialog
        // sends a refusal, the same as the reject button.
        vm.incomingRemoteFrom.value?.let { (_, fromName) ->
            AlertDialog(
                onDismissRequest = { vm.respondRemoteRequest(false) },
                confirmButton = { Button(onClick = { vm.respondRemoteRequest(true) }) { Text("Разрешить") } },
                dismissButton = { TextButton(onClick = { vm.respondRemoteRequest(false) }) { Text("Отклонить") } },
                title = { Text("Запрос на управление") },
                text = { Text("Сталкер $fromName просит удалённое управление.") }
            )
        }

            // Update prompt. A size of zero or less leaves the label empty. For example, 5,242,880
            // bytes becomes "5.0 МБ", with the decimal separator taken from the default locale.
            vm.availableBentoUpdate.value?.let { (_, sizeBytes) ->
                val sizeLabel = if (sizeBytes > 0) "%.1f МБ".format(sizeBytes / (1024.0 * 1024.0)) else ""
                // Progress and error are read once per recomposition; the dialog updates when
                // these view-model states change.
                val download = vm.transferProgress.value
                val updateError = vm.updateError.value

                // While a download is running, the dialog cannot be dismissed from outside and the
                // confirm button is disabled, so a second download cannot be started.
                AlertDialog(
                    onDismissRequest = { if (!vm.updateDownloading.value) vm.availableBentoUpdate.value = null },
                    confirmButton = {
                        Button(
                            onClick = { vm.confirmBentoUpdate() },
                            enabled = !vm.updateDownloading.value
                        ) { with(DownloadButtonLabel(vm)) { Label() } }
                    },
                    dismissButton = {
                        if (vm.updateDownloading.value) {
                            // During a download the dismiss slot offers cancellation instead of
                            // postponing.
                            TextButton(onClick = { vm.cancelBentoUpdate() }) { Text("Отменить") }
                        } else {
                            // Postpones the update, then clears the offer so the dialog closes;
                            // the order matches the cancel path, with the view model told first.
                            TextButton(onClick = {
                                vm.snoozeBentoUpdate()
                                vm.availableBentoUpdate.value = null
                            }) { Text("Позже") }
                        }
                    },
                    title = { Text("Бенто — доступно обновление") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "Установлена: v5.0.0 (30). " +
                                    "Доступна новая сборка ($sizeLabel). Основное приложение затронуто не будет.",
                                color = BerlogaColors.textPrimary,
                                fontSize = 13.5.sp
                            )
                            // Progress appears only while the view model reports a download in
                            // progress.
                            if (vm.updateDownloading.value) {
                                // A determinate bar needs an active transfer with a known total.
                                // Before that, the indeterminate bar below is shown with a generic
                                // label.
                                if (download.active && download.totalMb > 0) {
                                    LinearProgressIndicator(
                                        progress = TransferFraction(download),
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                    // Loaded and total sizes are shown with one decimal place, and
                                    // speed with two.
                                    val pct = download.pct
                                    val loaded = "%.1f".format(download.loadedMb)
                                    val total = "%.1f".format(download.totalMb)
                                    val speed = "%.2f".format(download.speedMbPerSec)
                                    Text(
                                        "Загрузка: $pct% ($loaded / $total МБ) • $speed МБ/с",
                                        color = BerlogaColors.accent,
                                        fontSize = 12.sp
                                    )
                                } else {
                                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                    Text("Загрузка APK...", color = BerlogaColors.textMuted, fontSize = 12.sp)
                                }
                            }
                            // Errors are shown below any progress and only when the text is
                            // non-empty.
                            if (!updateError.isNullOrEmpty()) {
                                Text(updateError, color = BerlogaColors.red, fontSize = 12.sp)
                            }
                        }
                    },
                    containerColor = BerlogaColors.surfaceDark
                )
            }

        // The home draws its own toast; over an open module pane the view model's message is
        // drawn here, in the same kind of surface.
        if (openedModule != null) vm.toastMsg.value?.let { t -> BentoToast { BentoAppScreenMessageText(t)() } }

        // Non-modal banner pinned to the top centre of the Box, drawn over the current screen
        // instead of in a dialog.
        vm.activeTagAlert.value?.let { alert ->
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = BerlogaColors.surfaceDark,
                shadowElevation = 8.dp,
                border = BorderStroke(1.5.dp, BerlogaColors.amber)
            ) {
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "📡 Вызов от ${alert.from} (${vm.roomDisplayTitle(alert.room)})",
                            color = BerlogaColors.amber,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            alert.text,
                            color = BerlogaColors.textPrimary,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // acceptTagAlert clears the alert, selects its room and requests the chat module
                    // through pendingOpenModule; the effect near the top of the screen then opens it.
                    Button(
                        onClick = AcceptTagAlertAction(vm),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BerlogaColors.accent, contentColor = Color(0xFF04140A)),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text("Открыть", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }

        // Snow runs only when it is enabled, performance mode is off and the user is not in a
        // voice room. It is drawn last, so it lies over the screen content.
        SnowOverlay(vm.snowEnabled.value && !vm.performanceMode.value && vm.myVoiceRoom.value == null)
    }
}

// ── Snow overlay — Compose Canvas ─────────────────────────────────────────────

private class BentoFlake(
    var x: Float,
    var y: Float,
    val r: Float,
    val vy: Float,
    val vx: Float,
    val phase: Float
)

/**
 * Draws 22 drifting snowflakes over the full area. Positions are fractions of the canvas size, so
 * flakes keep their layout when the size changes.
 */
@Composable
private fun SnowOverlay(enabled: Boolean) {
    /**
     * Returning early removes the frame effect and the remembered flakes from composition. The
     * coroutine is cancelled, and re-enabling starts with a new random set.
     */
    if (!enabled) return
    val frameTick = remember { mutableStateOf(0L) }
    val flakes = remember {
        val rng = Random()
        // Each flake gets a radius of 2 to 4.4 px and a fall speed of 0.042 to 0.09 screen heights
        // per second, so it takes roughly 11 to 24 seconds to cross the screen. It also drifts
        // sideways at up to ±0.012 widths per second, and a random phase spreads the sway across a
        // full sine period.
        List(22) {
            BentoFlake(
                x = rng.nextFloat(),
                y = rng.nextFloat(),
                r = 2f + rng.nextFloat() * 2.4f,
                vy = 0.042f + rng.nextFloat() * 0.048f,
                vx = -0.012f + rng.nextFloat() * 0.024f,
                phase = 6.28318f * rng.nextFloat()
            )
        }
    }
    /**
     * The loop condition never becomes false while this effect runs. The loop stops when the
     * effect leaves composition and the suspended withFrameNanos call is cancelled.
     */
    LaunchedEffect(enabled) {
        // The first frame time only sets a baseline, so the first step measures one frame interval
        // instead of an absolute clock value.
        var last = withFrameNanos { it }
        var t = 0f
        while (enabled) {
            val now = withFrameNanos { it }
            // Each step is clamped to 50 ms. After a 200 ms stall, a flake falling at 0.06 moves
            // 0.003 heights instead of 0.012, so flakes never jump.
            val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
            last = now
            t += dt
            for (f in flakes) {
                f.y += f.vy * dt
                // Adds a shared sine sway of ±0.008 widths per second, offset by each flake's
                // phase, so flakes do not move in step.
                val wobble = sin(t * 1.1f + f.phase) * 0.008f
                f.x += (f.vx + wobble) * dt
                // A flake that falls past the bottom starts again just above the top and moves
                // 0.37 of the width sideways, so it does not fall in the same column. For example,
                // x = 0.8 becomes 0.17.
                if (f.y > 1.02f) { f.y = -0.02f; f.x = (f.x + 0.37f) % 1f }
                // Wraps horizontal drift so x stays inside the canvas width; flakes leaving one
                // side come back on the other.
                if (f.x > 1f) f.x -= 1f else if (f.x < 0f) f.x += 1f
            }
            // The flakes are plain mutable objects, not state, so writing the frame time here is
            // what causes the canvas to redraw.
            frameTick.value = now
        }
    }
    /**
     * The canvas has no input modifiers, so taps pass through to the UI beneath it.
     */
    Canvas(Modifier.fillMaxSize()) {
        // Reading the tick subscribes the canvas to redraw on every frame.
        if (frameTick.value >= 0L) {
            val c = Color(0x88DCF0FF)
            for (f in flakes) {
                // Fractional positions are scaled by the current canvas size in pixels, and the
                // radius is used as pixels.
                drawCircle(c, f.r, Offset(f.x * size.width, f.y * size.height))
            }
        }
    }
}
