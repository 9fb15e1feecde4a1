/*
 * Shows a small bold accent-colored "+ Файл" label with its own inner padding, so it needs no
 * extra spacing from its caller.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariza.compose.ui.theme.BerlogaColors

@Composable
fun AddFileLabel() {
    // The padding adds 14dp to the text width and 6dp to its height, for example 60dp of text
    // becomes a 74dp by text+6dp box.
    Text(
        "+ Файл",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
        color = BerlogaColors.accent
    )
}
