/*
 * Turns a JSON form contract into typed form models and draws it as a native Compose form whose
 * submit buttons send the entered values back as JSON. toServerDrivenFormContract parses the
 * top-level fields, any nested form definitions, the actions and the variants. Condition lists are
 * checked against the current string values to pick the active form, to choose which fields and
 * buttons show, and to decide what is enabled. ServerDrivenNativeForm keeps two snapshot maps
 * keyed by the contract id: the field values, and a billing code per plan. Every tap or keystroke
 * writes into those maps, which recomposes the form, and submitting reads both maps into one
 * payload.
 */
package com.dallevio.app.ui.core.forms

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.localizedDigits
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.core.myShopCompactFontSize
import com.dallevio.app.ui.core.normalizeNumericInput
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads plan feature rows from an option's "features" array. A null array gives an empty list, and
 * entries that are not JSON objects are skipped.
 */
private fun parseServerDrivenPlanFeatures(array: JSONArray?): List<ServerDrivenPlanFeature> {
    if (array == null) return emptyList()

    return buildList {
        for (index in 0 until array.length()) {
            // optJSONObject returns null for an entry of any other type, so strings, numbers or
            // nested arrays in the list are passed over without failing the parse.
            val item = array.optJSONObject(index) ?: continue

            val key = item.optString("key")
            val label = item.optString("label")

            // A feature needs both a non-blank key and a non-blank label. An entry missing either
            // is dropped, so the list can be shorter than the JSON array.
            if (key.isNotBlank() && label.isNotBlank()) {
                add(
                    ServerDrivenPlanFeature(
                        key = key,
                        label = label,
                        description = item.optString("description"),
                        value = item.optString("value", "Not included"),
                        enabled = item.optBoolean("enabled", false)
                    )
                )
            }
        }
    }
}

/**
 * Reads one option's billing prices from "billing_options". The skip rules match the feature
 * parser, keyed on "code" and "label" instead of "key" and "label".
 */
private fun parseServerDrivenPlanBillingPrices(
    array: JSONArray?
): List<ServerDrivenPlanBillingPrice> {
    if (array == null) return emptyList()

    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue

            val code = item.optString("code")
            val label = item.optString("label")

            // durationDays falls back to 0 when "duration_days" is absent. The price card later
            // hides the validity line for any duration that is not above zero.
            if (code.isNotBlank() && label.isNotBlank()) {
                add(
                    ServerDrivenPlanBillingPrice(
                        code = code,
                        label = label,
                        durationDays = item.optInt("duration_days"),
                        price = if (item.has("price") && !item.isNull("price")) {
                            // The has/isNull check gives a null price both when the key is absent
                            // and when it holds JSON null, rather than a number. The card then
                            // draws the label with no price line.
                            item.optDouble("price")
                        } else {
                            null
                        }
                    )
                )
            }
        }
    }
}

/**
 * Reads one condition list, such as "visible_when" or "enabled_when". Unlike the plan parsers,
 * this keeps every object entry, even one with a blank "field" or no test keys at all, and such an
 * entry always passes in conditionsMatch.
 */
private fun parseConditions(array: JSONArray?): List<ServerDrivenFormCondition> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // "one_of" is optional. When it is absent the list stays empty, and conditionsMatch
            // then treats this clause as not set.
            val oneOfArr = item.optJSONArray("one_of")
            val oneOf = buildList {
                if (oneOfArr != null) {
                    // optString turns non-string entries into their text form, so ["1", 2] is read
                    // as "1" and "2" and is compared against the stored string values.
                    for (j in 0 until oneOfArr.length()) add(oneOfArr.optString(j))
                }
            }
            // Each test key becomes non-null only when it is present in the JSON. conditionsMatch
            // checks the first non-null test in the order equals, not_equals, one_of, truthy, so a
            // condition that sets several of them is judged by only one.
            add(
                ServerDrivenFormCondition(
                    field = item.optString("field"),
                    equals = if (item.has("equals")) item.optString("equals") else null,
                    notEquals = if (item.has("not_equals")) item.optString("not_equals") else null,
                    oneOf = oneOf,
                    truthy = if (item.has("truthy") && !item.isNull("truthy")) item.optBoolean("truthy") else null,
                )
            )
        }
    }
}

/**
 * Builds the contract from the top-level JSON. Top-level fields use the "max_length", "min_value",
 * "max_value", "help_text" and "visible" keys. Fields inside "forms" are read by parseFormFields,
 * which uses a different set of keys.
 */
