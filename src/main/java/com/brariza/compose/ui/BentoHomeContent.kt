/*
 * Draws the home dashboard as a column of tiles inside a BoxWithConstraints, choosing between a
 * weighted, non-scrolling layout and a scrolling one with fixed row heights, based on the
 * available height. Tiles do not navigate themselves. Each one writes a module id into
 * openedModule, sets showThemeDialog or showVoiceRoomPicker, or calls a view-model action or one
 * of the passed callbacks, and the caller reacts to those values. Visual state such as snow, the
 * WS link, the screen stream, the voice room, the amber connection, the session identity and the
 * toast is read from vm values on each composition. The small icons are drawn by hand on Canvas as
 * fractions of their size, and the toast is placed last so it draws over the tiles.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariza.compose.data.ChatMessage
import com.brariza.compose.ui.theme.BerlogaColors

// Berloga KPK Compose client

@Composable
internal fun BoxWithConstraintsScope.BentoHomeContent(
    vm: BerlogaViewModel,
    isAdmin: Boolean,
    showThemeDialog: () -> Unit,
    openModule: (Int) -> Unit,
    userCount: Int,
    streamCount: Int,
    showVoiceRoomPicker: () -> Unit,
    onRequestScreenShare: () -> Unit,
    recentMessages: List<ChatMessage>,
    onOpenProxyBrowser: () -> Unit,
    onPickStorageFile: () -> Unit,
    onlineCount: Int
) {
        // 580dp is the cut-off: at 600dp the rows share the height by weight with no scrolling,
        // while at 500dp the column scrolls and the rows take fixed heights of 150, 132 and 122dp.
        val tall = maxHeight >= 580.dp
        // A scrolling column measures with unbounded height, so weights would have no space to
        // divide; that is why every weighted row below falls back to a fixed height when tall is
        // false. The scroll modifier comes before padding, so the padding scrolls with the
        // content.
        Column(
            Modifier
                .fillMaxSize()
                .then(if (tall) Modifier else Modifier.verticalScroll(rememberScrollState()))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            /* ── Шапка: название, ваша карточка (фракция + ранг + никнейм), статусы ── */
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                // weight(1f) gives this column whatever width the status row on the right leaves
                // after its own measurement, so a long nickname is clipped by its ellipsis instead
                // of pushing the buttons off screen.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("BEERLOGA KPK", color = BerlogaColors.textPrimary,
                        fontSize = 15.5.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.7.sp)
                    // Личная карточка пользователя: иконки + ник
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        StalkerBadge(vm.session.value.factionIcon, sizeDp = 34.dp)
                        // Nickname and rank badge are stacked 2dp apart to the right of the 34dp
                        // faction badge.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // Single line with an ellipsis, because the width here is bounded by
                            // the weighted parent column.
                            Text(
                                vm.session.value.nickname,
                                color = BerlogaColors.accent,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                            // Same rankIcon that the profile tile shows at 28dp; here it is drawn
                            // at 20dp.
                            RankBadge(vm.session.value.rankIcon, sizeDp = 20.dp)
                        }
                    }
                }
                // The four pill controls sit at their natural width with 6dp between them; their
                // combined width decides how much room the title column gets.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // ❄ Снег — toggle
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = if (vm.snowEnabled.value) BerlogaColors.accentDim else BerlogaColors.cardDark,
                        border = BorderStroke(1.dp, if (vm.snowEnabled.value) BerlogaColors.accent else BerlogaColors.cardBorder),
                        modifier = Modifier.clickable { vm.toggleSnow() }
                    ) {
                        // The surrounding surface switches both fill and border on vm.snowEnabled
                        // and calls vm.toggleSnow on any tap. RoundedCornerShape(50) is 50
                        // percent, so the 32dp surface is a circle.
                        SnowAnimatedIcon(modifier = Modifier.size(32.dp))
                    }
                    // Theme picker
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = BerlogaColors.cardDark,
                        border = BorderStroke(1.dp, BerlogaColors.cardBorder),
                        modifier = Modifier.clickable { showThemeDialog() }
                    ) {
                        // Padding is applied after size, so the icon keeps a 32dp footprint but
                        // draws inside a 20dp area (32 minus 6 on each side). The tap only calls
                        // showThemeDialog; the dialog itself is shown by the caller.
                        ThemePickerAnimatedIcon(modifier = Modifier.size(32.dp).padding(6.dp))
                    }
                    // Призрак ИИ: opens the assistant's module
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = BerlogaColors.cardDark,
                        border = BorderStroke(1.dp, BerlogaColors.cardBorder),
                        modifier = Modifier.semantics { contentDescription = "Призрак ИИ" }.clickable { openModule(MODULE_AI) }
                    ) { AiTacticalIcon() }
                    // WS статус
                    Surface(
                        shape = RoundedCornerShape(99.dp),
                        color = if (vm.wsConnected.value) BerlogaColors.accentDim else Color(0xFF332209)
                    ) {
                        // Read-only status pill with no click handler. The 99dp corner radius is
                        // larger than half the height, so the ends come out fully round.
                        Row(Modifier.padding(horizontal = 9.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // A 6dp box with 3dp corners is a dot, in the accent colour when
                            // connected and muted otherwise.
                            Box(
                                Modifier.size(6.dp)
                                    .background(if (vm.wsConnected.value) BerlogaColors.accent else BerlogaColors.textMuted, RoundedCornerShape(3.dp))
                            )
                            // vm.wsConnected is read separately for the label, its colour, the dot
                            // and the pill fill, so all four change together on the same
                            // recomposition.
                            Text(if (vm.wsConnected.value) "WS ON" else "WS OFF",
                                color = if (vm.wsConnected.value) BerlogaColors.accent else BerlogaColors.textSecondary,
                                fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            /* ── 1. ГОЛОСОВАЯ КОМНАТА (широкая; акцентный бордер когда активна) ── */
            val isInVoice = vm.myVoiceRoom.value != null
            // The gradient is painted by the background modifier clipped to the same 22dp shape as
            // the card, and the container colour is transparent so it shows through. Tapping the
            // card's padding opens the voice module. The two squares inside have their own
            // clickable, which receives taps on them instead of the card.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(listOf(BerlogaColors.cardDark, BerlogaColors.surfaceDark)),
                        RoundedCornerShape(22.dp)
                    )
                    .clickable { openModule(MODULE_VOICE) },
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                border = BorderStroke(
                    if (isInVoice) 1.8.dp else 1.dp,
                    if (isInVoice) BerlogaColors.accent else BerlogaColors.cardBorder
                )
            ) {
                // Главный модуль — 2 квадрата: экран «Камера вкл/выкл» + голос «Войти в комнату/Выйти».
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Левый квадрат: экран (камера). Тап: если стрим включён — стоп, если нет —
                    // открыть модуль экрана и запросить разрешение MediaProjection.
                    Box(
                        Modifier
                            .size(width = 92.dp, height = 92.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .let { mod ->
                                if (vm.screenStreamRunning.value) mod.background(BerlogaColors.accentDim)
                                else mod.background(BerlogaColors.cardDark)
                            }
                            .semantics {
                                // The box holds only a Canvas, which exposes no text to
                                // accessibility services, so the state is described here and
                                // changes with the stream flag.
                                contentDescription = if (vm.screenStreamRunning.value)
                                    "Камера включена, нажмите чтобы выключить"
                                else "Включить экран"
                            }
                            .clickable {
                                // The lambda reads screenStreamRunning when the tap happens, not
                                // when composed, so the branch always matches the current stream
                                // state.
                                if (vm.screenStreamRunning.value) {
                                    // Toggle OFF
                                    vm.stopScreenStream()
                                    // The message uses the view model's application context and is
                                    // shown right after stopScreenStream returns.
                                    android.widget.Toast.makeText(
                                        vm.applicationCtx, "Экран выключен",
                                        android.widget.Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    // Toggle ON — открываем модуль экрана и запрашиваем разрешение на захват
                                    openModule(MODULE_SCREEN_CAPTURE)
                                    // openedModule is set before the callback, so the capture
                                    // module is already selected when the share request starts.
                                    onRequestScreenShare()
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The Canvas is 54dp inside a 92dp square centred by contentAlignment,
                        // leaving 19dp on each side.
                        Canvas(modifier = Modifier.size(54.dp)) {
                            // The colour is chosen inside the draw block, so the icon colour
                            // follows the stream flag just like the square's background.
                            val color = if (vm.screenStreamRunning.value) BerlogaColors.accent else BerlogaColors.textSecondary
                            // w and h are in pixels. At density 2.0, 54dp is 108px, so the monitor
                            // outline starts at (10.8, 19.44) and measures 86.4 by 54px. The 2f
                            // stroke and 4f corner radius are pixels too and do not scale with
                            // density.
                            val w = size.width; val h = size.height
                            // Прямоугольник экрана (монитор)
                            drawRoundRect(
                                color = color,
                                topLeft = androidx.compose.ui.geometry.Offset(w * 0.1f, h * 0.18f),
                                size = androidx.compose.ui.geometry.Size(w * 0.8f, h * 0.5f),
                                cornerRadius = androidx.compose.ui.geometry.CornerRadius(4f, 4f),
                                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f)
                            )
                            // Стойка
                            drawRect(
                                color = color,
                                topLeft = androidx.compose.ui.geometry.Offset(w * 0.42f, h * 0.7f),
                                size = androidx.compose.ui.geometry.Size(w * 0.16f, h * 0.12f)
                            )
                            // The base spans 0.3w to 0.7w and 0.82h to 0.86h, directly under the
                            // stand (0.7h to 0.82h). The monitor ends at 0.68h (0.18 plus 0.5),
                            // which leaves a gap of 0.02h above the stand.
                            drawRect(
                                color = color,
                                topLeft = androidx.compose.ui.geometry.Offset(w * 0.3f, h * 0.82f),
                                size = androidx.compose.ui.geometry.Size(w * 0.4f, h * 0.04f)
                            )
                            // Пульс-индикатор когда стрим активен
                            if (vm.screenStreamRunning.value) {
                                // Drawn only while streaming, just inside the monitor's top-left
                                // corner (which starts at 0.1w, 0.18h). Its 4px radius is fixed,
                                // so it looks smaller on denser screens.
                                drawCircle(
                                    color = color,
                                    radius = 4f,
                                    center = androidx.compose.ui.geometry.Offset(w * 0.18f, h * 0.3f)
                                )
                            }
                        }
                    }
                    // Правый квадрат: голос (микрофон)
                    Box(
                        Modifier
                            .size(width = 92.dp, height = 92.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (isInVoice) BerlogaColors.accentDim else BerlogaColors.cardDark)
                            .semantics {
                                // isInVoice is true whenever vm.myVoiceRoom holds any non-null
                                // room.
                                contentDescription = if (isInVoice) "Вы в голосовой комнате" else "Войти в голосовую"
                            }
                            .clickable {
                                // Unlike the screen square, this branch uses isInVoice captured at
                                // composition, so a tap acts on the voice state from the last
                                // composition.
                                if (isInVoice) {
                                    // Выйти из комнаты
                                    vm.leaveVoiceChannel()
                                } else {
                                    // Открываем меню выбора комнаты
                                    openModule(MODULE_VOICE)
                                    // The module is opened and the picker requested together;
                                    // choosing a room is left to the caller's picker.
                                    showVoiceRoomPicker()
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Same 54dp canvas and pixel units as the screen icon, with colour taken
                        // from isInVoice.
                        Canvas(modifier = Modifier.size(54.dp)) {
                            // The colour comes from the value captured at composition, matching
                            // the square's background and description.
                            val color = if (isInVoice) BerlogaColors.accent else BerlogaColors.textSecondary
                            // The capsule body runs from 0.35w to 0.65w, and its corner radius of
                            // 0.15w is half its width, so the ends are fully round.
                            val w = size.width; val h = size.height
                            // Корпус микрофона (овал)
                            drawRoundRect(
                                color = color,
                                topLeft = androidx.compose.ui.geometry.Offset(w * 0.35f, h * 0.18f),
                                size = androidx.compose.ui.geometry.Size(w * 0.3f, h * 0.45f),
                                cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.15f, w * 0.15f),
                                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f)
                            )
                            // Дуга (нижняя часть — стойка)
                            drawArc(
                                color = color,
                                startAngle = 0f, sweepAngle = 180f,
                                useCenter = false,
                                topLeft = androidx.compose.ui.geometry.Offset(w * 0.25f, h * 0.45f),
                                size = androidx.compose.ui.geometry.Size(w * 0.5f, h * 0.4f),
                                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.5f)
                            )
                            // Стойка вниз
                            drawRect(
                                color = color,
                                topLeft = androidx.compose.ui.geometry.Offset(w * 0.465f, h * 0.78f),
                                size = androidx.compose.ui.geometry.Size(w * 0.07f, h * 0.12f)
                            )
                            // Подставка
                            drawRect(
                                color = color,
                                topLeft = androidx.compose.ui.geometry.Offset(w * 0.3f, h * 0.9f),
                                size = androidx.compose.ui.geometry.Size(w * 0.4f, h * 0.04f)
                            )
                        }
                    }
                }
            }
            /* ── 2. ЧАТ + УПРАВЛЯЕМ ── */
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (tall) Modifier.weight(1.08f) else Modifier.height(150.dp)),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Чат — иконка + последние 2 сообщения
                Card(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable { openModule(MODULE_CHAT) },
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
                    border = BorderStroke(1.dp, BerlogaColors.cardBorder)
                ) {
                    // Padding here is 10dp, slightly tighter than the 12dp of the other tiles,
                    // which leaves room for two message lines under the icon.
                    Box(Modifier.fillMaxSize().padding(10.dp), contentAlignment = Alignment.Center) {
                        // Icon, label and message lines are stacked 4dp apart and centred both
                        // ways by the Box.
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Иконка чата (Canvas)
                            Canvas(modifier = Modifier.size(28.dp)) {
                                // The chat icon always uses the accent colour; no state affects
                                // it.
                                val c = BerlogaColors.accent
                                // At density 2.0, 28dp is 56px, so the bubble outline below covers
                                // 44.8 by 33.6px starting at (5.6, 5.6).
                                val w = size.width; val h = size.height
                                // The bubble spans 0.1h to 0.7h. Its bottom edge at 0.7h is where
                                // the tail triangle attaches.
                                drawRoundRect(color = c,
                                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.1f, h * 0.1f),
                                    size = androidx.compose.ui.geometry.Size(w * 0.8f, h * 0.6f),
                                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(8f, 8f),
                                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f)
                                )
                                // The tail is a triangle from (0.3w, 0.7h) down to (0.25w, 0.85h)
                                // and back to (0.5w, 0.7h). close() joins it back to the start
                                // along the bubble's bottom edge.
                                val path = androidx.compose.ui.graphics.Path().apply {
                                    moveTo(w * 0.3f, h * 0.7f); lineTo(w * 0.25f, h * 0.85f); lineTo(w * 0.5f, h * 0.7f); close()
                                }
                                // drawPath uses the default Fill style, so the tail is solid while
                                // the bubble above is only outlined.
                                drawPath(path, color = c)
                            }
                            // After this label, takeLast(2) shows at most the last two messages of
                            // recentMessages. With one message only one line appears, and an empty
                            // list shows the label alone. Each line is "nickname: text" cut to one
                            // 8sp line with an ellipsis.
                            Text("ЧАТ", color = BerlogaColors.accent, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                            // Последние 2 сообщения (компактно)
                            recentMessages.takeLast(2).forEach { msg ->
                                Text(
                                    "${msg.from}: ${msg.text}",
                                    color = BerlogaColors.textPrimary, fontSize = 8.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
                // Квадрат «Управляем»: по центру надпись «Управляем» и под ней SVG пульта управления
                Card(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable { openModule(MODULE_AMBER) },
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
                    border = BorderStroke(1.dp, BerlogaColors.amber.copy(alpha = 0.55f))
                ) {
                    // The amber border at 55 percent alpha sets this tile apart from the plain
                    // card borders of its neighbours.
                    Box(
                        Modifier.fillMaxSize().padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Label, 52dp remote icon and connection line are stacked 8dp apart, all
                        // centred.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The label uses the same amber as the border, unlike the accent
                            // colour of the other tile labels.
                            Text("УПРАВЛЯЕМ",
                                color = BerlogaColors.amber, fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                            // SVG пульта управления — главный элемент квадрата
                            AmberRemoteIcon(modifier = Modifier.size(52.dp))
                            // Статус коннекта (вторично — мелким подтекстом)
                            val connected = vm.amberHostIp.value.isNotBlank() &&
                                vm.amberHostCert.value.isNotBlank() &&
                                vm.amberPairToken.value.isNotBlank()
                            // Counted as connected only when host IP, certificate and pair token
                            // are all non-blank; if any one of them is empty or only whitespace,
                            // the "not connected" text is shown.
                            if (connected) {
                                Text(
                                    "🟢 ${vm.amberHostIp.value.take(15)}",
                                    color = BerlogaColors.accent, fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold, maxLines = 1
                                )
                            } else {
                                // Shown whenever any of the three amber values is blank.
                                Text("не подключено", color = BerlogaColors.textMuted, fontSize = 9.sp)
                            }
                        }
                    }
                }
            }
            /* ── 3. ХРАНИЛИЩЕ + ПРОКСИ ── */
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (tall) Modifier.weight(0.95f) else Modifier.height(132.dp)),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // ХРАНИЛИЩЕ — анимированная иконка + подпись (как УПРАВЛЯЕМ)
                Card(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable { openModule(MODULE_STORAGE) },
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
                    border = BorderStroke(1.dp, BerlogaColors.cardBorder)
                ) {
                    // Same 12dp inner padding and centring as the other half-width tiles.
                    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.Center) {
                        // Label and icon are stacked 8dp apart, following the same pattern as the
                        // amber tile.
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The accent label matches the standard card border used by this tile.
                            Text("ХРАНИЛИЩЕ", color = BerlogaColors.accent, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                            // onPickStorageFile goes to the icon rather than to the card. The
                            // card's own click only writes MODULE_STORAGE into openedModule.
                            StorageAnimatedIcon(onPick = onPickStorageFile, modifier = Modifier.size(52.dp))
                        }
                    }
                }
                // Квадрат ПРОКСИ
                Card(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable { onOpenProxyBrowser() },
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
                    border = BorderStroke(1.dp, BerlogaColors.cardBorder)
                ) {
                    // The proxy card's click calls onOpenProxyBrowser and never writes
                    // openedModule, so this tile is opened by the caller rather than as a module.
                    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.Center) {
                        // The layout copies the storage tile: label above a 52dp icon, 8dp apart.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Label style is identical to the other accent tiles.
                            Text("ПРОКСИ",
                                color = BerlogaColors.accent, fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                            // Иконка прокси
                            ProxyBubbleIcon(modifier = Modifier.size(52.dp))
                        }
                    }
                }
            }
            /* ── 4. P2P + ПРОФИЛЬ ── */
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (tall) Modifier.weight(0.88f) else Modifier.height(122.dp)),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Квадрат P2P — число доступных узлов
                Card(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable { openModule(MODULE_P2P) },
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
                    border = BorderStroke(1.dp, BerlogaColors.cardBorder)
                ) {
                    // Same inner padding as the other tiles. This row is the shortest, with weight
                    // 0.88 or a fixed 122dp.
                    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.Center) {
                        // Holds text only, no icon.
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The tile's click only opens MODULE_P2P; the count below is passed
                            // in, not read from vm.
                            Text("P2P", color = BerlogaColors.accent, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                            // Prints the raw count, so a onlineCount of 3 shows "3 узл." and 0
                            // shows "0 узл.".
                            Text("${onlineCount} узл.", color = BerlogaColors.textMuted, fontSize = 9.sp)
                        }
                    }
                }
                // Квадрат ПРОФИЛЬ
                Card(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable { openModule(MODULE_PROFILE) },
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
                    border = BorderStroke(1.dp, BerlogaColors.cardBorder)
                ) {
                    // Same centring and padding as the P2P tile next to it.
                    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.Center) {
                        // Badge and nickname repeat the session values shown in the header, at
                        // different sizes.
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The tile's click only writes MODULE_PROFILE.
                            Text("ПРОФИЛЬ", color = BerlogaColors.accent, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                            // 28dp here compared with 20dp for the same rankIcon in the header.
                            RankBadge(vm.session.value.rankIcon, sizeDp = 28.dp)
                            // Muted 9sp nickname on one line with an ellipsis, since this tile is
                            // only half the width.
                            Text(
                                vm.session.value.nickname,
                                color = BerlogaColors.textMuted, fontSize = 9.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
            /* ── ADMIN (только для админа) ── */
            if (isAdmin) {
                // This card is composed only when isAdmin is true, so non-admins get one fewer
                // item. In the tall layout that leaves more height for the weighted rows.
                Card(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // loadAdminData is called before the module id is set, so loading has
                        // already started when the admin module is selected.
                        vm.loadAdminData(); openModule(MODULE_ADMIN)
                    },
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
                    border = BorderStroke(1.dp, BerlogaColors.amber)
                ) {
                    // Full-width row: icon and label sit 10dp apart, vertically centred.
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The person icon is drawn in 24dp with fractions of size, like the other
                        // hand-drawn icons.
                        Canvas(modifier = Modifier.size(24.dp)) {
                            // Amber, matching the card border and label.
                            val c = BerlogaColors.amber
                            // The head circle has radius 0.3w and is centred at (0.5w, 0.35h), so
                            // it runs from 0.05h to 0.65h in a square canvas.
                            drawCircle(c, radius = size.width * 0.3f, center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height * 0.35f),
                                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f))
                            // The 180 to 180 degree sweep draws the top half of an oval whose box
                            // runs from 0.55h to 1.25h. Only that upper half, from 0.55h to 0.9h,
                            // is drawn, forming the shoulders inside the canvas.
                            drawArc(c, 180f, 180f, useCenter = false,
                                topLeft = androidx.compose.ui.geometry.Offset(size.width * 0.1f, size.height * 0.55f),
                                size = androidx.compose.ui.geometry.Size(size.width * 0.8f, size.height * 0.7f),
                                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f))
                        }
                        // Letter spacing of 2sp widens this label compared with the 1sp used on
                        // the tile labels.
                        Text("ADMIN", color = BerlogaColors.amber, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
                    }
                }
            }
        }
        // ── Toast ──
        vm.toastMsg.value?.let { t ->
            BentoToast { Text(t, color = BerlogaColors.textPrimary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) }
        }
}

/** The surface a Bento screen shows its toast in, at the top centre of the screen's Box. */
@Composable
internal fun BoxScope.BentoToast(content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = BerlogaColors.cardDark,
        border = BorderStroke(1.dp, BerlogaColors.accent),
        modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
        content = content
    )
}
