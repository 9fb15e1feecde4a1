/*
 * Content-type function for room items that returns null for every item, so all rooms share one
 * content type.
 */
package com.brariza.compose.ui

private object NullContentTypeOfRooms : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
