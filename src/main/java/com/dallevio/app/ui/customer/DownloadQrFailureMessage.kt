/*
 * Sets the message shown when a QR download fails.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState

internal fun downloadQrFailureMessage(
    throwable: Throwable,
    languageBangla: Boolean,
    downloadMessage: MutableState<String?>
) {
    // The throwable's own message wins; only a null message falls back to the text t picks by
    // languageBangla.
    downloadMessage.value = throwable.message ?: t(languageBangla, "QR download করা যায়নি।", "Could not download QR.")
}
