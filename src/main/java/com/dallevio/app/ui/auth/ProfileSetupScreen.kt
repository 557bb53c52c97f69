/*
 * Collects a name and an address for a new account and, on submit, passes them with the session
 * token to submitProfileSetup, which calls onProfileCompleted or writes the error. The account
 * type only changes the subtitle wording. The screen offers no back button, so leaving depends on
 * that submission succeeding.
 */
package com.dallevio.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dallevio.app.data.repository.AuthFlowRepository
import kotlinx.coroutines.launch

/** The name and address a new account completes before it enters the app; onProfileCompleted gets the saved name. */
@Composable
fun ProfileSetupScreen(
    repository: AuthFlowRepository,
    token: String,
    accountType: String,
    onProfileCompleted: (String) -> Unit,
    languageBangla: Boolean,
    onLanguageChange: (Boolean) -> Unit,
) {
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Only the exact string "business" selects the business-owner wording; any other value, a
    // different letter case included, gets the personal wording.
    val business = accountType == "business"

    AuthFormLayout(
        title = if (languageBangla) "প্রোফাইল সম্পূর্ণ করুন" else "Complete Your Profile",
        subtitle = when {
            languageBangla -> if (business) "ব্যবসার মালিকের তথ্য দিন" else "আপনার তথ্য দিন"
            else -> if (business) "Tell us about the business owner" else "Tell us about yourself"
        },
        languageBangla = languageBangla,
        onLanguageChange = onLanguageChange,
        loading = loading.value,
        error = error.value,
    ) {
        AuthTextField(name.value, { name.value = it; error.value = null }, if (languageBangla) "নাম" else "Name", !loading.value)
        AuthTextField(address.value, { address.value = it; error.value = null }, if (languageBangla) "ঠিকানা" else "Address", !loading.value)
        AuthSubmitButton(if (languageBangla) "সংরক্ষণ করুন" else "Save", loading.value) {
            // loading goes true first to disable both fields while the request runs.
            loading.value = true
            error.value = null
            // The argument order here is loading then error, unlike the error-then-loading order
            // the other auth screens pass.
            scope.launch { submitProfileSetup(repository, token, name, address, onProfileCompleted, loading, error) }
        }
    }
}
