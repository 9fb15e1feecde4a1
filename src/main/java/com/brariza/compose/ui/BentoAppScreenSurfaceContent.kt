/*
 * Wraps the module header row in a dark surface with 2dp tonal elevation. It passes the view
 * model, module code and shared opened-module state through unchanged.
 */
package com.brariza.compose.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.brariza.compose.ui.theme.BerlogaColors

internal class BentoAppScreenSurfaceContent(
    private val vm: BerlogaViewModel,
    private val modState: Int?,
    private val openedModule: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        Surface(
            color = BerlogaColors.surfaceDark,
            tonalElevation = 2.dp
        ) {
            // Builds a fresh row object on every recomposition and invokes it at once.
            BentoAppScreenRowContent(vm, modState, openedModule)()
        }
    }
}
