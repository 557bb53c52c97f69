/*
 * Holds one shop's identity, contact and subscription details plus sales figures, which default to
 * zero when omitted.
 */
package com.dallevio.app.ui.business

data class BusinessShopItem(
    val shopId: String,
    val name: String,
    val address: String,
    val mobile: String,
    val subscription: String,
    val status: String,
    val plan: String,
    val totalSales: Double = 0.0,
    val totalReceived: Double = 0.0,
    val totalDue: Double = 0.0,
    val customerCount: Int = 0
)
