/*
 * Builds a dark Material 3 theme from a named color palette and rescales layout and text to the
 * device screen. BerlogaTheme looks up a palette by id and stores it in the shared BerlogaColors
 * holder. It then maps the palette onto Material color roles. It derives a density from the screen
 * size and the chosen font mode, and provides that density around MaterialTheme, so all content
 * inside sees both the colors and the scaled units.
 */
package com.brariza.compose.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * The first entry is the fallback for unknown ids, so reordering this list changes the default
 * theme. Ids are matched exactly, so they should stay unique.
 */
val berlogaPalettes = listOf(
    BerlogaPalette("stalker", "Зона (Изумруд)", Color(0xFF090D0A), Color(0xFF101813), Color(0xFF152019), Color(0xFF273D2E), Color(0xFF38EF7D), Color(0xFF1A472A), Color(0xFFFF9F1C), textPrimary = Color(0xFFE6F4EA), textMuted = Color(0xFF8CA894)),
    BerlogaPalette("amber", "КПК Янтарь", Color(0xFF0C0A06), Color(0xFF16110A), Color(0xFF1F180E), Color(0xFF47361C), Color(0xFFFFB300), Color(0xFF3D2A05), Color(0xFFFF6D00), textPrimary = Color(0xFFFFF3DC), textMuted = Color(0xFFB8A07E)),
    BerlogaPalette("cyber", "Кибер-Неон", Color(0xFF060911), Color(0xFF0C1220), Color(0xFF121B2E), Color(0xFF233659), Color(0xFF00E5FF), Color(0xFF093A4A), Color(0xFFFF2A85), textPrimary = Color(0xFFE6F7FF), textMuted = Color(0xFF85A1C2)),
    BerlogaPalette("duty", "Долг (Кримсон)", Color(0xFF0D0707), Color(0xFF170C0D), Color(0xFF211112), Color(0xFF4D2326), Color(0xFFFF453A), Color(0xFF4A1513), Color(0xFFFF9F0A), textPrimary = Color(0xFFFCEAEA), textMuted = Color(0xFFB88C8E)),
    BerlogaPalette("stealth", "Nothing OLED", Color(0xFF020202), Color(0xFF0B0B0C), Color(0xFF141416), Color(0xFF2B2B30), Color(0xFFFFFFFF), Color(0xFF262629), Color(0xFFFF3B30), textPrimary = Color(0xFFF5F5F7), textMuted = Color(0xFF8E8E93)),
    BerlogaPalette("freedom", "Свобода (Лайм)", Color(0xFF0A0D06), Color(0xFF12180C), Color(0xFF1A2311), Color(0xFF33471F), Color(0xFFA3E635), Color(0xFF2B3D12), Color(0xFFFACC15), textPrimary = Color(0xFFF2FCE4), textMuted = Color(0xFF9BB07C)),
    BerlogaPalette("monolith", "Монолит (Пси-Кристалл)", Color(0xFF080710), Color(0xFF110E1F), Color(0xFF18142B), Color(0xFF332959), Color(0xFFB388FF), Color(0xFF2E1E59), Color(0xFF40C4FF), textPrimary = Color(0xFFF0EBFF), textMuted = Color(0xFF9E92C7)),
    BerlogaPalette("clear_sky", "Чистое Небо", Color(0xFF060B10), Color(0xFF0C1520), Color(0xFF111E2D), Color(0xFF223C59), Color(0xFF38BDF8), Color(0xFF0D3A52), Color(0xFFF59E0B), textPrimary = Color(0xFFE6F6FF), textMuted = Color(0xFF81A4C2)),
    BerlogaPalette("mercenary", "Наёмники (Кобальт)", Color(0xFF06080E), Color(0xFF0E121E), Color(0xFF151C2E), Color(0xFF293759), Color(0xFF60A5FA), Color(0xFF1B3359), Color(0xFF34D399), textPrimary = Color(0xFFEAF1FF), textMuted = Color(0xFF8899B8)),
    BerlogaPalette("winter", "Зимний Буран", Color(0xFF080C12), Color(0xFF101824), Color(0xFF162131), Color(0xFF2D4361), Color(0xFFBAE6FD), Color(0xFF1E3A54), Color(0xFF7DD3FC), textPrimary = Color(0xFFF0F9FF), textMuted = Color(0xFF93B2CC)),
    BerlogaPalette("sunset", "Выброс (Закат)", Color(0xFF0F060D), Color(0xFF1A0B17), Color(0xFF241020), Color(0xFF4D2144), Color(0xFFFF6B6B), Color(0xFF4A192D), Color(0xFFFFB74D), textPrimary = Color(0xFFFFEEF5), textMuted = Color(0xFFC28EB3)),
    BerlogaPalette("matrix", "Матрица (Фосфор)", Color(0xFF010401), Color(0xFF060E06), Color(0xFF0A170A), Color(0xFF173D17), Color(0xFF00FF41), Color(0xFF083B14), Color(0xFF76FF03), textPrimary = Color(0xFFD9FFE0), textMuted = Color(0xFF5FA36C))
)

