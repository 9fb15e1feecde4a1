/*
 * Callable that writes each received string into the shared newDirName state.
 */
package com.brariza.compose.ui

internal class StorageTabSetFn(
    private val newDirName: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(name: String) { newDirName.value = name }
}
