/*
 * Holds one catalog product's pricing, stock, image, category and rating as read-only values, with
 * generated equality and copy.
 */
package com.dallevio.app.data

/**
 * Only salePrice and stockQuantity are nullable, and price is stored apart from regularPrice and
 * salePrice.
 */
data class Product(
    val id: Int,
    val name: String,
    val description: String,
    val price: Int,
    val regularPrice: Int,       // قیمت اصلی
    val salePrice: Int?,         // قیمت تخفیف‌دار
    val onSale: Boolean,         // آیا تخفیف دارد
    val stockStatus: String,
    val stockQuantity: Int?,     // موجودی
    val imageUrl: String,
    val category: String,
    val rating: Double,
    val hasOptions: Boolean,
    val isPurchasable: Boolean
)
