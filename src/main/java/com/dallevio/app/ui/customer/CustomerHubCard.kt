/*
 * Holds one card's text, symbol and a click action lambda.
 */
package com.dallevio.app.ui.customer

internal data class CustomerHubCard(
    val title: String,
    val description: String,
    val symbol: String,
    val onClick: () -> Unit,
)
