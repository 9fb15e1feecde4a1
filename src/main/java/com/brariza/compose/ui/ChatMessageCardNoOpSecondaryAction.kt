/*
 * Does nothing when called; serves as an empty callback.
 */
package com.brariza.compose.ui

/** No-op callback used inside [ChatMessageCard]. */
internal object ChatMessageCardNoOpSecondaryAction : Function0<Unit> {
    override fun invoke() {
    }
}
