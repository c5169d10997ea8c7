package com.qualerex.team.ui.theme

import androidx.compose.ui.graphics.Color

// OLD SCHOOL — theme tokens.

/** Semantic color palette. */
data class OsColors(
    val bg: Color,             // page / canvas
    val surf: Color,           // card
    val surf2: Color,          // input / sunken
    val ink: Color,            // text
    val ink2: Color,           // secondary text
    val ink3: Color,           // hairline / tertiary ink
    val sep: Color,            // rule
    val acc: Color,            // accent
    val accInk: Color,         // text/icon on accent (filled buttons)
    val accSoft: Color,        // translucent accent wash
    val up: Color,             // gains
    val down: Color,           // losses
    val tint: Color,           // selection wash
    val tintInk: Color,        // text on tint
    val chart: Color,          // price line
    val chartFill: Color,      // area below the line
    val alloc: List<Color>,    // allocation legend
    val container: Color,      // container
    val indicator: Color,      // active indicator
    val ink1: Color = ink,     // the partner pickers' names for text
    val mut1: Color = ink3,    // and muted text
)
