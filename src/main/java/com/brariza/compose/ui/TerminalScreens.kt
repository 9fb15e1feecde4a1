/*
 * Renders a terminal-styled main screen: a header with the user and connection status, a bracketed
 * tab bar, an optional toast line, and a content pane picked by vm.activeTab, followed by modal
 * dialogs. All shared state lives in BerlogaViewModel; these composables read its `.value` holders
 * during composition and write back either by direct assignment or through its methods. Platform
 * actions such as file picking, screen share, voice input and the proxy browser come in as
 * callbacks and are only forwarded to the panes. The chat pane keeps only local UI state (draft
 * text, expanded image, create-room flag) and follows the newest message of the current room.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Locale

// ── Terminal theme ────────────────────────────────────────────────────

private val TermBg      = Color(0xFF030504)
/**
 * Palette shared by every composable here: the background, panel and border colours separate
 * layers, while green, amber and red mark selection and prompts, notices, and close or recording
 * actions.
 */
private val TermPanel   = Color(0xFF080D0A)
private val TermBorder  = Color(0xFF1D3827)
internal val TermGreen   = Color(0xFF38EF7D)
internal val TermAmber   = Color(0xFFFF9F1C)
private val TermRed     = Color(0xFFFF5C5C)
internal val TermMuted   = Color(0xFF6B8E77)
internal val TermText    = Color(0xFFD6F5E0)

/**
 * Used as the text field style, so typed input matches the monospace labels around it.
 */
private val MonoStyle = TextStyle(color = TermText, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace)

// ══════════════════════════════════════════════════════════════════════════
// TERMINAL APP
// ══════════════════════════════════════════════════════════════════════════

