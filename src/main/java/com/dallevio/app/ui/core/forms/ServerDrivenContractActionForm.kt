/*
 * Loads a server-defined form contract by id, optionally prefills its fields from a second GET
 * endpoint, renders the form with ServerDrivenNativeForm, and sends submissions or in-form actions
 * back to the server. Loading the contract and prefilling run as separate launched effects, and
 * the prefill one waits until contractJson is non-null so the field keys are known. Submitting
 * state and errors go to the caller through callbacks, while load errors are kept locally and
 * shown only when externalError is null. Both the submit path and the action path judge success by
 * status code, the response's success flag and an optional expected code.
 */
package com.dallevio.app.ui.core.forms

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.data.remote.NativeUiContractApiClient
import com.dallevio.app.ui.core.localizedUiPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun ServerDrivenContractActionForm(
    client: MyShopApiClient,
    token: String,
    contractId: String,
    submitPath: String,
    languageBangla: Boolean,
    submitting: Boolean,
    externalError: String?,
    onSubmittingChanged: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onSuccess: () -> Unit,
    submitMethod: String = "POST",
    prefillPath: String? = null,
    successResponseCode: String? = null,
) {
    // Rebuilt only when client changes, so recompositions reuse the same wrapper.
    val nativeUiClient = remember(client) { NativeUiContractApiClient(client) }
    val scope = rememberCoroutineScope()
    // Keyed on contractId so that switching contracts resets the JSON and the error to null
    // instead of showing the previous form.
    var contractJson by remember(contractId) { mutableStateOf<JSONObject?>(null) }
    var loadError by remember(contractId) { mutableStateOf<String?>(null) }
    // Also keyed on prefillPath, so a new prefill source starts from an empty map.
    var initialValues by remember(contractId, prefillPath) { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Reruns when the contract id or token changes.
    LaunchedEffect(contractId, token) {
        // Cleared first so a retry does not keep a stale message.
        loadError = null
        nativeUiClient.getContract(token, contractId)
            .onSuccess { contractJson = it }
            .onFailure {
                contractJson = null
                // The exception message wins, and the localized text is used only when that
                // message is null.
                loadError = it.message ?: if (languageBangla) {
                    "ফর্ম লোড করা যায়নি।"
                } else {
                    "Unable to load the form."
                }
            }
    }
    // Because contractJson is a key, this runs once while it is null, which clears the values, and
    // again after the contract arrives.
    LaunchedEffect(prefillPath, token, contractJson) {
        if (prefillPath.isNullOrBlank() || contractJson == null) {
            initialValues = emptyMap()
            return@LaunchedEffect
        }
        // Only the network call moves to IO; the state writes in the callbacks below happen back
        // on the effect's context.
        withContext(Dispatchers.IO) { client.get(token, prefillPath) }
            .onSuccess { result ->
                if (result.statusCode !in 200..299) {
                    // A non-2xx prefill only sets loadError and keeps the current initialValues;
                    // for example, a 404 whose body has no message yields "HTTP 404".
                    loadError = result.json()?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP ${result.statusCode}"
                    return@onSuccess
                }
                // A response without a "data" object leaves the values unchanged.
                val data = result.json()?.optJSONObject("data") ?: return@onSuccess
                // Parsed here only to get the field keys; the guard above returned when
                // contractJson was null.
                val contract = ServerDrivenWebContractParser.toNativeFormContract(contractJson!!)
                // Only keys that the contract declares and that are present with non-null values
                // are copied, as strings; for example, data {"name":"A","age":5,"x":1,"note":null}
                // with fields name, age and note gives {name=A, age=5}.
                initialValues = contract.fields.mapNotNull { field ->
                    if (!data.has(field.key) || data.isNull(field.key)) return@mapNotNull null
                    field.key to data.optString(field.key)
                }.toMap()
            }
            .onFailure {
                loadError = it.message ?: if (languageBangla) {
                    "তথ্য লোড করা যায়নি।"
                } else {
                    "Could not load current data."
                }
            }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        val json = contractJson
        if (json == null) {
            // Until the contract is available, this shows the load error if there is one and
            // otherwise a localized loading text.
            Text(loadError ?: localizedUiPair(languageBangla, "লোড হচ্ছে...", "Loading..."))
        } else {
            ServerDrivenNativeForm(
                contract = ServerDrivenWebContractParser.toNativeFormContract(json),
                loading = false,
                submitting = submitting,
                error = externalError ?: loadError,
                languageBangla = languageBangla,
                styleTokens = ServerDrivenWebContractParser.styleTokens(json),
                initialValues = initialValues,
                onSubmit = { payload ->
                    onSubmittingChanged(true)
                    onError(null)
                    scope.launch {
                        val submitResult = withContext(Dispatchers.IO) {
                            // The comparison ignores case, and any method other than PUT is sent
                            // as POST.
                            if (submitMethod.uppercase() == "PUT") {
                                client.put(token, submitPath, payload)
                            } else {
                                client.post(token, submitPath, payload)
                            }
                        }
                        submitResult
                            .onSuccess { result ->
                                val payloadJson = result.json()
                                // A body that is not JSON, or JSON that lacks "success", counts as
                                // successful.
                                val successFlag = payloadJson?.optBoolean("success", true) ?: true
                                val responseCode = payloadJson?.optString("code")?.takeIf { it.isNotBlank() }
                                // When successResponseCode is set, the response "code" must equal
                                // it, and a missing or blank code fails the match.
                                val expectedCodeMatches = successResponseCode == null || responseCode == successResponseCode
                                // All three must hold; for example, status 200 with
                                // {"success":false,"message":"Taken"} calls onError("Taken").
                                if (result.statusCode in 200..299 && successFlag && expectedCodeMatches) {
                                    onSubmittingChanged(false)
                                    onSuccess()
                                } else {
                                    onSubmittingChanged(false)
                                    onError(payloadJson?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP ${result.statusCode}")
                                }
                            }
                            .onFailure {
                                // Transport failures also end the submitting state before
                                // reporting the error.
                                onSubmittingChanged(false)
                                onError(
                                    it.message ?: if (languageBangla) {
                                        "সংরক্ষণ করা যায়নি।"
                                    } else {
                                        "Could not save the form."
                                    },
                                )
                            }
                    }
                },
                onAction = { action, payload ->
                    val endpoint = action.endpoint.trim().takeIf { value ->
                        value.isNotBlank() && !value.contains("{{") && !value.contains("}}") && !value.contains("route(") && !value.contains("url(")
                    } ?: submitPath
                    val method = action.method.trim().ifBlank { submitMethod }
                    onSubmittingChanged(true)
                    onError(null)
                    scope.launch {
                        val submitResult = withContext(Dispatchers.IO) {
                            // DELETE sends no payload, and any method other than PUT or DELETE is
                            // posted.
                            when (method.uppercase()) {
                                "PUT" -> client.put(token, endpoint, payload)
                                "DELETE" -> client.delete(token, endpoint)
                                else -> client.post(token, endpoint, payload)
                            }
                        }
                        submitResult
                            .onSuccess { result ->
                                val payloadJson = result.json()
                                // This uses the same success rule as form submission, including
                                // the successResponseCode check, so a successful action also calls
                                // onSuccess.
                                val successFlag = payloadJson?.optBoolean("success", true) ?: true
                                val responseCode = payloadJson?.optString("code")?.takeIf { it.isNotBlank() }
                                val expectedCodeMatches = successResponseCode == null || responseCode == successResponseCode
                                if (result.statusCode in 200..299 && successFlag && expectedCodeMatches) {
                                    onSubmittingChanged(false)
                                    onSuccess()
                                } else {
                                    onSubmittingChanged(false)
                                    onError(payloadJson?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP ${result.statusCode}")
                                }
                            }
                            .onFailure {
                                onSubmittingChanged(false)
                                onError(
                                    it.message ?: if (languageBangla) {
                                        "সংরক্ষণ করা যায়নি।"
                                    } else {
                                        "Could not save the form."
                                    },
                                )
                            }
                    }
                },
            )
        }
    }
}
