package com.dallevio.app.ui.core.forms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp
import org.json.JSONObject

private fun buildSubmitPayload(
    values: SnapshotStateMap<String, String>,
    billingCodes: SnapshotStateMap<String, String>
): JSONObject {
    return JSONObject().apply {
        // Form values go in first, so a non-blank billing code put afterwards replaces any
        // "billing_code" entry the form carries; when the lookup is blank, that form entry is sent
        // unchanged.
        values.forEach { (key, value) -> put(key, value) }
        // The billing code is looked up by the selected plan and only sent when it is not blank.
        val planCode = values["plan_code"].orEmpty()
        billingCodes[planCode].orEmpty().takeIf { it.isNotBlank() }?.let { put("billing_code", it) }
    }
}

@Composable
private fun ColumnScope.cardBody(
    isEn: Boolean,
    text: String,
    paint: ServerDrivenWebStyle
) {
    Text(
        localizedUiText(isEn, text),
        modifier = Modifier.padding(myShopCompactDp(12f)),
        style = MaterialTheme.typography.bodySmall.copy(color = paint.muted)
    )
}

private fun SnapshotStateMap<String, String>.putSelectedOption(
    field: ServerDrivenFormField,
    option: ServerDrivenFormOption
) {
    // A field keeps a single value, so choosing an option replaces whatever was selected before
    // under that key.
    this[field.key] = option.value
}
