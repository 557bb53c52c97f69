/*
 * Groups a form's id, optional version, title, submit label and top-level fields with optional
 * variants, nested form definitions, actions and notice; the list members default to empty.
 */
package com.dallevio.app.ui.core.forms

data class ServerDrivenFormContract(
    val id: String,
    val version: String?,
    val title: String,
    val submitLabel: String,
    val fields: List<ServerDrivenFormField>,
    val variants: List<ServerDrivenFormVariant> = emptyList(),
    val forms: List<ServerDrivenFormDefinition> = emptyList(),
    val actions: List<ServerDrivenFormAction> = emptyList(),
    val notice: String? = null,
)
