/*
 * Stops replying by setting the view model's reply target to null.
 */
package com.brariza.compose.ui

internal class ClearReplyTargetAction(
    private val vm: BerlogaViewModel,
) : () -> Unit {
    override operator fun invoke() {
        vm.replyTarget.value = null
    }
}
