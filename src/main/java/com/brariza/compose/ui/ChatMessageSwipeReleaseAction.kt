/*
 * Finishes a swipe: it fires the reply only past the threshold, then always snaps back.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState
import kotlin.math.abs

/** End of the swipe-to-reply gesture in [ChatMessageCard]: replies past the threshold, then resets the offset. */
internal class ChatMessageSwipeReleaseAction(
    private val onReply: Function0<Unit>,
    private val swipeOffset: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        // The check is strict; for example, an offset of -80 replies, while exactly 65 does not.
        if (abs(swipeOffset.value) > 65f) onReply()
        swipeOffset.value = 0f
    }
}
