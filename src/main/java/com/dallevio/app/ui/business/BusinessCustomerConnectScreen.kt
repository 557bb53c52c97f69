/*
 * Lets a business user type a customer's QR code and link that customer to a shop. The screen
 * holds the typed text, the error and a submitting flag, and wraps them in a remembered submit
 * action that it passes to the Connect button as its click handler. businessCustomerConnectSubmit
 * posts the trimmed text off the main thread, then either calls onConnected or shows the server's
 * message. It clears submitting in either case.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Screen for entering a customer QR code; the Connect button is live only when the field has
 * non-blank text and no submission is running.
 */
@Composable
fun BusinessCustomerConnectScreen(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    languageBangla: Boolean,
    onBack: () -> Unit,
    onConnected: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val tokenValue = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    // Kept across recompositions and rebuilt only when token or shopId changes, so languageBangla,
    // client and onConnected are those that were in effect when it was built.
    val submit = remember(token, shopId) {
        BusinessCustomerConnectSubmitAction(languageBangla, scope, tokenValue, error, submitting, client, token, shopId, onConnected)
    }
    ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
        ScreenTitle(text(languageBangla, "Customer যুক্ত করুন", "Connect Customer"), text(languageBangla, "Customer-এর QR কোড লিখুন।", "Enter the code shown on the customer's QR."))
        error.value?.let { ErrorText(it) }
        OutlinedTextField(tokenValue.value, { tokenValue.value = it }, Modifier.fillMaxWidth(), label = { Text(text(languageBangla, "Customer QR কোড", "Customer QR code")) })
        // A whitespace-only entry keeps the button disabled, which matches the trim applied before
        // sending.
        Button(submit, Modifier.fillMaxWidth(), enabled = !submitting.value && tokenValue.value.isNotBlank()) {
            Text(if (submitting.value) "..." else text(languageBangla, "যুক্ত করুন", "Connect"))
        }
        BackButton(onBack)
    }
}

/** Posts the typed customer token; a connected customer calls [onConnected], a refusal shows the server's message. */
internal fun businessCustomerConnectSubmit(
    languageBangla: Boolean,
    scope: CoroutineScope,
    tokenValue: MutableState<String>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
    client: MyShopApiClient,
    token: String,
    shopId: String,
    onConnected: () -> Unit,
) {
    // submitting goes true before the launch, so a second tap cannot start a parallel request.
    submitting.value = true
    error.value = null
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // The request runs on Dispatchers.IO, and leading and trailing spaces are stripped
            // from the typed code before it is sent.
            connectCustomerRequest(client, token, shopId, JSONObject().put("customer_token", tokenValue.value.trim()))
        }
        // Any 2xx status counts as connected; any other status shows responseError's text, and
        // onConnected runs before submitting is cleared.
        result.onSuccess { if (it.statusCode in 200..299) onConnected() else error.value = responseError(it) }
        // A thrown failure with no message falls back to the localized generic text.
        result.onFailure { error.value = it.message ?: text(languageBangla, "Customer যুক্ত করা যায়নি।", "Could not connect the customer.") }
        // Runs after both branches, so the button re-enables whether the request succeeded, was
        // refused or failed.
        submitting.value = false
    }
}
