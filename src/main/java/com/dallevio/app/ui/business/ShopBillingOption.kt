package com.dallevio.app.ui.business

/**
 * Private to this file. Days and price are not range-checked here.
 */
private data class ShopBillingOption(
    val code: String,
    val label: String,
    val durationDays: Int,
    val price: Double
)
