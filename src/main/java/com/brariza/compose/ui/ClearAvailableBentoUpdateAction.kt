/*
 * Zero-argument callback that clears availableBentoUpdate to null in the view model.
 */
package com.brariza.compose.ui

class ClearAvailableBentoUpdateAction(private val vm: BerlogaViewModel): () -> Unit { override fun invoke() { vm.availableBentoUpdate.value = null } }
