/*
 * Hosts the signed-in backend web pages inside one WebView that lives as long as this composable.
 * All navigation and locale state lives in remembered holders handed by reference to
 * AuthenticatedMyShopWebViewClient and syncWebLocale, so writes from the client (webReady,
 * canGoBack) recompose this screen, and the effects read what the client wrote. The factory builds
 * the view once and starts either a direct load or the token bootstrap. Later changes arrive
 * through keyed effects that compare against the last loaded request or language and act only on a
 * real change.
 */
package com.dallevio.app.ui.web

import android.net.Uri
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.ui.business.BusinessHybridOfflineSubmitBridge
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * A backend page in a WebView, signed in as [session]. The first view for an account opens the web
 * session through /native/session/bootstrap with the bearer token; later views for the same account
 * reuse its cookie. Links and /__ANDROID_*__ commands of the page go to [onNativeDashboardRequested];
 * a lost session calls [onSessionExpired] once. A new [path] or [customerListResetRequest] loads in
 * the same view (a path the view already shows is not loaded again), and [onPageLoaded] runs each
 * time a page is ready.
 */
@Composable
fun AuthenticatedMyShopWebView(
    session: AuthSession,
    baseUrl: String,
    path: String,
    onSessionExpired: () -> Unit,
    onNativeDashboardRequested: ((String) -> Boolean)? = null,
    customerListResetRequest: Int = 0,
    startAtTop: Boolean = false,
    languageBangla: Boolean = false,
    modifier: Modifier = Modifier,
    offlineTransactionBridge: BusinessHybridOfflineSubmitBridge? = null,
    onPageLoaded: (() -> Unit)? = null,
) {
    // Trimmed so that a base ending in "/" joined with a path such as "/orders" gives one slash.
    val root = baseUrl.trimEnd('/')
    // Remembered once; later path changes load through the path effect below, not through this
    // value.
    val initialUrl = remember { root + path }
    // Any change in base URL, user, account type or token yields a different key, so
    // MyShopWebSessionReuse treats it as another session; the factory captures the key from the
    // first composition.
    val sessionReuseKey = "$root|${session.user.userId}|${session.user.accountType}|${session.tokenType}|${session.token}"
    // The client lambdas read these holders at call time, so they see the latest language and
    // callbacks without the WebView being rebuilt.
    val currentLanguageBangla = rememberUpdatedState(languageBangla)
    val currentOnSessionExpired = rememberUpdatedState(onSessionExpired)
    val currentOnNative = rememberUpdatedState(onNativeDashboardRequested)

    // Set inside the factory before any load; the bootstrap compares against it to skip a view
    // that has since been replaced.
    val webView = remember { mutableStateOf<WebView?>(null) }
    val webReady = remember { mutableStateOf(false) }
    // Written by the client and read by the BackHandler at the end.
    val canGoBack = remember { mutableStateOf(false) }
    // Set once a first load has begun; the language effect waits for it.
    val initialNavigationStarted = remember { mutableStateOf(false) }
    val sessionExpiredNotified = remember { mutableStateOf(false) }
    val supportShopId = remember { mutableStateOf<String?>(null) }
    val customerFormBackToListInFlight = remember { mutableStateOf(false) }
    val customerProfileBackToListInFlight = remember { mutableStateOf(false) }
    val pendingLocaleReloadUrl = remember { mutableStateOf<String?>(null) }
    val localeSyncInFlight = remember { mutableStateOf(false) }
    val localeReloadInProgress = remember { mutableStateOf(false) }
    val customerListInitialNativeHeaderLocaleAccepted = remember { mutableStateOf(false) }
    val localeDocumentGeneration = remember { mutableStateOf(0) }
    // These paired generation and language holders start at -1 and null, distinct from
    // localeDocumentGeneration's starting 0; the client and syncWebLocale read and write them.
    val localeStatusCheckedGeneration = remember { mutableStateOf(-1) }
    val localeStatusCheckedLanguage = remember { mutableStateOf<Boolean?>(null) }
    val lastSyncedLanguage = remember { mutableStateOf<Boolean?>(null) }
    val localeStatusFallbackGeneration = remember { mutableStateOf(-1) }
    val localeStatusFallbackLanguage = remember { mutableStateOf<Boolean?>(null) }
    val localePostRetryGeneration = remember { mutableStateOf(-1) }
    val localePostRetryLanguage = remember { mutableStateOf<Boolean?>(null) }
    val orderRequestLocaleGateGeneration = remember { mutableStateOf(0) }
    val lastRequestedInitialUrl = remember { mutableStateOf(initialUrl) }
    // An atomic holder rather than Compose state, so writes to it never trigger recomposition.
    val lastNativeLocaleHeaderLanguage = remember { AtomicReference<Boolean?>(null) }
    // Index 1: bootstrap start, index 2: target load start (elapsedRealtime, 0 when unset).
    val perfClock = remember { LongArray(3) }
    // The request this view last loaded, so the effects below load only what changed.
    val loadedRequest = remember { mutableStateOf(path to customerListResetRequest) }
    // Starts at the current language, so the language effect's first run returns without syncing.
    val loadedLanguage = remember { mutableStateOf(languageBangla) }

    AndroidView(
        factory = { context ->
            val directBootstrapNavigationPending = Ref.BooleanRef()
            WebView(context).apply {
                // Page scripts and DOM storage are required by the backend pages and by the bridge
                // registered below.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Each fresh Ref or atomic passed here belongs to this one view's client; the
                // remembered holders are shared with the effects.
                webViewClient = AuthenticatedMyShopWebViewClient(
                    pendingLocaleReloadUrl, this, Uri.parse(root), Ref.BooleanRef(),
                    { target -> currentOnNative.value?.invoke(target) ?: false }, session,
                    directBootstrapNavigationPending, Ref.BooleanRef(), webReady, sessionReuseKey, { currentOnSessionExpired.value() },
                    sessionExpiredNotified, initialNavigationStarted, supportShopId, customerFormBackToListInFlight,
                    initialUrl, lastNativeLocaleHeaderLanguage, webView, localeSyncInFlight, localeReloadInProgress,
                    customerListInitialNativeHeaderLocaleAccepted, currentLanguageBangla, localeDocumentGeneration,
                    localeStatusCheckedGeneration, localeStatusCheckedLanguage, lastSyncedLanguage,
                    localeStatusFallbackGeneration, localeStatusFallbackLanguage, localePostRetryGeneration,
                    localePostRetryLanguage, Uri.parse(initialUrl).path.orEmpty().trimEnd('/').ifBlank { "/" }, perfClock,
                    Ref.BooleanRef(), Ref.ObjectRef(), AtomicBoolean(false), orderRequestLocaleGateGeneration, context,
                    offlineTransactionBridge, AtomicInteger(), customerProfileBackToListInFlight, canGoBack,
                    lastRequestedInitialUrl,
                )
                webChromeClient = MyShopJsDiagnosticChromeClient(Ref.ObjectRef(), this)
                // Registered before the first loadUrl, so the interface is present from the first
                // page onward.
                offlineTransactionBridge?.let { addJavascriptInterface(it, BusinessHybridOfflineSubmitBridge.JS_INTERFACE_NAME) }
                // Published before any navigation, so the bootstrap identity check and the effects
                // can find this view.
                webView.value = this
                // The cookie already belongs to this session key, so the target loads directly and
                // the bootstrap is skipped.
                if (MyShopWebSessionReuse.isAuthenticated(sessionReuseKey)) {
                    initialNavigationStarted.value = true
                    // Index 2 marks the start of the target load.
                    perfClock[2] = SystemClock.elapsedRealtime()
                    loadUrl(initialUrl, nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguage, currentLanguageBangla))
                } else {
                    val bootstrap = {
                        if (webView.value === this) {
                            // Shared with the client so it can recognise the bootstrap navigation
                            // when it arrives.
                            directBootstrapNavigationPending.element = true
                            perfClock[1] = SystemClock.elapsedRealtime()
                            loadUrl(
                                "$root/native/session/bootstrap",
                                nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguage, currentLanguageBangla) +
                                    ("Authorization" to "${session.tokenType} ${session.token}"),
                            )
                        }
                    }
                    // Another account's cookie is dropped first, so the bootstrap sets this one's.
                    if (MyShopWebSessionReuse.needsCookieReset(sessionReuseKey)) {
                        // Cookie removal is asynchronous; the owner is recorded and the bootstrap
                        // starts only inside its completion callback.
                        CookieManager.getInstance().removeAllCookies {
                            MyShopWebSessionReuse.markCookieOwner(sessionReuseKey)
                            bootstrap()
                        }
                    } else {
                        // No reset is needed, so the bootstrap starts at once.
                        bootstrap()
                    }
                }
            }
        },
        modifier = modifier,
    )

    // Keyed on Unit, so it is set up once; the disposable returned by MyShopWebViewDisposable runs
    // when this composable leaves composition.
    DisposableEffect(Unit) { MyShopWebViewDisposable(webView) }

    // Its first run returns at once, because loadedRequest starts out equal to this pair.
    LaunchedEffect(path, customerListResetRequest) {
        if (loadedRequest.value == path to customerListResetRequest) return@LaunchedEffect
        // A changed counter forces a load even for the same path; for example, path unchanged with
        // a counter going from 0 to 1 reloads the list.
        val resetAsked = loadedRequest.value.second != customerListResetRequest
        loadedRequest.value = path to customerListResetRequest
        // No view exists before the factory has run; in that case only the record above is
        // updated.
        val view = webView.value ?: return@LaunchedEffect
        // A page the client already brought into this view (a customer form's list) loads only once.
        if (!resetAsked && isSameWebDocumentUrl(view.url, root + path)) return@LaunchedEffect
        // Shared with the client as the latest URL this view was asked to show.
        lastRequestedInitialUrl.value = root + path
        perfClock[2] = SystemClock.elapsedRealtime()
        // Index 2 is restamped so timing measures this load.
        view.loadUrl(root + path, nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguage, currentLanguageBangla))
    }

    LaunchedEffect(languageBangla) {
        if (loadedLanguage.value == languageBangla) return@LaunchedEffect
        loadedLanguage.value = languageBangla
        val view = webView.value ?: return@LaunchedEffect
        // Nothing is synced until a first load has begun.
        if (!initialNavigationStarted.value) return@LaunchedEffect
        syncWebLocale(
            sessionReuseKey, lastNativeLocaleHeaderLanguage, currentLanguageBangla, localeSyncInFlight,
            localeReloadInProgress, lastSyncedLanguage, localeDocumentGeneration, localeStatusCheckedGeneration,
            localeStatusCheckedLanguage, pendingLocaleReloadUrl, webView, webReady, localeStatusFallbackGeneration,
            localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage, view,
        )
    }

    // Keyed on path too, so each new path scrolls to the top again when startAtTop is set.
    LaunchedEffect(startAtTop, path) {
        if (startAtTop) webView.value?.scrollTo(0, 0)
    }

    LaunchedEffect(webReady.value) {
        // Runs each time webReady changes to true, and never on a change to false.
        if (webReady.value) onPageLoaded?.invoke()
    }

    // Back steps through the page's own history first; at its start the app's back handling runs.
    BackHandler(enabled = canGoBack.value) {
        // With no view this does nothing; the handler is only enabled while the client reports
        // history to go back to.
        webView.value?.goBack()
    }
}