@Composable
fun BerlogaTheme(
    schemeId: String = "stalker",
    fontScaleMode: String = "normal",
    content: @Composable () -> Unit
) {
    // find returns the earliest match, so a duplicate id resolves to its first entry. An empty or
    // unknown schemeId falls back to "stalker".
    val currentPalette = berlogaPalettes.find { it.id == schemeId } ?: berlogaPalettes.first()
    // This is assigned on every recomposition, before content runs, so readers of BerlogaColors
    // get the same palette this theme uses.
    BerlogaColors.currentPalette = currentPalette

    // Most roles come straight from the palette. The on-colors are fixed values, except that
    // "stealth" gets its own onPrimary.
    val darkColorScheme = darkColorScheme(
        primary = currentPalette.accent,
        onPrimary = if (currentPalette.id == "stealth") Color(0xFF000000) else Color(0xFF04140A),
        secondary = currentPalette.amber,
        onSecondary = Color(0xFF1A1000),
        background = currentPalette.bgDark,
        onBackground = currentPalette.textPrimary,
        surface = currentPalette.surfaceDark,
        onSurface = currentPalette.textPrimary,
        surfaceVariant = currentPalette.cardDark,
        onSurfaceVariant = currentPalette.textMuted,
        error = currentPalette.red,
        outline = currentPalette.cardBorder
    )

    val baseDensity = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Scale relative to a 390x780 dp reference screen
    val widthScale = (configuration.screenWidthDp / 390f).coerceIn(0.80f, 1.15f)
    val heightScale = (configuration.screenHeightDp / 780f).coerceIn(0.82f, 1.15f)
    // The smaller axis wins, so the example screen uses 0.923. A 430x932 screen gives min(1.103,
    // 1.15) = 1.103.
    val deviceScale = minOf(widthScale, heightScale).coerceIn(0.80f, 1.15f)
    // Any mode other than "compact" or "large", including an empty string, leaves text at the
    // device-scaled size.
    val compactFactor = when (fontScaleMode) {
        "compact" -> 0.90f
        "large" -> 1.14f
        else -> 1.0f
    }
    // Multiplying density by deviceScale shrinks or grows every dp value, not just text. For
    // example, base density 2.75 becomes about 2.54 on the 360-wide screen. With "large" and a
    // system fontScale of 1.0, fontScale is 0.923 × 1.14 ≈ 1.05, which is inside the 0.75–1.32
    // clamp.
    val responsiveDensity = Density(
        density = baseDensity.density * deviceScale,
        fontScale = (baseDensity.fontScale * deviceScale * compactFactor).coerceIn(0.75f, 1.32f)
    )

    // Overriding LocalDensity here makes MaterialTheme and all content measure with the responsive
    // density instead of the system one.
    CompositionLocalProvider(LocalDensity provides responsiveDensity) {
        MaterialTheme(
            colorScheme = darkColorScheme,
            content = content
        )
    }
}
