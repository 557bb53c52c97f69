/*
 * Defines a fixed palette of Compose colors as shared constants, each an ARGB literal whose
 * leading FF makes it fully opaque.
 */
package com.dallevio.app.ui.core

import androidx.compose.ui.graphics.Color

object DashboardMirrorColors {
    val Primary = Color(0xFF16A34A)
    val Secondary = Color(0xFF065F46)
    val Dark = Color(0xFF0F172A)
    val Muted = Color(0xFF475569)
    val Indigo = Color(0xFF4338CA)
    /**
     * Backgrounds and borders come in matching pairs per hue, but SlateBg has no border partner.
     */
    val BlueBg = Color(0xFFEFF6FF)
    val BlueBorder = Color(0xFFBFDBFE)
    val GreenBg = Color(0xFFECFDF5)
    val GreenBorder = Color(0xFFA7F3D0)
    val AmberBg = Color(0xFFFFFBEB)
    val AmberBorder = Color(0xFFFDE68A)
    val VioletBg = Color(0xFFF5F3FF)
    val VioletBorder = Color(0xFFE9D5FF)
    val SlateBg = Color(0xFFF8FAFC)
}
