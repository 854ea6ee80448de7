package com.garnovio.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnovio.app.data.ThemeStyle

/** The palette of the enclosing [GarnoVioTheme]; outside one it is the light brand palette. */
val LocalAppPalette = staticCompositionLocalOf { appPalette(ThemeStyle.BRAND, isDark = false) }

/**
 * 应用主题：按视觉风格与明暗选出 [AppPalette]，并把它映射到 MaterialTheme 的配色，
 * 让未单独着色的 Material 组件（对话框、输入框、开关）与界面一致。
 */
@Composable
fun GarnoVioTheme(
    style: ThemeStyle,
    isDark: Boolean,
    content: @Composable () -> Unit,
) {
    val palette = appPalette(style, isDark)
    val base = if (isDark) darkColorScheme() else lightColorScheme()
    val colors = base.copy(
        primary = palette.pine,
        onPrimary = palette.onPine,
        primaryContainer = palette.pineSoft,
        onPrimaryContainer = palette.pineDeep,
        secondary = palette.amber,
        background = palette.canvasBg,
        onBackground = palette.ink,
        surface = palette.paper,
        onSurface = palette.ink,
        onSurfaceVariant = palette.inkSecondary,
        // AlertDialog draws on surfaceContainerHigh, so dialogs keep the paper colour too.
        surfaceContainerHigh = palette.paper,
        surfaceContainer = palette.paper,
        outline = palette.hairline,
        outlineVariant = palette.hairline,
        error = palette.danger,
    )
    CompositionLocalProvider(LocalAppPalette provides palette) {
        MaterialTheme(
            colorScheme = colors,
            shapes = Shapes(medium = RoundedCornerShape(14.dp)),
            content = content,
        )
    }
}

/** The palette for one style in light or dark; only the accent family differs between styles. */
fun appPalette(style: ThemeStyle, isDark: Boolean): AppPalette = when (style) {
    ThemeStyle.BRAND -> if (isDark) {
        darkPalette(Color(0xFF7CC4A0), Color(0xFF2F7A57), Color(0xFF20352B), Color(0xFF0F1512))
    } else {
        lightPalette(Color(0xFF2F6B4F), Color(0xFF1F4D38), Color(0xFFDCEBE2), Color(0xFFF4F6F2))
    }
    ThemeStyle.BUSINESS -> if (isDark) {
        darkPalette(Color(0xFF94B3D8), Color(0xFF34557D), Color(0xFF1E2836), Color(0xFF101318))
    } else {
        lightPalette(Color(0xFF2D4A6B), Color(0xFF1E3450), Color(0xFFDFE6EF), Color(0xFFF4F5F7))
    }
    ThemeStyle.TECH -> if (isDark) {
        darkPalette(Color(0xFFAA9EF5), Color(0xFF5243C4), Color(0xFF29253F), Color(0xFF111118))
    } else {
        lightPalette(Color(0xFF5646C8), Color(0xFF3B2F99), Color(0xFFE6E3FA), Color(0xFFF5F5FA))
    }
    ThemeStyle.AZURE -> if (isDark) {
        darkPalette(Color(0xFF80B6F5), Color(0xFF2566B8), Color(0xFF1B2A3D), Color(0xFF0E1319))
    } else {
        lightPalette(Color(0xFF1E6FD0), Color(0xFF1552A0), Color(0xFFDDEBFB), Color(0xFFF2F6FB))
    }
}

