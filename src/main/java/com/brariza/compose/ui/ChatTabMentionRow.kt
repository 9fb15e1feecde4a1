/*
 * Shows a row of chips for mention candidates. Tapping a chip completes the trailing '@' mention
 * in the caller's input state and puts the cursor at the end.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp

import com.brariza.compose.data.ChatUserItem

internal class ChatTabMentionRow(
    private val mentionCandidates: List<ChatUserItem>,
    private val inputState: MutableState<TextFieldValue>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.items(mentionCandidates.size) { i ->
            val u = mentionCandidates[i]
            // remember(u) rebuilds the click handler only when the candidate changes. The handler
            // reads inputState when clicked, so it always sees the current text.
            SuggestionChip(
                onClick = remember(u) {
                    {
                        // Replace everything after the last '@' with the chosen username
                        val cur = inputState.value.text
                        val at = cur.lastIndexOf('@')
                        if (at >= 0) {
                            val prefix = cur.substring(0, at)
                            // For "hi @al" and username alice, at is 3, prefix is "hi " and the
                            // new text is "hi @alice " with the cursor at 10. Text without '@'
                            // stays unchanged.
                            val newText = "$prefix@${u.username} "
                            inputState.value = TextFieldValue(newText, TextRange(newText.length))
                        }
                    }
                },
                label = { Text("${u.nickname} (@${u.username})", fontSize = 11.sp) }
            )
        }
    }
}
