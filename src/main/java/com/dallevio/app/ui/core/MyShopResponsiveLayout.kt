/*
 * Sizes composables by window width. MyShopResponsiveRoot measures its maximum width, builds
 * MyShopResponsiveMetrics from it and provides them through a composition local. The scaling
 * helpers and MyShopHybridLayout read that local to shrink dimensions, text sizes and content
 * width. Code outside any root gets metrics built for a 360 dp width.
 */
package com.dallevio.app.ui.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import kotlin.math.max

/**
 * A static local, so a new value recomposes the whole provided subtree instead of only its
 * readers.
 */
val LocalMyShopResponsiveMetrics = staticCompositionLocalOf { MyShopResponsiveMetrics.forWindowWidth(360.dp) }

@Composable
fun myShopCompactDp(baseDp: Float) =
    max(3f, baseDp * LocalMyShopResponsiveMetrics.current.compactGeometryScale).dp

@Composable
@JvmName("myShopCompactDpOf")
fun Float.myShopCompactDp() = myShopCompactDp(this)

@Composable
fun myShopCompactFontSize(baseSp: Float): TextUnit {
    val compactTextScale = LocalMyShopResponsiveMetrics.current.compactTextScale
    // Sizes under 12 sp pass through unscaled, and larger ones scale but stop at 12 sp; for
    // example, 16 sp at scale 0.7 gives 12 sp, not 11.2.
    return if (baseSp >= 12f) max(12f, baseSp * compactTextScale).sp else baseSp.sp
}

@Composable
@JvmName("myShopCompactFontSizeOf")
fun Float.myShopCompactFontSize() = myShopCompactFontSize(this)

@Composable
fun myShopCompactLineHeight(baseSp: Float): TextUnit {
    val compactTextScale = LocalMyShopResponsiveMetrics.current.compactTextScale
    // Same rule as font size, with a 14 sp threshold and floor.
    return if (baseSp >= 14f) max(14f, baseSp * compactTextScale).sp else baseSp.sp
}

/**
 * Fills the available space and provides responsive metrics derived from the
 * current maximum width to the content.
 */
@Composable
fun MyShopResponsiveRoot(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Keyed on maxWidth, so the metrics are rebuilt only when the available width changes.
        val metrics = remember(maxWidth) { MyShopResponsiveMetrics.forWindowWidth(maxWidth) }
        CompositionLocalProvider(LocalMyShopResponsiveMetrics provides metrics) {
            Box(modifier = Modifier.fillMaxSize()) {
                content()
            }
        }
    }
}

/** Centers the content at the top, limited to the hybrid maximum content width. */
@Composable
fun MyShopHybridLayout(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val metrics = LocalMyShopResponsiveMetrics.current
        // Taking the smaller width keeps content inside narrow windows while capping it on wide
        // ones.
        val contentWidth = minOf(maxWidth, metrics.hybridContentMaxWidth)
        Box(
            modifier = Modifier
                .width(contentWidth)
                .fillMaxHeight()
                .align(Alignment.TopCenter),
            content = content
        )
    }
}
