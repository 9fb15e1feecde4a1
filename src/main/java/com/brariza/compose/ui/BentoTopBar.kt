/*
 * Wraps the module header row in a dark surface with 2dp tonal elevation. It passes the view
 * model, module code, the optional opened-module state and the close callback through unchanged.
 */
package com.brariza.compose.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.brariza.compose.ui.theme.BerlogaColors

internal class BentoTopBar(
    private val vm: BerlogaViewModel,
    private val module: Int?,
    private val openedModule: MutableState<Int?>?,
    private val onClose: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Surface(
            color = BerlogaColors.surfaceDark,
            tonalElevation = 2.dp
        ) {
            // Builds a fresh row object on every recomposition and invokes it at once.
            BentoTopBarRow(vm, module, openedModule, onClose)()
        }
    }
}
