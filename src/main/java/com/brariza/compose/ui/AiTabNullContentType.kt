/*
 * Content type selector that returns null for every item.
 */
package com.brariza.compose.ui

object AiTabNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
