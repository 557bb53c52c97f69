/*
 * Loads the customer's QR data once from the "customer/my-qr" endpoint and shows it with copy and
 * share actions. The fetch fills remembered state for the link, the QR SVG markup and a share
 * text, and its finally block clears the loading flag. Rendering picks one of four states from
 * that state: loading, error, empty, or the QR card. The Copy and Share buttons both read the
 * share text when clicked, so they only act on what the fetch produced.
 */
package com.dallevio.app.ui.customer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.myShopCompactDp
import org.json.JSONObject

private data class CustomerBenefitScore(val label: String, val points: Int)

private data class CustomerReviewRow(val id: String, val title: String, val detail: String, val rating: Int, val shopName: String)

private data class CustomerSupportRow(val id: String, val orderNumber: String, val title: String, val status: String)

private data class CustomerHelpRow(val title: String, val detail: String)

private data class CustomerAccountStats(val orderCount: Int, val points: Int, val totalSpend: Double, val giftCount: Int)

@Composable
internal fun CustomerQrScreen(onBack: () -> Unit, isBengali: Boolean) {
    val context = LocalContext.current
    /**
     * Remembered so one client survives recomposition; it is also the LaunchedEffect key, so the
     * request is not repeated on every recomposition.
     */
    val apiClient = remember { CustomerApiClient(context) }
    /**
     * Starts true so the first frame shows LoadingText before any reply arrives.
     */
    val isLoading = remember { mutableStateOf<Boolean>(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val link = remember { mutableStateOf("") }
    val svg = remember { mutableStateOf("") }
    val shareText = remember { mutableStateOf("") }
    // Picks the Bengali or the English text for the current language.
    fun t(bengali: String, english: String): String = if (isBengali) bengali else english
    /**
     * The key stays the same while the client is remembered, so the fetch runs when the screen
     * enters composition and is cancelled if it leaves first.
     */
    LaunchedEffect(apiClient) {
        try {
            val reply = apiClient.getAny("customer/my-qr")
            // A missing "data" object becomes an empty JSONObject, so the optString calls give
            // empty strings instead of throwing, and an empty link leads to the empty state.
            val data = reply.optJSONObject("data") ?: JSONObject()
            link.value = data.optString("link")
            svg.value = data.optString("qr_svg")
            // Location and address are read from the top level of the reply, not from "data".
            val location = reply.optString("publicLocation")
            val address = reply.optString("deliveryAddress")
            // Example: link "L", blank location, address "A" gives "Referral link: L" and
            // "Location: A" joined by a newline.
            shareText.value = listOf(t("Referral link", "Referral link") + ": " + link.value, t("Location", "Location") + ": " + location.ifBlank { address }).filter { it.isNotBlank() }.joinToString(separator = "\n")
        } catch (e: Exception) {
            error.value = t("QR load করা যায়নি।", "QR load করা যায়নি।")
        } finally {
            // Runs after both success and failure, so the screen always leaves the loading state
            // once the request ends.
            isLoading.value = false
        }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        ScreenTitle(t("My QR", "My QR"), t("এই QR দিয়ে আপনার referral link শেয়ার করুন।", "Share your referral link with this QR."))
        // Branches are checked in order, so an error message wins over any link that was set
        // before the failure.
        when {
            isLoading.value -> LoadingText()
            error.value != null -> ErrorText(error.value!!)
            link.value.isBlank() -> EmptyText(t("QR পাওয়া যায়নি।", "QR is not available."))
            else -> {
                Card(modifier = Modifier.fillMaxWidth()) {
                    // The factory builds the WebView once; update reloads the page on each
                    // recomposition with the current QR.
                    AndroidView(factory = { ctx ->
                        android.webkit.WebView(ctx).apply {
                            webViewClient = android.webkit.WebViewClient()

                            // The page only holds static markup, so scripts, file URLs and content
                            // URLs are turned off.
                            settings.javaScriptEnabled = false

                            settings.allowFileAccess = false

                            settings.allowContentAccess = false

                            // -1 is opaque white as an ARGB int, which gives the QR a light
                            // background.
                            setBackgroundColor(-1)
                        }
                    }, modifier = Modifier.fillMaxWidth().height(330.dp), update = { webView ->
                        // The QR markup is placed as-is, centered in an otherwise empty page.
                        webView.loadDataWithBaseURL(null, "<html><body style='margin:0;display:flex;align-items:center;justify-content:center;'>" + svg.value + "</body></html>", "text/html", "UTF-8", null)
                    })
                }
                Text(text = t("Referral link", "Referral link"), style = MaterialTheme.typography.titleMedium)
                Text(text = shareText.value)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f)), verticalAlignment = Alignment.Top) {
                    // The lambda is cached per context and reads shareText.value at click time, so
                    // it copies the current text.
                    OutlinedButton(onClick = remember(context) {
                        {
                            val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // The clip holds the whole share text, both the link line and the
                            // location line.
                            manager.setPrimaryClip(ClipData.newPlainText("MyShop", shareText.value))
                        }
                    }, modifier = Modifier.weight(1f)) {
                        val text = t("কপি করুন", "Copy")
                        Text(text = text)
                    }
                    // Keyed on isBengali as well because the lambda calls t for the chooser title.
                    Button(onClick = remember(context, isBengali) {
                        {
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"

                                putExtra(Intent.EXTRA_TEXT, shareText.value)
                            }
                            // createChooser shows the system app picker with the localized title
                            // instead of opening a default app.
                            context.startActivity(Intent.createChooser(intent, t("শেয়ার করুন", "Share")))
                        }
                    }, modifier = Modifier.weight(1f)) {
                        val text = t("শেয়ার", "Share")
                        Text(text = text)
                    }
                }
            }
        }
        // Sits outside the when, so the back button appears in every state.
        BackButton(onBack)
    }
}
