/*
 * Zero-argument callback that delegates accepting the tag alert to the view model.
 */
package com.brariza.compose.ui

class AcceptTagAlertAction(private val vm: BerlogaViewModel): () -> Unit { override fun invoke() { vm.acceptTagAlert() } }
