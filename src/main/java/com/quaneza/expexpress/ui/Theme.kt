/*
 * Defines the app's colour tokens, shapes and type scale, and packages them into a Material 3
 * theme. Each colour token is a getter that calls c, so the light or dark value is picked from
 * ApparenceExpExpress.sombre() on every read and nothing is cached. The couleurs getter builds a
 * dark or light ColorScheme from those tokens. ExpExpressTheme then passes that scheme, along with
 * the fixed Formes and Typographie, to MaterialTheme. The two gradients are plain vals with one
 * value each, so they do not follow the appearance.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dégradé bleu de marque. */
val BrandGradient = Brush.linearGradient(
    listOf(Color(0xFF3B82FF), Color(0xFF6D5BFF))
)

/** Dégradé chaud. */
val AccentGradient = Brush.linearGradient(
    listOf(Color(0xFFFF9A5A), Color(0xFFFF5E7E))
)

// ---- Palette ----
//
// Chaque couleur a une variante claire et une variante sombre ;
// `ApparenceExpExpress.sombre` choisit laquelle est rendue.
internal fun c(clair: Long, sombre: Long): Color =
    if (ApparenceExpExpress.sombre()) Color(sombre) else Color(clair)

// ---- Tokens de marque (clair ↔ sombre) ----
val ink get() = c(0xFF0B1B3F, 0xFF0B1B3F)
/**
 * Both arguments are equal, so inkNuit, like ink, is the same in both modes.
 */
val inkNuit get() = c(0xFF0F2556, 0xFF0F2556)
/**
 * Because these are get() properties rather than stored vals, reading primary inside a dark-mode
 * composition returns the second argument, and reading it in light mode returns the first.
 */
val primary get() = c(0xFF2F6BFF, 0xFF5B8CFF)
val primaryDeep get() = c(0xFF1D4FD8, 0xFF8AAEFF)
/**
 * Used as primaryContainer, with primaryDeep drawn on top of it as onPrimaryContainer, so this
 * pair has to be changed together to keep text readable.
 */
val primarySoft get() = c(0xFFE8EFFF, 0xFF1C2A4D)
/**
 * Feeds the secondary role, and accentSoft feeds secondaryContainer.
 */
val accent get() = c(0xFFFF7A45, 0xFFFF8A5B)
val accentSoft get() = c(0xFFFFEFE8, 0xFF3A2418)
val mint get() = c(0xFF12B886, 0xFF34D39F)
val mintSoft get() = c(0xFFE3F8F1, 0xFF12352B)
val danger get() = c(0xFFF03E5E, 0xFFFF6B85)
val dangerSoft get() = c(0xFFFDECEF, 0xFF3D1A22)
val violet get() = c(0xFF7C5CFF, 0xFF9D85FF)
val teal get() = c(0xFF0EA5A4, 0xFF2CC9C7)
/**
 * Same value in both modes, unlike amberSoft just below it.
 */
val amber get() = c(0xFFF5A524, 0xFFF5A524)
val amberSoft get() = c(0xFFFFF5E0, 0xFF3A2C12)

// ---- Surfaces, encres, lignes, bandes ----
val canvas get() = c(0xFFF4F6FB, 0xFF0F1117)
/**
 * Becomes outlineVariant in the colour scheme.
 */
val line get() = c(0xFFE6EAF2, 0xFF2A303B)
/**
 * In dark mode this value equals rowHover, so hovered rows match the header background there.
 */
val tableHeaderBg get() = c(0xFFF8FAFD, 0xFF1E222A)
val rowHover get() = c(0xFFF7F9FD, 0xFF1E222A)
/**
 * Serves as both onBackground and onSurface.
 */
val textDark get() = c(0xFF0F172A, 0xFFECEEF2)
val textSecondary get() = c(0xFF5B6478, 0xFFAEB6C3)
val textMuted get() = c(0xFF8D95A8, 0xFF8A93A3)
/**
 * Fills both surface and surfaceContainerLowest, so changing it moves both roles.
 */
val surfaceCarte get() = c(0xFFFFFFFF, 0xFF181B22)
/**
 * Fills both surfaceVariant and surfaceContainer.
 */
