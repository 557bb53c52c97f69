/*
 * Holds one selectable choice of a field, optionally with a price, plan features and billing
 * prices.
 */
package com.dallevio.app.ui.core.forms

data class ServerDrivenFormOption(
    val value: String,
    val label: String,
    val price: Double? = null,
    val features: List<ServerDrivenPlanFeature> = emptyList(),
    val billingOptions: List<ServerDrivenPlanBillingPrice> = emptyList(),
)
