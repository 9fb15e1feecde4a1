/*
 * Renders each chat message as a ChatMessageCard in a lazy list. It wires the card's callbacks to
 * the view model and to the viewer and input states that the caller owns.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.brariza.compose.data.ChatMessage

internal class ChatTabLazyColumn(
    private val curMsgs: List<ChatMessage>,
    private val vm: BerlogaViewModel,
    private val photoViewerUrlState: MutableState<String?>,
    private val videoViewerUrlState: MutableState<String?>,
    private val inputState: MutableState<TextFieldValue>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Items are keyed by message id so that remembered state stays with its message when the
        // list shifts. Ids must be unique, because duplicate keys make the lazy list throw.
        lazyColumn.items(curMsgs.size, key = { curMsgs[it].id }) { i ->
            val msg = curMsgs[i]
            // A message counts as own only when its sender equals the session username exactly.
            val own = msg.fromUsername == vm.session.value.username
            // Only the three state-setting lambdas are remembered, and they capture caller states
            // rather than msg, so they need no key. A missing transcribing entry counts as false.
            ChatMessageCard(
                msg,
                own,
                vm.playingAudioUrl.value,
                { vm.hideMessage(msg.id) },
                { vm.toggleReaction(msg, it) },
                { vm.togglePlay(it) },
                remember { PhotoViewerOpener(photoViewerUrlState) },
                remember { VideoViewerOpener(videoViewerUrlState) },
                { vm.toggleFavoriteMessage(msg) },
                remember { { text: String -> inputState.value = TextFieldValue(text, TextRange(text.length)) } },
                { vm.stopAudio() },
                vm.transcribingIds[msg.id] == true,
                { vm.requestVoiceTranscription(msg) },
                { vm.saveChatFile(msg, it) },
                onReply = ReplyAction(vm, msg),
                onCopied = CopyTextAction(vm),
                onVote = VotePollAction(vm, msg),
                onMentionUser = MentionInsertHandler(inputState)
            )
        }
    }
}
