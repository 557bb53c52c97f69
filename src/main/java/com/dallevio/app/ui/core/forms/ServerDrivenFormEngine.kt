package com.dallevio.app.ui.core.forms

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun parseServerDrivenPlanFeatures(array: JSONArray?): List<ServerDrivenPlanFeature> {
    if (array == null) return emptyList()

    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue

            val key = item.optString("key")
            val label = item.optString("label")

            // Entries with a blank key or label are dropped. The "Not included" default applies
            // only when "value" is absent.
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

private fun parseServerDrivenPlanBillingPrices(
    array: JSONArray?
): List<ServerDrivenPlanBillingPrice> {
    if (array == null) return emptyList()

    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue

            val code = item.optString("code")
            val label = item.optString("label")

            if (code.isNotBlank() && label.isNotBlank()) {
                add(
                    ServerDrivenPlanBillingPrice(
                        code = code,
                        label = label,
                        durationDays = item.optInt("duration_days"),
                        price = if (item.has("price") && !item.isNull("price")) {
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

private fun parseConditions(array: JSONArray?): List<ServerDrivenFormCondition> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val oneOfArr = obj.optJSONArray("one_of")
            val oneOf = buildList {
                if (oneOfArr != null) {
                    // optString turns non-string items into their string form, so 1 matches the
                    // value "1".
                    for (j in 0 until oneOfArr.length()) add(oneOfArr.optString(j))
                }
            }
            add(
                ServerDrivenFormCondition(
                    field = obj.optString("field"),
                    equals = if (obj.has("equals")) obj.optString("equals") else null,
                    notEquals = if (obj.has("not_equals")) obj.optString("not_equals") else null,
                    oneOf = oneOf,
                    truthy = if (obj.has("truthy") && !obj.isNull("truthy")) obj.optBoolean("truthy") else null,
                )
            )
        }
    }
}

fun JSONObject.toServerDrivenFormContract(): ServerDrivenFormContract {
    val fieldsArray = optJSONArray("fields") ?: JSONArray()
    val fields = buildList {
        for (index in 0 until fieldsArray.length()) {
            val item = fieldsArray.optJSONObject(index) ?: continue
            val optionsArray = item.optJSONArray("options") ?: JSONArray()
            val options = buildList {
                for (optionIndex in 0 until optionsArray.length()) {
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
                            billingPrices = parseServerDrivenPlanBillingPrices(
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
    // Forms and actions are parsed before the contract is built because the field fallback and the
    // submit label both read them.
    val forms = parseFormDefinitions(optJSONArray("forms"))
    val actions = parseActionArray(optJSONArray("actions"))
    // A contract that only sends "forms" still gets fields, taken from the first form regardless
    // of its conditions.
    val effectiveFields = if (fields.isNotEmpty()) {
        fields
    } else {
        forms.firstOrNull()?.fields ?: emptyList()
    }
    return ServerDrivenFormContract(
        id = optString("id"),
        version = optString("version").takeIf { it.isNotBlank() },
        title = optString("title"),
        submitLabel = optString("submit_label", "Submit").ifBlank { actions.firstOrNull()?.text ?: "Submit" },
        fields = effectiveFields,
        variants = buildList {
            val arr = optJSONArray("variants") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // The id is trimmed first, so a whitespace-only id is skipped.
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
                    actionTemplate = item.optString("action_template").ifBlank { item.optString("href_template") },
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
                    fields = parseFieldsFromObject(item.optJSONArray("fields")),
                    actions = parseActionArray(item.optJSONArray("actions")),
                )
            )
        }
    }
}

private fun parseFieldsFromObject(array: JSONArray?): List<ServerDrivenFormField> {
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
                            billingPrices = parseServerDrivenPlanBillingPrices(optionItem.optJSONArray("billing_options")),
                        ),
                    )
                }
            }
            // These fields use form-attribute keys ("id", "maxlength", "min", "max", "disabled"),
            // not the snake_case keys of the top-level fields.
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
                    visible = !item.optBoolean("disabled", false),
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

private fun conditionsMatch(
    conditions: List<ServerDrivenFormCondition>,
    values: Map<String, String>,
): Boolean {
    // Every condition must hold, so an empty list always matches. A field missing from values is
    // compared as "". Only the first set clause of a condition is tested: with both equals and
    // one_of given, one_of is ignored.
    return conditions.all { condition ->
        val current = values[condition.field].orEmpty()
        when {
            condition.equals != null -> current == condition.equals
            condition.notEquals != null -> current != condition.notEquals
            condition.oneOf.isNotEmpty() -> condition.oneOf.contains(current)
            condition.truthy != null -> {
                // Case-insensitive: blank, "false", "0" and "no" count as false, anything else as
                // true. For example "No" is false and "off" is true.
                val truthy = current.isNotBlank() && current.lowercase(Locale.ROOT) !in setOf("false", "0", "no")
                truthy == condition.truthy
            }
            else -> true
        }
    }
}

fun ServerDrivenFormContract.activeForm(values: Map<String, String>): ServerDrivenFormDefinition? {
    // The first form whose visibleWhen matches wins, and a form with no conditions always matches,
    // so the order of "forms" decides precedence.
    return forms.firstOrNull { form -> conditionsMatch(form.visibleWhen, values) }
}

fun ServerDrivenFormContract.formEnabled(values: Map<String, String>): Boolean {
    // With no active form the contract counts as enabled.
    return activeForm(values)?.let { conditionsMatch(it.enabledWhen, values) } ?: true
}

fun ServerDrivenFormContract.renderFields(values: Map<String, String>): List<ServerDrivenFormField> {
    // With no active form this falls back to the top-level fields.
    return activeForm(values)?.fields ?: fields
}
