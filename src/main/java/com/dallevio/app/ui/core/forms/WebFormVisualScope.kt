package com.dallevio.app.ui.core.forms

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Wraps server-driven form content in a default MaterialTheme.
 */
@Composable
fun WebFormVisualScope(content: @Composable () -> Unit) {
    // No arguments are passed, so colors, shapes and typography come from MaterialTheme's
    // parameter defaults.
    MaterialTheme {
        content()
    }
}
