/*
 * Pairs a username with a nickname; data-class equality compares both fields.
 */
package com.brariza.compose.data

data class ChatUserItem(val username: String, val nickname: String)
