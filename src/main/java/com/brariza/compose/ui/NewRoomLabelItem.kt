/*
 * Draws the "[+NEW]" entry of a lazy list in amber monospace text. Tapping it calls onClick, which
 * opens the new-room dialog.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class NewRoomLabelItem(
    private val onClick: () -> Unit,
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
                    .clickable { onClick() }
                    .padding(vertical = 2.dp),
            color = TermAmber,
            fontSize = 11.5.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/** The "[+NEW]" chip after the Terminal chat's rooms. */
@Composable
fun LazyItemScope.NewRoomChip(onClick: () -> Unit) = with(NewRoomLabelItem(onClick)) { Content() }
