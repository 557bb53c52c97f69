package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.dallevio.app.ui.core.myShopCompactDp

/**
 * These colors are fixed rather than taken from MaterialTheme, so the text keeps the same colors
 * under a dark theme.
 */
private val WebSlate950 = Color(0xFF020617)
private val WebSlate500 = Color(0xFF64748B)

/**
 * Card content showing a payment method's name and, if present, its details.
 */
@Composable
private fun ColumnScope.PaymentMethodSummary(
    method: ShopPaymentMethod
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(myShopCompactDp(12f)),
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(4f)),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = method.name,
            style = MaterialTheme.typography.titleMedium.copy(
                color = WebSlate950, 
                fontWeight = FontWeight.ExtraBold
            )
        )
        // Without details only the name shows; an empty string still adds an empty Text line.
        method.details?.let { details ->
            Text(
                text = details,
                style = MaterialTheme.typography.bodySmall.copy(color = WebSlate500)
            )
        }
    }
}

/**
 * Payment reference text field — used in both Grid and LazyColumn layouts.
 */
@Composable
private fun ColumnScope.PaymentReferenceInput(
    isSimpleLabel: Boolean,
    requester: BringIntoViewRequester,
    referenceState: MutableState<String>,
    focusState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(myShopCompactDp(16f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)), horizontalAlignment = Alignment.Start) {
        // With isSimpleLabel the label drops the "Transaction ID" prefix; the placeholder stays
        // the same either way.
        val fieldLabel = if (isSimpleLabel) "Payment Reference" else "Transaction ID / Payment Reference"

        // The reference is capped at 255 characters.
        val referenceTextState = remember { { t: String -> setReferenceText(referenceState, t.take(255)) } }
        // Both callbacks are remembered without keys, so they keep the state objects passed on
        // first composition; a different MutableState passed later is not picked up.
        val referenceFocusState = remember { { f: FocusState -> setReferenceFocused(focusState, f.isFocused) } }
        
        // Disabled while submitting, so the reference cannot change mid-submit. The requester lets
        // callers scroll this field into view, and every focus change is written to focusState.
        OutlinedTextField(
            value = referenceText(referenceState),
            onValueChange = referenceTextState,
            modifier = Modifier.fillMaxWidth().bringIntoViewRequester(requester).onFocusChanged(referenceFocusState),
            enabled = !isSubmitting(submittingState),
            label = { Text(fieldLabel) },
            placeholder = { Text("TrxID") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true
        )
        Text(
            text = "Enter the exact transaction/reference number used for this payment.",
            style = MaterialTheme.typography.labelSmall.copy(color = WebSlate500)
        )
    }
}
