/*
 * Click handler that asks the view model to toggle the camera stream.
 */
package com.brariza.compose.ui

class CameraToggle(private val vm: BerlogaViewModel) : () -> Unit {
    override fun invoke() {
        vm.toggleCameraStream()
    }
}
