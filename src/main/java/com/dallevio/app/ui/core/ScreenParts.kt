/*
 * Shared Compose building blocks that screens stack inside a ScreenColumn: a title with an
 * optional subtitle, label and value cards, muted, error and loading text, a back button and an
 * amount formatter. None of them keep state of their own, so callers pass in all text and
 * callbacks. LoadingText and BackButton read LanguagePreference.isBangla while composing rather
 * than taking a language parameter, so their wording follows that global setting.
 */
package com.dallevio.app.ui.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dallevio.app.data.local.LanguagePreference
import java.util.Locale

/** The column the screens lay their sections in. */
@Composable
fun ScreenColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Sections are spaced by myShopCompactDp(10f), and the caller's modifier supplies size,
    // scrolling and padding.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(myShopCompactDp(10f)), content = content)
}

@Composable
fun ScreenTitle(title: String, subtitle: String? = null) {
    Column {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
        // A null, empty or whitespace-only subtitle is left out entirely instead of leaving an
        // empty line.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun InfoCard(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Card, while the inner padding around the label and value
    // is fixed.
    Card(modifier = modifier) {
        Column(Modifier.padding(myShopCompactDp(12f))) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun EmptyText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun ErrorText(text: String) {
    // Uses the theme's error colour, whereas EmptyText uses onSurfaceVariant for neutral messages.
    Text(text, color = MaterialTheme.colorScheme.error)
}

@Composable
fun LoadingText() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        // The label goes through localizedUiText with the global Bangla flag, the same way
        // BackButton does.
        Text(localizedUiText(LanguagePreference.isBangla, "Loading..."))
    }
}

@Composable
fun BackButton(onBack: () -> Unit) {
    OutlinedButton(onClick = onBack) {
        Text(localizedUiText(LanguagePreference.isBangla, "Back"))
    }
}

/** An amount with two decimals, as the backend sends it. */
fun Double.money(): String = String.format(Locale.US, "%.2f", this)

/**
 * Keeps the (bangla, bn, en) argument order and passes the arguments unchanged to
 * localizedDashboardText.
 */
fun dashboardMirrorText(bangla: Boolean, bn: String, en: String): String = localizedDashboardText(bangla, bn, en)
