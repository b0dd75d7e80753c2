/*
 * Defines a fixed brand palette and font family, and a composable that wraps content in
 * MaterialTheme. The top-level colors feed two Material 3 color schemes, one dark and one light.
 * ZenbeLorTheme picks between them using its dark flag, which defaults to the system setting. It
 * pairs the chosen scheme with a typography built from Material defaults. The schemes and the
 * brand font are top-level vals, so they are built once and shared by every call.
 */
package app.zenbelor.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.zenbelor.R

/** Deepest background ink — #07080D. */
val Ink = Color(0xFF07080D)
/** Elevated card surface (dark) — #141821. */
val SurfaceInk = Color(0xFF141821)
/** Hairline divider / outline ink. */
val Hairline = Color(0xFF2A3142)
/** Warm light surface — #F4F1EA. */
val Paper = Color(0xFFF4F1EA)
/** Body ink on paper. */
val InkText = Color(0xFF12141C)

/** Wordmark font family in Outfit. */
val OutfitBrand = FontFamily(
    Font(R.font.outfit, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.outfit, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.outfit, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * Dark scheme draws Paper on Ink, and primary, secondary and tertiary are all Paper, so the accent
 * roles read as one light tone. Surface containers step up from Ink through SurfaceInk to lighter
 * navy shades, and both outline roles use Hairline. Any role not listed keeps darkColorScheme's
 * default.
 */
private val DarkColors = darkColorScheme(
    primary = Paper,
    onPrimary = Ink,
    primaryContainer = Color(0xFF1C2230),
    onPrimaryContainer = Paper,
    inversePrimary = InkText,
    secondary = Paper,
    onSecondary = Ink,
    secondaryContainer = Paper,
    onSecondaryContainer = Ink,
    tertiary = Paper,
    onTertiary = Ink,
    tertiaryContainer = Color(0xFF1C2230),
    onTertiaryContainer = Paper,
    background = Ink,
    onBackground = Paper,
    surface = SurfaceInk,
    onSurface = Paper,
    surfaceVariant = Color(0xFF1C2230),
    onSurfaceVariant = Color(0xFFC9C3B8),
    surfaceTint = Paper,
    surfaceContainerLowest = Ink,
    surfaceContainerLow = Color(0xFF0E121A),
    surfaceContainer = SurfaceInk,
    surfaceContainerHigh = Color(0xFF1C2230),
    surfaceContainerHighest = Color(0xFF232A3A),
    surfaceBright = Hairline,
    surfaceDim = Ink,
    error = Color(0xFFE11D48),
    onError = Color.White,
    errorContainer = Color(0xFF4C0519),
    onErrorContainer = Color(0xFFFECDD3),
    outline = Hairline,
    outlineVariant = Hairline,
)

/**
 * Light scheme mirrors the dark one with the roles swapped: InkText for primary, secondary and
 * tertiary on Paper, warm off-white surfaces, and containers that darken toward the higher tiers.
 * The error red is shared with the dark scheme, and only the error containers differ.
 */
private val LightColors = lightColorScheme(
    primary = InkText,
    onPrimary = Paper,
    primaryContainer = Color(0xFFE7E1D6),
    onPrimaryContainer = InkText,
    inversePrimary = Paper,
    secondary = InkText,
    onSecondary = Paper,
    secondaryContainer = Color(0xFFE7E1D6),
    onSecondaryContainer = InkText,
    tertiary = InkText,
    onTertiary = Paper,
    tertiaryContainer = Color(0xFFE7E1D6),
    onTertiaryContainer = InkText,
    background = Paper,
    onBackground = InkText,
    surface = Color(0xFFFFFCF7),
    onSurface = InkText,
    surfaceVariant = Color(0xFFE7E1D6),
    onSurfaceVariant = Color(0xFF3F3A33),
    surfaceTint = InkText,
    surfaceContainerLowest = Color(0xFFFFFDF8),
    surfaceContainerLow = Paper,
    surfaceContainer = Color(0xFFFFFCF7),
    surfaceContainerHigh = Color(0xFFE7E1D6),
    surfaceContainerHighest = Color(0xFFDDD6CB),
    surfaceBright = Color(0xFFFFFCF7),
    surfaceDim = Color(0xFFE7E1D6),
    error = Color(0xFFE11D48),
    onError = Color.White,
    errorContainer = Color(0xFFFFE4E6),
    onErrorContainer = Color(0xFF4C0519),
    outline = Color(0xFFD4CBBC),
    outlineVariant = Color(0xFFD4CBBC),
)

/**
 * ZenbeLor theme wrapper.
 *
 * Dynamic color is not used; the palette is fixed.
 *
 * @param dark Whether to use the dark palette; defaults to the system setting.
 */
@Composable
fun ZenbeLorTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Starts from the library's default Typography, so every style not overridden below keeps the
    // Material default.
    val base = Typography()
    // Only headlineSmall and titleLarge switch to OutfitBrand at SemiBold. OutfitBrand maps
    // SemiBold to a weight-600 variation setting, so that is the weight drawn. titleLarge also
    // tightens letter spacing by 0.2 sp.
    val expressive = base.copy(
        headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.SemiBold, fontFamily = OutfitBrand),
        titleLarge = base.titleLarge.copy(
            fontWeight = FontWeight.SemiBold,
            fontFamily = OutfitBrand,
            letterSpacing = (-0.2).sp,
        ),
    )

    // The scheme and typography are recomputed on each recomposition, so changing dark swaps the
    // palette.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography = expressive,
        content = content,
    )
}
