/*
 * Does nothing when called; serves as an empty callback.
 */
package com.brariza.compose.ui

/** No-op default callback of [ChatMessageCard]. */
internal object ChatMessageCardOtherNoOpAction : Function0<Unit> {
    override fun invoke() {
    }
}