fun JSONObject.toServerDrivenFormContract(): ServerDrivenFormContract {
    // A missing "fields" array is swapped for an empty one, so the loop below runs zero times
    // instead of needing a null branch.
    val fieldsArray = optJSONArray("fields") ?: JSONArray()
    val fields = buildList {
        for (index in 0 until fieldsArray.length()) {
            val item = fieldsArray.optJSONObject(index) ?: continue
            // Options follow the same empty-array rule. A field without "options" gets an empty
            // list, and radio and select fields then draw only their label.
            val optionsArray = item.optJSONArray("options") ?: JSONArray()
            val options = buildList {
                for (optionIndex in 0 until optionsArray.length()) {
                    // Each option may carry its own features and billing prices. Only the
                    // "plan_code" radio layout draws them; chip and select options show just the
                    // label, plus the price on chips.
                    val optionItem = optionsArray.optJSONObject(optionIndex) ?: continue
                    add(
                        ServerDrivenFormOption(
                            value = optionItem.optString("value"),
                            label = optionItem.optString("label"),
                            price = if (optionItem.has("price") && !optionItem.isNull("price")) {
                                optionItem.optDouble("price")
                            } else {
                                null
                            },
                            features = parseServerDrivenPlanFeatures(
                                optionItem.optJSONArray("features")
                            ),
                            billingOptions = parseServerDrivenPlanBillingPrices(
                                optionItem.optJSONArray("billing_options")
                            )
                        )
                    )
                }
            }
            add(
                ServerDrivenFormField(
                    key = item.optString("key"),
                    type = item.optString("type", "text"),
                    label = item.optString("label"),
                    required = item.optBoolean("required", false),
                    placeholder = item.optString("placeholder"),
                    maxLength = if (item.has("max_length")) item.optInt("max_length") else null,
                    minValue = if (item.has("min_value")) item.optDouble("min_value") else null,
                    maxValue = if (item.has("max_value")) item.optDouble("max_value") else null,
                    options = options,
                    visible = item.optBoolean("visible", true),
                    enabled = item.optBoolean("enabled", true),
                    helpText = item.optString("help_text").takeIf { it.isNotBlank() },
                    variant = item.optString("variant").takeIf { it.isNotBlank() },
                    stateKey = item.optString("state_key").takeIf { it.isNotBlank() },
                    visibleWhen = parseConditions(item.optJSONArray("visible_when")),
                    enabledWhen = parseConditions(item.optJSONArray("enabled_when")),
                )
            )
        }
    }
    // Nested form definitions and top-level actions are parsed before the contract is built,
    // because the fallbacks for the field list and the submit label depend on them.
    val forms = parseFormDefinitions(optJSONArray("forms"))
    val actions = parseActionArray(optJSONArray("actions"))
    // When the top-level field list is empty, the first nested form's fields take its place. The
    // plan_code billing seeding in ServerDrivenNativeForm looks only in this list.
    val effectiveFields = if (fields.isNotEmpty()) {
        fields
    } else {
        forms.firstOrNull()?.fields ?: emptyList()
    }
    return ServerDrivenFormContract(
        id = optString("id"),
        version = optString("version").takeIf { it.isNotBlank() },
        title = optString("title"),
        submitLabel = optString("submit_label").ifBlank { actions.firstOrNull()?.text ?: "Submit" },
        fields = effectiveFields,
        variants = buildList {
            val arr = optJSONArray("variants") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // Variant ids are trimmed before the blank check. An id of "  " is dropped, and "
                // a " is kept as "a".
                val id = item.optString("id").trim()
                if (id.isNotBlank()) {
                    add(
                        ServerDrivenFormVariant(
                            id = id,
                            label = item.optString("label").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        },
        forms = forms,
        actions = actions,
        notice = optString("notice").takeIf { it.isNotBlank() },
    )
}

/**
 * Reads an action list; the top-level "actions" and each form's "actions" both use this. Every
 * object entry becomes an action whether or not it has text or an id.
 */
private fun parseActionArray(array: JSONArray?): List<ServerDrivenFormAction> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            add(
                ServerDrivenFormAction(
                    id = item.optString("id").takeIf { it.isNotBlank() },
                    tag = item.optString("tag", "button"),
                    text = item.optString("text"),
                    type = item.optString("type"),
                    method = item.optString("method"),
                    endpoint = item.optString("action_template").ifBlank { item.optString("href_template") },
                    variant = item.optString("variant").takeIf { it.isNotBlank() },
                    stateKey = item.optString("state_key").takeIf { it.isNotBlank() },
                    visibleWhen = parseConditions(item.optJSONArray("visible_when")),
                    enabledWhen = parseConditions(item.optJSONArray("enabled_when")),
                    disabled = item.optBoolean("disabled", false),
                )
            )
        }
    }
}

/**
 * Reads each nested form definition: its own conditions, its fields and its actions, all from the
 * same entry object.
 */
private fun parseFormDefinitions(array: JSONArray?): List<ServerDrivenFormDefinition> {
    if (array == null) return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            add(
                ServerDrivenFormDefinition(
                    index = item.optInt("index", index),
                    method = item.optString("method", "get"),
                    actionTemplate = item.optString("action_template"),
                    variant = item.optString("variant").takeIf { it.isNotBlank() },
                    stateKey = item.optString("state_key").takeIf { it.isNotBlank() },
                    visibleWhen = parseConditions(item.optJSONArray("visible_when")),
                    enabledWhen = parseConditions(item.optJSONArray("enabled_when")),
                    fields = parseFormFields(item.optJSONArray("fields")),
                    actions = parseActionArray(item.optJSONArray("actions")),
                )
            )
        }
    }
}

