/*
 * Holds one variation's own pricing, stock and image, plus the attribute pairs that describe it.
 */
package com.dallevio.app.data

/**
 * Equality compares the attributes in list order.
 */
data class ProductVariation(
    val id: Int,
    val price: Int,
    val regularPrice: Int,
    val salePrice: Int?,
    val onSale: Boolean,
    val isInStock: Boolean,
    val stockQuantity: Int?,
    val imageUrl: String,
    val attributes: List<VariationAttribute>
)
