/*
 * Renders a form for editing a shop's display name and address, with all state held in
 * MutableState holders the caller owns. Below a title it shows loading text, an error or the form,
 * then a back button. Saving sends the trimmed fields as JSON from a coroutine on the given scope
 * and reports the result through message or error.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Content of the shop display editing screen: a title, the name and address fields, a message
// line and a save button that sends the trimmed values.
@Composable
fun customerShopEditContent(shopId: String, name: MutableState<String>, address: MutableState<String>, scope: CoroutineScope, client: MyShopApiClient, token: String?, bengali: Boolean, onBack: () -> Unit, loading: MutableState<Boolean>, error: MutableState<String?>, message: MutableState<String?>, saving: MutableState<Boolean>) {
    ScreenTitle(localize(bengali, "Shop Display", "Shop Display"), shopId)
    when {
        // Loading is checked before error, so while both are set only the loading text shows.
        readLoading(loading) -> LoadingText()
        readError(error) != null -> ErrorText(readError(error)!!)
        else -> {
            // Each keystroke goes back into the caller's state through setName, and the field
            // shows whatever that state holds.
            OutlinedTextField(
                value = readName(name),
                onValueChange = { setName(name, it) },
                label = { Text(localize(bengali, "আপনার কাছে Shop-এর নাম", "Your shop name")) },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = readAddress(address),
                onValueChange = { setAddress(address, it) },
                label = { Text(localize(bengali, "আপনার কাছে Shop-এর ঠিকানা", "Your shop address")) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3
            )
            // Each click clears message first, so this line shows only the latest successful save.
            readMessage(message)?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // Saving is set and old results are cleared before the request. While saving is true
            // the button is disabled, so a second tap cannot send a duplicate request.
            Button(
                onClick = {
                    setSaving(saving, true)
                    setError(error, null)
                    setMessage(message, null)
                    val body = JSONObject()
                        .put("shop_display_name", readName(name).trim())
                        .put("shop_display_address", readAddress(address).trim())
                    scope.launch {
                        // A failure stores the exception message in error, the state the branch
                        // above checks, so the form gives way to the error text. The finally block
                        // resets saving on both paths.
                        try { client.put(token.orEmpty(), "/api/v1/customer/shops/$shopId/edit-display", body).getOrThrow(); setMessage(message, localize(bengali, "Customer-এর জন্য Shop display name ও address সংরক্ষণ হয়েছে।", "Shop display name and address saved for this customer.")) } catch (e: Throwable) { setError(error, e.message) } finally { setSaving(saving, false) }
                    }
                },
                enabled = !isSaving(saving),
                modifier = Modifier.fillMaxWidth()
            ) { Text(localize(bengali, "সংরক্ষণ করুন", "Save changes")) }
        }
    }
    BackButton(onBack)
}
