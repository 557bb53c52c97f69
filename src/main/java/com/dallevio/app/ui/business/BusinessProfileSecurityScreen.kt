/*
 * Lets a business user edit the owner name and address, change the password, switch the UI
 * language and log out. When the composable starts, and again whenever the token changes, it loads
 * the profile through the `load` helper, which fills the form through setter lambdas. Each save
 * posts to its endpoint on the IO dispatcher and then writes the result back into the shared
 * `error` or `success` state. Every label is picked by the `label` helper from the
 * `languageBangla` flag, which the caller owns and changes through `onLanguageChange`.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.core.forms.WebFormVisualScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun BusinessProfileSecurityScreen(
    client: MyShopApiClient,
    token: String,
    languageBangla: Boolean,
    onLanguageChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit
) {
    // Starts as true so the loading placeholder shows, rather than empty fields, before the first
    // fetch finishes.
    var loading by remember { mutableStateOf(true) }
    var profileSaving by remember { mutableStateOf(false) }
    var passwordSaving by remember { mutableStateOf(false) }
    // `error` and `success` are shared by the load, profile and password actions, so one banner
    // shows the latest outcome. Each save clears both before its request starts.
    var error by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on the token, so a new token restarts the fetch and cancels any fetch still running.
    // The setter lambdas let the non-composable `load` write this composable's state.
    LaunchedEffect(token) { load(client, token, { loading = it }, { name = it }, { address = it }, { mobile = it }, { error = it }) }

    WebFormVisualScope { ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
        ScreenTitle(label(languageBangla, "প্রোফাইল ও সিকিউরিটি", "Profile & Security"), label(languageBangla, "আপনার Business account তথ্য ও নিরাপত্তা পরিচালনা করুন।", "Manage your business account information and security."))
        error?.let { ErrorText(it) }
        success?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Once loading ends, the cards appear even after a failed load. In that case the fields
        // stay empty and the load error shows above them.
        if (loading) LoadingText() else {
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(myShopCompactDp(14f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
                // An edit that would make the text longer than 255 characters is dropped whole,
                // not cut down. For example, a paste that gives 256 characters leaves the previous
                // name unchanged. The address field below does the same at 1000.
                OutlinedTextField(name, { if (it.length <= 255) name = it }, Modifier.fillMaxWidth(), label = { Text(label(languageBangla, "নাম", "Name")) })
                OutlinedTextField(address, { if (it.length <= 1000) address = it }, Modifier.fillMaxWidth(), label = { Text(label(languageBangla, "ঠিকানা", "Address")) })
                // Read-only: the field is disabled and its change handler does nothing, so the
                // mobile value only ever comes from the load.
                OutlinedTextField(mobile, {}, Modifier.fillMaxWidth(), enabled = false, label = { Text(label(languageBangla, "মোবাইল", "Mobile")) })
                Button({
                    // The check uses `isBlank`, so a name made only of spaces is rejected. The
                    // values themselves are sent untrimmed.
                    if (name.isBlank() || address.isBlank()) error = label(languageBangla, "নাম ও ঠিকানা প্রয়োজন।", "Name and address are required.") else {
                        profileSaving = true; error = null; success = null; scope.launch {
                            // The request runs on the IO dispatcher. The state writes after it
                            // happen back in the composition's coroutine scope, which is cancelled
                            // if the screen leaves composition.
                            val r = withContext(Dispatchers.IO) { client.post(token, "/api/v1/business/profile", JSONObject().put("business_owner_name", name).put("business_owner_address", address)) }
                            // Any status from 200 to 299 counts as success. For any other status,
                            // the server's `message` is shown if it is non-blank. `optString`
                            // returns an empty string when the key is missing, so a 422 with no
                            // message shows "HTTP 422".
                            r.onSuccess { response -> if (response.statusCode in 200..299) success = label(languageBangla, "প্রোফাইল আপডেট হয়েছে।", "Profile updated successfully.") else error = response.json()?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP ${response.statusCode}" }
                            r.onFailure { error = it.message ?: "Could not update profile." }
                            // Cleared after both the success and failure branches, which
                            // re-enables the button. Disabling the button while saving prevents a
                            // second overlapping submit.
                            profileSaving = false
                        }
                    }
                }, Modifier.fillMaxWidth(), enabled = !profileSaving) { Text(if (profileSaving) label(languageBangla, "সংরক্ষণ হচ্ছে...", "Saving...") else label(languageBangla, "প্রোফাইল সংরক্ষণ", "Save Profile")) }
            } }
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(myShopCompactDp(14f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
                Text(label(languageBangla, "Password নিরাপত্তা", "Password Security"), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(currentPassword, { currentPassword = it }, Modifier.fillMaxWidth(), label = { Text(label(languageBangla, "বর্তমান Password", "Current Password")) }, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(newPassword, { newPassword = it }, Modifier.fillMaxWidth(), label = { Text(label(languageBangla, "নতুন Password", "New Password")) }, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(confirmPassword, { confirmPassword = it }, Modifier.fillMaxWidth(), label = { Text(label(languageBangla, "Password পুনরায় লিখুন", "Confirm Password")) }, visualTransformation = PasswordVisualTransformation())
                Button({
                    // Blank or mismatched fields are rejected before any request. For example, a
                    // new password "abc" with a confirmation "abd" fails the exact-match check and
                    // shows the validation error.
                    if (currentPassword.isBlank() || newPassword.isBlank() || newPassword != confirmPassword) error = label(languageBangla, "Password তথ্য সঠিকভাবে পূরণ করুন।", "Please complete the password fields correctly.") else {
                        passwordSaving = true; error = null; success = null; scope.launch {
                            // The confirmation is sent along with the new password even though it
                            // has already matched here.
                            val payload = JSONObject().put("current_password", currentPassword).put("password", newPassword).put("password_confirmation", confirmPassword)
                            val r = withContext(Dispatchers.IO) { client.post(token, "/api/v1/business/password", payload) }
                            // The three password fields are cleared only on a 2xx response. After
                            // an error the typed values stay, so the user can correct them.
                            r.onSuccess { response -> if (response.statusCode in 200..299) { currentPassword = ""; newPassword = ""; confirmPassword = ""; success = label(languageBangla, "Password পরিবর্তন হয়েছে।", "Password updated successfully.") } else error = response.json()?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP ${response.statusCode}" }
                            r.onFailure { error = it.message ?: "Could not update password." }
                            // Cleared after either outcome. While saving, the button is disabled
                            // and shows "..." in both languages.
                            passwordSaving = false
                        }
                    }
                }, Modifier.fillMaxWidth(), enabled = !passwordSaving) { Text(if (passwordSaving) "..." else label(languageBangla, "Password পরিবর্তন", "Change Password")) }
            } }
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(myShopCompactDp(14f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
                Text(label(languageBangla, "ভাষা", "Language"), style = MaterialTheme.typography.titleMedium)
                // The screen does not store the language itself. It asks the caller to flip the
                // flag, and the button shows the name of the language it switches to.
                OutlinedButton(onClick = { onLanguageChange(!languageBangla) }, modifier = Modifier.fillMaxWidth()) { Text(if (languageBangla) "English" else "বাংলা") }
            } }
            Spacer(Modifier.padding(2.dp))
            // Both language variants of this label are the same text, so the label does not change
            // with the language.
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text(label(languageBangla, "Logout", "Logout")) }
        }
        // Sits outside the loading branch, so the user can go back while the profile is still
        // loading.
        BackButton(onBack)
    }}
}

/**
 * Returns one of the two given strings based only on the flag, with no fallback if the chosen one
 * is empty.
 */
