/*
 * Shared Compose pieces for the guest sign-in forms. AuthFormLayout draws a scrolling page with a
 * language toggle, a logo, the title and a card; the caller's content goes into the card's column,
 * with an optional error line after it. The other composables are the parts placed in that
 * content: an account-type pair, a text field that can accept digits only, a full-width submit
 * button that shows a spinner while loading, and a text back button. Padding and card width come
 * from LocalMyShopResponsiveMetrics, so they follow the responsive root.
 */
package com.dallevio.app.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dallevio.app.R
import com.dallevio.app.ui.core.LocalMyShopResponsiveMetrics
import com.dallevio.app.ui.core.myShopCompactDp

/** The frame the guest forms share with LoginScreen: language switch, logo, and a card holding the form. */
@Composable
internal fun AuthFormLayout(
    title: String,
    subtitle: String,
    languageBangla: Boolean,
    onLanguageChange: (Boolean) -> Unit,
    loading: Boolean,
    error: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer padding, the card's maximum width and its inner padding below all come from this
    // composition local.
    val metrics = LocalMyShopResponsiveMetrics.current
    // imePadding comes before verticalScroll, so the scroll viewport shrinks when the keyboard
    // opens and lower fields can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = metrics.authOuterHorizontalPadding, vertical = 16f.myShopCompactDp()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Both enabled = !loading and the check inside onClick stop the language from flipping
            // while a request runs; the callback gets the opposite of the current value.
            TextButton(onClick = { if (!loading) onLanguageChange(!languageBangla) }, enabled = !loading) {
                Text(text = if (languageBangla) "বাংলা | EN" else "EN | বাংলা", fontWeight = FontWeight.Bold)
            }
        }
        Image(
            painter = painterResource(R.drawable.myshop_icon_foreground),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(72.dp),
        )
        Spacer(Modifier.height(10.dp))
        Text(text = "MyShop", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(18.dp))
        // widthIn caps the card at authCardMaxWidth on wide screens, and fillMaxWidth takes the
        // full width up to that cap.
        Card(
            modifier = Modifier.widthIn(max = metrics.authCardMaxWidth).fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(modifier = Modifier.padding(metrics.authCardContentPadding)) {
                Text(text = title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(text = subtitle, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                // The caller's content runs in this Column's scope, so its fields stack between
                // the subtitle and the error text.
                content()
                // A null error adds neither the spacer nor the text.
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Customer or Business, drawn like LoginScreen's pair: the selected one filled. */
@Composable
internal fun AuthAccountTypePicker(accountType: String, languageBangla: Boolean, enabled: Boolean, onSelect: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10f.myShopCompactDp())) {
        // The first value of each pair is what onSelect receives and what accountType is compared
        // with; only the exact strings customer and business match, so any other accountType
        // leaves both buttons outlined.
        listOf(
            "customer" to if (languageBangla) "কাস্টমার" else "Customer",
            "business" to if (languageBangla) "ব্যবসা" else "Business",
        ).forEach { (type, label) ->
            val shape = RoundedCornerShape(14.dp)
            if (type == accountType) {
                Button(onClick = { onSelect(type) }, enabled = enabled, modifier = Modifier.weight(1f), shape = shape) { Text(label) }
            } else {
                OutlinedButton(onClick = { onSelect(type) }, enabled = enabled, modifier = Modifier.weight(1f), shape = shape) { Text(label) }
            }
        }
    }
    // The spacer follows the row, so the picker brings its own gap before the next field.
    Spacer(Modifier.height(12.dp))
}

/** A form field; digitsUpTo keeps only digits, at most that many, as LoginScreen does for the mobile. */
@Composable
internal fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    password: Boolean = false,
    digitsUpTo: Int? = null,
) {
    // A change is passed on only if digitsUpTo is null, or if the whole new text is ASCII digits
    // no longer than digitsUpTo. Otherwise the change is dropped and the field keeps the value it
    // was given. With digitsUpTo = 11, typing a twelfth digit or any letter does nothing.
    OutlinedTextField(
        value = value,
        onValueChange = { newValue ->
            if (digitsUpTo == null || (newValue.all { it in '0'..'9' } && newValue.length <= digitsUpTo)) onValueChange(newValue)
        },
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                // password is checked first, so a password field that also sets digitsUpTo gets
                // the password keyboard but is still filtered to digits.
                password -> KeyboardType.Password
                digitsUpTo != null -> KeyboardType.Number
                else -> KeyboardType.Text
            },
        ),
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(12.dp))
}

@Composable
internal fun AuthSubmitButton(text: String, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(16.dp),
    ) {
        // While loading, the spinner replaces the label and the button is disabled, so a second
        // tap cannot submit again.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun AuthBackButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The caller passes enabled; unlike AuthSubmitButton, this button takes no loading flag.
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}
