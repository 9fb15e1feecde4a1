/*
 * Adds each horizontal drag step to the shared swipe offset and keeps it between -110 and 110.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

/** Drag handler for swipe-to-reply in [ChatMessageCard]. */
internal class ChatMessageSwipeDragHandler(
    private val swipeOffset: MutableState<Float>,
) : Function2<PointerInputChange, Float, Unit> {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Float,
    ) {
        // Consuming the change keeps other handlers from acting on the same movement.
        change.consume()
        val newOffset = swipeOffset.value + dragAmount
        // For example, an offset of 100 plus a drag of 30 gives 130, which is clamped to 110.
        swipeOffset.value = newOffset.coerceIn(-110f, 110f)
    }
}
