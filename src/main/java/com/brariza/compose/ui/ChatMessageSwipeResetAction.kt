/*
 * Sets the shared swipe offset back to zero, for example when a drag is cancelled.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

/** Resets the swipe offset of [ChatMessageCard]. */
internal class ChatMessageSwipeResetAction(
    private val swipeOffset: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        swipeOffset.value = 0f
    }
}
