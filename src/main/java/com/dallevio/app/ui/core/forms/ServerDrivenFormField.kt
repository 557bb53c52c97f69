/*
 * Holds one field of a form described as data: its kind, label, limits, choices and show or enable
 * conditions.
 */
package com.dallevio.app.ui.core.forms

/**
 * Only key, type, label and required must be given; all other properties have defaults.
 */
data class ServerDrivenFormField(
    val key: String,
    val type: String,
    val label: String,
    val required: Boolean,
    val placeholder: String = "",
    val maxLength: Int? = null,
    val minValue: Double? = null,
    val maxValue: Double? = null,
    val options: List<ServerDrivenFormOption> = emptyList(),
    val visible: Boolean = true,
    val enabled: Boolean = true,
    val helpText: String? = null,
    val variant: String? = null,
    val stateKey: String? = null,
    val visibleWhen: List<ServerDrivenFormCondition> = emptyList(),
    val enabledWhen: List<ServerDrivenFormCondition> = emptyList(),
)
