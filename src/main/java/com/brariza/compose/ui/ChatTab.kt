/*
 * The Bento chat: rooms, messages, the input row with attachments, stickers and voice notes.
 */
package com.brariza.compose.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.brariza.compose.R
import com.brariza.compose.data.ChatMessage
import com.brariza.compose.network.BerlogaClient
import com.brariza.compose.ui.theme.BerlogaColors
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Server path or URL → absolute URL with the token, for loads that send no headers (thumbnails, frames). */
internal val LocalChatUrl = staticCompositionLocalOf<(String) -> String> { { it } }

/**
 * Reads the current room's messages and metadata from vm, then builds one column: room tabs with
 * their buttons, the message list, an optional reply strip, @-mention suggestions, an optional
 * sticker row, an action row and the input row. After that column, each remembered flag or URL
 * below switches on its own dialog. onPickFile is only handed on to the attachment menu.
 */
@Composable
fun ChatTab(vm: BerlogaViewModel, onPickFile: () -> Unit) {
    // Only AttachMenuContent uses this context, for the camera and picker flows.
    val ctx = LocalContext.current
    // The room key picks the message list, the metadata, the tab highlight and the title used
    // throughout this screen.
    val room = vm.currentRoom.value
    // A room with no loaded entry shows an empty list, and the scroll effect below then does
    // nothing.
    val curMsgs = vm.roomMessages[room] ?: emptyList()
    // Direct-message rooms are recognised only by the "dm:" prefix. The same test in the tab row
    // leaves their icon out.
    val curIsDm = room.startsWith("dm:")
    // The == true comparison turns missing metadata into "not private", so the members field in
    // the edit dialog stays hidden.
    val curIsPrivate = vm.roomMeta[room]?.isPrivate == true
    // A TextFieldValue keeps the cursor and selection as well as the text. The list content, the
    // mention row, the @ button, the send action and the change handler all write to this same
    // state.
    val input = remember { mutableStateOf(TextFieldValue("")) }
    // A non-null value opens the full-screen photo viewer at the end of this function. Clearing it
    // closes the viewer.
    val photoUrl = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the full-screen video dialog. The close button and dismissing both
    // set it back to null.
    val videoUrl = remember { mutableStateOf<String?>(null) }
    // These two flags drive the attachment and room dropdowns. The Open and Close helper objects
    // only flip them.
    val showAttachMenu = remember { mutableStateOf(false) }
    val showRoomMenu = remember { mutableStateOf(false) }
    val showEditRoomDlg = remember { mutableStateOf(false) }
    // Each of these flags shows one AlertDialog after the main column, so more than one could be
    // open at once if several were set.
    val showNewRoomDlg = remember { mutableStateOf(false) }
    val showNewDmDlg = remember { mutableStateOf(false) }
    val showPollDlg = remember { mutableStateOf(false) }
    // showStickers toggles the sticker row. showGenSticker opens the AI sticker dialog and is set
    // from inside that row.
    val showStickers = remember { mutableStateOf(false) }
    val showGenSticker = remember { mutableStateOf(false) }
    // The prompt is kept here and not inside the dialog, so its text survives closing and
    // reopening the generator.
    val stPrompt = remember { mutableStateOf("") }
    // The attachment menu stores the target file here before it starts a camera launcher, and
    // camDone reads it back when the result arrives.
    val pendingCamFile = remember { mutableStateOf<File?>(null) }
    val listState = rememberLazyListState()
    // The picker hands back null when the user cancels, and the let then skips the upload.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { vm.uploadChatUri(it) } }
    // On success the captured file is uploaded; on failure or cancel it is deleted. The pending
    // file is cleared every time, so a later result can never reuse a stale file. If nothing is
    // pending, the callback only does the clearing.
    val camDone: (Boolean) -> Unit = { ok ->
        pendingCamFile.value?.let { f -> if (ok) vm.uploadChatCapture(f) else f.delete() }
        pendingCamFile.value = null
    }
    // Photo and video capture both report a Boolean, so both launchers share camDone.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture(), camDone)
    val recordVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo(), camDone)
    // Keyed on size and room: a new message or a room switch scrolls to the last index, for
    // example index 11 of 12. An edit that keeps the count does not scroll. The guard stops index
    // -1 on an empty list.
    LaunchedEffect(curMsgs.size, room) { if (curMsgs.isNotEmpty()) listState.animateScrollToItem(curMsgs.size - 1) }

    // A path that starts with "/" gets the server base put in front, and either form then goes
    // through vm.authedUrl. For example, "/f/a.png" becomes BASE_URL + "/f/a.png" with the token.
    // Bubbles and attachments read this local, but the dialogs after this block are outside it.
    CompositionLocalProvider(LocalChatUrl provides { u -> vm.authedUrl(if (u.startsWith("/")) BerlogaClient.BASE_URL + u else u) }) {
    Column(Modifier.fillMaxSize().background(BerlogaColors.bgDark)) {
        Row(Modifier.fillMaxWidth().background(BerlogaColors.surfaceDark).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the tabs take only the width left over, so the three buttons on the
            // right always stay visible and the tabs scroll instead.
            LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(vm.rooms) { r ->
                    val sel = r == room
                    // DM tabs get no icon prefix. Other rooms use their metadata icon, or "💬" when
                    // there is none, followed by a space.
                    val icon = if (r.startsWith("dm:")) "" else (vm.roomMeta[r]?.icon ?: "💬") + " "
                    // The selected tab swaps its colours, dark text on the accent background, and
                    // is bold. Tapping any tab calls vm.selectRoom.
                    Text(icon + vm.roomDisplayTitle(r), color = if (sel) BerlogaColors.bgDark else BerlogaColors.textPrimary, fontSize = 12.sp,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (sel) BerlogaColors.accent else BerlogaColors.cardDark)
                            .clickable { vm.selectRoom(r) }.padding(horizontal = 10.dp, vertical = 5.dp))
                }
            }
            IconButton(onClick = { showNewRoomDlg.value = true }) { Icon(Icons.Filled.Add, "Новая комната", tint = BerlogaColors.accent) }
            IconButton(onClick = { showNewDmDlg.value = true }) { Icon(Icons.Filled.Email, "Личное сообщение", tint = BerlogaColors.accent) }
            Box {
                // The icon button and the menu share the same flag, so the menu's visibility
                // follows showRoomMenu alone.
                IconButton(onClick = OpenRoomMenu(showRoomMenu)) { Icon(Icons.Filled.MoreVert, "Меню комнаты", tint = BerlogaColors.textMuted) }
                DropdownMenu(showRoomMenu.value, onDismissRequest = CloseRoomMenu(showRoomMenu)) {
                    // The DM and private flags decide which actions appear. The edit flag lets
                    // "Изменить" open the edit dialog, and the three lambdas supply the item
                    // labels.
                    RoomMenuContent(curIsDm, curIsPrivate, showRoomMenu, showEditRoomDlg, vm, room, { Text("Изменить") }, { Text("Покинуть") }, { Text("Удалить") })
                }
            }
        }
        // weight(1f) lets the list fill the height between the tab bar and the bottom rows, which
        // keep their natural size.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // ChatTabLazyColumn returns a function that is called with this LazyListScope. It gets
            // the photo, video and input states so bubbles can open viewers and fill the input
            // field.
            ChatTabLazyColumn(curMsgs, vm, photoUrl, videoUrl, input)(this)
        }
        // The strip exists only while vm.replyTarget holds a message. Its close button clears that
        // target.
        vm.replyTarget.value?.let { r ->
            Row(Modifier.fillMaxWidth().background(BerlogaColors.cardDark).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("↩ ${r.from}: ${r.text}", color = BerlogaColors.amber, fontSize = 12.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                IconButton(onClick = ClearReplyTargetAction(vm)) { Icon(Icons.Filled.Close, "Отменить ответ", tint = BerlogaColors.red) }
            }
        }
        // Suggestions while the word being typed starts with '@'.
        val text = input.value.text
        // Takes the text after the last '@', and keeps it only if it holds no space. "hi @an"
        // gives "an"; "hi @an x" gives null. With no '@' the default " " gives null. A lone
        // trailing "@" gives "", which matches every user.
        val q = text.substringAfterLast('@', " ").takeIf { ' ' !in it }
        // Leaves out the signed-in user and matches a case-insensitive prefix of either the login
        // or the nickname. For example, "AN" matches the login "anna".
        val cands = q?.let { p -> vm.chatUsers.filter { it.username != vm.session.value.username && (it.username.startsWith(p, true) || it.nickname.startsWith(p, true)) } }.orEmpty()
        // The suggestion row is composed only when at least one user matches. ChatTabMentionRow
        // writes the chosen name into input.
        if (cands.isNotEmpty()) LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChatTabMentionRow(cands, input)(this)
        }
        // The sticker row gets showGenSticker so it can open the generator dialog, and
        // showStickers so it can hide itself.
        if (showStickers.value) LazyRow(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StickerRowContent(vm, showGenSticker, showStickers)(this)
        }
        Row(Modifier.fillMaxWidth().background(BerlogaColors.surfaceDark).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = OpenAttachMenu(showAttachMenu)) { Icon(Icons.Filled.AttachFile, "Вложение", tint = BerlogaColors.accent) }
                DropdownMenu(showAttachMenu.value, onDismissRequest = CloseAttachMenu(showAttachMenu)) {
                    // The menu gets the picker, both camera launchers and pendingCamFile so it can
                    // set the capture file before launching. It also gets showPollDlg to open the
                    // poll dialog.
                    AttachMenuContent(onPickFile, showAttachMenu, mediaPicker, ctx, takePhoto, vm, pendingCamFile, recordVideo, showPollDlg).invoke(this)
                }
            }
            IconButton(onClick = ToggleStickersAction(showStickers)) { Icon(Icons.Outlined.EmojiEmotions, "Стикеры", tint = BerlogaColors.accent) }
            IconButton(onClick = InsertMentionAction(input)) { Text("@", color = BerlogaColors.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            // Sends a summon through SendSummonAction with the current input. Summon messages are
            // drawn with an amber border and text in ChatMessageCard.
            TextButton(onClick = SendSummonAction(vm, input)) { Text("📡 @all", color = BerlogaColors.amber, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
        Row(Modifier.fillMaxWidth().background(BerlogaColors.surfaceDark).padding(start = 8.dp, end = 4.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field grows up to four lines and then scrolls. Every change goes through
            // InputChangeHandler.
            OutlinedTextField(input.value, InputChangeHandler(input), placeholder = { Text("Сообщение...") }, maxLines = 4, modifier = Modifier.weight(1f))
            // Blank input, whitespace included, shows the voice-note toggle. Any other text shows
            // the send button, so the two never appear together.
            if (input.value.text.isBlank()) IconButton(onClick = VoiceNoteToggleAction(vm)) { VoiceNoteIcon(vm).invoke() }
            else IconButton(onClick = SendMessageAction(vm, input)) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = BerlogaColors.accent) }
        }
    }
    }

    if (showNewRoomDlg.value) {
        // Name and privacy are remembered inside the if block, so they start empty and false each
        // time the dialog opens again.
        val name = remember { mutableStateOf("") }
        val priv = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showNewRoomDlg.value = false },
            title = { Text("Новая комната") },
            text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Название") }, singleLine = true)
                    // The Switch has no handler of its own. Tapping anywhere on the row flips
                    // priv.
                    Row(Modifier.clickable { priv.value = !priv.value }, verticalAlignment = Alignment.CenterVertically) { Switch(priv.value, null); Text("  Закрытая") }
                }
            },
            confirmButton = { TextButton(onClick = { vm.createChatRoom(name.value, priv.value); showNewRoomDlg.value = false }) { Text("Создать") } },
            dismissButton = { TextButton(onClick = { showNewRoomDlg.value = false }) { Text("Отмена") } }
        )
    }
    // Lists every chat user except the signed-in one. Tapping a name selects the room
    // vm.dmRoomName builds for that login and closes the dialog.
    if (showNewDmDlg.value) {
        AlertDialog(
            onDismissRequest = DismissNewDmDialog(showNewDmDlg),
            title = { Text("Личное сообщение") },
            text = {
                Column {
                    vm.chatUsers.filter { it.username != vm.session.value.username }.forEach { u ->
                        Text("${u.nickname} (@${u.username})", fontSize = 15.sp, modifier = Modifier.fillMaxWidth()
                            .clickable { vm.selectRoom(vm.dmRoomName(u.username)); showNewDmDlg.value = false }.padding(vertical = 8.dp))
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = CancelNewDmDialog(showNewDmDlg)) { Text("Отмена") } }
        )
    }
    // Icon and members are remembered when the dialog opens, so editing starts from the room's
    // current metadata and is thrown away on cancel.
    if (showEditRoomDlg.value) {
        val meta = vm.roomMeta[room]
        val icon = remember { mutableStateOf(meta?.icon ?: "💬") }
        // Members are shown as "a, b". On save they are split on commas, trimmed and emptied of
        // blanks, so "a, b,,c " becomes [a, b, c].
        val members = remember { mutableStateOf(meta?.members.orEmpty().joinToString(", ")) }
        AlertDialog(
            onDismissRequest = { showEditRoomDlg.value = false },
            title = { Text(vm.roomDisplayTitle(room)) },
            text = {
                Column {
                    OutlinedTextField(icon.value, { icon.value = it }, label = { Text("Значок") }, singleLine = true)
                    // For a room that is not private, the field is hidden and the joined list from
                    // the metadata is saved back unchanged.
                    if (curIsPrivate) OutlinedTextField(members.value, { members.value = it }, label = { Text("Участники (логины через запятую)") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.editChatRoom(room, icon.value, members.value.split(',').map { it.trim() }.filter { it.isNotEmpty() })
                    showEditRoomDlg.value = false
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { showEditRoomDlg.value = false }) { Text("Отмена") } }
        )
    }
    // Question and options reset on each opening. On confirm, the options are split with lines(),
    // so "Да\nНет\n" passes [Да, Нет, ""] to vm.sendPoll with the trailing blank kept.
    if (showPollDlg.value) {
        val question = remember { mutableStateOf("") }
        val options = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showPollDlg.value = false },
            title = { Text("Опрос") },
            text = {
                Column {
                    OutlinedTextField(question.value, { question.value = it }, label = { Text("Вопрос") }, singleLine = true)
                    OutlinedTextField(options.value, { options.value = it }, label = { Text("Варианты, по одному в строке") }, minLines = 3)
                }
            },
            confirmButton = { TextButton(onClick = { vm.sendPoll(question.value, options.value.lines()); showPollDlg.value = false }) { Text("Создать опрос") } },
            dismissButton = { TextButton(onClick = { showPollDlg.value = false }) { Text("Отмена") } }
        )
    }
    // The helper composables share stPrompt and showGenSticker. Generate and cancel both close the
    // dialog through that flag.
    if (showGenSticker.value) {
        AlertDialog(
            onDismissRequest = HideGenStickerAction(showGenSticker),
            title = { Text(stringResource(R.string.gen_sticker_ai_title)) },
            text = { StPromptField(stPrompt)() },
            confirmButton = { GenerateStickerButton(vm, stPrompt, showGenSticker)() },
            dismissButton = { GenStickerCancelButton(showGenSticker)() }
        )
    }
    // Dropping the platform width makes the viewer full-screen. Scale and offsets live inside the
    // dialog, so each photo opens at 1x with no pan.
    photoUrl.value?.let { url ->
        Dialog(onDismissRequest = { photoUrl.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            val scale = remember { mutableStateOf(1f) }
            val ox = remember { mutableStateOf(0f) }
            val oy = remember { mutableStateOf(0f) }
            // detectPinchZoom updates scale, ox and oy. graphicsLayer applies them to the image
            // only, so the close button stays in place.
            Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectPinchZoom(scale, ox, oy) }) {
                // This dialog is outside the LocalChatUrl provider, so it calls vm.authedUrl
                // itself.
                AsyncImage(model = vm.authedUrl(url), contentDescription = "Фото", contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = scale.value, scaleY = scale.value, translationX = ox.value, translationY = oy.value))
                TextButton(onClick = { photoUrl.value = null }, modifier = Modifier.align(Alignment.TopEnd), content = CloseLabel.content)
            }
        }
    }
    videoUrl.value?.let { url ->
        Dialog(onDismissRequest = { videoUrl.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The platform video view comes from StorageVideoViewFactory, given vm and the
                // selected URL, and is centred on black.
                AndroidView(factory = StorageVideoViewFactory(vm, url), modifier = Modifier.fillMaxSize().align(Alignment.Center))
                TextButton(onClick = { videoUrl.value = null }, modifier = Modifier.align(Alignment.TopEnd), content = CloseLabel.content)
            }
        }
    }
}