@Composable
fun TerminalAppScreen(
    vm: BerlogaViewModel,
    onPickChatFile: () -> Unit,
    onPickStorageFile: () -> Unit,
    onPickP2pFile: (String) -> Unit,
    onRequestScreenShare: () -> Unit,
    onVoiceInputAi: () -> Unit,
    onOpenProxyBrowser: () -> Unit,
) {
    // A label's index is the value stored in vm.activeTab and matched by the `when` in the content
    // box, so reordering this list needs the same change there and in the click handlers below.
    val tabs = listOf("1:CHAT", "2:VOICE", "3:AI", "4:FS", "5:SYS")

    Column(modifier = Modifier.fillMaxSize().background(TermBg).systemBarsPadding()) {
        // ── Terminal header ────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().background(TermPanel)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The peer count is shown only while the socket is connected; otherwise the label
            // reads SYNC... whatever onlinePeers holds.
            val syncLabel = if (vm.wsConnected.value) "ONLINE:${vm.onlinePeers.size}" else "SYNC..."
            Text(
                "${vm.session.value.username}@berloga:~# [$syncLabel]",
                color = TermGreen, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold
            )
            // Shown only while the user is in a voice room; tapping it switches to tab 1, the
            // VOICE pane.
            vm.myVoiceRoom.value?.let { room ->
                Text("[AIR:$room]", color = TermAmber, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.clickable { vm.activeTab.value = 1 })
            }
        }

        // ── Tab bar ────────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().background(TermBg)
                .border(1.dp, TermBorder)
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A tab counts as selected when its index equals activeTab; it then gets the green
            // background and dark text, inverting the normal look.
            tabs.forEachIndexed { idx, label ->
                val selected = vm.activeTab.value == idx
                Text(
                    "[$label]",
                    color = if (selected) TermBg else TermMuted,
                    fontSize = 11.5.sp, fontFamily = FontFamily.Monospace,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.background(if (selected) TermGreen else Color.Transparent)
                        .clickable {
                            vm.activeTab.value = idx
                            // Loads run on every click, even when the tab is already selected, so
                            // tapping a tab again refreshes its data.
                            if (idx == 2) vm.loadAiStatus()
                            // Tab 4 always loads the top list, and the admin panel and device list
                            // are fetched only when the session role is exactly "admin".
                            if (idx == 4) { vm.loadTop(); if (vm.session.value.role == "admin") { vm.loadAdminPanel(); vm.loadAdminDevices() } }
                        }.padding(horizontal = 6.dp, vertical = 3.dp),
                )
            }
        }

        // ── Toast ──────────────────────────────────────────────────────────
        vm.toastMsg.value?.let { msg ->
            Text("[SYS] $msg", color = TermAmber, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.fillMaxWidth().background(Color(0xFF1A1406))
                    .padding(horizontal = 10.dp, vertical = 4.dp))
        }

        // ── Content ────────────────────────────────────────────────────────
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // No else branch: an activeTab outside 0..4 leaves the content area empty.
            when (vm.activeTab.value) {
                0 -> TerminalChatPane(vm, onPickChatFile)
                1 -> VoiceTab(vm, onRequestScreenShare)
                2 -> AiTab(vm, onVoiceInputAi)
                3 -> StorageTab(vm, onPickStorageFile)
                4 -> MoreTab(vm, onPickP2pFile, onOpenProxyBrowser)
            }
        }
    }

    // ── Dialogs ────────────────────────────────────────────────────────────
    vm.pendingOffer.value?.let { offer ->
        AlertDialog(
            onDismissRequest = { vm.respondP2pOffer(false) },
            confirmButton = { Button(onClick = { vm.respondP2pOffer(true) }) { Text("[ACCEPT]") } },
            dismissButton = { TextButton(onClick = { vm.respondP2pOffer(false) }) { Text("[DECLINE]") } },
            title = { Text("[P2P_OFFER] ${offer.fromName}", fontFamily = FontFamily.Monospace) },
            text = { Text("${offer.fileName} (${offer.fileSize / 1024} KB)", fontFamily = FontFamily.Monospace) }
        )
    }
    // The value is destructured into url and filename; DOWNLOAD does not clear it, so the dialog
    // stays until CLOSE or an outside dismiss sets it to null.
    vm.p2pReadyDownloadUrl.value?.let { (url, filename) ->
        AlertDialog(
            onDismissRequest = { vm.p2pReadyDownloadUrl.value = null },
            confirmButton = { Button(onClick = { vm.openDownload(url, filename) }) { Text("[DOWNLOAD]") } },
            dismissButton = { TextButton(onClick = { vm.p2pReadyDownloadUrl.value = null }) { Text("[CLOSE]") } },
            title = { Text("[P2P_READY]", fontFamily = FontFamily.Monospace) },
            text = { Text("File: $filename", fontFamily = FontFamily.Monospace) }
        )
    }
    // Only the nickname is shown; the first component is ignored. Dismissing the dialog counts as
    // a denial, the same as DENY.
    vm.incomingRemoteFrom.value?.let { (_, nick) ->
        AlertDialog(
            onDismissRequest = { vm.respondRemoteRequest(false) },
            confirmButton = { Button(onClick = { vm.respondRemoteRequest(true) }) { Text("[ALLOW]") } },
            dismissButton = { TextButton(onClick = { vm.respondRemoteRequest(false) }) { Text("[DENY]") } },
            title = { Text("[REMOTE_REQUEST]", fontFamily = FontFamily.Monospace) },
            text = { Text("From: $nick", fontFamily = FontFamily.Monospace) }
        )
    }
    // If the id has no entry in streamTiles, return@let shows nothing while fullscreenStreamId
    // stays set.
    vm.fullscreenStreamId.value?.let { tileId ->
        val tile = vm.streamTiles[tileId] ?: return@let
        // Turning off the platform default width lets the dialog cover the whole screen instead of
        // a centred card.
        Dialog(onDismissRequest = { vm.fullscreenStreamId.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                // With no frame yet, only the black background and the close label are drawn.
                tile.frame?.let { bmp ->
                    androidx.compose.foundation.Image(bitmap = bmp.asImageBitmap(), contentDescription = tile.label,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                // Declared after the image so it draws on top of it within the Box.
                Text("[CLOSE ✕]", color = TermRed, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.align(Alignment.TopEnd).padding(14.dp)
                        .background(Color(0xAA000000)).clickable { vm.fullscreenStreamId.value = null }.padding(8.dp))
            }
        }
    }
}

// ── CHAT ─────────────────────────────────────────────────────────────────

@Composable
private fun TerminalChatPane(vm: BerlogaViewModel, onPickFile: () -> Unit) {
    // A room with no entry in roomMessages is shown as an empty list rather than failing.
    val roomMsgs = vm.roomMessages[vm.currentRoom.value] ?: emptyList()
    val listState = rememberLazyListState()
    // Remembered so the formatter is built once per pane instance, not on every recomposition; it
    // shows 24-hour time in the device locale.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    var input by remember { mutableStateOf("") }
    var expandedImageUrl by remember { mutableStateOf<String?>(null) }
    var showCreateRoom by remember { mutableStateOf(false) }

    // Keyed on both list size and room, so it fires on a new message or a room switch; e.g. 12
    // messages scroll to index 11. The empty check avoids asking for index -1.
    LaunchedEffect(roomMsgs.size, vm.currentRoom.value) {
        if (roomMsgs.isNotEmpty()) listState.animateScrollToItem(roomMsgs.size - 1)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Room tabs (horizontal scroll)
        LazyRow(
            modifier = Modifier.fillMaxWidth().background(TermPanel).padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(vm.rooms) { room ->
                RoomChip(vm, room)
            }
            // The new-room chip is always the last item, after every existing room.
            item { NewRoomChip { showCreateRoom = true } }
        }

        // Messages
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
            state = listState,
            contentPadding = PaddingValues(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // Keying by id keeps item state stable as messages arrive; ids must be unique within a
            // room, because LazyColumn rejects duplicate keys.
            items(roomMsgs, key = { it.id }) { msg ->
                ChatRow(msg, timeFmt, vm) { expandedImageUrl = it }
            }
        }

        // Reply banner
        vm.replyTarget.value?.let { reply ->
            Row(
                modifier = Modifier.fillMaxWidth().background(TermPanel)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
            ) {
                // Long reply text is cut to one line so the banner keeps a fixed height.
                Text("REPLY -> ${reply.from}: ${reply.text}", color = TermAmber, fontSize = 10.5.sp,
                    fontFamily = FontFamily.Monospace, maxLines = 1, modifier = Modifier.weight(1f))
                Text("[✕]", color = TermRed, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.clickable { vm.replyTarget.value = null })
            }
        }

        // Input row
        Row(
            modifier = Modifier.fillMaxWidth().background(TermPanel).border(1.dp, TermBorder)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(">", color = TermGreen, fontSize = 14.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            Box(modifier = Modifier.weight(1f)) {
                // The hint is drawn under the field in the same Box and only while the draft is
                // empty, acting as a placeholder.
                if (input.isEmpty()) {
                    Text("cmd / message...", color = TermMuted, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace)
                }
                BasicTextField(
                    value = input, onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(), textStyle = MonoStyle, cursorBrush = SolidColor(TermGreen)
                )
            }
            Text("[FILE]", color = TermMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.clickable { onPickFile() })
            // Sends a fixed broadcast text straight away; the draft is neither used nor cleared.
            Text("[@all]", color = TermAmber, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.clickable { vm.sendChatMessage("@all ⚠️") })
            // Blank or whitespace-only input shows the voice-note toggle in place of SEND, so such
            // text cannot be sent from here. While recording, a tap stops and sends the note.
            if (input.isBlank()) {
                Text(if (vm.isRecordingVoiceNote.value) "[■ REC]" else "[MIC]",
                    color = if (vm.isRecordingVoiceNote.value) TermRed else TermGreen,
                    fontSize = 11.5.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { if (vm.isRecordingVoiceNote.value) vm.stopAndSendVoiceNote(true) else vm.startVoiceNoteRecord() })
            } else {
                // The draft is cleared right after sendChatMessage is called, whatever that call
                // does with it.
                Text("[SEND]", color = TermGreen, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { vm.sendChatMessage(input); input = "" })
            }
        }
    }

    // Create room dialog
    if (showCreateRoom) {
        // Remembered inside the if, so the field state is created each time the dialog opens and
        // dropped when it closes, and each opening starts empty. CREATE passes the text as typed,
        // even if empty.
        var newRoom by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreateRoom = false },
            confirmButton = { Button(onClick = { vm.createRoom(newRoom); showCreateRoom = false }) { Text("[CREATE]") } },
            dismissButton = { TextButton(onClick = { showCreateRoom = false }) { Text("[CANCEL]") } },
            title = { Text("[NEW_ROOM]", fontFamily = FontFamily.Monospace) },
            text = { OutlinedTextField(value = newRoom, onValueChange = { newRoom = it }, singleLine = true) }
        )
    }

    // Photo viewer
    expandedImageUrl?.let { url ->
        Dialog(onDismissRequest = { expandedImageUrl = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // A tap anywhere on the black backdrop closes the viewer, including on the image
            // itself.
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { expandedImageUrl = null }, contentAlignment = Alignment.Center) {
                AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
    }
}
