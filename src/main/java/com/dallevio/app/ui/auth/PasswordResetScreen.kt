/*
 * Collects a new password and its confirmation and, on submit, passes both fields with resetToken
 * to submitPasswordReset in a coroutine. That function receives the error and loading states and
 * onPasswordReset, so it reports the outcome itself. This screen does not compare the two fields
 * itself; it passes them on unchanged.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dallevio.app.data.repository.AuthFlowRepository
import kotlinx.coroutines.launch

/** The new password, sent with the reset token the verified OTP gave. */
@Composable
fun PasswordResetScreen(
    repository: AuthFlowRepository,
    resetToken: String,
    onPasswordReset: () -> Unit,
    onBackToLogin: () -> Unit,
    languageBangla: Boolean,
    onLanguageChange: (Boolean) -> Unit,
) {
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AuthFormLayout(
        title = if (languageBangla) "নতুন পাসওয়ার্ড" else "New Password",
        subtitle = if (languageBangla) "আপনার অ্যাকাউন্টের জন্য নতুন পাসওয়ার্ড দিন" else "Choose a new password for your account",
        languageBangla = languageBangla,
        onLanguageChange = onLanguageChange,
        loading = loading.value,
        error = error.value,
    ) {
        // Each password field clears the shown error on edit, so a previous message disappears as
        // soon as the user corrects either field.
        AuthTextField(password.value, { password.value = it; error.value = null }, if (languageBangla) "নতুন পাসওয়ার্ড" else "New Password", !loading.value, password = true)
        AuthTextField(confirmPassword.value, { confirmPassword.value = it; error.value = null }, if (languageBangla) "পাসওয়ার্ড নিশ্চিত করুন" else "Confirm Password", !loading.value, password = true)
        AuthSubmitButton(if (languageBangla) "পাসওয়ার্ড রিসেট করুন" else "Reset Password", loading.value) {
            // Setting loading before the launch disables both fields and the back button for the
            // whole request.
            loading.value = true
            error.value = null
            scope.launch { submitPasswordReset(repository, resetToken, password, confirmPassword, onPasswordReset, error, loading) }
        }
        AuthBackButton(if (languageBangla) "ফিরে যান" else "Back", !loading.value, onBackToLogin)
    }
}
