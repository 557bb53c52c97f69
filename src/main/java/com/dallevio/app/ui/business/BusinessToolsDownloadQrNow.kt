/*
 * Sets a fixed English message saying a QR download started; it starts no download itself.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

class BusinessToolsDownloadQrNow(private val downloadMessage: MutableState<String?>) {
    
    operator fun invoke() {
        downloadMessage.value = "QR download started."
    }
}
