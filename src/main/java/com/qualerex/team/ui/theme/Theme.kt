/*
 * Chooses a light or dark palette and exposes it to the UI in two ways: as a Material 3 color
 * scheme and as a composition local that screens read through the `os` property. QualerexTheme
 * picks the palette, maps its fields onto Material color roles, provides it through LocalOs, and
 * wraps the content in MaterialExpressiveTheme with the custom typography and expressive motion.
 */
package com.qualerex.team.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Arguments are positional, so their order must match the OsColors constructor's parameter order
 * exactly.
 */
private val Light = OsColors(
    Color(0xFFF3F3F0), Color(0xFFFFFFFF), Color(0xFFE9EAE6), Color(0xFF1B1D1F), Color(0xFF5E6469),
    Color(0xFF6A7075), Color(0x1F1B1D1F), Color(0xFF247556), Color(0xFFFFFFFF), Color(0x1F247556),
    Color(0xFF247556), Color(0xFF4A5055), Color(0xFF8FE3BF), Color(0xFF1B1D1F), Color(0xFF2F8F69),
    Color(0x1C2F8F69),
    listOf(Color(0xFF1F5E45), Color(0xFF2F8F69), Color(0xFF5FC39A), Color(0xFF8FE3BF)),
    Color(0xFFECEDE9), Color(0xFF8FE3BF),
)

/**
 * Uses the same argument order as Light; the list holds the same four colors as Light's list but
 * in reverse order.
 */
private val Dark = OsColors(
    Color(0xFF0C0D0E), Color(0xFF1B1D1F), Color(0xFF2A2D30), Color(0xFFF3F3F0), Color(0xFFA9AFB3),
    Color(0xFF959BA0), Color(0x24F3F3F0), Color(0xFF5FC39A), Color(0xFF0C0D0E), Color(0x295FC39A),
    Color(0xFF8FE3BF), Color(0xFFC9CED1), Color(0xFF1F5E45), Color(0xFFF3F3F0), Color(0xFF8FE3BF),
    Color(0x1F8FE3BF),
    listOf(Color(0xFF8FE3BF), Color(0xFF5FC39A), Color(0xFF2F8F69), Color(0xFF1F5E45)),
    Color(0xFF1F2123), Color(0xFF1F5E45),
)

/** Palette of the current theme; falls back to [Light] outside [QualerexTheme]. */
val LocalOs: ProvidableCompositionLocal<OsColors> = staticCompositionLocalOf { Light }

/** Access the resolved palette anywhere: `os.acc`, `os.sep`, … */
val os: OsColors
    /**
     * Reading LocalOs.current makes this getter usable only from composable code; outside
     * QualerexTheme it returns Light.
     */
    @Composable get() = LocalOs.current

/**
 * Overrides 14 of the Material text styles; any style not named here, such as displaySmall, keeps
 * the Material default.
 */
private val OsType = Typography(
    displayLarge = type(50, 54, FontWeight.SemiBold, -1.5),
    displayMedium = type(40, 46, FontWeight.SemiBold, -1.0),
    headlineLarge = type(34, 41, FontWeight.SemiBold, -0.7),
    headlineMedium = type(28, 34, FontWeight.SemiBold, -0.5),
    headlineSmall = type(22, 28, FontWeight.SemiBold, -0.3),
    titleLarge = type(20, 25, FontWeight.SemiBold, -0.2),
    titleMedium = type(17, 22, FontWeight.SemiBold, -0.15),
    titleSmall = type(15, 20, FontWeight.SemiBold),
    bodyLarge = type(17, 22, FontWeight.Normal, -0.15),
    bodyMedium = type(15, 20, FontWeight.Normal),
    bodySmall = type(13, 18, FontWeight.Normal),
    labelLarge = type(15, 20, FontWeight.SemiBold),
    labelMedium = type(13, 16, FontWeight.SemiBold),
    labelSmall = type(12, 16, FontWeight.Medium),
)

/**
 * All values are in sp; for example, type(17, 22, FontWeight.SemiBold, -0.15) gives 17sp text on a
 * 22sp line with -0.15sp letter spacing. Tracking defaults to 0.0.
 */
private fun type(size: Int, line: Int, weight: FontWeight, tracking: Double = 0.0) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    letterSpacing = tracking.sp,
    lineHeight = line.sp,
)

/**
 * Applies the palette through both [MaterialExpressiveTheme] (for M3 widgets)
 * and [LocalOs] (for screens that prefer the raw tokens). Dynamic color is off.
 */
@Composable
fun QualerexTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // This local shadows the top-level `os` property, so the lines below read the chosen palette
    // directly rather than whatever LocalOs provides at this point.
    val os = if (dark) Dark else Light

    // Both branches map identical fields; only the base builder differs, and it supplies defaults
    // for every role not set here, such as secondary and error. Any change to a mapping must be
    // made in both branches.
    val scheme = if (dark) {
        darkColorScheme(
            primary = os.acc,
            onPrimary = os.accInk,
            primaryContainer = os.tint,
            onPrimaryContainer = os.tintInk,
            secondaryContainer = os.indicator,
            onSecondaryContainer = os.ink,
            background = os.bg,
            onBackground = os.ink,
            surface = os.bg,
            onSurface = os.ink,
            onSurfaceVariant = os.ink2,
            outline = os.ink3,
            outlineVariant = os.sep,
            surfaceContainer = os.container,
            surfaceContainerLow = os.container,
            surfaceContainerHigh = os.surf2,
            surfaceContainerHighest = os.surf2,
            surfaceContainerLowest = os.surf,
        )
    } else {
        lightColorScheme(
            primary = os.acc,
            onPrimary = os.accInk,
            primaryContainer = os.tint,
            onPrimaryContainer = os.tintInk,
            secondaryContainer = os.indicator,
            onSecondaryContainer = os.ink,
            background = os.bg,
            onBackground = os.ink,
            surface = os.bg,
            onSurface = os.ink,
            onSurfaceVariant = os.ink2,
            outline = os.ink3,
            outlineVariant = os.sep,
            surfaceContainer = os.container,
            surfaceContainerLow = os.container,
            surfaceContainerHigh = os.surf2,
            surfaceContainerHighest = os.surf2,
            surfaceContainerLowest = os.surf,
        )
    }

    // LocalOs is a static local, so a change between Light and Dark recomposes the whole content
    // rather than only the places that read it.
    CompositionLocalProvider(LocalOs provides os) {
        MaterialExpressiveTheme(
            colorScheme = scheme,
            motionScheme = MotionScheme.expressive(),
            typography = OsType,
            content = content,
        )
    }
}
