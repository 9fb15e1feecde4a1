/*
 * Key function that ignores its argument and always returns null.
 */
package com.brariza.compose.ui

internal object MoreTabNoKey : (Any) -> Nothing? {
            override fun invoke(@Suppress("UNUSED_PARAMETER") p1: Any): Nothing? = null
        }
