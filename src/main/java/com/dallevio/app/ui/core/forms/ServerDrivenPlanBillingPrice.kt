/*
 * Holds one billing choice: code, label, length in days and nullable price.
 */
package com.dallevio.app.ui.core.forms

data class ServerDrivenPlanBillingPrice(
    val code: String,
    val label: String,
    val durationDays: Int,
    val price: Double?,
)
