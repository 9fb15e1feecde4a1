/*
 * Content-type function for messages that returns null for every item.
 */
package com.brariza.compose.ui

private object NullContentTypeOfMessages : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
