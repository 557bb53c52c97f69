/*
 * Fetches a server-defined form contract by id and renders it as a native form once it arrives.
 * Until then it shows the load error or a localized loading text. The contract is converted by
 * ServerDrivenWebContractParser, which also supplies style tokens. Submissions go to onSubmit, and
 * the caller's error takes priority over the load error.
 */
package com.dallevio.app.ui.core.forms

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.dallevio.app.data.remote.NativeUiContractApiClient
import com.dallevio.app.ui.core.localizedUiPair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Composable
fun ServerDrivenContractFormScreen(
    apiClient: NativeUiContractApiClient,
    token: String,
    contractId: String,
    languageBangla: Boolean,
    initialValues: JSONObject = JSONObject(),
    submitting: Boolean,
    error: String?,
    onSubmit: (JSONObject) -> Unit
) {
    // Keyed on contractId, so switching contracts drops the old form and error. A token change
    // reruns the load but keeps them until it ends; a success clears the error.
    var formContract by remember(contractId) { mutableStateOf<JSONObject?>(null) }
    var loadError by remember(contractId) { mutableStateOf<String?>(null) }
    LaunchedEffect(contractId, token) {
        // The fetch runs on the IO dispatcher, and LaunchedEffect cancels and restarts it whenever
        // contractId or token changes.
        withContext(Dispatchers.IO) {
            apiClient.getContract(token, contractId)
                .onSuccess { formContract = it; loadError = null }
                .onFailure { loadError = it.message ?: "Unable to load Web form contract." }
        }
    }
    // A local val lets the null check smart-cast, which a delegated var does not allow.
    val contract = formContract
    if (contract == null) {
        Text(loadError ?: localizedUiPair(languageBangla, "লোড হচ্ছে...", "Loading..."))
        return
    }
    // initialValues is flattened to strings through optString, so {"age":5} becomes "age" to "5".
    ServerDrivenNativeForm(
        contract = ServerDrivenWebContractParser.toNativeFormContract(contract),
        false,
        submitting = submitting,
        error = error ?: loadError,
        languageBangla = languageBangla,
        styleTokens = ServerDrivenWebContractParser.styleTokens(contract),
        initialValues = initialValues.keys().asSequence().associateWith { initialValues.optString(it) },
        onSubmit = onSubmit
    )
}