/**
 * Reads the fields of a nested form. These use the keys "maxlength", "min", "max" and "disabled",
 * and "id" serves as a fallback key.
 */
private fun parseFormFields(array: JSONArray?): List<ServerDrivenFormField> {
    if (array == null) return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val optionsArray = item.optJSONArray("options") ?: JSONArray()
            val options = buildList {
                for (optionIndex in 0 until optionsArray.length()) {
                    val optionItem = optionsArray.optJSONObject(optionIndex) ?: continue
                    add(
                        ServerDrivenFormOption(
                            value = optionItem.optString("value"),
                            label = optionItem.optString("label"),
                            price = if (optionItem.has("price") && !optionItem.isNull("price")) optionItem.optDouble("price") else null,
                            features = parseServerDrivenPlanFeatures(optionItem.optJSONArray("features")),
                            billingOptions = parseServerDrivenPlanBillingPrices(optionItem.optJSONArray("billing_options")),
                        ),
                    )
                }
            }
            add(
                ServerDrivenFormField(
                    key = item.optString("key").ifBlank { item.optString("id") },
                    type = item.optString("type", "text"),
                    label = item.optString("label"),
                    required = item.optBoolean("required", false),
                    placeholder = item.optString("placeholder"),
                    maxLength = if (item.has("maxlength")) item.optInt("maxlength") else null,
                    minValue = item.optString("min").toDoubleOrNull(),
                    maxValue = item.optString("max").toDoubleOrNull(),
                    options = options,
                    visible = true,
                    enabled = !item.optBoolean("disabled", false),
                    helpText = null,
                    variant = item.optString("variant").takeIf { it.isNotBlank() },
                    stateKey = item.optString("state_key").takeIf { it.isNotBlank() },
                    visibleWhen = parseConditions(item.optJSONArray("visible_when")),
                    enabledWhen = parseConditions(item.optJSONArray("enabled_when")),
                ),
            )
        }
    }
}

/**
 * Evaluates a condition list against the current values. Every condition must pass, so an empty
 * list yields true, and a field missing from the map is compared as an empty string.
 */
private fun conditionsMatch(
    conditions: List<ServerDrivenFormCondition>,
    values: Map<String, String>,
): Boolean {
    return conditions.all { condition ->
        val current = values[condition.field].orEmpty()
        when {
            // Equality on the raw string is case-sensitive. A condition with equals "" also passes
            // when the field has never been set.
            condition.equals != null -> current == condition.equals
            condition.notEquals != null -> current != condition.notEquals
            condition.oneOf.isNotEmpty() -> condition.oneOf.contains(current)
            // Truthy means non-blank and not "false", "0" or "no" in any letter case. So "No" and
            // "" are falsy, while "yes" and "2" are truthy; the result must equal the wanted flag.
            condition.truthy != null -> {
                val truthy = current.isNotBlank() && current.lowercase(Locale.ROOT) !in setOf("false", "0", "no")
                truthy == condition.truthy
            }
            else -> true
        }
    }
}

/**
 * Picks the first nested form whose visible_when passes. A form with no conditions always passes
 * and so hides every form after it, and with no forms the result is null.
 */
fun ServerDrivenFormContract.activeForm(values: Map<String, String>): ServerDrivenFormDefinition? {
    return forms.firstOrNull { form -> conditionsMatch(form.visibleWhen, values) }
}

fun ServerDrivenFormContract.formEnabled(values: Map<String, String>): Boolean {
    // Without an active form the whole form counts as enabled. With one, its enabled_when list
    // decides, and an empty list again means enabled.
    return activeForm(values)?.let { conditionsMatch(it.enabledWhen, values) } ?: true
}

fun ServerDrivenFormContract.renderFields(values: Map<String, String>): List<ServerDrivenFormField> {
    // With an active form its fields are shown. Otherwise the contract's field list is used, which
    // may itself be the first form's fields when the top level had none.
    return activeForm(values)?.fields ?: fields
}

// ServerDrivenFormContract extension functions for field visibility, field enablement and the
// submit actions that apply to the current values.
fun ServerDrivenFormContract.fieldVisibility(
    key: String,
    values: Map<String, String>,
): Boolean? =
    renderFields(values)
        .firstOrNull { it.key == key }
        ?.let { field -> field.visible && conditionsMatch(field.visibleWhen, values) }

/**
 * Like fieldVisibility, but a key not found among the rendered fields gives false instead of null,
 * so callers cannot tell a missing field from a disabled one.
 */
