package com.brariza.compose.data

// ─────────────────────────────────────────────────────────
// DATA MODELS
// ─────────────────────────────────────────────────────────

data class StorageItem(val name: String, val isDir: Boolean, val size: Long = 0, val mtime: Long = 0)
