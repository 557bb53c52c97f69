/*
 * Wraps shareLink as a no-argument callback, binding the context, referral link, share-dialog
 * flag, language choice and message state it needs.
 */
package com.dallevio.app.ui.customer

import android.content.Context

import androidx.compose.runtime.MutableState

class CustomerToolsShareAction(
    private val context: Context,
    private val referralLinkState: MutableState<String>,
    private val shareDialogOpenState: MutableState<Boolean>,
    private val languageBangla: Boolean,
    private val downloadMessageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        shareLink(
            context,
            referralLinkState,
            shareDialogOpenState,
            languageBangla,
            downloadMessageState
        )
    }
}
