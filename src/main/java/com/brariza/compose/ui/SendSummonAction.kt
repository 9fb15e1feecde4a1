/*
 * Sends the field's current text as a summon, then resets the field to empty text; empty input is
 * sent unchanged.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class SendSummonAction(private val vm: BerlogaViewModel, private val input: MutableState<TextFieldValue>) : () -> Unit {
    override fun invoke() {
        vm.sendSummon(input.value.text)
        input.value = TextFieldValue("")
    }
}
