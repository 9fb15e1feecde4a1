/*
 * Zero-argument callback that sets the shared openedModule state to null, leaving no module open.
 */
package com.brariza.compose.ui

import androidx.compose.runtime.MutableState

class CloseModuleAction(private val openedModule: MutableState<Int?>): () -> Unit { override fun invoke() { openedModule.value = null } }
