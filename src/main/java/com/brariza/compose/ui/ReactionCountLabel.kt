/*
 * Joins an entry's key with its list size and adds no separator, so key "lobby" with 3 items gives
 * "lobby3".
 */
package com.brariza.compose.ui

internal object ReactionCountLabel : (Map.Entry<String, List<String>>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, List<String>>): CharSequence = "${entry.key}${entry.value.size}"
}
