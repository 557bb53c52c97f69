/*
 * Collects a mobile number, account type, password and confirmation and, on submit, passes them as
 * state holders to startRegistration in a coroutine. That function gets onOtpRequired to move on
 * to the OTP step, and it gets loading and error to end the request itself. Editing any field
 * clears the shown error. Choosing an account type updates the local choice and also reports it
 * through onAccountTypeClick.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.data.repository.AuthFlowRepository
import kotlinx.coroutines.launch

/** Registration: mobile, account type and password; the server answers with an OTP challenge. */
@Composable
fun RegisterScreen(
    repository: AuthFlowRepository,
    onOtpRequired: (OtpChallenge) -> Unit,
    onBackToLogin: () -> Unit,
    languageBangla: Boolean,
    onLanguageChange: (Boolean) -> Unit,
    defaultAccountType: String,
    onAccountTypeClick: (String) -> Unit,
) {
    val mobile = remember { mutableStateOf("") }
    // Seeded from defaultAccountType once; later changes to the parameter do not move the picker
    // because remember has no key.
    val accountType = remember { mutableStateOf(defaultAccountType) }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AuthFormLayout(
        title = if (languageBangla) "অ্যাকাউন্ট তৈরি করুন" else "Create Account",
        subtitle = if (languageBangla) "আপনার মোবাইল নম্বরে একটি OTP পাঠানো হবে" else "We will send an OTP to your mobile number",
        languageBangla = languageBangla,
        onLanguageChange = onLanguageChange,
        loading = loading.value,
        error = error.value,
    ) {
        // The picker is disabled while loading, so the account type cannot change under a running
        // request.
        AuthAccountTypePicker(accountType.value, languageBangla, !loading.value) {
            accountType.value = it
            onAccountTypeClick(it)
        }
        AuthTextField(mobile.value, { mobile.value = it; error.value = null }, if (languageBangla) "মোবাইল নম্বর" else "Mobile Number", !loading.value, digitsUpTo = 11)
        // The password and confirmation are passed on as entered; this screen does not compare
        // them.
        AuthTextField(password.value, { password.value = it; error.value = null }, if (languageBangla) "পাসওয়ার্ড" else "Password", !loading.value, password = true)
        AuthTextField(confirmPassword.value, { confirmPassword.value = it; error.value = null }, if (languageBangla) "পাসওয়ার্ড নিশ্চিত করুন" else "Confirm Password", !loading.value, password = true)
        AuthSubmitButton(if (languageBangla) "রেজিস্টার করুন" else "Register", loading.value) {
            // loading goes true before the launch, which locks every field, the picker and the
            // back button until startRegistration clears it.
            loading.value = true
            error.value = null
            // The argument order is loading then error here, unlike ForgotPasswordScreen, which
            // passes error then loading.
            scope.launch { startRegistration(repository, mobile, accountType, password, confirmPassword, onOtpRequired, loading, error) }
        }
        AuthBackButton(if (languageBangla) "লগইনে ফিরে যান" else "Back to Login", !loading.value, onBackToLogin)
    }
}
