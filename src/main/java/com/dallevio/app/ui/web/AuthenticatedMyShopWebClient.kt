package com.dallevio.app.ui.web

import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dallevio.app.core.model.AuthSession
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

// WebViewClient whose onPageStarted handles locale reloads, customer form navigation and first-paint gating.
private class AuthenticatedMyShopWebClient(
    private val pendingLocaleReloadUrl: MutableState<String?>,
    private val thisApply: WebView,
    private val baseUri: Uri,
    private val nativeNavigationGuardTriggered: Ref.BooleanRef,
    private val onNativeDashboardRequested: ((String) -> Boolean)?,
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
    private val lastNativeLocaleHeaderLanguageV1: AtomicReference<Boolean>,
    private val webView: MutableState<WebView>,
    private val localeSyncInFlight: MutableState<Boolean>,
    private val localeReloadInProgress: MutableState<Boolean>,
    private val currentLanguageBangla: State<Boolean>,
    private val localeDocumentGeneration: MutableState<Int>,
    private val localeStatusCheckedGeneration: MutableState<Int>,
    private val localeStatusCheckedLanguage: MutableState<Boolean>,
    private val lastSyncedLanguage: MutableState<Boolean>,
    private val localeStatusFallbackGeneration: MutableState<Int>,
    private val localeStatusFallbackLanguage: MutableState<Boolean>,
    private val localePostRetryGeneration: MutableState<Int>,
    private val localePostRetryLanguage: MutableState<Boolean>,
    private val normalizedInitialPath: String,
    private val perfClock: LongArray,
    private val directBootstrapTargetRetryUsedV7: Ref.BooleanRef,
    private val customerFormReturnListPath: Ref.ObjectRef<String?>,
    private val customerSubmitInFlightV3: AtomicBoolean,
    private val orderRequestLocaleGateGeneration: MutableState<Int>
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        localeDocumentGeneration.value += 1
        val currentPath = runCatching { Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/').ifBlank { "/" } }.getOrDefault("/")
        if (!initialNavigationStarted.value && normalizedInitialPath != "/dashboard" && currentPath == "/dashboard") {
            MyShopWebSessionReuse.markAuthenticated(sessionReuseKey)
            initialNavigationStarted.value = true
            perfClock[2] = SystemClock.elapsedRealtime()
            directBootstrapTargetLoadInFlightV7.element = true
            directBootstrapTargetRetryUsedV7.element = false
            perfLog(perfClock, "BOOTSTRAP_REDIRECT_TO_TARGET", initialUrl)
            view.stopLoading()
            view.loadUrl(initialUrl, nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguageV1, currentLanguageBangla))
            return
        }
        val reloadingCurrentLocalePath = isSameWebDocumentUrl(pendingLocaleReloadUrl.value, url)
        if (reloadingCurrentLocalePath) {
            localeReloadInProgress.value = true
        } else if (pendingLocaleReloadUrl.value != null) {
            pendingLocaleReloadUrl.value = null
            localeReloadInProgress.value = false
        }
        val targetPath = runCatching { Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/').ifBlank { "/" } }.getOrDefault("/")
        if ((!directBootstrapTargetLoadInFlightV7.element && !directBootstrapNavigationPendingV9.element) || targetPath != "/dashboard") {
            if (!reloadingCurrentLocalePath &&
                interceptNativeNavigation(
                    thisApply, baseUri, nativeNavigationGuardTriggered, onNativeDashboardRequested, session,
                    directBootstrapNavigationPendingV9, directBootstrapTargetLoadInFlightV7, webReady,
                    sessionReuseKey, onSessionExpired, sessionExpiredNotified, initialNavigationStarted,
                    supportShopIdV7, customerFormBackToListInFlight, initialUrl, view, url
                )
            ) return
        }

        val nextUri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull()
        val pathForFirstPaint = nextUri?.path.orEmpty().trimEnd('/').ifBlank { "/" }
        val hideUntilTargetPaintPath = pathForFirstPaint.matches(Regex("""^/shops/[^/]+/customers/create$""")) ||
            pathForFirstPaint.matches(Regex("""^/shops/[^/]+/customers/[^/]+/edit-display$"""))
        val hideUntilListPaintPath = pathForFirstPaint.matches(Regex("""^/shops/[^/]+/customers$"""))
        val customerViewModeForFirstPaint = nextUri?.getQueryParameter("view")?.trim()?.lowercase(Locale.ROOT)
        val hideUntilCustomerDeepLinkPaint =
            pathForFirstPaint.matches(Regex("""^/shops/[^/]+/customers/[^/]+$""")) &&
                customerViewModeForFirstPaint != "purchases" &&
                customerViewModeForFirstPaint != "transactions"

        if (reloadingCurrentLocalePath) {
            webReady.value = false
            view.alpha = if (hideUntilTargetPaintPath || hideUntilListPaintPath || hideUntilCustomerDeepLinkPaint) 0f else 1f
            view.visibility = View.VISIBLE
        } else if (hideUntilTargetPaintPath) {
            webReady.value = false
            view.alpha = 0f
            view.visibility = View.INVISIBLE
            Regex("""^/shops/([^/]+)/customers(?:/.*)?$""")
                .matchEntire(pathForFirstPaint)
                ?.groupValues
                ?.getOrNull(1)
                ?.takeIf { it.isNotBlank() }
                ?.let { customerFormReturnListPath.element = "/shops/$it/customers" }
        } else if (hideUntilListPaintPath) {
            // The customer list stays hidden on page start, whether or not a form back-navigation is in flight.
            customerFormReturnListPath.element = null
            if (customerFormBackToListInFlight.value) {
                webReady.value = false
                view.alpha = 0f
                view.visibility = View.INVISIBLE
            } else {
                webReady.value = false
                view.alpha = 0f
                view.visibility = View.INVISIBLE
            }
        } else {
            val customerViewModeForPageStart = nextUri?.getQueryParameter("view")?.trim()?.lowercase(Locale.ROOT)
            val hideUntilCustomerDeepLinkPaintInPageStart =
                pathForFirstPaint.matches(Regex("""^/shops/[^/]+/customers/[^/]+$""")) &&
                    customerViewModeForPageStart != "purchases" &&
                    customerViewModeForPageStart != "transactions"

            if (hideUntilCustomerDeepLinkPaintInPageStart) {
                webReady.value = false
                view.alpha = 0f
                view.visibility = View.VISIBLE
            } else {
                view.alpha = 1f
            }

            if (hideUntilCustomerDeepLinkPaintInPageStart && !customerFormReturnListPath.element.isNullOrBlank()) {
                customerFormReturnListPath.element = null
                val mode = resolveCustomerReturnMode(initialUrl, nextUri?.toString())
                val shopSlug = Regex("""^/shops/([^/]+)/customers(?:/.*)?$""")
                    .matchEntire(pathForFirstPaint)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    .orEmpty()

                if (shopSlug.isNotBlank()) {
                    when (mode) {
                        "customers" -> {
                            loadCustomerListInSameWebView(
                                customerFormBackToListInFlight,
                                webReady,
                                view = view,
                                resolvedShopSlug = shopSlug,
                                targetUri = nextUri
                            )
                            return
                        }
                        else -> {
                            val targetKey = "__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:dashboard:$shopSlug"
                            val handled = runCatching {
                                onNativeDashboardRequested?.invoke(targetKey) ?: false
                            }.getOrDefault(false)
                            if (handled) {
                                customerFormBackToListInFlight.value = false
                                customerSubmitInFlightV3.set(false)
                                webReady.value = false
                                view.stopLoading()
                                view.alpha = 0f
                                return
                            }
                        }
                    }
                }

                // Otherwise load the customer list in this WebView.
                loadCustomerListInSameWebView(
                    customerFormBackToListInFlight,
                    webReady,
                    view = view,
                    resolvedShopSlug = shopSlug,
                    targetUri = nextUri
                )
                return
            }

            customerFormReturnListPath.element = null
        }

        // Order-request locale paths stay hidden and start the first-paint gate.
        orderRequestLocaleGateGeneration.value += 1
        val hideUntilOrderRequestLocalePaint = isOrderRequestLocaleFirstPaintPath(pathForFirstPaint)
        if (hideUntilOrderRequestLocalePaint) {
            webReady.value = false
            view.alpha = 0f
            view.visibility = View.INVISIBLE
            startOrderRequestLocaleFirstPaintGate(
                orderRequestLocaleGateGeneration, webView, webReady, perfClock, localeSyncInFlight,
                localeReloadInProgress, localeStatusCheckedGeneration, localeDocumentGeneration,
                localeStatusCheckedLanguage, currentLanguageBangla, sessionReuseKey,
                lastNativeLocaleHeaderLanguageV1, lastSyncedLanguage, pendingLocaleReloadUrl,
                localeStatusFallbackGeneration, localeStatusFallbackLanguage,
                localePostRetryGeneration, localePostRetryLanguage, view,
                orderRequestLocaleGateGeneration.value
            )
        } else if (!hideUntilTargetPaintPath && !hideUntilListPaintPath && !hideUntilCustomerDeepLinkPaint && view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
        super.onPageStarted(view, url, favicon)
        perfLog(
            perfClock,
            if (!initialNavigationStarted.value) {
                "BOOTSTRAP_OR_PRETARGET_PAGE_STARTED"
            } else {
                "NAVIGATION_PAGE_STARTED"
            },
            url
        )
        val hideMobileNavScript = """
            (function(){
            try{
                var cssId='myshopAndroidWebShellStyle';
                var css='.ui-page > nav,.ui-page > .ui-page-header,.ui-app-shell > nav,.ui-app-shell > header,body > nav,body > header,#myShopMobileNavDetails,#myShopMobileNav,nav.sticky.top-0.z-50{display:none!important;visibility:hidden!important;pointer-events:none!important;}';
                var p=document.head||document.documentElement||document.body;
                if(p){var s=document.getElementById(cssId);if(!s){s=document.createElement('style');s.id=cssId;p.appendChild(s);}if(s.textContent!==css){s.textContent=css;}}
                var ns=[];
                function add(e){while(e&&String(e.tagName).toUpperCase()!=='NAV')e=e.parentElement;if(e&&ns.indexOf(e)<0)ns.push(e);}
                document.querySelectorAll('[id="myShopMobileNavToggle"],[id="myShopLanguageSwitcherMobile"]').forEach(add);
                document.querySelectorAll('nav.sticky.top-0.z-50').forEach(add);
                ns.forEach(function(n){if(n.style.display!=='none')n.style.setProperty('display','none','important');});
                var visible=ns.filter(function(n){var c=window.getComputedStyle(n);return c.display!=='none'&&c.visibility!=='hidden';}).length;
                return JSON.stringify({path:location.pathname,matchedNavCount:ns.length,visibleMatchedNavCount:visible,observer:'disabled'});
            }catch(e){return JSON.stringify({path:location.pathname,error:String(e)});}
            })();
        """.trimIndent()
        view.evaluateJavascript(hideMobileNavScript) { result ->
            shortLogV5("ANDROID_NATIVE_MOBILE_NAV_HIDDEN_V7", "url=${view.url} result=${result ?: "null"}")
        }
        view.applyPaymentsCreateAndroidLayout()
        view.applySalesCreateAndroidLayout()
    }

}
