/*
 * Publishes the share link from a server reply to shareLinkResult, or toasts the error.
 */
package com.brariza.compose.ui

import com.brariza.compose.network.BerlogaClient
import org.json.JSONObject

internal fun BerlogaViewModel.shareLinkCreated(r: JSONObject) {
    val share = r.optJSONObject("share")
    var id = ""
    var url = ""
    if (share != null) {
        // Fields in the nested share object win; empty ones fall back to the top-level id and url.
        id = strOrEmpty(share, "id").ifEmpty { strOrEmpty(r, "id") }
        url = strOrEmpty(share, "urlPath").ifEmpty { strOrEmpty(r, "url") }
    } else {
        id = strOrEmpty(r, "id")
        url = strOrEmpty(r, "url")
    }
    // Relative paths and bare ids are resolved against the server host
    if (!url.startsWith("http")) {
        url = when {
            url.isNotEmpty() -> BerlogaClient.BASE_URL + url
            id.isNotEmpty() -> "${BerlogaClient.BASE_URL}/s/$id"
            else -> ""
        }
    }
    // An empty url here means neither a url nor an id was found.
    if (url.isNotEmpty()) shareLinkResult.value = url else showToast(strOrEmpty(r, "error", "Ошибка создания ссылки"))
}
