/*
 * Renders a login form that collects a mobile number, password, account type and remember-me flag,
 * checks them locally, and passes them to the suspend onLogin callback. All form state lives in
 * remembered Compose state inside the composable, and the callbacks and language flag come from
 * the caller. Submitting sets loading, which disables every button, field and checkbox in the
 * form, then launches onLogin in the composition's coroutine scope. The returned Result is folded
 * into either a success or an error message shown at the bottom of the card. Most labels switch
 * between Bangla and English on languageBangla, and the toggle only reports the requested flag
 * through onLanguageChange, so the caller must feed the new value back in.
 */
package com.dallevio.app.ui.auth

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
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
import kotlinx.coroutines.launch

/**
 * Login UI. Credentials are submitted through [onLogin].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LoginScreen(
    onLogin: suspend (
        mobile: String,
        password: String,
        accountType: String,
        rememberMe: Boolean,
    ) -> Result<String>,
    onRegister: () -> Unit = {},
    onForgotPassword: () -> Unit = {},
    statusMessage: String? = null,
    languageBangla: Boolean = false,
    onLanguageChange: (Boolean) -> Unit = {},
) {
    // These are held with remember rather than rememberSaveable, so every field, including the
    // typed password, resets whenever the composable leaves composition or the activity is
    // recreated.
    var mobile by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Only "customer" or "business" is ever assigned here, and the raw string is passed unchanged
    // to onLogin as the account type.
    var accountType by remember { mutableStateOf("customer") }
    var rememberMe by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    // Set true just before onLogin is launched and back to false once it returns; every control
    // below reads it through enabled = !loading, so no second submit or edit can start
    // mid-request.
    var loading by remember { mutableStateOf(false) }
    // Error and success texts are stored separately and shown independently; edits to either text
    // field clear both.
    var error by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so a pending onLogin call is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Attached to the password field so that focusing it scrolls the column until the field is
    // visible above the keyboard.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val metrics = LocalMyShopResponsiveMetrics.current

    // The labels are rebuilt on every recomposition from languageBangla rather than from string
    // resources, so a new flag value from the caller switches the text at once. The login button
    // text and the image description still come from resources.
    val title = if (languageBangla) "আবার স্বাগতম" else "Welcome Back"
    val subtitle = if (languageBangla) "আপনার MyShop অ্যাকাউন্টে প্রবেশ করুন" else "Sign in to your MyShop account"
    val tagline = if (languageBangla) "আজ পরিচালনা করুন, আগামীকাল এগিয়ে যান" else "Manage Today, Grow Tomorrow"
    val accountTypeLabel = if (languageBangla) "অ্যাকাউন্টের ধরন" else "Account Type"
    val customerLabel = if (languageBangla) "কাস্টমার" else "Customer"
    val businessLabel = if (languageBangla) "ব্যবসা" else "Business"
    val mobileLabel = if (languageBangla) "মোবাইল নম্বর" else "Mobile Number"
    val passwordLabel = if (languageBangla) "পাসওয়ার্ড" else "Password"
    val rememberMeLabel = if (languageBangla) "আমাকে মনে রাখুন" else "Remember me"
    val forgotPasswordLabel = if (languageBangla) "পাসওয়ার্ড ভুলে গেছেন?" else "Forgot Password?"
    val noAccountLabel = if (languageBangla) "অ্যাকাউন্ট নেই?" else "Don't have an account?"
    val registerLabel = if (languageBangla) "রেজিস্টার করুন" else "Register"
    val showLabel = if (languageBangla) "দেখুন" else "Show"
    val hideLabel = if (languageBangla) "লুকান" else "Hide"
    // These validation messages are read only by the submit handler, which checks the mobile
    // number first and the password second.
    val mobileRequiredMessage = if (languageBangla) "মোবাইল নম্বর দিতে হবে।" else "Mobile number is required."
    val passwordRequiredMessage = if (languageBangla) "পাসওয়ার্ড দিতে হবে।" else "Password is required."
    val loginFailedMessage = if (languageBangla) "লগইন ব্যর্থ হয়েছে।" else "Login failed."


    // imePadding sits outside verticalScroll, so the keyboard inset shrinks the scroll viewport
    // instead of covering the content. The padding sits inside the scroll and scrolls with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(scrollState)
            .padding(
                horizontal = metrics.authOuterHorizontalPadding,
                vertical = 16f.myShopCompactDp(),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // offset only shifts where the row is drawn and does not change its measured size, so the
        // language toggle is pushed 28 dp down over the space below it without moving the logo.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = 28.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The click handler checks loading again on top of enabled, so no language change is
            // reported while a login is running.
            TextButton(
                onClick = { if (!loading) onLanguageChange(!languageBangla) },
                enabled = !loading,
            ) {
                // Whichever language is active is listed first in the toggle label.
                Text(
                    text = if (languageBangla) "বাংলা | EN" else "EN | বাংলা",
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.height(4.dp))
        Image(
            painter = painterResource(R.drawable.myshop_icon_foreground),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(72.dp),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "MyShop",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            text = tagline,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The status line appears only for a non-null value. An empty string still adds the 8 dp
        // spacer and an empty Text.
        if (statusMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = statusMessage,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(18.dp))

        // widthIn comes before fillMaxWidth, so the card fills the available width but never grows
        // past authCardMaxWidth.
        Card(
            modifier = Modifier
                .widthIn(max = metrics.authCardMaxWidth)
                .fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            Column(
                modifier = Modifier.padding(metrics.authCardContentPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(20.dp))

                Text(
                    text = accountTypeLabel,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10f.myShopCompactDp()),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The selected account type is drawn as a filled button, the other as an outlined one.
                    if (accountType == "customer") {
                        // Both branches use the same click actions and differ only in button
                        // style. Tapping the type that is already selected just clears the error.
                        Button(
                            onClick = { accountType = "customer"; error = null },
                            enabled = !loading,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text(text = customerLabel)
                        }
                        OutlinedButton(
                            onClick = { accountType = "business"; error = null },
                            enabled = !loading,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text(text = businessLabel)
                        }
                    } else {
                        OutlinedButton(
                            onClick = { accountType = "customer"; error = null },
                            enabled = !loading,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text(text = customerLabel)
                        }
                        Button(
                            onClick = { accountType = "business"; error = null },
                            enabled = !loading,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text(text = businessLabel)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = mobile,
                    onValueChange = { newValue ->
                        if (newValue.all { it in '0'..'9' } && newValue.length <= 11) {
                            mobile = newValue; error = null; successMessage = null
                        } else {
                            // A rejected edit leaves mobile unchanged and only sets the error. The
                            // message depends on whether any character falls outside ASCII 0 to 9.
                            // Pasting "01712a" gives the digits-only message, and typing a twelfth
                            // digit onto "01712345678" gives the 11-digit message. Shorter input
                            // such as "0171" is accepted, and clearing the field passes because
                            // all() is true for an empty string. Non-ASCII digits, such as Bangla
                            // numerals, count as non-digits here.
                            error = if (languageBangla) {
                                if (newValue.any { it !in '0'..'9' }) "মোবাইল নম্বরে শুধু সংখ্যা ব্যবহার করুন।" else "মোবাইল নম্বর ১১ সংখ্যার হতে হবে।"
                            } else {
                                if (newValue.any { it !in '0'..'9' }) "Mobile number must contain digits only." else "Mobile number must be 11 digits."
                            }
                        }
                    },
                    label = { Text(mobileLabel) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    enabled = !loading,
                )

                Spacer(Modifier.height(14.dp))
                // The password is stored exactly as typed, without trimming. Gaining focus
                // launches bringIntoView in the composition scope so the field moves clear of the
                // keyboard.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; error = null; successMessage = null },
                    label = { Text(passwordLabel) },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(bringIntoViewRequester)
                        .onFocusChanged { focusState -> if (focusState.isFocused) scope.launch { bringIntoViewRequester.bringIntoView() } },
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        TextButton(onClick = { showPassword = !showPassword }, enabled = !loading) {
                            // The show/hide button only flips showPassword, which swaps between no
                            // transformation and PasswordVisualTransformation. The stored text
                            // never changes.
                            Text(if (showPassword) hideLabel else showLabel)
                        }
                    },
                    enabled = !loading,
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // rememberMe is only passed along to onLogin. Nothing in this composable
                    // persists it.
                    Checkbox(
                        checked = rememberMe,
                        onCheckedChange = { rememberMe = it },
                        enabled = !loading,
                    )
                    Text(rememberMeLabel, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onForgotPassword, enabled = !loading) {
                        Text(forgotPasswordLabel, fontWeight = FontWeight.SemiBold)
                    }
                }

                Spacer(Modifier.height(8.dp))
                // The checks run in order and stop at the first failure. A blank mobile reports
                // mobileRequiredMessage before the password is looked at. A password of only
                // spaces counts as blank, but any other password is sent with its spaces kept.
                Button(
                    onClick = {
                        val trimmedMobile = mobile.trim()
                        when {
                            trimmedMobile.isBlank() -> error = mobileRequiredMessage
                            password.isBlank() -> error = passwordRequiredMessage
                            else -> {
                                // loading is set before the coroutine is launched, so the next
                                // recomposition disables the button before it can be tapped again.
                                // Clearing both messages also removes the result of the previous
                                // attempt.
                                loading = true
                                error = null
                                successMessage = null
                                scope.launch {
                                    val result = onLogin(trimmedMobile, password, accountType, rememberMe)
                                    // loading is reset before fold, so the result message and the
                                    // re-enabled controls appear in the same recomposition.
                                    loading = false
                                    // On success, the string from onLogin becomes the success
                                    // message. On failure, the exception's message is shown, or
                                    // loginFailedMessage if that message is null.
                                    result.fold(
                                        onSuccess = { successMessage = it },
                                        onFailure = { error = it.message ?: loginFailedMessage },
                                    )
                                }
                            }
                        }
                    },
                    enabled = !loading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    // While loading, a small spinner replaces the button text, and the fixed 54 dp
                    // height keeps the button the same size.
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.login_button), fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(noAccountLabel)
                    TextButton(onClick = onRegister, enabled = !loading) {
                        Text(registerLabel, fontWeight = FontWeight.Bold)
                    }
                }

                // Validation failures set error without clearing successMessage, so both texts can
                // be shown at once until the next edit of either field.
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The success text is whatever string onLogin returned. It is shown without the
                // error color and is cleared by edits to either field or by a new submit.
                successMessage?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
