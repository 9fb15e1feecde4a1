/*
 * Accepts an Int and ignores it, a default handler.
 */
package com.brariza.compose.ui

/** No-op default Int callback of [ChatMessageCard]. */
internal object ChatMessageCardNoOpIntHandler : Function1<Int, Unit> {
    override fun invoke(index: Int) {
    }
}
