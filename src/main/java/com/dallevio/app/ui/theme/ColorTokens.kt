/*
 * Holds fixed theme colors in a module-internal object: one translucent tint taken from
 * MyShopNavy, and colors whose names start with dark.
 */
package com.dallevio.app.ui.theme

import androidx.compose.ui.graphics.Color

internal object ColorTokens {
    /**
     * copy keeps MyShopNavy's color but sets its alpha to 0.08.
     */
    val secondaryContainer = MyShopNavy.copy(alpha = 0.08f)
    val darkSecondary = Color(0xFFCBD5E1)
    val darkSecondaryContainer = Color(0xFF1E293B)
    val darkOnSecondaryContainer = Color(0xFFE2E8F0)
    val darkTertiary = Color(0xFFFBBF24)
    val darkBackground = Color(0xFF0B1120)
    val darkOnBackground = Color(0xFFE2E8F0)
    val darkSurface = Color(0xFF0F172A)
    val darkOnSurface = Color(0xFFE2E8F0)
    val darkSurfaceVariant = Color(0xFF1E293B)
    val darkOnSurfaceVariant = Color(0xFFCBD5E1)
    val darkOutline = Color(0xFF475569)
    val darkError = Color(0xFFF87171)
}
