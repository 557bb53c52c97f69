/*
 * Shows a QR download failure, using a fixed text when the throwable carries no message.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

internal suspend fun showQrDownloadError(throwable: Throwable, downloadMessage: MutableState<String?>) {
    downloadMessage.value = throwable.message ?: "Could not download QR."
}
