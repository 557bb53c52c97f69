/*
 * Describes one past order, with its line items; the total stays text beside a separate currency
 * field.
 */
package com.dallevio.app

data class AccountOrder(
    val id: Int,
    val status: String,
    val date: String,
    val total: String,
    val currency: String,
    val items: List<AccountOrderItem>,
)