/**
 * The six quick reactions shown in a row at the top of the long-press menu.
 */
private val reactionEmojis = listOf("👍", "❤️", "😂", "🔥", "😮", "😢")

/** One message bubble of the Bento chat. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageCard(
    msg: ChatMessage,
    own: Boolean,
    playingAudioUrl: String?,
    onHide: () -> Unit,
    onReact: (String) -> Unit,
    onTogglePlay: (String) -> Unit,
    onOpenPhoto: (String) -> Unit,
    onOpenVideo: (String) -> Unit,
    onToggleFavorite: () -> Unit,
    onFillInput: (String) -> Unit,
    onStopAudio: () -> Unit,
    isTranscribing: Boolean,
    onTranscribe: () -> Unit,
    onSaveFile: (String) -> Unit,
    onReply: () -> Unit = ChatMessageCardNoOpAction,
    onCopied: () -> Unit = ChatMessageCardOtherNoOpAction,
    onVote: (Int) -> Unit = ChatMessageCardNoOpIntHandler,
    onMentionUser: (String) -> Unit = ChatMessageCardStringIgnorer
) {
    // Opened by a long press on the bubble. Each menu action closes it again after running its
    // callback.
    val showReactMenu = remember { mutableStateOf(false) }
    // The horizontal drag in pixels. It moves the bubble through offset, and the release or cancel
    // handlers reset it; release can also trigger onReply.
    val swipeOffset = remember { mutableStateOf(0f) }
    val clipboard = LocalClipboardManager.current
    val chatUrl = LocalChatUrl.current
    // Remembered once per card, so the formatter is not rebuilt on each recomposition. It shows
    // 24-hour time in the device locale.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val muted = BerlogaColors.textMuted
    // Own messages sit against the end edge and others against the start edge. Own bubbles also
    // use the dimmed accent background.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (own) Alignment.CenterEnd else Alignment.CenterStart) {
        // Offset comes before clip, background and border, so the whole bubble slides during a
        // swipe. A plain tap does nothing; a long press opens the reaction menu.
        Column(
            Modifier.widthIn(max = 300.dp)
                .offset { IntOffset(swipeOffset.value.roundToInt(), 0) }
                .pointerInput(msg.id, onReply) {
                    // The detector restarts when the message id or the reply callback changes, so
                    // a recycled card never replies to an old message.
                    detectHorizontalDragGestures(onDragEnd = ChatMessageSwipeReleaseAction(onReply, swipeOffset),
                        onDragCancel = ChatMessageSwipeResetAction(swipeOffset), onHorizontalDrag = ChatMessageSwipeDragHandler(swipeOffset))
                }
                .clip(RoundedCornerShape(14.dp))
                .background(if (own) BerlogaColors.accentDim else BerlogaColors.cardDark)
                .border(1.dp, if (msg.summon) BerlogaColors.amber else BerlogaColors.cardBorder, RoundedCornerShape(14.dp))
                .combinedClickable(onClick = ChatMessageCardNoOpSecondaryAction, onLongClick = { showReactMenu.value = true })
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                StalkerBadge(msg.factionIcon, 16.dp)
                RankBadge(msg.rankIcon, 16.dp)
                // Tapping the sender's name runs the mention action, the same one the "Упомянуть"
                // menu item uses.
                Text(msg.from, color = if (own) BerlogaColors.accent else BerlogaColors.amber, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(onClick = ChatMessageMentionAction(onMentionUser, msg)))
                // A timestamp of zero or less shows "--:--". Any other value is read as epoch
                // milliseconds.
                Text(if (msg.ts > 0L) timeFmt.format(Date(msg.ts)) else "--:--", color = muted, fontSize = 10.sp)
            }
            msg.replyTo?.let { Text("↩ ${it.from}: ${it.text}", color = muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Blank text, as in sticker-only or voice messages, shows no text line. Summon
            // messages use amber.
            if (msg.text.isNotBlank()) Text(msg.text, color = if (msg.summon) BerlogaColors.amber else BerlogaColors.textPrimary, fontSize = 14.sp)
            // A relative sticker path gets the server base but no token, unlike attachments, which
            // go through LocalChatUrl.
            msg.sticker?.let { AsyncImage(model = if (it.startsWith("http")) it else BerlogaClient.BASE_URL + it, contentDescription = "Стикер", modifier = Modifier.size(96.dp)) }
            msg.voiceUrl?.let { v ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the bubble whose voice URL equals the one currently playing shows Stop,
                    // so at most one bubble per URL looks active.
                    val playing = playingAudioUrl == v
                    // While playing, the button stops the audio; otherwise it asks to play this
                    // URL.
                    IconButton(onClick = if (playing) onStopAudio else ({ onTogglePlay(v) })) {
                        Icon(if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow, if (playing) "Стоп" else "Слушать", tint = BerlogaColors.accent)
                    }
                    // The duration is cut toward zero, so 4.9 seconds shows "4 с".
                    Text("🎙 ${msg.voiceDuration.toInt()} с", color = muted, fontSize = 12.sp)
                    // The transcribe button appears only while no transcription is running and the
                    // text is still blank. Once text arrives, it shows above as the message body.
                    if (isTranscribing) Text("  ⏳ расшифровка...", color = muted, fontSize = 11.sp)
                    else if (msg.text.isBlank()) TextButton(onClick = onTranscribe) { Text("Расшифровать", fontSize = 11.sp) }
                }
            }
            msg.fileUrl?.let { f -> ChatAttachment(msg, f, chatUrl, onOpenPhoto, onOpenVideo, onSaveFile) }
            // Each option shows its vote count. A tap passes the option's zero-based index to
            // onVote.
            msg.poll?.let { p ->
                Text("📊 ${p.question}", color = BerlogaColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                p.options.forEachIndexed { i, o ->
                    Text("○ ${o.text} · ${o.votes.size}", color = BerlogaColors.textPrimary, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(BerlogaColors.surfaceDark)
                            .clickable { onVote(i) }.padding(horizontal = 8.dp, vertical = 5.dp))
                }
            }
            if (msg.reactions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // ReactionCountLabel builds each chip's label. Tapping a chip sends that emoji key
                // back through onReact.
                msg.reactions.entries.forEach { e ->
                    Text(ReactionCountLabel(e).toString(), fontSize = 12.sp, color = BerlogaColors.textPrimary,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(BerlogaColors.surfaceDark)
                            .clickable { onReact(e.key) }.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
        DropdownMenu(showReactMenu.value, onDismissRequest = { showReactMenu.value = false }) {
            Row {
                // Each emoji reacts and then closes the menu through ChatMessageReactAction.
                reactionEmojis.forEach { em ->
                    Text(em, fontSize = 20.sp, modifier = Modifier.clickable(onClick = ChatMessageReactAction(onReact, em, showReactMenu)).padding(6.dp))
                }
            }
            DropdownMenuItem(text = { Text("Ответить") }, onClick = ChatMessageReplyAction(onReply, showReactMenu))
            DropdownMenuItem(text = { Text("Копировать") }, onClick = ChatMessageCopyAction(clipboard, msg, onCopied, showReactMenu))
            // The mention action is built here and called at once, then the menu closes, just as
            // the other items do after their callbacks.
            DropdownMenuItem(text = { Text("Упомянуть") }, onClick = { ChatMessageMentionAction(onMentionUser, msg)(); showReactMenu.value = false })
            DropdownMenuItem(text = { Text("В поле ввода") }, onClick = { onFillInput(msg.text); showReactMenu.value = false })
            DropdownMenuItem(text = { Text("В избранное") }, onClick = { onToggleFavorite(); showReactMenu.value = false })
            DropdownMenuItem(text = { Text("Скрыть") }, onClick = { onHide(); showReactMenu.value = false })
        }
    }
}

/** A file of a message: a photo thumbnail, a video's first frame, or the file's name to save it. */
@Composable
private fun ChatAttachment(msg: ChatMessage, fileUrl: String, chatUrl: (String) -> String, onOpenPhoto: (String) -> Unit,
                           onOpenVideo: (String) -> Unit, onSaveFile: (String) -> Unit) {
    // Only the lowercased extension of fileName picks the view. A missing name gives "", which
    // falls to the generic file row.
    val name = (msg.fileName ?: "").lowercase()
    // The same rule as the download action: anything starting with "http" is kept, and everything
    // else gets the server base put in front.
    val abs = if (fileUrl.startsWith("http")) fileUrl else BerlogaClient.BASE_URL + fileUrl
    val full = abs + (if (abs.contains("?")) "&" else "?") + "inline=1"
    val box = Modifier.size(200.dp, 130.dp).clip(RoundedCornerShape(10.dp))
    // For example, "Photo.JPG" gives "jpg" and shows an image, while a name with no dot gives ""
    // and a file row.
    when (name.substringAfterLast('.', "")) {
        "png", "jpg", "jpeg", "webp" -> AsyncImage(model = chatUrl("$full&thumb=1"), contentDescription = msg.fileName, contentScale = ContentScale.Crop,
            modifier = box.clickable { onOpenPhoto(full) })
        "mp4", "webm", "mov", "3gp", "mkv" -> {
            // Keyed on the URL, the frame is fetched off the main thread through the tokenised
            // URL. Until it arrives, the box shows only black with a play icon.
            val frame by produceState<Bitmap?>(null, full) { value = withContext(Dispatchers.IO) { videoFrame(chatUrl(full)) } }
            Box(box.background(Color.Black).clickable { onOpenVideo(full) }, contentAlignment = Alignment.Center) {
                frame?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                Icon(Icons.Filled.PlayArrow, "Видео ${msg.fileName}", tint = Color.White, modifier = Modifier.size(40.dp))
            }
        }
        else -> Text("📄 ${msg.fileName ?: "файл"}", color = BerlogaColors.accent, fontSize = 13.sp, modifier = Modifier.clickable { onSaveFile(fileUrl) })
    }
}
