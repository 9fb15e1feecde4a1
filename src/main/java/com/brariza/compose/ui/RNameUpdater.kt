/*
 * Wraps a Compose string state in a callable, so a label setter can be passed wherever a (String)
 * -> Unit is expected.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

internal class RNameUpdater(
    private val rName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(label: String) = setTerminalChatPaneRName(rName, label)
}

internal fun setTerminalChatPaneRName(rName: MutableState<String>, label: String) {
    rName.value = label
}