fun ServerDrivenFormContract.fieldEnabled(
    key: String,
    values: Map<String, String>,
): Boolean =
    renderFields(values)
        .firstOrNull { it.key == key }
        ?.let { field -> field.enabled && conditionsMatch(field.enabledWhen, values) }
        ?: false

/**
 * An active form supplies its own action list even when that list is empty, so the top-level
 * actions are not used then. Only actions of type "submit", in any letter case, whose visible_when
 * passes are kept.
 */
fun ServerDrivenFormContract.renderSubmitActions(
    values: Map<String, String>,
): List<ServerDrivenFormAction> =
    (activeForm(values)?.actions ?: actions)
        .filter { action ->
            action.type.equals("submit", ignoreCase = true) &&
                conditionsMatch(action.visibleWhen, values)
        }

/**
 * Draws a server-driven form: keeps the field values and the billing choice per plan, seeds them
 * from [initialValues], then shows the title, the notice, every visible field and the submit buttons.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ServerDrivenNativeForm(
    contract: ServerDrivenFormContract,
    loading: Boolean,
    submitting: Boolean,
    error: String?,
    languageBangla: Boolean,
    styleTokens: Set<String> = emptySet(),
    initialValues: Map<String, String> = emptyMap(),
    onSubmit: (JSONObject) -> Unit,
    onAction: ((ServerDrivenFormAction, JSONObject) -> Unit)? = null
) {
    // Both state maps below are remembered against the contract id. A contract with a new id
    // starts from empty maps, while a new contract object with the same id keeps the typed values
    // and billing choices.
    val contractId = contract.id
    val values = remember(contractId) { mutableStateMapOf<String, String>() }
    val selectedBillingByPlan = remember(contractId) { mutableStateMapOf<String, String>() }
    // Runs after the first composition, so the first frame draws with empty values. It reruns
    // whenever the contract id or initialValues changes, and each rerun clears any edits before
    // copying initialValues back in.
    LaunchedEffect(contractId, initialValues) {
        values.clear()
        values.putAll(initialValues)
        // Gives each plan a default billing code, the first entry in its parsed billing list, and
        // leaves alone any plan that already has a non-blank choice. Only a field keyed
        // "plan_code" in the contract's field list is searched.
        contract.fields.firstOrNull { it.key == "plan_code" }?.options?.forEach { plan ->
            if (selectedBillingByPlan[plan.value].isNullOrBlank()) {
                // The default follows the parsed order, not the comparator order used to draw the
                // price cards, so the preselected card may not be the first one shown.
                plan.billingOptions.firstOrNull()?.let { selectedBillingByPlan[plan.value] = it.code }
            }
        }
    }

    // The resolved style is remembered against the contract id and the token set, so it is rebuilt
    // only when one of those changes.
    val style = remember(contractId, styleTokens) { ServerDrivenWebStyleResolver.fromTokens(styleTokens) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(style.spacing),
        horizontalAlignment = Alignment.Start
    ) {
        // This flag is passed into every localizedUiText and localizedDigits call below, so the
        // title, labels, options, prices and errors all switch language together.
        val isBn = languageBangla
        Text(
            text = localizedUiText(isBn, contract.title),
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.ExtraBold,
                color = style.text
            )
        )
        // The notice card is drawn only for non-blank text. The parser already turns blank notices
        // into null, so this check also covers a contract built some other way.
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
        // These three reads go through the snapshot map. Any change to values, such as picking an
        // option, recomposes this block and can switch the active form, its fields and its buttons
        // in the same pass.
        val formEnabled = contract.formEnabled(values)
        val fields = contract.renderFields(values)
        val actions = contract.renderSubmitActions(values)

        // A field is drawn only when its visible flag is set and its visible_when passes. It is
        // enabled only when the whole form, its own flag and its enabled_when all allow it.
        fields.filter { it.visible && conditionsMatch(it.visibleWhen, values) }.forEach { field ->
            val enabled = formEnabled && field.enabled && conditionsMatch(field.enabledWhen, values)
            val value = values[field.key].orEmpty()

            // Only "checkbox", "radio" and "select" get special widgets. Every other type,
            // including "tel", "number", "textarea" and any unknown type, falls through to the
            // text field branch.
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
                    // A radio field keyed "plan_code" is drawn as one full-width plan card per
                    // option, with billing prices and features. Every other radio field uses the
                    // two-column chip grid below.
                    if (field.key == "plan_code") {
                        val radioFontSize = myShopCompactFontSize(16f)
                        Text(
                            text = buildString { append(localizedUiText(isBn, field.label)); if (field.required) append(" *") },
                            style = MaterialTheme.typography.titleSmall.copy(color = WebFormColors.Label, fontWeight = FontWeight.Bold, fontSize = radioFontSize)
                        )
                        // The whole card and its inner radio button both call selectOption, so
                        // tapping anywhere on an enabled card selects that plan.
                        field.options.forEach { option ->
                            val selected = value == option.value
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = enabled) {
                                        selectOption(values, field, option)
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
                            style = MaterialTheme.typography.bodyMedium.copy(color = WebFormColors.Label, fontWeight = FontWeight.Bold)
                        )
                        // Options are split into rows of two. Five options give rows of 2, 2 and
                        // 1.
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
                                                selectOption(values, field, option)
                                            },
                                        shape = RoundedCornerShape(style.radius),
                                        colors = CardDefaults.cardColors(containerColor = if (selected) style.primarySoft else style.surface),
                                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                                        border = BorderStroke(1.dp, if (selected) style.primary else style.border)
                                    ) {
                                        chipOptionContent(style, selected, values, field, option, enabled, isBn)
                                    }
                                }
                                // A row with a single option gets an empty weighted spacer, so the
                                // lone chip keeps half the width instead of stretching across the
                                // row.
                                if (rowOptions.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
                "select" -> {
                    // The open/closed state of each dropdown is remembered per field key and
                    // contract id, so two select fields do not share one menu state.
                    val expanded = remember(field.key, contractId) { mutableStateOf(false) }
                    ExposedDropdownMenuBox(
                        expanded = expanded.value,
                        onExpandedChange = { nextExpanded -> if (enabled) expanded.value = nextExpanded }
                    ) {
                        selectMenuContent(isBn, field, style, enabled, expanded, value, values)
                    }
                }
                else -> {
                    // Each text field gets its own bring-into-view requester and focus flag,
                    // remembered per field key and contract id so they survive recomposition.
                    val bringIntoViewRequester = remember(field.key, contractId) { BringIntoViewRequester() }
                    val isFieldFocused = remember(field.key, contractId) { mutableStateOf(false) }
                    // Scroll the focused field into view once the keyboard has had time to open.
                    LaunchedEffect(isFieldFocused.value) {
                        if (isFieldFocused.value) {
                            // The effect is keyed on the focus flag. Losing focus within 120 ms
                            // cancels the pending call, so only a field that stays focused is
                            // scrolled into view.
                            delay(120)
                            bringIntoViewRequester.bringIntoView()
                        }
                    }
                    // Each keystroke passes through fieldValueChanged, which can change the text
                    // before storing it. The field then shows the stored value rather than the raw
                    // keystrokes.
                    OutlinedTextField(
                        value = value,
                        onValueChange = { fieldValueChanged(field, values, it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .bringIntoViewRequester(bringIntoViewRequester)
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
            // The help line sits directly under whatever widget the field used. Only top-level
            // fields can have help text, because form fields always get null.
            field.helpText?.let { help ->
                Text(
                    text = localizedUiText(isBn, help),
                    style = MaterialTheme.typography.labelSmall.copy(color = WebFormColors.Muted),
                    modifier = Modifier.padding(start = 2.dp)
                )
            }
        }

        // The error text comes from the caller and is drawn above the buttons whenever it is
        // non-null, even if it is blank.
        error?.let { message ->
            Text(
                text = localizedUiText(isBn, message),
                color = WebFormColors.Error,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = FontWeight.SemiBold
                )
            )
        }

        // With no visible submit actions a single default button is drawn with the contract's
        // submit label, and it always reports through onSubmit.
        if (actions.isEmpty()) {
            // The default button is disabled while loading, while submitting, or when the active
            // form's enabled_when fails.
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
                        dispatchSubmit(action, values, selectedBillingByPlan, onSubmit, onAction)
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

/**
 * Builds the submit JSON. Every stored value is sent as a string, so checkboxes arrive as "true"
 * or "false", and only the billing code of the chosen plan is added.
 */
