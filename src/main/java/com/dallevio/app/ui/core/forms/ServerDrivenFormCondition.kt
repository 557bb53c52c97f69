/*
 * Describes one test on a named field by equality, inequality, allowed values or truthiness.
 */
package com.dallevio.app.ui.core.forms

data class ServerDrivenFormCondition(
    val field: String,
    val equals: String? = null,
    val notEquals: String? = null,
    val oneOf: List<String> = emptyList(),
    val truthy: Boolean? = null,
)
