/*
 * Ends an AI web search by clearing the busy flag and appending the reply as a new message with a
 * random id.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AiMessage
import java.util.UUID
import org.json.JSONObject

fun BerlogaViewModel.aiWebSearchDone(response: JSONObject) {
    aiBusy.value = false
    // Takes summary, else result, else error, else a fixed not-found text, so a message is always
    // added.
    val summary = response.optString("summary", response.optString("result", response.optString("error", "Ничего не найдено")))
    aiMessages.add(AiMessage(UUID.randomUUID().toString(), false, summary))
}
