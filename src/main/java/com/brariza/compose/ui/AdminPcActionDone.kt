/*
 * Reports a finished PC admin action by showing its message as a toast.
 */
package com.brariza.compose.ui

fun BerlogaViewModel.adminPcActionDone(msg: String) { showToast(msg) }
