/*
 * Accepts a String and ignores it, a default handler.
 */
package com.brariza.compose.ui

/** No-op default String callback of [ChatMessageCard]. */
internal object ChatMessageCardStringIgnorer : Function1<String, Unit> {
    override fun invoke(value: String) {
    }
}
