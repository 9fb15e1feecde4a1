/*
 * Draws the "[+NEW]" entry of a lazy list in amber monospace text. Tapping it sets the shared
 * state to true. This class never sets the state back to false, so that is left to other code that
 * holds the same state.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The class keeps the MutableState object itself rather than a copy of its value, so a click
 * writes into the state that other composables read.
 */
private class NewRoomLabelItem(
    private val showNewRoomDelegate: MutableState<Boolean>,
) {
    /**
     * Because it is an extension on LazyItemScope, it can only be called inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "[+NEW]",
            modifier =
                Modifier
                    .clickable { showNewRoomDelegate.value = true }
                    .padding(vertical = 2.dp),
            color = TermAmber,
            fontSize = 11.5.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
