/*
 * One server-defined form action, such as a button, with its request method and endpoint and the
 * conditions that control whether it is shown and enabled.
 */
package com.dallevio.app.ui.core.forms

data class ServerDrivenFormAction(
    val id: String? = null,
    val tag: String = "button",
    val text: String = "",
    val type: String = "",
    val method: String = "",
    val endpoint: String = "",
    val variant: String? = null,
    val stateKey: String? = null,
    val visibleWhen: List<ServerDrivenFormCondition> = emptyList(),
    val enabledWhen: List<ServerDrivenFormCondition> = emptyList(),
    val disabled: Boolean = false
)
