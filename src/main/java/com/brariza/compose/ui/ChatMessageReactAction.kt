/*
 * Sends the chosen emoji to the react callback, then hides the react menu.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

/** Reacts with the chosen emoji and closes the react menu of [ChatMessageCard]. */
internal class ChatMessageReactAction(
    private val onReact: Function1<String, Unit>,
    private val em: String,
    private val showReactMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The callback runs before the menu closes, so it still sees the menu open.
        onReact(em)
        showReactMenu.value = false
    }
}
