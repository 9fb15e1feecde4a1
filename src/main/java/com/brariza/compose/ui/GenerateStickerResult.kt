/*
 * Reports a sticker-generation reply as a toast and reloads stickers only when ok is true.
 */
package com.brariza.compose.ui

import org.json.JSONObject

internal fun generateStickerResult(viewModel: BerlogaViewModel, r: JSONObject) {
    if (r.optBoolean("ok")) {
        viewModel.showToast("✅ Стикер создан"); viewModel.loadStickers()
    } else viewModel.showToast(r.optString("error","Ошибка генерации"))
}
