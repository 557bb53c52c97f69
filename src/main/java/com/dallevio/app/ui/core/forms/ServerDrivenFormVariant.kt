/*
 * Names a form variant by id, with an optional display label.
 */
package com.dallevio.app.ui.core.forms

data class ServerDrivenFormVariant(
    val id: String,
    val label: String? = null,
)
