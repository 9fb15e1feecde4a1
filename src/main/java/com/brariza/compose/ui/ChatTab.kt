/*
 * The Bento chat: rooms, messages, the input row with attachments, stickers and voice notes.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.Composable
import com.brariza.compose.data.ChatMessage

@Composable
fun ChatTab(vm: BerlogaViewModel, onPickFile: () -> Unit) {
}

/** One message bubble of the Bento chat. */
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
}
