package com.dallevio.app.ui.customer

/**
 * Pairs a success flag with a message.
 */
data class CustomerQrScanResult(
    val success: Boolean,
    val message: String
)
