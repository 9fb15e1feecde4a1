/*
 * Holds id, from and text, all defaulted, so ReplyRef() needs no arguments.
 */
package com.brariza.compose.data

data class ReplyRef(
    val id: String = "",
    val from: String = "",
    val text: String = ""
)
