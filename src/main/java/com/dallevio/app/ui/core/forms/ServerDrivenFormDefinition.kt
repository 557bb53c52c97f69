/*
 * Describes one indexed form with its method, action template, optional variant and state key, its
 * own fields and actions, and visibleWhen and enabledWhen condition lists.
 */
package com.dallevio.app.ui.core.forms

data class ServerDrivenFormDefinition(
    val index: Int,
    val method: String = "get",
    val actionTemplate: String = "",
    val variant: String? = null,
    val stateKey: String? = null,
    val visibleWhen: List<ServerDrivenFormCondition> = emptyList(),
    val enabledWhen: List<ServerDrivenFormCondition> = emptyList(),
    val fields: List<ServerDrivenFormField> = emptyList(),
    val actions: List<ServerDrivenFormAction> = emptyList(),
)
