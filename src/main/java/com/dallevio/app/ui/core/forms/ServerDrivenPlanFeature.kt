/*
 * Holds one plan feature with its text, value and on/off flag.
 */
package com.dallevio.app.ui.core.forms

data class ServerDrivenPlanFeature(
    val key: String,
    val label: String,
    val description: String,
    val value: String,
    val enabled: Boolean,
)
