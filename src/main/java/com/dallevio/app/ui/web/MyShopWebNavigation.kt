package com.dallevio.app.ui.web

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dallevio.app.core.model.AuthSession
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

// The session, routing and locale steps the hosted web view's client shares with its helpers.

/** One timing line; elapsedMs is -1 when the caller measured nothing. */
internal fun perfLog(perfClock: LongArray, stage: String, target: String?, elapsedMs: Long = -1L) {
    Log.d("MYSHOP_WEB_PERF", "stage=$stage elapsedMs=$elapsedMs target=${target.orEmpty()}")
}

internal fun shortLog(tag: String, message: String) {
    Log.d(tag, message.replace('\n', ' ').take(300))
}

/** Two URLs name the same document when they match once the #fragment is dropped. */
internal fun isSameWebDocumentUrl(first: String?, second: String?): Boolean =
    first != null && second != null && first.substringBefore('#') == second.substringBefore('#')

/**
 * The header that asks the server for the app's language, as the API client sends it. The language
 * sent is recorded, so the locale sync knows which language the loaded document was asked for.
 */
internal fun nativeLocaleRequestHeaders(
    lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    currentLanguageBangla: State<Boolean>,
): Map<String, String> {
    val bangla = currentLanguageBangla.value
    lastNativeLocaleHeaderLanguage.set(bangla)
    return mapOf("X-MyShop-Locale" to if (bangla) "bn" else "en")
}

/**
 * Where a customer form goes back to: "dashboard" or "customers", from the _android_customer_return
 * query of the form page, else of the page this view opened. Without one it is the list, as in
 * the page's own return guard.
 */
internal fun resolveCustomerReturnMode(initialUrl: String, currentUrl: String?): String =
    listOf(currentUrl, initialUrl).firstNotNullOfOrNull { url ->
        runCatching { Uri.parse(url.orEmpty()).getQueryParameter("_android_customer_return") }.getOrNull()
            ?.trim()?.lowercase(Locale.ROOT)?.takeIf { it == "customers" || it == "dashboard" }
    } ?: "customers"

internal fun isOrderRequestLocaleFirstPaintPath(path: String): Boolean =
    Regex("^(/customer/order-request|/shops/[^/]+/order-requests)(/.*)?$").matches(path.trimEnd('/'))

internal fun isBusinessTransactionLocaleFirstPaintPath(path: String): Boolean =
    Regex("^/shops/[^/]+/(sales/create|payments/create|customers/[^/]+/payments/create)$").matches(path.trimEnd('/'))

/** Ends the web session and tells the app once per view, however many pages report it. */
internal fun notifySessionExpiredOnce(
    sessionReuseKey: String,
    onSessionExpired: () -> Unit,
    sessionExpiredNotified: MutableState<Boolean>,
) {
    if (sessionExpiredNotified.value) return
    sessionExpiredNotified.value = true
    MyShopWebSessionReuse.clear(sessionReuseKey)
    onSessionExpired()
}

/** The web page is known to show the app's current language and no sync or reload is running. */
internal fun isCurrentChoiceLocaleSettled(
    sessionReuseKey: String,
    currentLanguage: State<Boolean>,
    lastSyncedLanguage: MutableState<Boolean?>,
    localeSyncInFlight: MutableState<Boolean>,
    localeReloadInProgress: MutableState<Boolean>,
): Boolean = !localeSyncInFlight.value && !localeReloadInProgress.value &&
    lastSyncedLanguage.value == currentLanguage.value &&
    MyShopWebSessionReuse.isLocaleSynced(sessionReuseKey, currentLanguage.value)

/**
 * Hands a same-site navigation to the app. /__ANDROID_*__ commands go to [onNativeDashboardRequested]
 * without the leading slash and never load in the page; other paths (/dashboard, /shops/S, ...) go
 * to it as paths, and load in the page when the app does not take them. The page this view was
 * opened for, and the bootstrap's landing on /dashboard, stay in the page. /login means the
 * session is gone. Returns true when the navigation must not continue in the page.
 */