// Dark text on light surfaces; the tones keep at least 4.5:1 against paper.
private fun lightPalette(pine: Color, pineDeep: Color, pineSoft: Color, canvasBg: Color) = AppPalette(
    ink = Color(0xFF1B2220),
    inkSecondary = Color(0xFF4A5551),
    mist = Color(0xFF6F7A76),
    canvasBg = canvasBg,
    paper = Color(0xFFFFFFFF),
    pine = pine,
    pineDeep = pineDeep,
    pineSoft = pineSoft,
    amber = Color(0xFFA8690F),
    amberSoft = Color(0xFFFBF0DC),
    danger = Color(0xFFB93A2B),
    dangerSoft = Color(0xFFFBE4E1),
    hairline = Color(0xFFE0E5E2),
    bankBlue = Color(0xFF2A5DB0),
    bankBlueSoft = Color(0xFFE1EAF8),
    subtle = Color(0xFFF7F8F7),
    inset = Color(0xFFF0F3F1),
    warmBg = Color(0xFFFCF8F1),
    warmBorder = Color(0xFFEADFCB),
    heroBg = pineSoft,
    amberDeep = Color(0xFF7E4F0C),
    docFg = Color(0xFF6B3FA0),
    docBg = Color(0xFFEFE7F8),
    onPine = Color(0xFFFFFFFF),
    onAccent = Color(0xFFFFFFFF),
    metro = Color(0xFFC2410C),
    metroSoft = Color(0xFFFDE7DA),
    bus = Color(0xFF15803D),
    busSoft = Color(0xFFDCF3E3),
    ferry = Color(0xFF0E7490),
    ferrySoft = Color(0xFFD9F1F6),
    taxi = Color(0xFFA16207),
    taxiSoft = Color(0xFFFDF0D5),
    retail = Color(0xFF7C3AED),
    retailSoft = Color(0xFFEDE4FD),
    unionpay = Color(0xFFC8102E),
    unionpaySoft = Color(0xFFFADDE2),
    amex = Color(0xFF2E77BC),
    amexSoft = Color(0xFFDDEAF7),
    jcb = Color(0xFF0B6E4F),
    jcbSoft = Color(0xFFD8EFE6),
    discover = Color(0xFFC26A00),
    discoverSoft = Color(0xFFFCEBD5),
    slate = Color(0xFF475569),
    slateSoft = Color(0xFFE2E8F0),
)

// Light text on dark surfaces; the soft tones become dark tints so tags stay readable.
private fun darkPalette(pine: Color, pineDeep: Color, pineSoft: Color, canvasBg: Color) = AppPalette(
    ink = Color(0xFFE8EDEA),
    inkSecondary = Color(0xFFB6C0BB),
    mist = Color(0xFF8C9792),
    canvasBg = canvasBg,
    paper = Color(0xFF1A201D),
    pine = pine,
    pineDeep = pineDeep,
    pineSoft = pineSoft,
    amber = Color(0xFFE8B15A),
    amberSoft = Color(0xFF3A2E1A),
    danger = Color(0xFFF08A7C),
    dangerSoft = Color(0xFF3D2220),
    hairline = Color(0xFF2C3531),
    bankBlue = Color(0xFF8AB0F0),
    bankBlueSoft = Color(0xFF1E2A40),
    subtle = Color(0xFF1F2623),
    inset = Color(0xFF222A26),
    warmBg = Color(0xFF221F1A),
    warmBorder = Color(0xFF3A3328),
    heroBg = pineSoft,
    amberDeep = Color(0xFFF3CB8A),
    docFg = Color(0xFFC8A8F0),
    docBg = Color(0xFF2C2440),
    onPine = Color(0xFFFFFFFF),
    onAccent = Color(0xFF101412),
    metro = Color(0xFFF59E6B),
    metroSoft = Color(0xFF3B2418),
    bus = Color(0xFF6FD394),
    busSoft = Color(0xFF173324),
    ferry = Color(0xFF6CCBE0),
    ferrySoft = Color(0xFF14313A),
    taxi = Color(0xFFEBC063),
    taxiSoft = Color(0xFF3A3015),
    retail = Color(0xFFBFA0F8),
    retailSoft = Color(0xFF2D2345),
    unionpay = Color(0xFFF28695),
    unionpaySoft = Color(0xFF3F1B22),
    amex = Color(0xFF86B8EA),
    amexSoft = Color(0xFF1B2A3B),
    jcb = Color(0xFF6FCFAE),
    jcbSoft = Color(0xFF15302A),
    discover = Color(0xFFF3B262),
    discoverSoft = Color(0xFF3A2A15),
    slate = Color(0xFFB4C0D0),
    slateSoft = Color(0xFF252C36),
)

// Composable accessors, so call sites read `color = ink` instead of LocalAppPalette.current.ink.
val canvasBg: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.canvasBg
val ink: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.ink
val inkSecondary: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.inkSecondary
val mist: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.mist
val paper: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.paper
val pine: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.pine
val pineSoft: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.pineSoft
val pineDeep: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.pineDeep
val amber: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.amber
val amberSoft: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.amberSoft
val hairline: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.hairline
val inset: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.inset
val bankBlue: Color @Composable @ReadOnlyComposable get() = LocalAppPalette.current.bankBlue
