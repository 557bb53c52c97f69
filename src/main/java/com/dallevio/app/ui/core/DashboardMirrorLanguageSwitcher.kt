package com.dallevio.app.ui.core

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** The Bangla/English toggle of the top bar, as on the login screen. */
@Composable
fun DashboardMirrorLanguageSwitcher(languageBangla: Boolean, onLanguageChange: (Boolean) -> Unit) {
    TextButton(onClick = { onLanguageChange(!languageBangla) }) {
        Text(text = if (languageBangla) "বাংলা | EN" else "EN | বাংলা", fontWeight = FontWeight.Bold)
    }
}