internal fun interceptNativeNavigation(
    hostWebView: WebView,
    baseUri: Uri,
    nativeNavigationGuardTriggered: Ref.BooleanRef,
    onNativeDashboardRequested: ((String) -> Boolean)?,
    session: AuthSession,
    directBootstrapNavigationPending: Ref.BooleanRef,
    directBootstrapTargetLoadInFlight: Ref.BooleanRef,
    webReady: MutableState<Boolean>,
    sessionReuseKey: String,
    onSessionExpired: () -> Unit,
    sessionExpiredNotified: MutableState<Boolean>,
    initialNavigationStarted: MutableState<Boolean>,
    supportShopId: MutableState<String?>,
    customerFormBackToListInFlight: MutableState<Boolean>,
    originalTargetUrl: String,
    webView: WebView,
    url: String?,
    isRedirect: Boolean = false,
): Boolean {
    val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull() ?: return false
    if (!uri.scheme.equals(baseUri.scheme, ignoreCase = true) || !uri.host.equals(baseUri.host, ignoreCase = true) ||
        uri.port != baseUri.port
    ) return false
    val path = uri.path.orEmpty().trimEnd('/').ifBlank { "/" }
    if (path == "/login") {
        webView.stopLoading()
        notifySessionExpiredOnce(sessionReuseKey, onSessionExpired, sessionExpiredNotified)
        return true
    }
    val command = path.removePrefix("/").takeIf { it.startsWith("__ANDROID_") }
    if (command == null && (
            isSameWebDocumentUrl(url, originalTargetUrl) || path == "/native/session/bootstrap" ||
                path == "/dashboard" && (directBootstrapNavigationPending.element || !initialNavigationStarted.value)
            )
    ) return false
    val handled = runCatching { onNativeDashboardRequested?.invoke(command ?: path) ?: false }.getOrDefault(false)
    Log.d("MYSHOP_WEB_NAV", "target=${command ?: path} redirect=$isRedirect handled=$handled account=${session.user.accountType}")
    if (!handled && command == null) return false
    webView.stopLoading()
    if (handled) {
        nativeNavigationGuardTriggered.element = true
        customerFormBackToListInFlight.value = false
    }
    return true
}

/** Shows the shop's customer list in this view, hidden until the list wait reveals it. */
internal fun loadCustomerListInSameWebView(
    customerFormBackToListInFlight: MutableState<Boolean>,
    webReady: MutableState<Boolean>,
    view: WebView,
    shopId: String,
    targetUri: Uri?,
    reloadCurrentWhenAlreadyTarget: Boolean = false,
) {
    val base = targetUri ?: view.url?.let(Uri::parse) ?: return
    if (shopId.isBlank()) return
    val listUrl = base.buildUpon().path("/shops/$shopId/customers").clearQuery().fragment(null).build().toString()
    customerFormBackToListInFlight.value = true
    webReady.value = false
    view.stopLoading()
    view.alpha = 0f
    view.visibility = View.INVISIBLE
    if (reloadCurrentWhenAlreadyTarget && isSameWebDocumentUrl(view.url, listUrl)) view.reload() else view.loadUrl(listUrl)
}

/**
 * Brings the page to the app's language. A page asked for with the current language's header is
 * in that language and is marked synced; any other page is reloaded with the current header, and
 * the page-finish steps complete that reload.
 */
