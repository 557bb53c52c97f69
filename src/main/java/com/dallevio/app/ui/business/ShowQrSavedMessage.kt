/*
 * Publishes the saved-QR confirmation, naming the file, through the shared download message state.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

internal suspend fun showQrSavedMessage(fileName: String, downloadMessage: MutableState<String?>) {
    downloadMessage.value = "QR saved to Downloads as $fileName"
}
