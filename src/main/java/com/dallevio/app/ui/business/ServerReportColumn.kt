/*
 * Describes one report column by its key, display label and type string.
 */
package com.dallevio.app.ui.business

data class ServerReportColumn(
    val key: String,
    val label: String,
    val type: String
)
