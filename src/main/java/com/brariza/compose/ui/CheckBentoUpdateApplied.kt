/*
 * Publishes a found update as available, clearing any error, when its mtime passes the fixed
 * threshold and differs from the installed one.
 */
package com.brariza.compose.ui

import kotlin.jvm.internal.Ref

internal fun BerlogaViewModel.checkBentoUpdateApplied(foundMtime: Ref.LongRef, installedMtime: Long, foundSize: Ref.LongRef, manual: Boolean) {
    if (foundMtime.element > 1796930378150L && foundMtime.element != installedMtime) {
        updateError.value = ""
        availableBentoUpdate.value = Pair(foundMtime.element, foundSize.element)
    } else {
        availableBentoUpdate.value = null
        // Only manual checks report being up to date; automatic checks stay silent.
        if (manual) showToast("✅ Установлена актуальная версия BEERLOGA KPK (5.0.0)")
    }
}
