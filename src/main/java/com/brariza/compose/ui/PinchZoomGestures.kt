/*
 * Runs transform gesture detection, routing every event to a PinchZoomTransform over the caller's
 * states.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPinchZoom(
    scale: MutableState<Float>,
    ox: MutableState<Float>,
    oy: MutableState<Float>,
) {
    // With panZoomLock false, rotation detection is not locked out once pan or zoom begins.
    detectTransformGestures(panZoomLock = false, onGesture = PinchZoomTransform(scale = scale, ox = ox, oy = oy))
}
