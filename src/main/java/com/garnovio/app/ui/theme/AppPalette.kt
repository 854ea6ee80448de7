package com.garnovio.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every design color value for the app.
 *
 * The names are semantic (ink, pine, amber, hairline …) so call sites read by role
 * rather than by raw color.
 */
data class AppPalette(
    // Text
    val ink: Color,
    val inkSecondary: Color,
    val mist: Color,
    // Surfaces
    val canvasBg: Color,
    val paper: Color,
    // Accents
    val pine: Color,
    val pineDeep: Color,
    val pineSoft: Color,
    val amber: Color,
    val amberSoft: Color,
    // Semantic
    val danger: Color,
    val dangerSoft: Color,
    // Lines
    val hairline: Color,
    val bankBlue: Color,
    val bankBlueSoft: Color,
    // Reusable tones
    val subtle: Color,
    val inset: Color,
    val warmBg: Color,
    val warmBorder: Color,
    val heroBg: Color,
    val amberDeep: Color,
    val docFg: Color,
    val docBg: Color,
    // Content colors on accent surfaces
    val onPine: Color,
    val onAccent: Color,
    // Category tones, each with a soft variant
    val metro: Color,
    val metroSoft: Color,
    val bus: Color,
    val busSoft: Color,
    val ferry: Color,
    val ferrySoft: Color,
    val taxi: Color,
    val taxiSoft: Color,
    val retail: Color,
    val retailSoft: Color,
    // Card-network brand tones
    val unionpay: Color,
    val unionpaySoft: Color,
    val amex: Color,
    val amexSoft: Color,
    val jcb: Color,
    val jcbSoft: Color,
    val discover: Color,
    val discoverSoft: Color,
    // Neutral slate
    val slate: Color,
    val slateSoft: Color,
)
