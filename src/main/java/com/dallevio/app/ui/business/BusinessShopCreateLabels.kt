/*
 * Label and placeholder content for a payment form: a hint for the reference number field and the
 * text for its cancel and submit buttons.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object BusinessShopCreateLabels {
    val referenceNumberPlaceholder: @Composable () -> Unit = {
        Text("Enter transaction/reference number")
    }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Set in ExtraBold, one step heavier than Cancel's Bold.
     */
    val submitPaymentButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Submit Payment for Verification",
            fontWeight = FontWeight.ExtraBold
        )
    }
}
