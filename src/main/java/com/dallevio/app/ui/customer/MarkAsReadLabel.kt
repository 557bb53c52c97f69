/*
 * Renders the mark-as-read label as a Text composable, with localizedText choosing the Bangla or
 * the English string from the languageBangla flag.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private data class MarkAsReadLabel(
    private val languageBangla: Boolean,
) {
    @Composable
    operator fun invoke(button: RowScope) {
        Text(localizedText(languageBangla, "\u09aa\u09dc\u09be \u09b9\u09bf\u09b8\u09c7\u09ac\u09c7 \u099a\u09bf\u09b9\u09cd\u09a8\u09bf\u09a4 \u0995\u09b0\u09c1\u09a8", "Mark as read"))
    }
}
