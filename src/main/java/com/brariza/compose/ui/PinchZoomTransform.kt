/*
 * Applies multi-touch transform events to three shared scale and offset states that the caller
 * reads.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Transform gesture callback (centroid, pan, zoom, rotation): zoom is kept
// within 1..5, panning only applies while zoomed in.
internal class PinchZoomTransform(
    private val scale: MutableState<Float>,
    private val ox: MutableState<Float>,
    private val oy: MutableState<Float>,
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float,
    ) {
        // Zoom factors multiply: at scale 4 a zoom of 1.5 gives 6, clamped to 5; anything below 1
        // clamps to 1.
        val newScale = (scale.value * zoom).coerceIn(1f, 5f)
        scale.value = newScale
        if (newScale > 1f) {
            ox.value += pan.x
            oy.value += pan.y
        } else {
            // Back at scale 1 the offsets reset, so unzoomed content returns to its origin.
            ox.value = 0f
            oy.value = 0f
        }
    }
}
