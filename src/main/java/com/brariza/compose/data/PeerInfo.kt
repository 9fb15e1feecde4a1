/*
 * Peer record keeping username and rawUsername separately; pcName alone may be omitted.
 */
package com.brariza.compose.data

data class PeerInfo(
    val id: String,
    val username: String,
    val rawUsername: String,
    val device: String,
    val pcName: String = ""
)
