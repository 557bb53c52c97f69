/*
 * Loads a customer's QR code and referral link with the given token, shows the QR's SVG markup in
 * a WebView with script, file and content access off, and offers Download and Share buttons. A
 * keyed effect runs the request on the IO dispatcher and fills four remembered states, which
 * customerQrBody reads to pick the loading, error, empty or content view. downloadQr writes a
 * given bitmap to Downloads as a PNG through MediaStore, and shareLink opens the system chooser
 * with the link as plain text. Both report problems through a shared message state shown under the
 * buttons.
 */
package com.dallevio.app.ui.customer

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.drawToBitmap
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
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

@Composable
fun CustomerQrScreen(
    client: MyShopApiClient,
    token: String,
    onBack: () -> Unit,
    languageBangla: Boolean = false,
) {
    // Loading starts true so the first frame shows the loading text until the request settles one
    // way or the other.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val svg = remember { mutableStateOf("") }
    val link = remember { mutableStateOf("") }
    val context = LocalContext.current

    // Keyed on token, so the request runs when the screen first appears and again whenever a
    // different token is passed.
    LaunchedEffect(token) {
        // The call's result is handled with onSuccess/onFailure; the IO dispatcher keeps the
        // request off the main thread.
        withContext(Dispatchers.IO) {
            customerQrCall(client, token)
        }.onSuccess { response ->
            runCatching {
                // A null JSON body is turned into an exception so it ends in the same failure
                // branch as a malformed payload.
                val data = response.json()?.getJSONObject("data") ?: throw IllegalStateException("Missing QR data")
                // A blank qr_svg is not an error here; the body shows the not-available text for
                // it instead.
                setSvg(svg, data.optString("qr_svg"))
                setLink(link, data.optString("referral_link"))
                setLoading(loading, false)
            }.onFailure {
                // The exception's own message wins; the localized fallback is used only when that
                // message is null.
                setError(error, it.message ?: localizedText(languageBangla, "QR \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964", "Could not load QR."))
                // Loading must be cleared after the error is set, or the loading text would keep
                // hiding the error.
                setLoading(loading, false)
            }
        }.onFailure {
            setError(error, it.message ?: localizedText(languageBangla, "QR \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964", "Could not load QR."))
            setLoading(loading, false)
        }
    }

    WebFormVisualScope {
        ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
            customerQrBody(onBack, languageBangla, loading, error, svg, link, context)
        }
    }
}
/**
 * These helpers only read or write the MutableState they are given; a read made during composition
 * still makes the composable recompose when that state changes.
 */
private fun loadingState(state: MutableState<Boolean>): Boolean =
    state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun svgState(state: MutableState<String>): String =
    state.value

private fun linkState(state: MutableState<String>): String =
    state.value

private fun errorState(state: MutableState<String?>): String? =
    state.value

