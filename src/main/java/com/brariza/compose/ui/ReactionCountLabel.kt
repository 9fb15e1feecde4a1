/*
 * Joins an entry's key with its list size and adds no separator, so key "lobby" with 3 items gives
 * "lobby3".
 */
package com.brariza.compose.ui

internal object ReactionCountLabel : (Map.Entry<String, List<String>>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, List<String>>): CharSequence = "${it.key}${it.value.size}"
}
