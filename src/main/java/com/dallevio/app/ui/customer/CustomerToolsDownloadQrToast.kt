/*
 * Writes the localized saved-to-Downloads message into downloadMessageState, then shows that same
 * text as a short toast.
 */
package com.dallevio.app.ui.customer

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

class CustomerToolsDownloadQrToast(
    private val languageBangla: Boolean,
    private val downloadMessageState: MutableState<String?>,
    private val context: Context
) {
    fun show() {
        downloadMessageState.value = localizedText(
            languageBangla,
            "QR Downloads-এ save হয়েছে।",
            "QR saved to Downloads."
        )
        // Toast failures are swallowed, and the message state stays set either way.
        runCatching {
            Toast.makeText(context, downloadMessageState.value.orEmpty(), Toast.LENGTH_SHORT).show()
        }
    }
}
