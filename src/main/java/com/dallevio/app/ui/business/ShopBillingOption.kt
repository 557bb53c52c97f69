package com.dallevio.app.ui.business

/**
 * Days and price are not range-checked here.
 */
internal data class ShopBillingOption(
    val code: String,
    val label: String,
    val durationDays: Int,
    val price: Double
)