private fun buildSubmitPayload(
    values: SnapshotStateMap<String, String>,
    billingCodes: SnapshotStateMap<String, String>
): JSONObject {
    return JSONObject().apply {
        values.forEach { (key, value) -> put(key, value) }
        // The billing code is looked up by the selected plan and only sent when it is not blank.
        val planCode = values["plan_code"].orEmpty()
        // The billing code is put after the field values, so it replaces any stored "billing_code"
        // value. For example, plan_code "pro" with billing code "12_months" stored under "pro"
        // adds billing_code "12_months", and codes kept for other plans are left out.
        billingCodes[planCode].orEmpty().takeIf { it.isNotBlank() }?.let { put("billing_code", it) }
    }
}

// Card content for one plan option: the radio choice with its title and price, the billing
// price cards in rows of two, and the feature rows.
@Composable
private fun ColumnScope.radioOptionContent(
    option: ServerDrivenFormOption,
    style: ServerDrivenWebStyle,
    selected: Boolean,
    selections: SnapshotStateMap<String, String>,
    field: ServerDrivenFormField,
    enabled: Boolean,
    bengali: Boolean,
    selectedPriceCodes: SnapshotStateMap<String, String>
) {
    // Lays out one plan card: a header row with the radio button, name and flat price, then the
    // billing price grid, then the feature rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(myShopCompactDp(14f)),
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(10f))
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = selected,
                onClick = { selectOption(selections, field, option) },
                enabled = enabled,
                colors = RadioButtonDefaults.colors(
                    selectedColor = style.primary
                )
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = myShopCompactDp(4f)),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = localizedUiText(bengali, option.label),
                    color = WebFormColors.Text,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = myShopCompactFontSize(18f),
                        fontWeight = FontWeight.Bold
                    )
                )
                // The flat option price is shown only when the plan has no billing prices;
                // otherwise the price cards carry the amounts.
                if (option.billingOptions.isEmpty()) {
                    option.price?.let { price ->
                        val formattedPrice = if (price % 1.0 == 0.0) {
                            price.toInt().toString()
                        } else {
                            String.format(Locale.US, "%.2f", price)
                        }
                        Text(
                            text = "৳ ${localizedDigits(bengali, formattedPrice)}",
                            color = WebFormColors.PrimaryDark,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = myShopCompactFontSize(15f),
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }
            }
        }
        if (option.billingOptions.isNotEmpty()) {
            // Billing prices are sorted first and then split into rows of two, so the order fixed
            // by ServerDrivenBillingPriceCodeComparator runs left to right, then top to bottom. Five
            // prices give rows of 2, 2 and 1.
            option.billingOptions.sortedWith(ServerDrivenBillingPriceCodeComparator()).chunked(2).forEach { priceRow ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)),
                    verticalAlignment = Alignment.Top
                ) {
                    priceRow.forEach { price ->
                        val priceSelected = selected && selectedPriceCodes[option.value] == price.code
                        // The four known codes get fixed English titles, which are then passed to
                        // localizedUiText, and any other code shows the server label.
                        val marketingTitle = when (price.code) {
                            "30_days" -> "30 Days"
                            "12_months" -> "12 Months"
                            "3_months" -> "3 Months"
                            "6_months" -> "6 Months"
                            else -> price.label
                        }
                        Card(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(enabled = enabled) {
                                    // One tap on a price card selects both the plan and that
                                    // billing code, so a price on an unselected plan can be chosen
                                    // directly.
                                    selectBillingPrice(
                                        selections = selections,
                                        field = field,
                                        option = option,
                                        selectedPriceCodes = selectedPriceCodes,
                                        price = price
                                    )
                                },
                            shape = RoundedCornerShape(11.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = if (priceSelected) style.primarySoft else style.surface
                            ),
                            elevation = CardDefaults.cardElevation(
                                defaultElevation = if (priceSelected) 1.dp else 0.dp
                            ),
                            border = BorderStroke(
                                if (priceSelected) 1.5.dp else 1.dp,
                                if (priceSelected) style.primary else style.border
                            )
                        ) {
                            ServerDrivenPriceCardContent(
                                label = localizedUiText(bengali, marketingTitle),
                                price = price,
                                bengali = bengali
                            )
                        }
                    }
                    // Same half-width rule as the chip grid: a lone price card in the last row
                    // gets an empty weighted spacer beside it.
                    if (priceRow.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        if (option.features.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // A divider is drawn before every feature except the first, so dividers appear
                // only between rows.
                option.features.forEachIndexed { featureIndex, feature ->
                    if (featureIndex > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = myShopCompactDp(5f)),
                            color = style.border.copy(alpha = 0.75f)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Label and value split the row 60/40, with the value right-aligned. Long
                        // labels wrap inside their share instead of pushing the value out.
                        Text(
                            text = localizedUiText(bengali, feature.label),
                            modifier = Modifier.weight(0.6f),
                            color = WebFormColors.Text,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = myShopCompactFontSize(14f),
                                fontWeight = FontWeight.Medium
                            )
                        )
                        Text(
                            text = localizedUiText(bengali, feature.value),
                            modifier = Modifier.weight(0.4f),
                            textAlign = TextAlign.End,
                            color = if (feature.enabled) Color(0xFF047857) else WebFormColors.Muted,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = myShopCompactFontSize(14f),
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fills one billing price card with a centered stack: title, formatted price and validity days,
 * each line drawn only when its data exists.
 */
@Composable
private fun ServerDrivenPriceCardContent(
    label: String,
    price: ServerDrivenPlanBillingPrice,
    bengali: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = myShopCompactDp(6f), vertical = myShopCompactDp(10f)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f))
    ) {
        Text(
            text = label,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            fontSize = myShopCompactFontSize(15f),
            color = WebFormColors.Text
        )
        // Same rule as the flat option price: 250.0 shows "250" and 250.75 shows "250.75", with
        // Locale.US fixing the separator and digits before localization. A null price draws only
        // the label.
        price.price?.let { amount ->
            val formattedPrice = if (amount % 1.0 == 0.0) {
                amount.toInt().toString()
            } else {
                String.format(Locale.US, "%.2f", amount)
            }
            Text(
                text = "৳ ${localizedDigits(bengali, formattedPrice)}",
                fontWeight = FontWeight.SemiBold,
                fontSize = myShopCompactFontSize(14f),
                color = WebFormColors.Text
            )
        }
        // A zero or negative duration hides this line.
        if (price.durationDays > 0) {
            Text(
                text = "${localizedUiText(bengali, "Valid:")} ${localizedDigits(bengali, price.durationDays.toString())} ${localizedUiText(bengali, "days")}",
                textAlign = TextAlign.Center,
                fontSize = myShopCompactFontSize(12f),
                fontWeight = FontWeight.Medium,
                color = WebFormColors.Text
            )
        }
    }
}

/**
 * Stores the plan under the field key and the billing code under the plan value. Each plan keeps
 * its own code, so switching plans and back restores the earlier price choice.
 */
private fun selectBillingPrice(
    selections: SnapshotStateMap<String, String>,
    field: ServerDrivenFormField,
    option: ServerDrivenFormOption,
    selectedPriceCodes: SnapshotStateMap<String, String>,
    price: ServerDrivenPlanBillingPrice
) {
    selections[field.key] = option.value
    selectedPriceCodes[option.value] = price.code
}

/**
 * Fills one chip in the two-column radio grid with a radio button, the option label and, if
 * present, its price.
 */
@Composable
private fun ColumnScope.chipOptionContent(
    style: ServerDrivenWebStyle,
    selected: Boolean,
    valueMap: SnapshotStateMap<String, String>,
    field: ServerDrivenFormField,
    option: ServerDrivenFormOption,
    enabled: Boolean,
    useBengali: Boolean
) {
    Row(modifier = Modifier.fillMaxWidth().padding(10f.myShopCompactDp()), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = { selectOption(valueMap, field, option) }, enabled = enabled, colors = RadioButtonDefaults.colors(selectedColor = style.primary))
        Column(modifier = Modifier.weight(1f).padding(start = 3.dp)) {
            Text(text = localizedUiText(useBengali, option.label), style = MaterialTheme.typography.bodyMedium.copy(color = WebFormColors.Text, fontWeight = FontWeight.SemiBold))
            // Non-whole chip prices use Double.toString rather than the two-decimal format of the
            // plan cards, so 99.5 shows as "99.5" here.
            option.price?.let { price ->
                Text(text = "৳ ${localizedDigits(useBengali, if ((price % 1.0) == 0.0) price.toInt().toString() else price.toString())}", style = MaterialTheme.typography.labelSmall.copy(color = WebFormColors.PrimaryDark, fontWeight = FontWeight.Bold))
            }
        }
    }
}

