/*
 * Holds one product's fields, with prices kept as strings; only id, name, the three prices,
 * imageUrl and hasOptions lack defaults.
 */
package com.dallevio.app

data class WooProduct(
    val id: Int,
    val name: String,
    val price: String,
    val regularPrice: String,
    val salePrice: String,
    val imageUrl: String,
    val images: List<String> = emptyList(),
    val description: String = "",
    val shortDescription: String = "",
    val hasOptions: Boolean,
    val isInStock: Boolean = true,
    val categories: List<WooProductCategory> = emptyList()
)