internal fun syncWebLocale(
    sessionReuseKey: String,
    lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    currentLanguageBangla: State<Boolean>,
    localeSyncInFlight: MutableState<Boolean>,
    localeReloadInProgress: MutableState<Boolean>,
    lastSyncedLanguage: MutableState<Boolean?>,
    localeDocumentGeneration: MutableState<Int>,
    localeStatusCheckedGeneration: MutableState<Int>,
    localeStatusCheckedLanguage: MutableState<Boolean?>,
    pendingLocaleReloadUrl: MutableState<String?>,
    webView: MutableState<WebView?>,
    webReady: MutableState<Boolean>,
    localeStatusFallbackGeneration: MutableState<Int>,
    localeStatusFallbackLanguage: MutableState<Boolean?>,
    localePostRetryGeneration: MutableState<Int>,
    localePostRetryLanguage: MutableState<Boolean?>,
    targetView: WebView,
) {
    if (localeSyncInFlight.value || localeReloadInProgress.value || targetView !== webView.value) return
    val desired = currentLanguageBangla.value
    localeStatusCheckedGeneration.value = localeDocumentGeneration.value
    localeStatusCheckedLanguage.value = desired
    if (lastNativeLocaleHeaderLanguage.get() == desired) {
        lastSyncedLanguage.value = desired
        MyShopWebSessionReuse.markLocaleSynced(sessionReuseKey, desired)
        return
    }
    val url = targetView.url ?: return
    Log.d("MYSHOP_LOCALE_SYNC", "reload desired=${if (desired) "bn" else "en"} url=$url")
    pendingLocaleReloadUrl.value = url
    localeReloadInProgress.value = true
    webReady.value = false
    targetView.loadUrl(url, nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguage, currentLanguageBangla))
}

/**
 * Keeps an order-request page hidden until its language is settled, checking it again every 100 ms
 * (after a locale reload too), for at most 4 s. A newer page start ends the gate.
 */
internal fun startOrderRequestLocaleFirstPaintGate(
    orderRequestLocaleGateGeneration: MutableState<Int>,
    webView: MutableState<WebView?>,
    webReady: MutableState<Boolean>,
    perfClock: LongArray,
    localeSyncInFlight: MutableState<Boolean>,
    localeReloadInProgress: MutableState<Boolean>,
    localeStatusCheckedGeneration: MutableState<Int>,
    localeDocumentGeneration: MutableState<Int>,
    localeStatusCheckedLanguage: MutableState<Boolean?>,
    currentLanguageBangla: State<Boolean>,
    sessionReuseKey: String,
    lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    lastSyncedLanguage: MutableState<Boolean?>,
    pendingLocaleReloadUrl: MutableState<String?>,
    localeStatusFallbackGeneration: MutableState<Int>,
    localeStatusFallbackLanguage: MutableState<Boolean?>,
    localePostRetryGeneration: MutableState<Int>,
    localePostRetryLanguage: MutableState<Boolean?>,
    view: WebView,
    generation: Int,
    attempt: Int = 0,
) {
    view.postDelayed({
        if (orderRequestLocaleGateGeneration.value != generation || view !== webView.value) return@postDelayed
        val settled = isCurrentChoiceLocaleSettled(sessionReuseKey, currentLanguageBangla, lastSyncedLanguage, localeSyncInFlight, localeReloadInProgress)
        if (settled || attempt >= 40) {
            webReady.value = true
            view.alpha = 1f
            view.visibility = View.VISIBLE
            perfLog(perfClock, if (settled) "ORDER_REQUEST_LOCALE_GATE_PASS" else "ORDER_REQUEST_LOCALE_GATE_TIMEOUT", view.url)
            return@postDelayed
        }
        syncWebLocale(
            sessionReuseKey, lastNativeLocaleHeaderLanguage, currentLanguageBangla, localeSyncInFlight,
            localeReloadInProgress, lastSyncedLanguage, localeDocumentGeneration, localeStatusCheckedGeneration,
            localeStatusCheckedLanguage, pendingLocaleReloadUrl, webView, webReady, localeStatusFallbackGeneration,
            localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage, view,
        )
        startOrderRequestLocaleFirstPaintGate(
            orderRequestLocaleGateGeneration, webView, webReady, perfClock, localeSyncInFlight, localeReloadInProgress,
            localeStatusCheckedGeneration, localeDocumentGeneration, localeStatusCheckedLanguage, currentLanguageBangla,
            sessionReuseKey, lastNativeLocaleHeaderLanguage, lastSyncedLanguage, pendingLocaleReloadUrl,
            localeStatusFallbackGeneration, localeStatusFallbackLanguage, localePostRetryGeneration,
            localePostRetryLanguage, view, generation, attempt + 1,
        )
    }, 100L)
}
