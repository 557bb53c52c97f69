/*
 * Holds fixed color constants for form controls and builds outlined text field colors from a
 * ServerDrivenWebStyle. When no style is passed, it uses a freshly constructed default style.
 */
package com.dallevio.app.ui.core.forms

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared palette for server-driven web form controls.
 */
internal object WebFormColors {
    val Primary = Color(0xFF4F46E5)
    val PrimaryDark = Color(0xFF4338CA)
    val PrimarySoft = Color(0xFFEEF2FF)
    val Surface = Color(0xFFFFFFFF)
    val Text = Color(0xFF0F172A)
    val Label = Color(0xFF334155)
    val Muted = Color(0xFF64748B)
    val Border = Color(0xFFCBD5E1)
    val Error = Color(0xFFB91C1C)
    val InfoBackground = Color(0xFFF0F9FF)
    val InfoBorder = Color(0xFFBAE6FD)
    val InfoText = Color(0xFF0C4A6E)

    /**
     * The container color is the same whether the field is focused or not, so only the border and
     * label change on focus: both switch to the style's primary color.
     */
    @Composable
    fun outlinedTextFieldColors(
        style: ServerDrivenWebStyle = ServerDrivenWebStyle(),
    ): TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = style.surface,
        unfocusedContainerColor = style.surface,
        cursorColor = style.primary,
        focusedBorderColor = style.primary,
        unfocusedBorderColor = style.border,
        focusedLabelColor = style.primary,
        unfocusedLabelColor = style.text,
    )
}
