/*
 * A cart line pairs a product with an optional variation, which may be null, and a quantity.
 */
package com.dallevio.app

data class CartItem(
    val product: WooProduct,
    val variation: WooVariation?,
    val quantity: Int
)
