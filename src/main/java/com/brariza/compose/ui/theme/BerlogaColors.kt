/*
 * Exposes the selected palette's colors through one Compose state, so assigning currentPalette
 * recolors every composable that read these properties.
 */
package com.brariza.compose.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Colors of the currently selected palette. */
object BerlogaColors {
    /**
     * Starts as the first entry of berlogaPalettes, so first() throws at initialization if that
     * list is empty.
     */
    var currentPalette by mutableStateOf(berlogaPalettes.first())

    /**
     * These are getters, not copies, so each read follows currentPalette and records it for
     * recomposition.
     */
    val bgDark get() = currentPalette.bgDark
    val surfaceDark get() = currentPalette.surfaceDark
    val cardDark get() = currentPalette.cardDark
    val cardBorder get() = currentPalette.cardBorder
    val accent get() = currentPalette.accent
    val accentDim get() = currentPalette.accentDim
    val amber get() = currentPalette.amber
    val red get() = currentPalette.red
    val textPrimary get() = currentPalette.textPrimary
    val textMuted get() = currentPalette.textMuted
    val textSecondary get() = currentPalette.textMuted
}
