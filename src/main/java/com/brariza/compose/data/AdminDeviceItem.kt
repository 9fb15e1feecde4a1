/*
 * Immutable device record with name, IP, MAC and online flag; clientId and username default empty.
 */
package com.brariza.compose.data

data class AdminDeviceItem(
    val clientId: String = "",
    val pcName: String,
    val ip: String,
    val mac: String,
    val username: String = "",
    val online: Boolean
)
