/*
 * Renders a form that collects a shop name, a mobile number and an address, validates them, and
 * posts them with plan_code FREE to the business shops endpoint. Field values, a loading flag and
 * one error message live in remembered Compose state. Each edit clears or sets that single error,
 * and loading disables every input and button while the request runs. The request runs on
 * Dispatchers.IO in a coroutine from the composition scope: a 2xx response calls onCompleted, and
 * anything else shows the server message or a localized fallback. Language is not stored here; the
 * toggle asks the caller to flip languageBangla, and each text is picked from it.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dallevio.app.R
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.myShopCompactDp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Mandatory creation of the first Shop; the Shop is created on the FREE plan.
 */
@Composable
fun BusinessShopSetupScreen(
    client: MyShopApiClient,
    token: String,
    initialMobile: String,
    onCompleted: () -> Unit,
    languageBangla: Boolean = false,
    onLanguageChange: (Boolean) -> Unit = {},
) {
    var shopName by remember { mutableStateOf("") }
    // Keyed on initialMobile, so if the caller passes a different number this state resets to it
    // and discards what the user typed; the other fields are not keyed and survive that change.
    var ownerMobile by remember(initialMobile) { mutableStateOf(initialMobile) }
    var address by remember { mutableStateOf("") }
    // While true, the fields, the language toggle and the submit button are disabled, so a second
    // submission cannot start until the first one finishes.
    var loading by remember { mutableStateOf(false) }
    // There is only one error slot for the whole form, and null means nothing is shown; a later
    // validation or request failure overwrites any earlier message.
    var error by remember { mutableStateOf<String?>(null) }
    // The scope is cancelled when this composable leaves the composition, which also cancels an
    // in-flight request, so its result is never applied.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Changes no local state; the visible language changes only when the caller recomposes this
    // screen with the flipped languageBangla.
    fun toggleLanguage() {
        onLanguageChange(!languageBangla)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = myShopCompactDp(20f), vertical = myShopCompactDp(16f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(
            onClick = ::toggleLanguage,
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
        ) {
            Text(
                localizedUiPair(
                    languageBangla,
                    "বাংলা | EN",
                    "EN | বাংলা",
                ),
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(4.dp))
        Image(
            painter = painterResource(id = R.drawable.myshop_icon_foreground),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        )
        Spacer(Modifier.height(12.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        ) {
            Column(
                modifier = Modifier.padding(myShopCompactDp(20f)),
                verticalArrangement = Arrangement.spacedBy(myShopCompactDp(14f)),
            ) {
                Text(
                    localizedUiPair(
                        languageBangla,
                        "আপনার প্রথম Shop তৈরি করুন",
                        "Create Your First Shop",
                    ),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    if (languageBangla) {
                        "প্রোফাইল সম্পন্ন হয়েছে। এখন Shop তৈরি করে MyShop Dashboard-এ প্রবেশ করুন।"
                    } else {
                        "Your profile is complete. Create your Shop to continue to the MyShop Dashboard."
                    },
                )
                Text(
                    if (languageBangla) "প্রথম Shop-এর জন্য FREE Plan স্বয়ংক্রিয়ভাবে প্রযোজ্য হবে।" else "Your first Shop automatically uses the FREE Plan.",
                    fontWeight = FontWeight.SemiBold,
                )
                OutlinedTextField(
                    value = shopName,
                    onValueChange = {
                        shopName = it
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text(localizedUiPair(languageBangla, "Shop-এর নাম", "Shop Name")) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = ownerMobile,
                    onValueChange = { value ->
                        // Only digit input up to 11 characters is accepted; otherwise the value is kept and an error shown.
                        when {
                            // The empty string passes because all{} is true for no characters, so
                            // clearing the field works. Typing up to "01712345678" is accepted; a
                            // twelfth digit is rejected and the field keeps its 11 digits.
                            value.all { it in '0'..'9' } && value.length <= 11 -> {
                                ownerMobile = value
                                error = null
                            }

                            // A paste or keystroke containing a non-digit, such as "017a", leaves
                            // the previous value in place and only shows the digits-only error.
                            value.any { it !in '0'..'9' } -> {
                                error = if (languageBangla) "মোবাইল নম্বরে শুধু সংখ্যা ব্যবহার করুন।" else "Mobile number must contain digits only."
                            }

                            else -> {
                                error = if (languageBangla) "মোবাইল নম্বর ১১ সংখ্যার হতে হবে।" else "Mobile number must be 11 digits."
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text(localizedUiPair(languageBangla, "Shop-এর মোবাইল নম্বর", "Shop Mobile Number")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = address,
                    onValueChange = {
                        address = it
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text(localizedUiPair(languageBangla, "Shop-এর ঠিকানা", "Shop Address")) },
                    minLines = 3,
                )
                Button(
                    onClick = {
                        when {
                            // Checks run in order and only the first failing one sets error, so a
                            // missing name hides any mobile or address problem. A name made only
                            // of spaces counts as missing.
                            shopName.trim().isBlank() -> {
                                error = localizedUiPair(languageBangla, "Shop-এর নাম দিতে হবে।", "Shop name is required.")
                            }

                            // The input filter limits the field to 11 digits, but it does not
                            // enforce the 01 prefix or the full length. This pattern enforces
                            // both: "01712345678" passes, while "02712345678" or "0171234567"
                            // fail.
                            !Regex("""^01[0-9]{9}$""").matches(ownerMobile.trim()) -> {
                                error = localizedUiPair(
                                    languageBangla,
                                    "Shop mobile number ১১ সংখ্যার হতে হবে এবং 01 দিয়ে শুরু হবে।",
                                    "Shop mobile number must be 11 digits and start with 01.",
                                )
                            }

                            address.trim().isBlank() -> {
                                error = localizedUiPair(languageBangla, "Shop-এর ঠিকানা দিতে হবে।", "Shop address is required.")
                            }

                            else -> {
                                // Set before launching so the next recomposition disables the form
                                // at once, before the coroutine even starts.
                                loading = true
                                error = null
                                scope.launch {
                                    // The field states are read here, off the main thread. The
                                    // disabled fields keep them from changing meanwhile. The
                                    // values are sent trimmed, so surrounding spaces never reach
                                    // the server.
                                    val result = withContext(Dispatchers.IO) {
                                        val body = JSONObject()
                                            .put("shop_name", shopName.trim())
                                            .put("mobile", ownerMobile.trim())
                                            .put("address", address.trim())
                                            .put("plan_code", "FREE")
                                        // Returns a Result whose success carries the response.
                                        // Transport errors arrive as a failed Result and go
                                        // straight to onFailure.
                                        client.post(token, "/api/v1/business/shops", body)
                                    }
                                    // mapCatching turns a non-2xx status into a failure, so one
                                    // onFailure branch handles both network errors and rejected
                                    // requests.
                                    result.mapCatching { response ->
                                        // Only a 2xx creates the Shop; otherwise the server's message (or the fallback) shows.
                                        if (response.statusCode !in 200..299) {
                                            // The exception message is null when there is no JSON
                                            // body, no message key, or a blank message, which
                                            // makes onFailure fall back to the localized text. For
                                            // example, a 409 with {"message":"Duplicate"} shows
                                            // "Duplicate".
                                            throw IllegalStateException(response.json()?.optString("message")?.takeIf { it.isNotBlank() })
                                        }
                                    }.onSuccess {
                                        // Reset before onCompleted so the form is usable again if
                                        // the caller keeps this screen on display.
                                        loading = false
                                        onCompleted()
                                    }.onFailure { failure ->
                                        error = failure.message
                                            ?: if (languageBangla) "Shop তৈরি করা যায়নি।" else "Shop could not be created."
                                        // Clearing loading re-enables the form for a retry. The
                                        // entered values are kept, so the user only needs to press
                                        // the button again.
                                        loading = false
                                    }
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = !loading,
                    shape = RoundedCornerShape(16.dp),
                ) {
                    // The spinner replaces the label for the whole request, and the button stays
                    // disabled until loading is cleared on success or failure.
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.height(22.dp), strokeWidth = 2.dp)
                    } else {
                        Text(localizedUiPair(languageBangla, "Shop তৈরি করুন", "Create Shop"), fontWeight = FontWeight.Bold)
                    }
                }
                // Whatever the latest validation, filter or request failure set is shown beneath
                // the button until the next edit or submit changes it.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
