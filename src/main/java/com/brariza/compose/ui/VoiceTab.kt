/*
 * Voice rooms, controls and stream tiles: the Terminal VOICE tab and the Bento voice and
 * screen-capture modules. Each room lists its members with their state and can be joined; the
 * call controls and push-to-talk (in ptt mode) show while in a room, the camera and screen buttons
 * always. A tapped tile opens fullscreen: the Terminal screen draws that dialog itself, Bento here.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brariza.compose.BuildConfig
import com.brariza.compose.data.StreamTile
import com.brariza.compose.data.VoiceMember
import com.brariza.compose.data.VoiceRoom
import com.brariza.compose.ui.theme.BerlogaColors

/**
 * Reads all state from the view model on each recomposition. The room list is always shown, the
 * call controls only while in a room, and the camera and screen buttons always. In builds whose
 * UI_STYLE is not "terminal", this composable also draws the fullscreen tile dialog.
 */
@Composable
fun VoiceTab(vm: BerlogaViewModel, onRequestScreenShare: () -> Unit) {
    // myVoiceRoom holds the id of the current room, and null means no room; the same id is
    // compared with room.id in VoiceRoomCard.
    val inRoom = vm.myVoiceRoom.value != null
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(vm.myVoiceRoom.value?.let { "В эфире: $it" } ?: "Вы не в голосовой комнате",
            color = if (inRoom) BerlogaColors.accent else BerlogaColors.textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // With no rooms from the server, one placeholder card with no members is shown, so there
        // is always a card with a join button.
        vm.voiceRooms.ifEmpty { listOf(VoiceRoom("Основная", emptyList())) }.forEach { VoiceRoomCard(vm, it) }
        if (inRoom) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each button takes its label from the Content of a matching text object, and the
                // click from a toggle object.
                VoiceButton(ToggleVoiceMute(vm)) { with(VoiceMuteText(vm)) { Content() } }
                VoiceButton(VoiceDeafToggle(vm)) { with(VoiceDeafText(vm)) { Content() } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                VoiceButton(AudioRouteToggle(vm)) { with(AudioRouteText(vm)) { Content() } }
                VoiceButton(LowBandwidthToggle(vm)) { with(LowBandwidth2GText(vm)) { Content() } }
            }
            // The hold-to-talk area exists only in "ptt" mode; in other modes only the buttons
            // above are shown.
            if (vm.voiceMode.value == "ptt") {
                // The pointerInput key is Unit, so the press handler is installed once and
                // PttPressGesture reads vm while the press is held.
                Box(
                    Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(14.dp)).background(BerlogaColors.accentDim)
                        .pointerInput(Unit) { PttPressGesture(vm).awaitPress(this) },
                    contentAlignment = Alignment.Center
                ) { Text("🎙️ Удерживайте, чтобы говорить", color = BerlogaColors.textPrimary, fontSize = 13.sp) }
            }
        }
        // Shown outside the inRoom check, so camera and screen sharing can be toggled before
        // joining a room.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            VoiceButton(CameraToggle(vm)) { with(CameraText(vm)) { Content() } }
            VoiceButton(ScreenShareToggle(vm, onRequestScreenShare)) { with(ScreenShareText(vm)) { Content() } }
        }
        if (inRoom) {
            OutlinedButton(onClick = LeaveVoiceRoom(vm), modifier = Modifier.fillMaxWidth()) {
                Text("📴 Покинуть комнату", color = BerlogaColors.red, fontSize = 12.sp)
            }
        }
        // Each tile is a 16:9 black box. A tap stores the tile's peerId in fullscreenStreamId, and
        // the fullscreen dialog looks it up in streamTiles.
        vm.streamTiles.values.forEach { tile ->
            Box(Modifier.fillMaxWidth().aspectRatio(16 / 9f).clip(RoundedCornerShape(12.dp)).background(Color.Black)
                .clickable { vm.fullscreenStreamId.value = tile.peerId }) { TileContent(tile) }
        }
    }
    // The stored id is looked up again in streamTiles, so if that stream's tile is removed, the
    // dialog disappears even though the id is still set.
    if (BuildConfig.UI_STYLE != "terminal") {
        vm.fullscreenStreamId.value?.let { vm.streamTiles[it] }?.let { tile ->
            val close = ClearFullscreenStreamAction(vm)
            Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    TileContent(tile)
                    // Padding before the background keeps a 14dp margin from the corner. The inner
                    // padding makes the tappable dark area larger than the text.
                    Text("✕ Закрыть", color = Color.White, fontSize = 13.sp, modifier = Modifier.align(Alignment.TopEnd)
                        .padding(14.dp).background(Color(0xAA000000)).clickable(onClick = close).padding(8.dp))
                }
            }
        }
    }
}

@Composable
private fun VoiceRoomCard(vm: BerlogaViewModel, room: VoiceRoom) {
    // Compares the stored room id with this room's id; a match draws the accent border and hides
    // the join button.
    val here = vm.myVoiceRoom.value == room.id
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BerlogaColors.cardDark),
        border = BorderStroke(1.dp, if (here) BerlogaColors.accent else BerlogaColors.cardBorder)
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🗣 ${room.name}", color = BerlogaColors.textPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // joinVoiceRoom gets the room's id, not its display name.
                if (!here) TextButton(onClick = { vm.joinVoiceRoom(room.id) }) { Text("Войти", color = BerlogaColors.accent, fontSize = 12.sp) }
            }
            // Speaking members are drawn in the accent color, and the rest in the muted color.
            room.members.forEach { m ->
                Text(memberLine(m), color = if (m.speaking) BerlogaColors.accent else BerlogaColors.textMuted, fontSize = 12.sp)
            }
        }
    }
}

/** For example "🔊 Аня 🔇 📺": speaking, muted, streaming. */
private fun memberLine(m: VoiceMember) = (if (m.speaking) "🔊 " else "• ") + m.nickname +
    (if (m.muted) " 🔇" else "") + (if (m.deaf) " 🙉" else "") + (if (m.streaming) " 📺" else "")

/**
 * weight(1f) gives each button in a row an equal share of the width.
 */
@Composable
private fun RowScope.VoiceButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 8.dp), content = content)
}

/**
 * When the tile has no frame, only its label is drawn over the caller's black background.
 */
@Composable
private fun TileContent(tile: StreamTile) {
    Box(Modifier.fillMaxSize()) {
        // ContentScale.Fit keeps the whole frame visible and leaves black bars when its aspect
        // ratio differs from the box.
        tile.frame?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        Text(tile.label, color = Color.White, fontSize = 11.sp,
            modifier = Modifier.align(Alignment.BottomStart).background(Color(0xAA000000)).padding(6.dp))
    }
}
