/*
 * Each of the four style values is chosen separately by a first-match `when` over the token set.
 * Branch order therefore decides which token wins when a set holds several that match, and a set
 * that matches nothing gets fixed defaults. The four values are then packed into one
 * ServerDrivenWebStyle.
 */
package com.dallevio.app.ui.core.forms

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Translates Tailwind-style class tokens into typed Compose values (colors, corner radius,
// spacing) so renderers read concrete values instead of re-parsing strings.
object ServerDrivenWebStyleResolver {

    /**
     * True when the set holds at least one of the given tokens, compared by exact string equality,
     * so a prefixed variant such as "hover:bg-red-600" never matches.
     */
    private fun Set<String>.hasAnyToken(vararg tokens: String): Boolean =
        tokens.any(this::contains)

    fun fromTokens(tokens: Set<String>): ServerDrivenWebStyle {
        val buttonBackground = when {
            tokens.hasAnyToken("bg-emerald-500") -> Color(0xFF10B981)
            tokens.hasAnyToken("bg-emerald-600", "bg-emerald-700", "bg-green-600", "bg-green-700") -> Color(0xFF059669)
            tokens.hasAnyToken("bg-teal-600", "bg-teal-700") -> Color(0xFF0D9488)
            tokens.hasAnyToken("bg-cyan-600", "bg-cyan-700") -> Color(0xFF0891B2)
            tokens.hasAnyToken("bg-sky-600", "bg-sky-700", "bg-blue-600", "bg-indigo-600", "bg-indigo-700") -> Color(0xFF4F46E5)
            tokens.hasAnyToken("bg-red-600", "bg-red-700") -> Color(0xFFDC2626)
            tokens.hasAnyToken("bg-amber-600", "bg-amber-700") -> Color(0xFFD97706)
            tokens.hasAnyToken("bg-violet-600", "bg-violet-700") -> Color(0xFF7C3AED)
            else -> Color(0xFF4F46E5)
        }
        // Only the 50/100 shades feed the surface color. The fallback equals the last branch's
        // value, so an empty set yields the same color as "bg-indigo-50".
        val surface = when {
            tokens.hasAnyToken("bg-emerald-50", "bg-emerald-100") -> Color(0xFFECFDF5)
            tokens.hasAnyToken("bg-teal-50", "bg-teal-100") -> Color(0xFFF0FDFA)
            tokens.hasAnyToken("bg-cyan-50", "bg-cyan-100") -> Color(0xFFECFEFF)
            tokens.hasAnyToken("bg-red-50", "bg-red-100") -> Color(0xFFFEF2F2)
            tokens.hasAnyToken("bg-amber-50", "bg-amber-100") -> Color(0xFFFFFBEB)
            tokens.hasAnyToken("bg-blue-50", "bg-indigo-50", "bg-violet-50") -> Color(0xFFEEF2FF)
            else -> Color(0xFFEEF2FF)
        }
        // Larger radii are checked first, so a set with both "rounded-xl" and "rounded-3xl"
        // resolves to 24.dp. Plain "rounded" or "rounded-lg" falls through to 10.dp.
        val radius = when {
            tokens.hasAnyToken("rounded-3xl") -> 24.dp
            tokens.hasAnyToken("rounded-2xl") -> 16.dp
            tokens.hasAnyToken("rounded-xl") -> 12.dp
            else -> 10.dp
        }
        // Each step is 4.dp (space-y-5 gives 20.dp), and "space-y" and "gap" are treated alike.
        // Unlisted steps such as "gap-1" fall through to 12.dp, the same as step 3.
        val spacing = when {
            tokens.hasAnyToken("space-y-8", "gap-8") -> 32.dp
            tokens.hasAnyToken("space-y-6", "gap-6") -> 24.dp
            tokens.hasAnyToken("space-y-5", "gap-5") -> 20.dp
            tokens.hasAnyToken("space-y-4", "gap-4") -> 16.dp
            tokens.hasAnyToken("space-y-3", "gap-3") -> 12.dp
            tokens.hasAnyToken("space-y-2", "gap-2") -> 8.dp
            else -> 12.dp
        }
        return ServerDrivenWebStyle(
            primary = buttonBackground,
            primarySoft = surface,
            radius = radius,
            spacing = spacing,
        )
    }
}
