/*
 * Sends the resume request for the selected shop on the IO dispatcher. Back on the caller's
 * context, it clears the in-progress flag and turns the outcome into localized feedback text and
 * an already-sent flag.
 */
package com.dallevio.app.ui.customer

import androidx.compose.runtime.MutableState

import com.dallevio.app.data.remote.MyShopApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Picks the Bangla or the English text.
private fun localized(languageBangla: Boolean, bangla: String, english: String): String =
    if (languageBangla) bangla else english

suspend fun handleResumeRequest(
    client: MyShopApiClient,
    token: String,
    selectedShopId: MutableState<String>,
    requestingResume: MutableState<Boolean>,
    resumeRequestAlreadySent: MutableState<Boolean>,
    languageBangla: Boolean,
    resumeRequestFeedback: MutableState<String>
) {
    val result = withContext(Dispatchers.IO) {
        resumeOrderRequest(client, token, selectedShopId)
    }
    // Cleared before the result is examined, so it resets on success, on an error status and on
    // failure alike.
    requestingResume.value = false
    result.onSuccess {
        if (it.statusCode in 200..299) {
            val json = it.json()
            val code = json?.optString("code").orEmpty()
            // True for both sent codes, while any other 2xx code, such as shop_owner_unavailable,
            // resets it to false.
            resumeRequestAlreadySent.value = code == "resume_request_already_sent" || code == "resume_request_sent"
            // Unknown codes fall back to the server's non-blank message, then to the generic text.
            resumeRequestFeedback.value =
                when (code) {
                    "resume_request_sent" -> localized(languageBangla, "আপনার অনুরোধ দোকান মালিকের কাছে পাঠানো হয়েছে।", "Your request has been sent to the shop owner.")
                    "resume_request_already_sent" -> localized(languageBangla, "গত ২৪ ঘণ্টায় আপনি ইতিমধ্যে অনুরোধ করেছেন। দোকান মালিকের উত্তরের জন্য অপেক্ষা করুন।", "You already sent a request in the last 24 hours. Please wait for the shop owner.")
                    "shop_owner_unavailable" -> localized(languageBangla, "দোকান মালিককে এখন জানানো যায়নি। পরে আবার চেষ্টা করুন।", "The shop owner could not be notified right now. Please try again later.")
                    "order_requests_already_open" -> localized(languageBangla, "দোকানটি ইতিমধ্যে নতুন অর্ডার নিচ্ছে।", "This shop is already accepting new orders.")
                    else -> json?.optString("message")?.takeIf(String::isNotBlank) ?: localized(languageBangla, "অনুরোধ পাঠানো যায়নি।", "Could not send the request.")
                }
        } else {
            // Non-2xx replies leave the already-sent flag as it was.
            resumeRequestFeedback.value = it.json()?.optString("message")?.takeIf(String::isNotBlank) ?: localized(languageBangla, "অনুরোধ পাঠানো যায়নি।", "Could not send the request.")
        }
    }
    result.onFailure {
        // On failure, the exception's own message is shown when it has one, without translation.
        resumeRequestFeedback.value = it.message ?: localized(languageBangla, "অনুরোধ পাঠানো যায়নি।", "Could not send the request.")
    }
}
