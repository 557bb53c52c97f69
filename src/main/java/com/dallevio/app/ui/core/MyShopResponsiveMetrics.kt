/*
 * Turns a window width into one bundle of layout sizes for the shop screens. The companion's
 * forWindowWidth picks base values from width bands (360dp or less, under 400, under 600, under
 * 840, wider). It then multiplies spacing and padding by a geometry scale and logos, icons and
 * header heights by a visual scale, both set by the 600 and 840 breakpoints. Nothing is shared or
 * mutated, so callers can recompute it whenever the width changes.
 */
package com.dallevio.app.ui.core

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every field depends only on which width band was hit, so as a data class two results from the
 * same band compare equal.
 */
data class MyShopResponsiveMetrics(
    val pageHorizontalPadding: Dp,
    val sectionSpacing: Dp,
    val cardContentPadding: Dp,
    val authOuterHorizontalPadding: Dp,
    val authCardContentPadding: Dp,
    val authCardMaxWidth: Dp,
    val topBarLogoSize: Dp,
    val topBarGap: Dp,
    val navIconSize: Dp,
    val navLabelFontSize: TextUnit,
    val dashboardHeaderHeight: Dp,
    val dashboardHeaderHorizontalPadding: Dp,
    val dashboardLogoSize: Dp,
    val dashboardCardPadding: Dp,
    val hybridContentMaxWidth: Dp,
    val stackActionButtons: Boolean,
    val compactTextScale: Float,
    val compactGeometryScale: Float,
    val compactVisualScale: Float
) {
    companion object {
        /**
         * Example at 380dp: not tiny, under 400 and compact, so the scales are 0.70 and 0.85;
         * pageHorizontalPadding is 10 × 0.70 = 7dp, topBarLogoSize is 38 × 0.85 = 32.3dp and
         * stackActionButtons is true.
         */
        fun forWindowWidth(width: Dp): MyShopResponsiveMetrics {
            // This test is inclusive, so exactly 360dp counts as tiny, while every other threshold
            // here is exclusive.
            val isTiny = width <= 360.dp
            val isCompactPhone = width < 600.dp
            
            // Here this value only feeds compactGeometryScale and the returned field, so
            // navLabelFontSize is never multiplied by it.
            val compactTextScale = when {
                width < 600.dp -> 0.70f // Compact
                width < 840.dp -> 0.85f // Medium
                else -> 1.0f // Expanded
            }
            // Spacing and padding follow the text scale
            val compactGeometryScale = compactTextScale
            // The visual scale shrinks less than the geometry scale, so at 500dp padding drops to
            // 70% while icons drop only to 85%.
            val compactVisualScale = when {
                width < 600.dp -> 0.85f // Logos, icons and header heights
                width < 840.dp -> 0.92f
                else -> 1.0f
            }
            
            // Each when takes its first matching branch, so isTiny has to come before the width <
            // 400.dp test or tiny widths would get the 400dp values.
            return MyShopResponsiveMetrics(
                pageHorizontalPadding = when {
                    isTiny -> 6.dp
                    width < 400.dp -> 10.dp
                    isCompactPhone -> 12.dp
                    // At 700dp this gives 24 × 0.85 = 20.4dp; from 840dp up it is 32 × 1.0 = 32dp.
                    width < 840.dp -> 24.dp
                    else -> 32.dp
                } * compactGeometryScale,
                sectionSpacing = when {
                    isTiny -> 4.dp
                    isCompactPhone -> 8.dp
                    width < 840.dp -> 12.dp
                    else -> 16.dp
                } * compactGeometryScale,
                cardContentPadding = when {
                    isTiny -> 10.dp
                    width < 400.dp -> 14.dp
                    isCompactPhone -> 16.dp
                    width < 840.dp -> 20.dp
                    else -> 24.dp
                } * compactGeometryScale,
                authOuterHorizontalPadding = when {
                    isTiny -> 10.dp
                    width < 400.dp -> 16.dp
                    isCompactPhone -> 20.dp
                    else -> 32.dp
                } * compactGeometryScale,
                authCardContentPadding = when {
                    isTiny -> 12.dp
                    width < 400.dp -> 16.dp
                    isCompactPhone -> 20.dp
                    else -> 24.dp
                } * compactGeometryScale,
                authCardMaxWidth = 480.dp,
                topBarLogoSize = when {
                    isTiny -> 34.dp
                    width < 400.dp -> 38.dp
                    else -> 42.dp
                } * compactVisualScale,
                topBarGap = when {
                    isTiny -> 6.dp
                    width < 400.dp -> 8.dp
                    else -> 12.dp
                } * compactGeometryScale,
                navIconSize = when {
                    isTiny -> 22.dp
                    width < 400.dp -> 26.dp
                    isCompactPhone -> 28.dp
                    else -> 30.dp
                } * compactVisualScale,
                navLabelFontSize = when {
                    isTiny -> 10.sp
                    width < 400.dp -> 10.5.sp
                    else -> 11.sp
                },
                dashboardHeaderHeight = when {
                    isTiny -> 56.dp
                    width < 400.dp -> 62.dp
                    else -> 66.dp
                } * compactVisualScale,
                dashboardHeaderHorizontalPadding = when {
                    isTiny -> 8.dp
                    width < 400.dp -> 12.dp
                    else -> 16.dp
                } * compactGeometryScale,
                dashboardLogoSize = when {
                    isTiny -> 32.dp
                    width < 400.dp -> 36.dp
                    else -> 40.dp
                } * compactVisualScale,
                dashboardCardPadding = when {
                    isTiny -> 12.dp
                    width < 400.dp -> 16.dp
                    else -> 18.dp
                } * compactGeometryScale,
                hybridContentMaxWidth = 960.dp,
                stackActionButtons = width < 400.dp,
                compactTextScale = compactTextScale,
                compactGeometryScale = compactGeometryScale,
                compactVisualScale = compactVisualScale
            )
        }
    }
}
