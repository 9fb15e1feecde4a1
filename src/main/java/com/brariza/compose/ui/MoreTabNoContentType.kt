/*
 * Content type function that ignores its argument and always returns null.
 */
package com.brariza.compose.ui

internal object MoreTabNoContentType : (Any) -> Nothing? {
            override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any): Nothing? = null
        }
