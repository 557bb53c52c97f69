/*
 * Holds one variation's string prices, image, attributes and stock flag, all required.
 */
package com.dallevio.app

data class WooVariation(
    val id: Int,
    val price: String,
    val regularPrice: String,
    val salePrice: String,
    val imageUrl: String,
    val attributes: List<WooVariationAttribute>,
    val isInStock: Boolean
)
