/*
 * A faction's id and name, with an icon string that may be omitted.
 */
package com.brariza.compose.data

data class FactionItem(val id: String, val name: String, val icon: String = "")
