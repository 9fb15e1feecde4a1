/*
 * Turns an AI image-generation reply into a chat message, clearing the busy flag first.
 */
package com.brariza.compose.ui

import com.brariza.compose.data.AiMessage
import com.brariza.compose.network.BerlogaClient
import java.util.UUID
import org.json.JSONObject

internal fun generateAiMemeResult(viewModel: BerlogaViewModel, r: JSONObject) {
    viewModel.aiBusy.value = false
    val url = r.optString("url")
    // A non-empty url is appended to the media host; otherwise the reply's error text, or a
    // default, is shown.
    val text = if (url.isNotEmpty()) "Готово! Картинка: ${BerlogaClient.BASE_URL}$url" else r.optString("error","Ошибка генерации")
    viewModel.aiMessages.add(AiMessage(UUID.randomUUID().toString(), false, text))
}
