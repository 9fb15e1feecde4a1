/*
 * Reads a text field of a server reply. Android's optString turns a JSON null into "null", so a
 * missing key and a null value both give def; any other value comes back as its text, "" included.
 */
package com.brariza.compose.ui

import org.json.JSONObject

fun JSONObject.strOrEmpty(key: String, def: String = ""): String = if (isNull(key)) def else optString(key, def)