/**
 * Writes only the field value. The billing map is left as it is, and the payload picks the billing
 * code by whichever plan is stored at submit time.
 */
internal fun selectOption(
    values: SnapshotStateMap<String, String>,
    field: ServerDrivenFormField,
    option: ServerDrivenFormOption
) {
    values[field.key] = option.value
}

/**
 * Thin wrappers around the menu's state value, used by the dropdown content for reading and
 * closing the menu.
 */
private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

// Toggles the menu only while the field is enabled; the requested state is ignored.
internal fun toggleMenu(
    enabled: Boolean,
    state: MutableState<Boolean>,
    expanded: Boolean
) {
    if (!enabled) return
    // The menu state is flipped from its current value, so a closed menu opens and an open one
    // closes.
    setMenuExpanded(state, !isMenuExpanded(state))
}

/**
 * Draws the dropdown's read-only anchor field and its menu items inside the exposed dropdown box.
 * Choosing an item stores its value and closes the menu.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun ExposedDropdownMenuBoxScope.selectMenuContent(
    useBengali: Boolean,
    field: ServerDrivenFormField,
    style: ServerDrivenWebStyle,
    enabled: Boolean,
    expanded: MutableState<Boolean>,
    currentValue: String,
    values: SnapshotStateMap<String, String>
) {
    // The field shows the label of the option whose value matches the stored value. A stored value
    // that matches no option shows an empty field.
    val selectedLabel = field.options.firstOrNull { it.value == currentValue }?.label
    OutlinedTextField(
        value = localizedUiText(useBengali, selectedLabel ?: ""),
        onValueChange = {},
        readOnly = true,
        enabled = enabled,
        label = {
            Text(buildString {
                append(localizedUiText(useBengali, field.label))
                if (field.required) append(" *")
            })
        },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isMenuExpanded(expanded)) },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(),
        shape = RoundedCornerShape(style.radius),
        colors = WebFormColors.outlinedTextFieldColors(style)
    )

    // The menu opens and closes from the shared expanded state. Dismissing it, for example by
    // tapping outside, only closes it and leaves the value unchanged.
    DropdownMenu(
        expanded = isMenuExpanded(expanded),
        onDismissRequest = { setMenuExpanded(expanded, false) }
    ) {
        field.options.forEach { option ->
            DropdownMenuItem(
                text = { Text(localizedUiText(useBengali, option.label)) },
                onClick = {
                    selectOption(values, field, option)
                    setMenuExpanded(expanded, false)
                }
            )
        }
    }
}

/**
 * Draws the checkbox row inside its card. The checked state comes from the stored string, and any
 * value other than exactly "true", such as "TRUE" or "1", shows as unchecked.
 */