private fun setSvg(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLink(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setError(state: MutableState<String?>, value: String) {
    state.value = value
}
/**
 * Every label on this screen passes both translations and the flag through here.
 */
internal fun localizedText(languageBangla: Boolean, bangla: String, english: String): String =
    dashboardMirrorText(languageBangla, bangla, english)

/** The QR (server SVG shown in a WebView), the referral link, and Download and Share. */
@Composable
private fun customerQrBody(
    onBack: () -> Unit,
    languageBangla: Boolean,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    svg: MutableState<String>,
    link: MutableState<String>,
    context: Context,
) {
    // This scope is tied to the composition, so a save still running when the screen leaves is
    // cancelled.
    val scope = rememberCoroutineScope()
    // Shared feedback line for both buttons: share failures write their message here.
    val message = remember { mutableStateOf<String?>(null) }
    val shareDialogOpen = remember { mutableStateOf(false) }
    // Holds the WebView made in the factory so the Download button can draw it; it stays null
    // until the view exists.
    val qrView = remember { mutableStateOf<WebView?>(null) }
    ScreenTitle(localizedText(languageBangla, "আমার QR", "My QR"), localizedText(languageBangla, "এই QR দিয়ে আপনার referral link শেয়ার করুন।", "Share your referral link with this QR."))
    // Error is checked before the blank QR because a failed load also leaves it empty.
    when {
        loadingState(loading) -> LoadingText()
        errorState(error) != null -> ErrorText(errorState(error)!!)
        svgState(svg).isBlank() -> EmptyText(localizedText(languageBangla, "QR পাওয়া যায়নি।", "QR is not available."))
        else -> {
            Card(modifier = Modifier.fillMaxWidth()) {
                // The factory runs once per view, while update runs on every recomposition and
                // reloads the page with the current SVG wrapped in a centred, margin-free body.
                AndroidView(factory = { ctx ->
                    WebView(ctx).apply {
                        // A plain WebViewClient keeps any navigation inside this view instead of
                        // handing it to a browser.
                        webViewClient = WebViewClient()
                        // Script, file and content access are off, so the page only renders the markup.
                        settings.javaScriptEnabled = false
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        setBackgroundColor(Color.WHITE)
                        // Writing the view into state here is what makes Download work; before
                        // this runs the button does nothing.
                        qrView.value = this
                    }
                }, modifier = Modifier.fillMaxWidth().height(330.dp), update = { webView ->
                    webView.loadDataWithBaseURL(null, "<html><body style='margin:0;display:flex;align-items:center;justify-content:center;'>" + svgState(svg) + "</body></html>", "text/html", "UTF-8", null)
                })
            }
            Text(text = localizedText(languageBangla, "Referral link", "Referral link"), style = MaterialTheme.typography.titleMedium)
            Text(text = linkState(link))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(8f))) {
                // The bitmap is taken on click, so it is the QR as currently drawn, and the action
                // built from it is invoked at once.
                OutlinedButton(onClick = {
                    // The view's holder is the QR's box on screen; its drawing is what gets saved.
                    qrView.value?.let { CustomerToolsDownloadQrAction((it.parent as View).drawToBitmap(), scope, link, languageBangla, message, context)() }
                }, modifier = Modifier.weight(1f)) {
                    Text(localizedText(languageBangla, "ডাউনলোড", "Download"))
                }
                // The helper's result is the click handler itself, built with the same link and
                // message state.
                Button(onClick = CustomerToolsShareAction(context, link, shareDialogOpen, languageBangla, message), modifier = Modifier.weight(1f)) {
                    Text(localizedText(languageBangla, "শেয়ার", "Share"))
                }
            }
            // Only shown when a message is set; it stays until something overwrites it.
            message.value?.let { Text(it) }
        }
    }
    // Shown in every state, including loading and error, so the user can always leave.
    BackButton(onBack)
}

/** Saves the QR as a PNG in Downloads. */
internal fun downloadQr(
    qrBitmap: Bitmap,
    scope: CoroutineScope,
    referralLink: MutableState<String>,
    languageBangla: Boolean,
    downloadMessage: MutableState<String?>,
    context: Context,
) {
    // The write runs on the IO dispatcher, and the toast or failure message follows on the scope's
    // own dispatcher.
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                val values = ContentValues().apply {
                    // A millisecond timestamp in the name keeps repeated saves from colliding.
                    put(MediaStore.Downloads.DISPLAY_NAME, "myshop-qr-${System.currentTimeMillis()}.png")
                    put(MediaStore.Downloads.MIME_TYPE, "image/png")
                }
                // A null insert becomes an IllegalStateException with this message, which then
                // reaches the failure handler.
                val uri = checkNotNull(context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)) { "Downloads is not available." }
                // The quality value is ignored for PNG, which is lossless; use closes the stream
                // even if compress throws.
                checkNotNull(context.contentResolver.openOutputStream(uri)).use { qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }.onSuccess { CustomerToolsDownloadQrToast(languageBangla, downloadMessage, context).show() }
            .onFailure { downloadQrFailureMessage(it, languageBangla, downloadMessage) }
    }
}

/** Offers the referral link to other apps through the system share sheet. */
internal fun shareLink(
    context: Context,
    referralLink: MutableState<String>,
    shareDialogOpen: MutableState<Boolean>,
    languageBangla: Boolean,
    downloadMessage: MutableState<String?>,
) {
    // ACTION_SEND with text/plain offers the link to any app that accepts shared text.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, referralLink.value)
    }
    // The chooser makes the system show its picker every time; if no activity can be started, the
    // exception's message goes to the shared message state instead and the dialog flag is left
    // unchanged.
    runCatching { context.startActivity(Intent.createChooser(intent, localizedText(languageBangla, "শেয়ার করুন", "Share"))) }
        .onSuccess { shareDialogOpen.value = true }
        .onFailure { downloadMessage.value = it.message }
}
