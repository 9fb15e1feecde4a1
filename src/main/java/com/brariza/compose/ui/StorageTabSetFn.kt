/*
 * Callable that writes each received string into the shared fn state.
 */
package com.brariza.compose.ui

internal class StorageTabSetFn(
    private val fn: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(p1: String) { fn.value = p1 }
}
