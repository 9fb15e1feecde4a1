/*
 * Shows one message string as primary-coloured 13sp text, padded 14dp on the sides and 8dp above
 * and below. The object only holds the string and draws it when invoked.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariza.compose.ui.theme.BerlogaColors

internal class BentoAppScreenMessageText(
    private val msg: String
) {
    @Composable
    operator fun invoke() {
        Text(
            text = msg,
            color = BerlogaColors.textPrimary,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}