val surfaceDouce get() = c(0xFFF1F4FA, 0xFF262B34)

// ---- Formes / typo partagées (indépendantes de la palette) ----
private val Formes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/** Petites formes hors échelle Material (repères des pictogrammes). */
object Forme {
    val mini = RoundedCornerShape(3.dp)
}

/**
 * Styles left out here keep Material's default values. No fontFamily is set, so every style uses
 * the default family. Only the display and headline styles tighten letterSpacing.
 */
private val Typographie = Typography(
    displaySmall = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, lineHeight = 34.sp, letterSpacing = (-0.5).sp),
    headlineLarge = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 24.sp, lineHeight = 30.sp, letterSpacing = (-0.4).sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 26.sp, letterSpacing = (-0.2).sp),
    headlineSmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 24.sp, letterSpacing = (-0.2).sp),
    titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 22.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
    titleSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 18.sp),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 11.sp, lineHeight = 14.sp)
)

// Les deux schémas reçoivent les mêmes tokens ; seul le schéma de base diffère.
private val couleurs: ColorScheme
    get() = if (ApparenceExpExpress.sombre()) darkColorScheme(
        primary = primary,
        onPrimary = Color.White,
        primaryContainer = primarySoft,
        onPrimaryContainer = primaryDeep,
        secondary = accent,
        onSecondary = Color.White,
        secondaryContainer = accentSoft,
        onSecondaryContainer = c(0xFF9A3412, 0xFFFFB38F),
        tertiary = mint,
        onTertiary = Color.White,
        tertiaryContainer = mintSoft,
        onTertiaryContainer = c(0xFF0B6B4D, 0xFF8BE6C4),
        background = canvas,
        onBackground = textDark,
        surface = surfaceCarte,
        onSurface = textDark,
        surfaceVariant = surfaceDouce,
        onSurfaceVariant = textSecondary,
        surfaceContainerLowest = surfaceCarte,
        surfaceContainerLow = c(0xFFF7F9FC, 0xFF1B1F27),
        surfaceContainer = surfaceDouce,
        surfaceContainerHigh = c(0xFFEBEFF6, 0xFF2A2F39),
        surfaceContainerHighest = c(0xFFE4E9F2, 0xFF30363F),
        outline = c(0xFFD5DBE7, 0xFF3D4452),
        outlineVariant = line,
        error = danger,
        errorContainer = dangerSoft,
    ) else lightColorScheme(
        primary = primary,
        onPrimary = Color.White,
        primaryContainer = primarySoft,
        onPrimaryContainer = primaryDeep,
        secondary = accent,
        onSecondary = Color.White,
        secondaryContainer = accentSoft,
        onSecondaryContainer = c(0xFF9A3412, 0xFFFFB38F),
        tertiary = mint,
        onTertiary = Color.White,
        tertiaryContainer = mintSoft,
        onTertiaryContainer = c(0xFF0B6B4D, 0xFF8BE6C4),
        background = canvas,
        onBackground = textDark,
        surface = surfaceCarte,
        onSurface = textDark,
        surfaceVariant = surfaceDouce,
        onSurfaceVariant = textSecondary,
        surfaceContainerLowest = surfaceCarte,
        surfaceContainerLow = c(0xFFF7F9FC, 0xFF1B1F27),
        surfaceContainer = surfaceDouce,
        surfaceContainerHigh = c(0xFFEBEFF6, 0xFF2A2F39),
        surfaceContainerHighest = c(0xFFE4E9F2, 0xFF30363F),
        outline = c(0xFFD5DBE7, 0xFF3D4452),
        outlineVariant = line,
        error = danger,
        errorContainer = dangerSoft,
    )

/** Thème global — bascule clair ↔ sombre via l'apparence. */
@Composable
fun ExpExpressTheme(content: @Composable () -> Unit) {
    // couleurs is read each time this function runs, so the scheme matches sombre() at that
    // moment. A change of appearance shows up only once ExpExpressTheme runs again.
    MaterialTheme(
        colorScheme = couleurs,
        shapes = Formes,
        typography = Typographie,
        content = content
    )
}
