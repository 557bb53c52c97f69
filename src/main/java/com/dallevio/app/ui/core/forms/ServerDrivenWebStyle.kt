/*
 * Holds the colors, corner radius and spacing used to draw server-driven forms. Every property has
 * a default, so an instance can override only some values.
 */
package com.dallevio.app.ui.core.forms

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class ServerDrivenWebStyle(
    val surface: Color = Color.White,
    val text: Color = Color(0xFF0F172A),
    val muted: Color = Color(0xFF64748B),
    val border: Color = Color(0xFFE2E8F0),
    val primary: Color = Color(0xFF4F46E5),
    val primarySoft: Color = Color(0xFFEEF2FF),
    val primaryDeep: Color = Color(0xFF4338CA),
    val error: Color = Color(0xFFB91C1C),
    val radius: Dp = 12.dp,
    val spacing: Dp = 12.dp,
)
