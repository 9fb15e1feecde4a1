/*
 * Connects push-to-talk to a pointer input scope, so that tap-gesture press callbacks drive the
 * view model's PTT flag.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

class PttPressGesture(private val vm: BerlogaViewModel) {
    // Push-to-talk: pressed while the pointer is down, released when it lifts or the press is cancelled.
    suspend fun awaitPress(scope: PointerInputScope) {
        // detectTapGestures keeps handling gestures until its coroutine is cancelled, so every new
        // press runs the set-true, await, set-false sequence again.
        scope.detectTapGestures(
            onPress = {
                vm.setPttPressed(true)
                tryAwaitRelease()
                vm.setPttPressed(false)
            }
        )
    }
}
