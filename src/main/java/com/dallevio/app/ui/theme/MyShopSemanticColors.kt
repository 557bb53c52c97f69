/*
 * Provides a public palette of fixed colors: a Primary, Dark and Soft value for each of the
 * Business, Customer and Guest groups, then shared background, text, border and status colors.
 */
package com.dallevio.app.ui.theme

import androidx.compose.ui.graphics.Color

object MyShopSemanticColors {
    val BusinessPrimary = Color(0xFF16A34A)
    val BusinessPrimaryDark = Color(0xFF15803D)
    val BusinessPrimarySoft = Color(0xFFDCFCE7)

    val CustomerPrimary = Color(0xFF0F766E)
    val CustomerPrimaryDark = Color(0xFF115E59)
    val CustomerPrimarySoft = Color(0xFFCCFBF1)

    val GuestPrimary = Color(0xFF4F46E5)
    val GuestPrimaryDark = Color(0xFF4338CA)
    val GuestPrimarySoft = Color(0xFFE0E7FF)

    val Background = Color(0xFFF8FAFC)
    val Surface = Color(0xFFFFFFFF)
    val TextPrimary = Color(0xFF0F172A)
    val TextSecondary = Color(0xFF475569)
    val Border = Color(0xFFE2E8F0)
    val Danger = Color(0xFFDC2626)
    val Warning = Color(0xFFD97706)
    /**
     * Same value as BusinessPrimary but a separate property, so editing one leaves the other
     * unchanged.
     */
    val Success = Color(0xFF16A34A)
}
