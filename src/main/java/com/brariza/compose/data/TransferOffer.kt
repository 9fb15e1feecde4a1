/*
 * Holds one offered file: offer id, sender id and name, file name and size.
 */
package com.brariza.compose.data

data class TransferOffer(
    val id: String, val fromId: String, val fromName: String, val fileName: String, val fileSize: Long
)
