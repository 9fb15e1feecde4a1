/*
 * Holds a RowScope-receiver composable lambda showing a fixed cancel label in bold 11sp text
 * tinted with the theme's red, setting it apart from neutral labels.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.brariza.compose.ui.theme.BerlogaColors

internal object CancelLabel {
    internal val content: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена", color = BerlogaColors.red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
