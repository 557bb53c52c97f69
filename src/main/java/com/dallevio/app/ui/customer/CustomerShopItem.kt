/*
 * One shop as a customer sees it, with the amount due.
 */
package com.dallevio.app.ui.customer

data class CustomerShopItem(
    val shopId: String,
    val name: String,
    val mobile: String,
    val address: String,
    val relationshipStatus: String,
    val shopStatus: String,
    val due: Double
)
