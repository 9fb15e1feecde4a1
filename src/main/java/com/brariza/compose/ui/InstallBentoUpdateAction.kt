/*
 * Zero-argument callback that asks the view model to download and install the update.
 */
package com.brariza.compose.ui

class InstallBentoUpdateAction(private val vm: BerlogaViewModel): () -> Unit { override fun invoke() { vm.downloadAndInstallBentoUpdate() } }
