/*
 * Zero-argument callback that sets the shared openedModule state to module 1.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

class OpenModuleOneAction(private val openedModule: MutableState<Int?>): () -> Unit { override fun invoke() { openedModule.value = 1 } }
