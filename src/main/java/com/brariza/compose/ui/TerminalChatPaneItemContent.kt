/*
 * Draws one chat message from items, chosen by index, as a monospace block in a lazy list. It
 * first works out the time label and whether the sender is the signed-in user. It then lays out a
 * column with an optional reply quote, a header row, and optional sticker, voice, attachment and
 * reaction lines. Clicks go to small callable classes built with vm and the message, while the
 * photo toggle shares the photoUrl state passed in.
 */
package com.brariza.compose.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brariza.compose.data.ChatMessage
import com.brariza.compose.network.BerlogaClient
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds no state of its own: timeFmt formats every row's time, and photoUrl is passed on only to
 * the photo toggle.
 */
class TerminalChatPaneItemContent(
    private val items: List<Any?>,
    private val timeFmt: SimpleDateFormat,
    private val vm: BerlogaViewModel,
    private val photoUrl: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Every index must hold a ChatMessage, because any other element makes this cast throw.
        ChatRow(items[index] as ChatMessage, timeFmt, vm) { SetPhotoUrlAction(it, photoUrl)() }
    }
}

/**
 * One message of the Terminal chat; onImageClick gets the full image URL of a photo attachment.
 */
@OptIn(ExperimentalFoundationApi::class)
@SuppressLint("StateFlowValueCalledInComposition")
@Composable
fun ChatRow(msg: ChatMessage, timeFmt: SimpleDateFormat, vm: BerlogaViewModel, onImageClick: (String) -> Unit) {
    // A zero or negative timestamp shows the placeholder, so 0L renders as [--:--] instead of
    // a formatted time.
    val ts = if (msg.ts > 0L) timeFmt.format(Date(msg.ts)) else "--:--"
    // Sender and session user are compared by username alone, and a match draws the sender
    // name green instead of amber.
    val isMine = msg.fromUsername == vm.session.value.username

    // The whole block takes both short and long clicks, and each is handled by its own class
    // that gets vm and this message.
    Column (
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = TerminalChatPaneLongClick(vm, msg),
                onClick = TerminalChatPaneClick(vm, msg)
            )
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val replyTo = msg.replyTo
        // Reply quotes are cut to one line with an ellipsis, so a long quoted text does not
        // make the block taller.
        if (replyTo != null) {
            Text(
                text = "  └─ ↩ ${replyTo.from}: ${replyTo.text}",
                color = TermMuted,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Text(
                "[$ts] ",
                color = TermMuted,
                fontSize = 11.5.sp,
                fontFamily = FontFamily.Monospace
            )
            // Both badges are always composed, and the spacer below is added only when at
            // least one icon string is non-blank.
            StalkerBadge(msg.factionIcon, 18.dp)
            StalkerBadge(msg.rankIcon, 18.dp)
            if (msg.factionIcon.isNotBlank() || msg.rankIcon.isNotBlank()) {
                Spacer(Modifier.width(4.dp))
            }
            Text(
                "<${msg.from}> ",
                color = if (isMine) TermGreen else TermAmber,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // weight(1f) gives the text the width left after time, badges and name. Summon
            // messages are drawn in amber.
            Text(
                msg.text,
                modifier = Modifier.weight(1f),
                color = if (msg.summon) TermAmber else TermText,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        val sticker = msg.sticker
        if (sticker != null) {
            // Relative sticker paths get the server base prepended, and anything starting with
            // http is used unchanged.
            val finalSticker = if (!sticker.startsWith("http")) "${BerlogaClient.BASE_URL}$sticker" else sticker
            AsyncImage(
                model = finalSticker,
                contentDescription = null,
                modifier = Modifier.padding(start = 52.dp, top = 2.dp).size(78.dp)
            )
        }
        val audioUrl = msg.voiceUrl
        if (audioUrl != null) {
            // The label switches to STOP when this URL equals the one vm reports as playing.
            // The same handler is used in both states.
            val isPlaying = vm.playingAudioUrl.value == audioUrl
            // voiceDuration is truncated, so a value of 7.9 shows as 7s.
            val label = if (isPlaying) "  [■ STOP VOICE]" else "  [▶ PLAY VOICE ${msg.voiceDuration.toInt()}s]"
            Text(text = label,
                modifier = Modifier
                    .clickable(onClick = TerminalChatPaneVoicePlay(vm, audioUrl))
                    .padding(vertical = 2.dp),
                color = TermGreen, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace)
        }
        val fileUrl = msg.fileUrl
        if (fileUrl != null) {
            // A missing file name counts as empty, so the attachment falls through to the
            // plain file link.
            val name = (msg.fileName ?: "").lowercase()
            // The check ignores case because the name was lowercased above: Photo.JPG counts
            // as an image, while photo.gif does not.
            val isImage = name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp")
            val full = if (!fileUrl.startsWith("http")) "${BerlogaClient.BASE_URL}$fileUrl" else fileUrl
            if (isImage) {
                // The separator depends on whether the URL already has a query. For example,
                // /f?id=3 becomes /f?id=3&inline=1&thumb=1, while /f becomes
                // /f?inline=1&thumb=1.
                val separator = if (full.contains("?")) "&" else "?"
                val thumbUrl = "$full${separator}inline=1&thumb=1"
                val imageUrl = "$full${separator}inline=1"
                // Keyed on imageUrl, the toggle survives recomposition and is rebuilt only
                // when the URL changes. It gets the full image URL, not the thumbnail.
                val onPhotoClick = remember(imageUrl) { { onImageClick(imageUrl) } }
                // The thumbnail is cropped to fill a fixed 150 by 110 dp box and is indented
                // like the sticker.
                AsyncImage(
                    model = thumbUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 52.dp, top = 3.dp)
                        .size(width = 150.dp, height = 110.dp)
                        .clickable(onClick = onPhotoClick),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Other files show their name, or download when the name is missing, and open
                // through a handler given vm, the full URL and the message.
                Text(
                    text = "  [FILE: ${msg.fileName ?: "download"}]",
                    modifier = Modifier.clickable(onClick = TerminalChatPaneFileOpen(vm, full, msg)),
                    color = TermAmber,
                    fontSize = 11.5.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
        if (msg.reactions.isNotEmpty()) {
            // Each entry becomes its emoji and how many users chose it, in map iteration order,
            // so {a=[u1, u2, u3], b=[u4]} renders as [a 3 b 1].
            val reactLine = msg.reactions.entries.joinToString(" ") { entry -> "${entry.key} ${entry.value.size}" }
            Text("  [$reactLine]", color = TermGreen, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
