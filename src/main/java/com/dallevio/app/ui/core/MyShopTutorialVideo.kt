/*
 * An immutable tutorial video record with Bangla and English titles and descriptions, an icon, a
 * link and a Compose tint.
 */
package com.dallevio.app.ui.core

import androidx.compose.ui.graphics.Color

internal data class MyShopTutorialVideo(
    val code: String,
    val titleBn: String,
    val titleEn: String,
    val descriptionBn: String,
    val descriptionEn: String,
    val icon: String,
    val url: String,
    val tint: Color
)
