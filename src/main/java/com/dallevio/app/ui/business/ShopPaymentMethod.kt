package com.dallevio.app.ui.business

/**
 * Details is nullable, so readers must handle null.
 */
internal data class ShopPaymentMethod(
    val code: String,
    val name: String,
    val details: String?
)
