/*
 * Packages a QR bitmap, coroutine scope, referral link state, language flag, message state and
 * context into a no-argument callback that passes them to downloadQr on each invocation.
 */
package com.dallevio.app.ui.customer

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class CustomerToolsDownloadQrAction(
    private val qrBitmap: Bitmap,
    private val scope: CoroutineScope,
    private val referralLinkState: MutableState<String>,
    private val languageBangla: Boolean,
    private val downloadMessageState: MutableState<String?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        downloadQr(
            qrBitmap,
            scope,
            referralLinkState,
            languageBangla,
            downloadMessageState,
            context
        )
    }
}
