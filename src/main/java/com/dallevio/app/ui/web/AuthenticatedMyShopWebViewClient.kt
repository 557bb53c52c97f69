package com.dallevio.app.ui.web

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.ui.business.BusinessHybridOfflineSubmitBridge
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * Holds the screen's shared Compose states, refs and atomics rather than copies, so writes made in
 * these callbacks are visible to the hosting screen and to the locale sync.
 */
internal class AuthenticatedMyShopWebViewClient(
        private val pendingLocaleReloadUrl: MutableState<String>,
        private val targetView: WebView,
        private val baseUri: Uri,
        private val nativeNavigationGuardTriggered: Ref.BooleanRef,
        private val onNativeDashboardRequested: (String) -> Boolean,
        private val session: AuthSession,
        private val directBootstrapNavigationPendingV9: Ref.BooleanRef,
        private val directBootstrapTargetLoadInFlightV7: Ref.BooleanRef,
        private val webReady: MutableState<Boolean>,
        private val sessionReuseKey: String,
        private val onSessionExpired: () -> Unit,
        private val sessionExpiredNotified: MutableState<Boolean>,
        private val initialNavigationStarted: MutableState<Boolean>,
        private val supportShopIdV7: MutableState<String>,
        private val customerFormBackToListInFlight: MutableState<Boolean>,
        private val initialUrl: String,
        private val lastNativeLocaleHeaderLanguageV1: AtomicReference<Boolean?>,
        private val webView: MutableState<WebView?>,
        private val localeSyncInFlight: MutableState<Boolean>,
        private val localeReloadInProgress: MutableState<Boolean>,
        private val customerListInitialNativeHeaderLocaleAcceptedV1: MutableState<Boolean>,
        private val currentLanguageBangla: State<Boolean>,
        private val localeDocumentGeneration: MutableState<Int>,
        private val localeStatusCheckedGeneration: MutableState<Int>,
        private val localeStatusCheckedLanguage: MutableState<Boolean?>,
        private val lastSyncedLanguage: MutableState<Boolean>,
        private val localeStatusFallbackGeneration: MutableState<Int>,
        private val localeStatusFallbackLanguage: MutableState<Boolean?>,
        private val localePostRetryGeneration: MutableState<Int>,
        private val localePostRetryLanguage: MutableState<Boolean?>,
        private val normalizedInitialPath: String,
        private val perfClock: LongArray,
        private val directBootstrapTargetRetryUsedV7: Ref.BooleanRef,
        private val customerFormReturnListPath: Ref.ObjectRef<String?>,
        private val customerSubmitInFlightV3: AtomicBoolean,
        private val orderRequestLocaleGateGeneration: MutableState<Int>,
        private val context: Context,
        private val offlineTransactionBridge: BusinessHybridOfflineSubmitBridge,
        private val customerFormLocaleGateGenerationV1: AtomicInteger,
        private val customerProfileBackToListInFlight: MutableState<Boolean>,
        private val canGoBack: MutableState<Boolean>,
        private val lastRequestedInitialUrlV19: MutableState<String>,
    ) : WebViewClient() {

        override fun doUpdateVisitedHistory(
            view: WebView,
            url: String?,
            isReload: Boolean,
        ) {
            // A history update for the URL of a pending locale reload goes straight to the base
            // class and skips native interception, so the reload that a locale sync started is not
            // redirected.
            if (isSameWebDocumentUrl(pendingLocaleReloadUrl.value, url)) {
                super.doUpdateVisitedHistory(view, url, isReload)
                return
            }
            if (interceptNativeNavigation(
                    view = targetView,
                    baseUri = baseUri,
                    nativeNavigationGuardTriggered = nativeNavigationGuardTriggered,
                    onNativeDashboardRequested = onNativeDashboardRequested,
                    session = session,
                    directBootstrapNavigationPendingV9 = directBootstrapNavigationPendingV9,
                    directBootstrapTargetLoadInFlightV7 = directBootstrapTargetLoadInFlightV7,
                    webReady = webReady,
                    sessionReuseKey = sessionReuseKey,
                    onSessionExpired = onSessionExpired,
                    sessionExpiredNotified = sessionExpiredNotified,
                    initialNavigationStarted = initialNavigationStarted,
                    supportShopIdV7 = supportShopIdV7,
                    customerFormBackToListInFlight = customerFormBackToListInFlight,
                    initialUrl = initialUrl,
                    targetView = view,
                    url = url,
                )
            ) {
                // Once interception reports the URL as handled, the base history update is skipped
                // for it.
                return
            }
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
            // Ignores commits from a WebView that is no longer the current one, and commits whose
            // URL is not the document the view is showing.
            if (view !== webView.value || !isSameWebDocumentUrl(url, view.url)) return
            // Trailing slashes are trimmed and an empty path becomes "/", so
            // "/shops/12/customers/" is read as "/shops/12/customers". A parse failure also yields
            // "/", which matches neither page below, so the commit is ignored.
            val commitPath = runCatching {
                Uri.parse(url).path.orEmpty().trimEnd('/').ifBlank { "/" }
            }.getOrDefault("/")
            // The shop id must be a single segment. "/shops/12/customers/5" does not match.
            val isCustomerListCommit =
                commitPath.matches(Regex("^/shops/[^/]+/customers$"))
            val isOrderRequestCommit =
                isOrderRequestLocaleFirstPaintPath(commitPath)
            if (!isCustomerListCommit && !isOrderRequestCommit) return
            // The initial customer list already loaded with the current native locale header,
            // so record it as synced instead of starting a web locale sync.
            if (!localeSyncInFlight.value &&
                !localeReloadInProgress.value &&
                isCustomerListCommit &&
                !customerListInitialNativeHeaderLocaleAcceptedV1.value &&
                isSameWebDocumentUrl(initialUrl, url) &&
                lastNativeLocaleHeaderLanguageV1.get() == currentLanguageBangla.value
            ) {
                // Set first so this shortcut applies only once. Later commits of the list go
                // through the normal sync path below.
                customerListInitialNativeHeaderLocaleAcceptedV1.value = true
                // Marks the locale status of the current document generation as already checked
                // for the current language.
                localeStatusCheckedGeneration.value = localeDocumentGeneration.value
                localeStatusCheckedLanguage.value = currentLanguageBangla.value
                lastSyncedLanguage.value = currentLanguageBangla.value
                MyShopWebSessionReuse.markLocaleSynced(sessionReuseKey, currentLanguageBangla.value)
                Log.d(
                    "MYSHOP_LOCALE_TIMING",
                    "event=CUSTOMER_LIST_INITIAL_NATIVE_HEADER_ACCEPTED_V1 desired=${if (currentLanguageBangla.value) "bn" else "en"} progress=${view.progress} url=$url",
                )
                return
            }
            // While a sync or locale reload is already running, this commit starts nothing, so two
            // syncs never overlap from here.
            if (!localeSyncInFlight.value &&
                !localeReloadInProgress.value
            ) {
                Log.d(
                    "MYSHOP_LOCALE_TIMING",
                    "event=LOCALE_SYNC_EARLY_COMMIT_V2 desired=${if (currentLanguageBangla.value) "bn" else "en"} progress=${view.progress} url=$url",
                )
                // Starts at the first visible commit rather than at page finish, so a locale
                // mismatch is handled as soon as the customer list or order-request page paints.
                syncWebLocale(
                    sessionReuseKey = sessionReuseKey,
                    lastNativeLocaleHeaderLanguageV1 = lastNativeLocaleHeaderLanguageV1,
                    currentLanguageBangla = currentLanguageBangla,
                    localeSyncInFlight = localeSyncInFlight,
                    localeReloadInProgress = localeReloadInProgress,
                    lastSyncedLanguage = lastSyncedLanguage,
                    localeDocumentGeneration = localeDocumentGeneration,
                    localeStatusCheckedGeneration = localeStatusCheckedGeneration,
                    localeStatusCheckedLanguage = localeStatusCheckedLanguage,
                    pendingLocaleReloadUrl = pendingLocaleReloadUrl,
                    webView = webView,
                    webReady = webReady,
                    localeStatusFallbackGeneration = localeStatusFallbackGeneration,
                    localeStatusFallbackLanguage = localeStatusFallbackLanguage,
                    localePostRetryGeneration = localePostRetryGeneration,
                    localePostRetryLanguage = localePostRetryLanguage,
                    targetView = view,
                )
            }
        }

}
