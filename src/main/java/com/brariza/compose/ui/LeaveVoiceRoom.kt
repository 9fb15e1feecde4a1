/*
 * Click callback that forwards to the view model's leaveVoiceRoom call.
 */
package com.brariza.compose.ui

internal class LeaveVoiceRoom(
    private val vm: BerlogaViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.leaveVoiceRoom()
    }
}
