package com.dallevio.app.ui.customer

/**
 * Pairs a success flag with a message; visible only inside this file.
 */
private data class CustomerQrScanResult(
    val success: Boolean,
    val message: String
)
