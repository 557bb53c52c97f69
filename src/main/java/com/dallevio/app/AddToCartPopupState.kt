package com.dallevio.app

/** Payload for the in-app “Added to cart” confirmation (quantity + product name). */
data class AddToCartPopupState(
    val productName: String,
    val quantity: Int,
)
