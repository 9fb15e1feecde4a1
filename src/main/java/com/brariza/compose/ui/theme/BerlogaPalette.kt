/*
 * Describes one selectable color scheme, named by id and title, whose color roles BerlogaColors
 * forwards; red falls back to a shared default.
 */
package com.brariza.compose.ui.theme

import androidx.compose.ui.graphics.Color

data class BerlogaPalette(
    val id: String,
    val title: String,
    val bgDark: Color,
    val surfaceDark: Color,
    val cardDark: Color,
    val cardBorder: Color,
    val accent: Color,
    val accentDim: Color,
    val amber: Color,
    val red: Color = Color(0xFFFF5C5C),
    val textPrimary: Color,
    val textMuted: Color,
    val emoji: String = "🎨",
    val tagline: String = "",
) {
    val label get() = title
}
