package com.dallevio.app.ui.business

/**
 * Private to this file. Details is nullable, so readers must handle null.
 */
private data class ShopPaymentMethod(
    val code: String,
    val name: String,
    val details: String?
)