@Composable
private fun ColumnScope.checkboxCardContent(
    value: String?,
    values: SnapshotStateMap<String, String>,
    field: ServerDrivenFormField,
    enabled: Boolean,
    useBengali: Boolean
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
        // The change handler is remembered against the values map and the field, so the same
        // lambda instance is reused across recompositions.
        Checkbox(
            checked = checked,
            onCheckedChange = remember(values, field) {
                { newValue: Boolean -> setCheckboxValue(values, field, newValue) }
            },
            enabled = enabled
        )
        Text(
            text = "${localizedUiText(useBengali, field.label)}${if (field.required) " *" else ""}",
            style = MaterialTheme.typography.bodyMedium.copy(color = WebFormColors.Text),
            modifier = Modifier
                .weight(1f)
                .padding(start = 3.dp)
        )
    }
}

/**
 * Stores the box state as "true" or "false". After the box has been touched the key stays in the
 * map and is sent even when unchecked.
 */
private fun setCheckboxValue(
    values: SnapshotStateMap<String, String>,
    field: ServerDrivenFormField,
    newValue: Boolean
) {
    values[field.key] = newValue.toString()
}

/**
 * A named view of the boolean state. Reading or writing focused reads or writes the underlying
 * value.
 */
private var MutableState<Boolean>.focused: Boolean
    get() = value
    set(focused) {
        value = focused
    }

