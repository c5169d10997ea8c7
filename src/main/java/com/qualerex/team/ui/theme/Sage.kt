package com.qualerex.team.ui.theme

import androidx.compose.ui.graphics.Color

// Named colours of the practice introduction form.
val SageCanvas = Color(0xFFEEF3EA)
val Sage200 = Color(0xFFC9D8BF)
val Sage500 = Color(0xFF5F8A4E)
val OliveDeep = Color(0xFF3B4A2A)
val Cream = Color(0xFFFBF8F0)
val Ink2 = Color(0xFF4A5055)
val Amber500 = Color(0xFFB7791F)
val Sand500 = Color(0xFFB5543C)
