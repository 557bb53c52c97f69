/*
 * Top-level app colour constants shared by the theme code.
 */
package com.dallevio.app.ui.theme

import androidx.compose.ui.graphics.Color

val MyShopNavy = Color(0xFF1E3A8A)
/**
 * Aliases the semantic background colour.
 */
val MyShopBackground = MyShopSemanticColors.Background
