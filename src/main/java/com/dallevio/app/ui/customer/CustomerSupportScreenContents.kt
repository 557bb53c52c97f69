/*
 * Holds fixed Compose content for the customer support screen: tinted glyphs, lazy-list filler
 * items and a drawn send arrow. Each lambda is a val in a singleton, created once, and its
 * receiver matches the slot it is passed to.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.LoadingText

internal object CustomerSupportScreenContents {
/**
 * The iconIndex value selects which CustomerSupportGlyph is drawn, and both muted variants share
 * one grey tint.
 */
internal val firstGlyphMuted: @Composable () -> Unit = { CustomerSupportGlyph(iconIndex = 0, color = Color(0xFF64748B)) }

internal val secondGlyphMuted: @Composable () -> Unit = { CustomerSupportGlyph(iconIndex = 1, color = Color(0xFF64748B)) }

internal val loadingItem: @Composable LazyItemScope.() -> Unit = { LoadingText() }

/**
 * Filling the whole parent and centering keeps this green glyph in the middle, whatever size its
 * container has.
 */
internal val secondGlyphCentered: @Composable () -> Unit = { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CustomerSupportGlyph(iconIndex = 1, color = Color(0xFF047857)) } }

internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }

internal val sendIcon: @Composable RowScope.() -> Unit = {
    Canvas(modifier = Modifier.size(28.dp)) {
        // The path is laid out on a 24-unit grid. With a 28-pixel-wide canvas, s is 28/24, about
        // 1.17, so the tip at x = 23 lands near 26.8.
        val s = size.width / 24f
        val p = Path().apply {
            // The outline runs from the lower left to the tip at the right middle and back to the
            // upper left. It then cuts in through (2,10), (17,12) and (2,14) to form the notch,
            // and close() rejoins the start.
            moveTo(2.01f * s, 21f * (size.height / 24f))
            lineTo(23f * s, 12f * (size.height / 24f))
            lineTo(2.01f * s, 3f * (size.height / 24f))
            lineTo(2f * s, 10f * (size.height / 24f))
            lineTo(17f * s, 12f * (size.height / 24f))
            lineTo(2f * s, 14f * (size.height / 24f))
            close()
        }
        drawPath(p, Color.White)
    }
}
}