private fun focusChange(
    isFieldFocused: MutableState<Boolean>,
    focusState: FocusState
) {
    // Copies the field's focus into its flag. The LaunchedEffect keyed on that flag then starts or
    // cancels the scroll-into-view.
    isFieldFocused.focused = focusState.isFocused
}

/**
 * Cleans text input before storing it. The digit filter runs before the length cut, so a "tel"
 * field with maxLength 5 turns "017-1234" into "01712", and a "number" field turns "-3.5" into
 * "35".
 */
private fun fieldValueChanged(
    field: ServerDrivenFormField,
    values: SnapshotStateMap<String, String>,
    next: String
) {
    var sanitized = next
    if (field.type == "tel" || field.type == "number") {
        // Keep only ASCII digits after normalizing localized numerals.
        sanitized = normalizeNumericInput(next).filter { it in '0'..'9' }
    }
    // maxLength counts characters after the filtering above, so separators removed by the filter
    // do not use up the limit.
    field.maxLength?.let { sanitized = sanitized.take(it) }
    values[field.key] = sanitized
}

@Composable
private fun labelText(
    useBengali: Boolean,
    field: ServerDrivenFormField
) {
    // Required fields get " *" after the localized label, the same marker used by the radio,
    // select and checkbox labels.
    Text("${localizedUiText(useBengali, field.label)}${if (field.required) " *" else ""}")
}

@Composable
private fun placeholderText(useBengali: Boolean, text: String) {
    Text(localizedUiText(useBengali, text))
}

/**
 * Used only by the default button. It builds the payload from both maps and passes it to onSubmit.
 */
private fun submitForm(
    onSubmit: (JSONObject) -> Unit,
    values: SnapshotStateMap<String, String>,
    billingCodes: SnapshotStateMap<String, String>
) {
    onSubmit(buildSubmitPayload(values, billingCodes))
}

@Composable
private fun RowScope.submitLabel(
    saving: Boolean,
    useBengali: Boolean,
    contract: ServerDrivenFormContract
) {
    Text(
        text = if (saving) {
            // While saving, the button shows fixed text, Bengali or English, in place of the
            // contract's submit label.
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
    billingCodes: SnapshotStateMap<String, String>,
    onSubmit: (JSONObject) -> Unit,
    onActionSubmit: ((ServerDrivenFormAction, JSONObject) -> Unit)?
) {
    // The payload is built the same way as for the default button. When onAction is given it
    // receives both the action, with its endpoint and method, and the payload, and onSubmit is not
    // called.
    val payload = buildSubmitPayload(values, billingCodes)
    if (onActionSubmit != null) {
        onActionSubmit(action, payload)
    } else {
        onSubmit(payload)
    }
}

@Composable
private fun RowScope.actionLabel(
    saving: Boolean,
    useBengali: Boolean,
    action: ServerDrivenFormAction,
    contract: ServerDrivenFormContract
) {
    // While saving, every action button shows the same fixed text. Otherwise a blank action text
    // falls back to the contract's submit label, which can itself be an empty string.
    val loadingText = if (useBengali) "সংরক্ষণ হচ্ছে..." else "Saving..."
    val text = if (saving) {
        loadingText
    } else {
        localizedUiText(useBengali, action.text.ifBlank { contract.submitLabel })
    }
    Text(text = text, fontWeight = FontWeight.Bold)
}
