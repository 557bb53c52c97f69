/*
 * Holds one customer's summary for the business screens, including the due amount.
 */
package com.dallevio.app.ui.business

data class BusinessCustomerItem(
    val customerId: String,
    val name: String,
    val mobile: String,
    val address: String,
    val due: Double,
    val status: String
)
