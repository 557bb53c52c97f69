package com.dallevio.app.ui.core.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.core.normalizeNumericInput
import org.json.JSONObject

@Composable
private fun ColumnScope.formCheckboxRow(
    field: ServerDrivenFormField,
    values: SnapshotStateMap<String, String>,
    value: String?,
    useBengali: Boolean,
    enabled: Boolean
) {
    // Checkbox values are stored as the strings "true" / "false".
    val checked = value == "true"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = myShopCompactDp(8f), vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = remember(values, field) {
                { newValue: Boolean -> setCheckboxValue(values, field, newValue) }
            },
            enabled = enabled
        )
        Text(
            text = "${localizedUiText(useBengali, field.label)}${if (field.required) " *" else ""}",
            style = MaterialTheme.typography.bodyMedium.copy(color = WebFormColors.text),
            modifier = Modifier
                .weight(1f)
                .padding(start = 3.dp)
        )
    }
}

private fun setCheckboxValue(
    values: SnapshotStateMap<String, String>,
    field: ServerDrivenFormField,
    newValue: Boolean
) {
    // Booleans are written as "true"/"false" to match the check that computes checked.
    values[field.key] = newValue.toString()
}

private var MutableState<Boolean>.focused: Boolean
    get() = value
    set(focused) {
        value = focused
    }

private fun onFieldFocusChanged(
    focusState: MutableState<Boolean>,
    focus: FocusState
) {
    focusState.focused = focus.isFocused
}

private fun onFieldValueChange(
    field: ServerDrivenFormField,
    values: SnapshotStateMap<String, String>,
    next: String
) {
    var sanitized = next
    // Only "tel" and "number" fields are filtered. Other types keep their text as typed, subject
    // only to maxLength.
    if (field.type == "tel" || field.type == "number") {
        // Keep only ASCII digits after normalizing localized numerals.
        sanitized = normalizeNumericInput(next).filter { it in '0'..'9' }
    }
    // The length limit runs after digit filtering, so it counts kept digits only. For example,
    // "12-34" with maxLength 3 becomes "123". A null maxLength leaves the text at any length.
    field.maxLength?.let { sanitized = sanitized.take(it) }
    values[field.key] = sanitized
}

@Composable
private fun fieldLabelText(
    field: ServerDrivenFormField,
    useBengali: Boolean
) {
    Text("${localizedUiText(useBengali, field.label)}${if (field.required) " *" else ""}")
}

@Composable
private fun plainLabelText(text: String, useBengali: Boolean) {
    Text(localizedUiText(useBengali, text))
}

private fun submitWithPayload(
    values: SnapshotStateMap<String, String>,
    hiddenValues: SnapshotStateMap<String, String>,
    onSubmit: (JSONObject) -> Unit
) {
    onSubmit(buildSubmitPayload(values, hiddenValues))
}

@Composable
private fun RowScope.submitButtonLabel(
    saving: Boolean,
    useBengali: Boolean,
    contract: ServerDrivenFormContract
) {
    Text(
        text = if (saving) {
            if (useBengali) "সংরক্ষণ হচ্ছে..." else "Saving..."
        } else {
            localizedUiText(useBengali, contract.submitLabel)
        },
        fontWeight = FontWeight.Bold
    )
}

private fun dispatchSubmit(
    action: ServerDrivenFormAction,
    values: SnapshotStateMap<String, String>,
    hiddenValues: SnapshotStateMap<String, String>,
    onSubmit: (JSONObject) -> Unit,
    onActionSubmit: ((ServerDrivenFormAction, JSONObject) -> Unit)?
) {
    // The payload is built once before branching, so both callbacks see identical content.
    val payload = buildSubmitPayload(values, hiddenValues)
    // A non-null onActionSubmit takes precedence and receives the action. Otherwise the action is
    // dropped and onSubmit gets the same payload.
    if (onActionSubmit != null) {
        onActionSubmit(action, payload)
    } else {
        onSubmit(payload)
    }
}

@Composable
private fun RowScope.actionButtonLabel(
    saving: Boolean,
    useBengali: Boolean,
    action: ServerDrivenFormAction,
    contract: ServerDrivenFormContract
) {
    val loadingText = if (useBengali) "সংরক্ষণ হচ্ছে..." else "Saving..."
    // While saving, every action button shows the same loading text whatever its own label.
    val text = if (saving) {
        loadingText
    } else {
        // A blank action text falls back to the form's submitLabel, so the button never shows
        // empty.
        localizedUiText(useBengali, action.text.ifBlank { contract.submitLabel })
    }
    Text(text = text, fontWeight = FontWeight.Bold)
}
