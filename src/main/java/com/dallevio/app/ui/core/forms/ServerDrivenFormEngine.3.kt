package com.dallevio.app.ui.core.forms

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.core.myShopCompactFontSize
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Draws a server-driven form: keeps the field values and the billing choice per plan, seeds them
 * from [initialValues], then shows the title, the notice, every visible field and the submit buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerDrivenNativeForm(
    contract: ServerDrivenFormContract,
    loading: Boolean,
    submitting: Boolean,
    error: String?,
    languageBangla: Boolean,
    visualTokens: Set<String> = emptySet(),
    initialValues: Map<String, String> = emptyMap(),
    onSubmit: (JSONObject) -> Unit,
    onActionSubmit: ((ServerDrivenFormAction, JSONObject) -> Unit)? = null
) {
    val contractId = contract.id
    // Field values live only as long as this contract id. A different id starts from an empty map,
    // while recomposing with the same id keeps what the user typed.
    val values = remember(contractId) { mutableStateMapOf<String, String>() }
    val selectedBillingByPlan = remember(contractId) { mutableStateMapOf<String, String>() }
    // This reruns whenever initialValues changes, even for the same contract. Clearing first makes
    // the map match initialValues exactly, so in-progress edits are dropped.
    LaunchedEffect(contractId, initialValues) {
        values.clear()
        values.putAll(initialValues)
        // Only the field keyed "plan_code" seeds billing choices. Each plan gets its first billing
        // option unless a non-blank choice is already stored, so a pick survives a reseed. A plan
        // with no billing options gets no entry.
        contract.fields.firstOrNull { it.key == "plan_code" }?.options?.forEach { plan ->
            if (selectedBillingByPlan[plan.value].isNullOrBlank()) {
                plan.billingOptions.firstOrNull()?.let { selectedBillingByPlan[plan.value] = it.code }
            }
        }
    }

    // The style is resolved once per contract and token set rather than on every recomposition.
    val style = remember(contractId, visualTokens) { ServerDrivenWebStyleResolver.fromTokens(visualTokens) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(style.spacing),
        horizontalAlignment = Alignment.Start
    ) {
        val isBn = languageBangla
        Text(
            text = localizedUiText(isBn, contract.title),
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.ExtraBold,
                color = style.text
            )
        )
        contract.notice?.takeIf { it.isNotBlank() }?.let { notice ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(style.radius),
                colors = CardDefaults.cardColors(containerColor = style.primarySoft),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp, style.border)
            ) {
                Text(
                    text = localizedUiText(isBn, notice),
                    modifier = Modifier.padding(11.dp),
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontWeight = FontWeight.Black,
                        color = style.primaryDeep
                    )
                )
            }
        }
        // These are recomputed on every recomposition from the state map, so any edit can change
        // the enabled state, field list and actions.
        val formEnabled = formEnabled(contract, values)
        val fields = renderFields(contract, values)
        val actions = renderSubmitActions(contract, values)

        // A field is drawn only if it is flagged visible and its visibleWhen conditions hold.
        // Hiding a field does not remove its entry from values.
        fields.filter { it.visible && conditionsMatch(it.visibleWhen, values) }.forEach { field ->
            val enabled = formEnabled && field.enabled && conditionsMatch(field.enabledWhen, values)
            // A key with no stored value shows as empty, so no option is selected.
            val value = values[field.key].orEmpty()

            when (field.type) {
                "checkbox" -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(style.radius),
                        colors = CardDefaults.cardColors(containerColor = style.surface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                        border = BorderStroke(1.dp, style.border)
                    ) {
                        checkboxCardContent(value, values, field, enabled, isBn)
                    }
                }
                "radio" -> {
                    // The plan picker gets full-width cards that also carry the per-plan billing
                    // choice. Every other radio field is laid out as chips.
                    if (field.key == "plan_code") {
                        val radioFontSize = myShopCompactFontSize(16f)
                        Text(
                            text = buildString { append(localizedUiText(isBn, field.label)); if (field.required) append(" *") },
                            style = MaterialTheme.typography.titleSmall.copy(color = WebFormColors.label, fontWeight = FontWeight.Bold, fontSize = radioFontSize)
                        )
                        field.options.forEach { option ->
                            val selected = value == option.value
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = enabled) {
                                        selectRadioOption(values, field, option)
                                    },
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(containerColor = if (selected) style.primarySoft else style.surface),
                                elevation = CardDefaults.cardElevation(defaultElevation = if (selected) 2.dp else 0.dp),
                                border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) style.primary else style.border)
                            ) {
                                radioOptionContent(option, style, selected, values, field, enabled, isBn, selectedBillingByPlan)
                            }
                        }
                    } else {
                        Text(
                            text = buildString { append(localizedUiText(isBn, field.label)); if (field.required) append(" *") },
                            style = MaterialTheme.typography.bodyMedium.copy(color = WebFormColors.label, fontWeight = FontWeight.Bold)
                        )
                        // Options go two per row, so five options give rows of 2, 2 and 1.
                        field.options.chunked(2).forEach { rowOptions ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)),
                                verticalAlignment = Alignment.Top
                            ) {
                                rowOptions.forEach { option ->
                                    val selected = value == option.value
                                    Card(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clickable(enabled = enabled) {
                                                selectChipOption(values, field, option)
                                            },
                                        shape = RoundedCornerShape(style.radius),
                                        colors = CardDefaults.cardColors(containerColor = if (selected) style.primarySoft else style.surface),
                                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                                        border = BorderStroke(1.dp, if (selected) style.primary else style.border)
                                    ) {
                                        chipOptionContent(style, selected, values, field, option, enabled, isBn)
                                    }
                                }
                                // A lone option in the last row keeps half the width, matching the
                                // chips above it.
                                if (rowOptions.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
                "select" -> {
                    // Open/closed state is kept per field key and contract, so two select fields
                    // never share it.
                    val expanded = remember(field.key, contractId) { mutableStateOf(false) }
                    ExposedDropdownMenuBox(
                        expanded = expanded.value,
                        onExpandedChange = { nextExpanded -> if (enabled) expanded.value = nextExpanded }
                    ) {
                        selectMenuContent(isBn, field, style, enabled, expanded, value, values)
                    }
                }
                else -> {
                    val focusRequester = remember(field.key, contractId) { BringIntoViewRequester() }
                    val isFieldFocused = remember(field.key, contractId) { mutableStateOf(false) }
                    // Scroll the focused field into view once the keyboard has had time to open.
                    LaunchedEffect(isFieldFocused.value) {
                        if (isFieldFocused.value) {
                            // Losing focus before the delay ends restarts this effect, which
                            // cancels the pending scroll.
                            delay(120)
                            focusRequester.bringIntoView()
                        }
                    }
                    OutlinedTextField(
                        value = value,
                        onValueChange = { fieldValueChanged(field, values, it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .bringIntoViewRequester(focusRequester)
                            .onFocusChanged { focusState -> focusChange(isFieldFocused, focusState) },
                        enabled = enabled,
                        label = { labelText(isBn, field) },
                        placeholder = field.placeholder.takeIf { it.isNotBlank() }?.let { hint -> { placeholderText(isBn, hint) } },
                        singleLine = field.type != "textarea",
                        minLines = if (field.type == "textarea") 4 else 1,
                        shape = RoundedCornerShape(style.radius),
                        colors = WebFormColors.outlinedTextFieldColors(style)
                    )
                }
            }
            // Help text is drawn under any field type once it is non-null, even if blank.
            field.helpText?.let { help ->
                Text(
                    text = localizedUiText(isBn, help),
                    style = MaterialTheme.typography.labelSmall.copy(color = WebFormColors.muted),
                    modifier = Modifier.padding(start = 2.dp)
                )
            }
        }

        // The error text sits below all fields and above the buttons.
        error?.let { message ->
            Text(
                text = localizedUiText(isBn, message),
                color = WebFormColors.error,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = FontWeight.SemiBold
                )
            )
        }

        // With no server actions, one default button submits the values together with the billing
        // choices.
        if (actions.isEmpty()) {
            Button(
                onClick = { submitForm(onSubmit, values, selectedBillingByPlan) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp),
                enabled = !loading && !submitting && formEnabled,
                shape = RoundedCornerShape(style.radius),
                colors = ButtonDefaults.buttonColors(
                    containerColor = style.primary,
                    contentColor = style.surface,
                    disabledContainerColor = style.border,
                    disabledContentColor = style.muted
                )
            ) { submitLabel(submitting, isBn, contract) }
        } else {
            actions.forEach { action ->
                val actionEnabled = !loading && !submitting && formEnabled && !action.disabled && conditionsMatch(action.enabledWhen, values)
                Button(
                    onClick = {
                        if (onActionSubmit != null) {
                            formJsonObject(values, selectedBillingByPlan) { payload -> onActionSubmit(action, payload) }
                        } else {
                            submitForm(onSubmit, values, selectedBillingByPlan)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp),
                    enabled = actionEnabled,
                    shape = RoundedCornerShape(style.radius),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = style.primary,
                        contentColor = style.surface,
                        disabledContainerColor = style.border,
                        disabledContentColor = style.muted
                    )
                ) { actionLabel(submitting, isBn, action, contract) }
            }
        }
    }
}
