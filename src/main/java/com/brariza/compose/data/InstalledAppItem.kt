/*
 * Describes an installed app by label, package name, APK path and Long size.
 */
package com.brariza.compose.data

data class InstalledAppItem(
    val label: String,
    val packageName: String,
    val apkPath: String,
    val size: Long,
)
