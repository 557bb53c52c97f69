package com.dallevio.app.ui.core.forms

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
 * Unlike fieldVisibility, a key absent from the rendered fields yields false rather than null, so
 * unknown fields read as disabled.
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
 * The active form's actions replace the top-level actions entirely when one matches; the submit
 * type is matched ignoring case.
 */
fun ServerDrivenFormContract.renderSubmitActions(
    values: Map<String, String>,
): List<ServerDrivenFormAction> =
    (activeForm(values)?.actions ?: actions)
        .filter { action ->
            action.type.equals("submit", ignoreCase = true) &&
                conditionsMatch(action.visibleWhen, values)
        }
