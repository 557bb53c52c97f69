/*
 * One line of an order: product name, quantity, and that line's total as text.
 */
package com.dallevio.app

data class AccountOrderItem(
    val name: String,
    val quantity: Int,
    val total: String,
)
