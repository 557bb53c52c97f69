/*
 * Shows a screen for editing the name and address under which a customer sees a shop. On entry,
 * and whenever token or shopId change, a background call fetches the display data, fills the two
 * fields once, and then clears the loading flag or records an error. The state lives in the screen
 * composable and is handed down to shopEditContent, which shows a loading line, an error, or the
 * form. Its save button trims both fields into a JSON body and launches updateShopDisplay with the
 * shared saving, success and error holders.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.dashboardMirrorText
import com.dallevio.app.ui.core.forms.WebFormVisualScope
import com.dallevio.app.ui.core.myShopCompactDp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun CustomerShopEditDisplayScreen(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    onBack: () -> Unit,
    languageBangla: Boolean = false
) {
    var loading by remember { mutableStateOf(true) }
    // saving, error and success are kept as MutableState objects rather than delegated vars, so
    // shopEditContent and the save coroutine read and write the same holders; error also gets a
    // delegate so the fetch code can assign it directly.
    val saving = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val success = remember { mutableStateOf<String?>(null) }
    // Name and address survive recreation through rememberSaveable, unlike loading, which starts
    // true again and lets the effect below run anew.
    var name by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    // Saved too, so a fetch after recreation leaves the restored edits in place.
    var filled by rememberSaveable(shopId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(token, shopId) {
        // The call runs on the IO dispatcher; its Result is then handled back in the effect's own
        // context, where the Compose state is written.
        val result = withContext(Dispatchers.IO) { customerShopEditDisplayCall(client, token, shopId) }
        result
            .onSuccess { response ->
                runCatching {
                    // A null json() result or a missing data object throws inside runCatching, so
                    // it lands in the onFailure branch below and its message, such as Missing
                    // display data, becomes the error.
                    val data = response.json()?.getJSONObject("data") ?: error("Missing display data")
                    val relationship = data.optJSONObject("relationship")
                    val shop = data.optJSONObject("shop")
                    // Fall back to the shop's own name and address when the relationship has none
                    if (!filled) {
                        // optString gives an empty string for an absent key and orEmpty covers a
                        // null relationship, so with no display name, or one of only spaces, the
                        // field takes shop_name instead; if both are empty, it stays empty.
                        name = relationship?.optString("shop_display_name").orEmpty().ifBlank { shop?.optString("shop_name").orEmpty() }
                        address = relationship?.optString("shop_display_address").orEmpty().ifBlank { shop?.optString("address").orEmpty() }
                        filled = true
                    }
                    loading = false
                }.onFailure {
                    // An exception without a message falls back to a fixed text chosen by
                    // languageBangla.
                    error = it.message ?: mirrorText(
                        languageBangla,
                        "\u09a4\u09a5\u09cd\u09af \u09aa\u09dc\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964",
                        "Could not read display information."
                    )
                    loading = false
                }
            }
            .onFailure {
                error = it.message ?: mirrorText(
                    languageBangla,
                    "\u09a4\u09a5\u09cd\u09af \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964",
                    "Could not load display information."
                )
                loading = false
            }
    }

    WebFormVisualScope {
        ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
            shopEditContent(
                shopId = shopId,
                name = name,
                onNameChange = { name = it },
                address = address,
                onAddressChange = { address = it },
                scope = scope,
                client = client,
                token = token,
                languageBangla = languageBangla,
                onBack = onBack,
                loading = loading,
                error = errorState,
                success = success,
                saving = saving
            )
        }
    }

}

/**
 * Only forwards to dashboardMirrorText, which keeps the call sites short.
 */
private fun mirrorText(bangla: Boolean, bn: String, en: String): String = dashboardMirrorText(bangla, bn, en)

// Content of the shop display editing screen: a title, the name and address fields, a message
// line and a save button that sends the trimmed values.
@Composable
private fun shopEditContent(
    shopId: String,
    name: String,
    onNameChange: (String) -> Unit,
    address: String,
    onAddressChange: (String) -> Unit,
    scope: CoroutineScope,
    client: MyShopApiClient,
    token: String,
    languageBangla: Boolean,
    onBack: () -> Unit,
    loading: Boolean,
    error: MutableState<String?>,
    success: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    ScreenTitle(mirrorText(languageBangla, "Shop Display", "Shop Display"), shopId)
    // Order matters here: loading wins over error, and any non-null error hides the form entirely,
    // leaving only the title, the message and the back button.
    when {
        loading -> LoadingText()
        error.value != null -> ErrorText(error.value!!)
        else -> {
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                label = { Text(mirrorText(languageBangla, "আপনার কাছে Shop-এর নাম", "Your shop name")) },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = address,
                onValueChange = onAddressChange,
                label = { Text(mirrorText(languageBangla, "আপনার কাছে Shop-এর ঠিকানা", "Your shop address")) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3
            )
            // A success message from the last save shows above the button until the next click
            // clears it.
            success.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Button(
                onClick = {
                    saving.value = true
                    error.value = null
                    success.value = null
                    val body = JSONObject()
                        .put("shop_display_name", name.trim())
                        .put("shop_display_address", address.trim())
                    scope.launch { updateShopDisplay(client, token, shopId, body, saving, languageBangla, success, error) }
                },
                enabled = !saving.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text(mirrorText(languageBangla, "সংরক্ষণ করুন", "Save changes")) }
        }
    }
    // The back button sits outside the when, so it stays available while loading and on error.
    BackButton(onBack)
}
