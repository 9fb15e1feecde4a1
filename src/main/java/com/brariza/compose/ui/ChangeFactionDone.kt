/*
 * Applies a faction change reply: on ok it updates and caches the session's faction and confirms,
 * otherwise it toasts the server error.
 */
package com.brariza.compose.ui

import org.json.JSONObject

fun BerlogaViewModel.changeFactionDone(r: JSONObject, factionId: String, factionName: String) {
    if (r.optBoolean("ok", false)) {
        val factionObj   = r.optJSONObject("faction")
        // A blank or missing response icon falls back to the known faction list, then to a path
        // from the id, e.g. id 3 gives /chevrons/3.png.
        val resolvedIcon = factionObj?.let { strOrEmpty(it, "icon", "") }?.takeIf { it.isNotBlank() }
            ?: factions.find { it.id == factionId }?.icon
            ?: "/chevrons/$factionId.png"
        // A blank name from the response falls back to the passed factionName.
        val resolvedName = factionObj?.let { strOrEmpty(it, "name", factionName) }?.takeIf { it.isNotBlank() }
            ?: factionName
        session.value = session.value.copy(
            factionId   = factionId,
            factionName = resolvedName,
            factionIcon = resolvedIcon
        )
        saveSessionCache(session.value)
        showToast("Группировка изменена: $resolvedName")
    } else {
        showToast("❌ ${strOrEmpty(r, "error", "Ошибка смены группировки")}")
    }
}
