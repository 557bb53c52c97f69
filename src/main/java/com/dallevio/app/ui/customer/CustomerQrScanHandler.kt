/*
 * Runs one scanned QR value through the onScanned validator and writes the outcome into shared
 * Compose state. If the validator throws, that becomes a failed result with a localized message,
 * and a failure sets scanGate back to true.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicBoolean

class CustomerQrScanHandler(
    private val disposed: AtomicBoolean,
    private val scanGate: AtomicBoolean,
    private val onScanned: suspend (String) -> CustomerQrScanResult,
    private val value: String,
    private val languageBangla: Boolean,
    private val validationInFlightState: MutableState<Boolean>,
    private val scannerErrorState: MutableState<String?>,
    private val scannerSuccessState: MutableState<String?>
) {
    suspend fun run() {
        val result = runCatching { onScanned(value) }.getOrElse {
            CustomerQrScanResult(
                success = false,
                message = if (languageBangla) "Shop connection failed." else "Unable to connect this Shop."
            )
        }
        // Once disposed is set, no state is written, so validationInFlightState stays as it was.
        if (disposed.get()) return
        validationInFlightState.value = false
        if (result.success) {
            scannerErrorState.value = null
            // Blank messages fall back to fixed English text whatever languageBangla is; the other
            // state is cleared so only one message shows.
            scannerSuccessState.value = result.message.ifBlank { "Shop connected successfully." }
        } else {
            scannerSuccessState.value = null
            scannerErrorState.value = result.message.ifBlank { "Invalid MyShop Shop QR code." }
            scanGate.set(true)
        }
    }
}