private fun label(bangla: Boolean, banglaText: String, english: String): String = if (bangla) banglaText else english
/**
 * Missing "data", "user" or "business" objects become empty JSONObjects, so absent or null fields
 * load as empty strings instead of throwing. The name falls back to the user's "name" only when
 * "business_owner_name" is absent or null. Loading is cleared after both success and failure.
 */
private suspend fun load(client: MyShopApiClient, token: String, setLoading: (Boolean) -> Unit, setName: (String) -> Unit, setAddress: (String) -> Unit, setMobile: (String) -> Unit, setError: (String?) -> Unit) { setLoading(true); val r = withContext(Dispatchers.IO) { client.get(token, "/api/v1/business/profile") }; r.onSuccess { response -> if (response.statusCode in 200..299) { val j = response.json(); val data = j?.optJSONObject("data") ?: JSONObject(); val user = data.optJSONObject("user") ?: JSONObject(); val business = data.optJSONObject("business") ?: JSONObject(); setName(business.stringOrDefault("business_owner_name", user.stringOrDefault("name"))); setAddress(business.stringOrDefault("business_owner_address")); setMobile(user.stringOrDefault("mobile")); setError(null) } else setError(response.json()?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP ${response.statusCode}") }; r.onFailure { setError(it.message ?: "Could not load profile.") }; setLoading(false) }
