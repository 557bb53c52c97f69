/*
 * Runs an authenticated shop web session in an Android WebView. It turns the bootstrap page into a
 * load of the requested target, hides customer, form and order-request pages while they paint,
 * keeps the web locale in step with the app language, injects page-fixing JavaScript, and sends
 * some navigations to native callbacks or external apps. All state sits in MutableState, Ref and
 * atomic holders that the caller passes in and that the helper functions share. onPageStarted
 * bumps the document generation and hides gated pages. onPageFinished injects scripts, consults
 * the native-navigation guard, syncs the locale and starts the polls at the end of the file, which
 * reveal the view once the layout settles or time runs out.
 */
package com.dallevio.app.ui.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.ui.business.BusinessHybridOfflineSubmitBridge
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The client keeps no state of its own beyond these constructor values. Each flag, counter and ref
 * is the caller's object, so writes made here are seen by the caller, by interceptNativeNavigation
 * and syncWebLocale, and by the polls below. targetView is the host view given to the guard, while
 * the callbacks act on the view argument they receive. perfClock slot 1 is read as the bootstrap
 * start and slot 2 as the target-load start; slot 2 goes back to 0 after a target or support page
 * reports ready.
 */
internal class AuthenticatedMyShopWebViewClient(
        private val pendingLocaleReloadUrl: MutableState<String?>,
        private val targetView: WebView,
        private val baseUri: Uri,
        private val nativeNavigationGuardTriggered: Ref.BooleanRef,
        private val onNativeDashboardRequested: ((String) -> Boolean)?,
        private val session: AuthSession,
        private val directBootstrapNavigationPending: Ref.BooleanRef,
        private val directBootstrapTargetLoadInFlight: Ref.BooleanRef,
        private val webReady: MutableState<Boolean>,
        private val sessionReuseKey: String,
        private val onSessionExpired: () -> Unit,
        private val sessionExpiredNotified: MutableState<Boolean>,
        private val initialNavigationStarted: MutableState<Boolean>,
        private val supportShopId: MutableState<String?>,
        private val customerFormBackToListInFlight: MutableState<Boolean>,
        private val initialUrl: String,
        private val lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
        private val webView: MutableState<WebView?>,
        private val localeSyncInFlight: MutableState<Boolean>,
        private val localeReloadInProgress: MutableState<Boolean>,
        private val customerListInitialNativeHeaderLocaleAccepted: MutableState<Boolean>,
        private val currentLanguageBangla: State<Boolean>,
        private val localeDocumentGeneration: MutableState<Int>,
        private val localeStatusCheckedGeneration: MutableState<Int>,
        private val localeStatusCheckedLanguage: MutableState<Boolean?>,
        private val lastSyncedLanguage: MutableState<Boolean?>,
        private val localeStatusFallbackGeneration: MutableState<Int>,
        private val localeStatusFallbackLanguage: MutableState<Boolean?>,
        private val localePostRetryGeneration: MutableState<Int>,
        private val localePostRetryLanguage: MutableState<Boolean?>,
        private val normalizedInitialPath: String,
        private val perfClock: LongArray,
        private val directBootstrapTargetRetryUsed: Ref.BooleanRef,
        private val customerFormReturnListPath: Ref.ObjectRef<String?>,
        private val customerSubmitInFlight: AtomicBoolean,
        private val orderRequestLocaleGateGeneration: MutableState<Int>,
        private val context: Context,
        private val offlineTransactionBridge: BusinessHybridOfflineSubmitBridge?,
        private val customerFormLocaleGateGeneration: AtomicInteger,
        private val customerProfileBackToListInFlight: MutableState<Boolean>,
        private val canGoBack: MutableState<Boolean>,
        private val lastRequestedInitialUrl: MutableState<String>,
    ) : WebViewClient() {

        // Gives the native-navigation guard a look at every history update, not only at full page
        // starts, so a route reached without a new page load can still be handed to native code.
        // When the guard claims the URL, the base implementation is not called.
        override fun doUpdateVisitedHistory(
            view: WebView,
            url: String?,
            isReload: Boolean,
        ) {
            // The document being reloaded for a locale change is never offered to the guard here.
            // This matches onPageStarted and onPageFinished, which also skip the guard for that
            // document.
            if (isSameWebDocumentUrl(pendingLocaleReloadUrl.value, url)) {
                super.doUpdateVisitedHistory(view, url, isReload)
                return
            }
            if (interceptNativeNavigation(
                    hostWebView = targetView,
                    baseUri = baseUri,
                    nativeNavigationGuardTriggered = nativeNavigationGuardTriggered,
                    onNativeDashboardRequested = onNativeDashboardRequested,
                    session = session,
                    directBootstrapNavigationPending = directBootstrapNavigationPending,
                    directBootstrapTargetLoadInFlight = directBootstrapTargetLoadInFlight,
                    webReady = webReady,
                    sessionReuseKey = sessionReuseKey,
                    onSessionExpired = onSessionExpired,
                    sessionExpiredNotified = sessionExpiredNotified,
                    initialNavigationStarted = initialNavigationStarted,
                    supportShopId = supportShopId,
                    customerFormBackToListInFlight = customerFormBackToListInFlight,
                    originalTargetUrl = initialUrl,
                    webView = view,
                    url = url,
                )
            ) {
                return
            }
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        // Starts the web locale sync when a customer list or order-request first-paint page first
        // becomes visible, ahead of onPageFinished, so the sync can begin while the page is still
        // loading. The customer list loaded as the very first target, with a native locale header
        // that matches, is instead recorded as already synced.
        override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
            // Callbacks are ignored when they come from a WebView that is no longer the one held
            // in webView, or for a commit whose URL is not the view's current document.
            if (view !== webView.value || !isSameWebDocumentUrl(url, view.url)) return
            // Paths are normalized the same way throughout this class: trailing slashes are
            // dropped and an empty result becomes "/", so "/shops/abc/customers/" and
            // "/shops/abc/customers" match the same patterns. A parse failure also yields "/".
            val commitPath = runCatching {
                Uri.parse(url).path.orEmpty().trimEnd('/').ifBlank { "/" }
            }.getOrDefault("/")
            // Only the list itself matches, e.g. "/shops/abc/customers".
            // "/shops/abc/customers/create" and profile paths do not.
            val isCustomerListCommit =
                commitPath.matches(Regex("^/shops/[^/]+/customers$"))
            val isOrderRequestCommit =
                isOrderRequestLocaleFirstPaintPath(commitPath)
            // For any other page, locale work is left to onPageFinished.
            if (!isCustomerListCommit && !isOrderRequestCommit) return
            // The initial customer list already loaded with the current native locale header,
            // so record it as synced instead of starting a web locale sync.
            if (!localeSyncInFlight.value &&
                !localeReloadInProgress.value &&
                isCustomerListCommit &&
                !customerListInitialNativeHeaderLocaleAccepted.value &&
                isSameWebDocumentUrl(initialUrl, url) &&
                lastNativeLocaleHeaderLanguage.get() == currentLanguageBangla.value
            ) {
                // While this flag stays true the shortcut cannot fire again, so later list commits
                // take the normal sync path below.
                customerListInitialNativeHeaderLocaleAccepted.value = true
                // The checked generation, set equal to the current document generation, and the
                // current language form the pair that other checks compare against to treat this
                // document as settled. One such check is localeAlreadySynced in
                // waitForCustomerFormDocumentLocale.
                localeStatusCheckedGeneration.value = localeDocumentGeneration.value
                localeStatusCheckedLanguage.value = currentLanguageBangla.value
                lastSyncedLanguage.value = currentLanguageBangla.value
                // markLocaleSynced stores the language against sessionReuseKey, the same key this
                // class passes to markAuthenticated and clearLocaleSynced.
                MyShopWebSessionReuse.markLocaleSynced(sessionReuseKey, currentLanguageBangla.value)
                Log.d(
                    "MYSHOP_LOCALE_TIMING",
                    "event=CUSTOMER_LIST_INITIAL_NATIVE_HEADER_ACCEPTED_V1 desired=${if (currentLanguageBangla.value) "bn" else "en"} progress=${view.progress} url=$url",
                )
                return
            }
            // A sync starts here only when neither a sync nor a locale reload is already running,
            // so a commit during either one starts nothing.
            if (!localeSyncInFlight.value &&
                !localeReloadInProgress.value
            ) {
                Log.d(
                    "MYSHOP_LOCALE_TIMING",
                    "event=LOCALE_SYNC_EARLY_COMMIT_V2 desired=${if (currentLanguageBangla.value) "bn" else "en"} progress=${view.progress} url=$url",
                )
                // The committing view is passed as targetView, while webView still carries the
                // shared holder of the current view.
                syncWebLocale(
                    sessionReuseKey = sessionReuseKey,
                    lastNativeLocaleHeaderLanguage = lastNativeLocaleHeaderLanguage,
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


    // Runs when a main document starts loading. In order, it bumps the document generation,
    // replaces a bootstrap hop to /dashboard with the target, and tracks whether this load is the
    // pending locale-reload document. It then lets the native-navigation guard claim the URL,
    // hides pages that must wait for a paint gate, resolves a pending return from a customer form
    // and starts the order-request gate. Finally it injects the nav-hiding script and the layout
    // helpers.
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Each started document gets a new generation, so anything recorded against an older
        // generation, such as the locale-checked generation, stops matching once the next document
        // starts.
        localeDocumentGeneration.value += 1
        // Same normalization as elsewhere; a null url becomes "/".
        val currentPath = runCatching { Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/').ifBlank { "/" } }.getOrDefault("/")
        // Before the first target navigation, a load of /dashboard is stopped and initialUrl is
        // requested instead, unless the target itself is /dashboard. Example: with
        // normalizedInitialPath "/shops/abc/customers", a bootstrap redirect to "/dashboard" is
        // cut off here and the customer list loads straight away.
        if (!initialNavigationStarted.value && normalizedInitialPath != "/dashboard" && currentPath == "/dashboard") {
            MyShopWebSessionReuse.markAuthenticated(sessionReuseKey)
            initialNavigationStarted.value = true
            // Slot 2 is the target-load start that the TARGET_PAGE_FINISHED and SUPPORT_WEBREADY
            // logs later subtract.
            perfClock[2] = SystemClock.elapsedRealtime()
            // The in-flight flag makes the guard check below skip /dashboard. Clearing the retry
            // flag allows one reload of the target if it still finishes on /dashboard (see
            // onPageFinished).
            directBootstrapTargetLoadInFlight.element = true
            directBootstrapTargetRetryUsed.element = false
            perfLog(perfClock, "BOOTSTRAP_REDIRECT_TO_TARGET", initialUrl)
            view.stopLoading()
            // The request carries the native locale headers built from the current language
            // choice, as every direct target load in this class does.
            view.loadUrl(initialUrl, nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguage, currentLanguageBangla))
            return
        }
        // True only when this load is the document the locale sync asked to reload. Any other
        // navigation clears the pending URL and the reload flag, so an unrelated page can never be
        // taken for the reload document later.
        val reloadingCurrentLocalePath = isSameWebDocumentUrl(pendingLocaleReloadUrl.value, url)
        if (reloadingCurrentLocalePath) {
            localeReloadInProgress.value = true
        } else if (pendingLocaleReloadUrl.value != null) {
            pendingLocaleReloadUrl.value = null
            localeReloadInProgress.value = false
        }
        val targetPath = runCatching { Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/').ifBlank { "/" } }.getOrDefault("/")
        // The guard is skipped for /dashboard only while a direct bootstrap target load is in
        // flight or pending, so the bootstrap dashboard hop is never handed to native code. Any
        // other path, and /dashboard outside bootstrap, still goes through the guard. The
        // locale-reload document is never offered to it.
        if ((!directBootstrapTargetLoadInFlight.element && !directBootstrapNavigationPending.element) || targetPath != "/dashboard") {
            if (!reloadingCurrentLocalePath &&
                interceptNativeNavigation(
                    targetView, baseUri, nativeNavigationGuardTriggered, onNativeDashboardRequested, session,
                    directBootstrapNavigationPending, directBootstrapTargetLoadInFlight, webReady,
                    sessionReuseKey, onSessionExpired, sessionExpiredNotified, initialNavigationStarted,
                    supportShopId, customerFormBackToListInFlight, initialUrl, view, url
                )
            ) return
        }

        // The next URL is parsed again so its query can be read. A failed parse leaves nextUri
        // null and the path "/".
        val nextUri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull()
        val pathForFirstPaint = nextUri?.path.orEmpty().trimEnd('/').ifBlank { "/" }
        // Customer create and edit-display forms stay hidden until the form locale gate started in
        // onPageFinished reveals them.
        val hideUntilTargetPaintPath = pathForFirstPaint.matches(Regex("""^/shops/[^/]+/customers/create$""")) ||
            pathForFirstPaint.matches(Regex("""^/shops/[^/]+/customers/[^/]+/edit-display$"""))
        // The customer list stays hidden until a list paint poll started in onPageFinished reveals
        // it.
        val hideUntilListPaintPath = pathForFirstPaint.matches(Regex("""^/shops/[^/]+/customers$"""))
        // The view query is trimmed and lowercased with Locale.ROOT, so "?view= Purchases" counts
        // as purchases.
        val customerViewModeForFirstPaint = nextUri?.getQueryParameter("view")?.trim()?.lowercase(Locale.ROOT)
        // A customer profile stays hidden until its stability poll passes, except for
        // view=purchases and view=transactions, which onPageFinished shows directly. Example:
        // "/shops/abc/customers/17" is gated; "/shops/abc/customers/17?view=transactions" is not.
        val hideUntilCustomerDeepLinkPaint =
            pathForFirstPaint.matches(Regex("""^/shops/[^/]+/customers/[^/]+$""")) &&
                customerViewModeForFirstPaint != "purchases" &&
                customerViewModeForFirstPaint != "transactions"

        // For the locale-reload document, gated paths are made transparent but kept VISIBLE, so
        // they still lay out. Other paths are shown at full opacity.
        if (reloadingCurrentLocalePath) {
            webReady.value = false
            view.alpha = if (hideUntilTargetPaintPath || hideUntilListPaintPath || hideUntilCustomerDeepLinkPaint) 0f else 1f
            view.visibility = View.VISIBLE
        } else if (hideUntilTargetPaintPath) {
            webReady.value = false
            view.alpha = 0f
            view.visibility = View.INVISIBLE
            // Group 1 is the shop segment, so "/shops/abc/customers/create" gives
            // "/shops/abc/customers". A blank segment or no match leaves the previous return path
            // as it was.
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

            // A profile deep link stays VISIBLE at alpha 0, so it can lay out while unseen.
            // Everything else on this branch is shown at full opacity.
            if (hideUntilCustomerDeepLinkPaintInPageStart) {
                webReady.value = false
                view.alpha = 0f
                view.visibility = View.VISIBLE
            } else {
                view.alpha = 1f
            }

            // A profile page starting while a return path is set means the form was just left for
            // a customer page. The path is consumed so this runs once. The navigation is then
            // turned into a return, chosen by resolveCustomerReturnMode from initialUrl and the
            // next URL.
            if (hideUntilCustomerDeepLinkPaintInPageStart && !customerFormReturnListPath.element.isNullOrBlank()) {
                customerFormReturnListPath.element = null
                val mode = resolveCustomerReturnMode(initialUrl, nextUri?.toString())
                // Shop segment of the profile path, e.g. "abc" from "/shops/abc/customers/17". A
                // blank segment skips the mode switch, and only the list load after it runs.
                val shopSlug = Regex("""^/shops/([^/]+)/customers(?:/.*)?$""")
                    .matchEntire(pathForFirstPaint)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    .orEmpty()

                if (shopSlug.isNotBlank()) {
                    when (mode) {
                        "customers" -> {
                            // In "customers" mode the shop's list loads in this same WebView, then
                            // native code is told with a back-to-list marker. The return skips the
                            // rest of page start for the profile document.
                            loadCustomerListInSameWebView(
                                customerFormBackToListInFlight,
                                webReady,
                                view = view,
                                shopId = shopSlug,
                                targetUri = nextUri
                            )
                            // runCatching keeps an exception thrown by the native callback from
                            // escaping page start. The callback's return value is ignored here.
                            runCatching { onNativeDashboardRequested?.invoke("__ANDROID_CUSTOMER_CREATE_BACK_TO_LIST__:$shopSlug") }
                            return
                        }
                        else -> {
                            // Any other mode asks native code to take a dashboard return. Only a
                            // true result counts; a null callback or a thrown exception counts as
                            // false.
                            val targetKey = "__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:dashboard:$shopSlug"
                            val handled = runCatching {
                                onNativeDashboardRequested?.invoke(targetKey) ?: false
                            }.getOrDefault(false)
                            if (handled) {
                                customerFormBackToListInFlight.value = false
                                // Clearing the submit flag keeps the post-submit redirect block in
                                // shouldOverrideUrlLoading from applying to later navigation.
                                customerSubmitInFlight.set(false)
                                webReady.value = false
                                // Once native code reports that it handled the return, the web
                                // load is stopped and the view hidden.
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
                    shopId = shopSlug,
                    targetUri = nextUri
                )
                return
            }

            // Outside the form, list and locale-reload branches, any page start clears the return
            // path, so it survives only until the next page start.
            customerFormReturnListPath.element = null
        }

        // Order-request locale paths stay hidden and start the first-paint gate.
        orderRequestLocaleGateGeneration.value += 1
        // The shared counter is bumped on every page start. The gate receives both the counter and
        // the value for this document.
        val hideUntilOrderRequestLocalePaint = isOrderRequestLocaleFirstPaintPath(pathForFirstPaint)
        // Order-request first-paint paths start transparent and INVISIBLE. Revealing them is left
        // to startOrderRequestLocaleFirstPaintGate, which gets webReady and the view.
        if (hideUntilOrderRequestLocalePaint) {
            webReady.value = false
            view.alpha = 0f
            view.visibility = View.INVISIBLE
            startOrderRequestLocaleFirstPaintGate(
                orderRequestLocaleGateGeneration, webView, webReady, perfClock, localeSyncInFlight,
                localeReloadInProgress, localeStatusCheckedGeneration, localeDocumentGeneration,
                localeStatusCheckedLanguage, currentLanguageBangla, sessionReuseKey,
                lastNativeLocaleHeaderLanguage, lastSyncedLanguage, pendingLocaleReloadUrl,
                localeStatusFallbackGeneration, localeStatusFallbackLanguage,
                localePostRetryGeneration, localePostRetryLanguage, view,
                orderRequestLocaleGateGeneration.value
            )
        } else if (!hideUntilTargetPaintPath && !hideUntilListPaintPath && !hideUntilCustomerDeepLinkPaint && view.visibility != View.VISIBLE) {
            // A page with no gate is made VISIBLE again in case an earlier gated load left the
            // view INVISIBLE.
            view.visibility = View.VISIBLE
        }
        super.onPageStarted(view, url, favicon)
        // The stage name separates bootstrap pages from navigation after the first target load has
        // begun.
        perfLog(
            perfClock,
            if (!initialNavigationStarted.value) {
                "BOOTSTRAP_OR_PRETARGET_PAGE_STARTED"
            } else {
                "NAVIGATION_PAGE_STARTED"
            },
            url
        )
        // Hides the site's own navigation. A style element with a fixed id is created once, and
        // its text is rewritten only when it differs. NAV ancestors of the mobile toggle and the
        // language switcher are hidden inline. A JSON summary of matched and still-visible navs is
        // returned for the log. Running the script again reuses the same style element instead of
        // adding another.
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
        // The script runs at page start and again from onPageFinished, which also parses the
        // result and retries when a matched nav still shows.
        view.evaluateJavascript(hideMobileNavScript) { result ->
            shortLog("ANDROID_NATIVE_MOBILE_NAV_HIDDEN_V7", "url=${view.url} result=${result ?: "null"}")
        }
        // Both layout helpers run on every page start. onPageFinished runs each one again only on
        // its own create path.
        view.applyPaymentsCreateAndroidLayout()
        view.applySalesCreateAndroidLayout()
    }

        // Runs after each main document finishes. It first injects scripts needed on many pages,
        // reveals customer-role shop pages, normalizes history after an order request and applies
        // per-path scripts. It then consults the native-navigation guard and decides between
        // revealing and paint polling. After that it handles the bootstrap retry and continue,
        // /login, the first target load, locale sync and the customer form gate, and finally the
        // target-finished bookkeeping. An early return at the history jump, the guard, the
        // bootstrap retry, /login or the first target load skips everything after it.
        override fun onPageFinished(view: WebView, url: String?) {
            // Replaces a "BDT" prefix before an amount with a single symbol character in text
            // outside script, style, form-field and code elements. One observer stored on window
            // keeps doing this for later DOM changes. On customer profile paths the script also
            // centers the purchases and transactions links and shrinks each total amount to fit,
            // starting from min(stored base, 40)px and going down 1px at a time to 10px. Example:
            // a 24px base that fits at 19px stops there; text still too wide at 10px drops to 12px
            // and wraps. The base is stored on first use, so later passes start from the original
            // size.
            view.evaluateJavascript(
                """
                        (function(){
                            /* MYSHOP-ANDROID-CUSTOMER-PROFILE-CURRENCY-DISPLAY-V2_1 */
                            try {
                                var symbol = String.fromCharCode(2547);
                                var amountPrefix = /\bBDT(?=\s+[0-9\u09E6-\u09EF\u0660-\u0669\u0966-\u096F,${'$'}])/gi;
                                var observerKey = "__myshopAndroidCurrencyObserverV2";
                                var fitTimerKey = "__myshopCustomerProfileCurrencyFitTimerV2";

                                function setStyle(el, name, value) {
                                    if (el && el.style) el.style.setProperty(name, value, "important");
                                }
                                function isSkippedText(node) {
                                    var p = node && node.parentElement;
                                    while (p) {
                                        if (/^(SCRIPT|STYLE|NOSCRIPT|TEXTAREA|INPUT|SELECT|OPTION|CODE|PRE)${'$'}/i.test(String(p.tagName || ""))) return true;
                                        p = p.parentElement;
                                    }
                                    return false;
                                }
                                function fixTextNode(node) {
                                    if (!node || node.nodeType !== 3 || isSkippedText(node)) return false;
                                    var before = node.nodeValue || "";
                                    if (!/\bBDT\s+[0-9\u09E6-\u09EF\u0660-\u0669\u0966-\u096F,${'$'}]/i.test(before)) return false;
                                    var after = before.replace(amountPrefix, symbol);
                                    if (after !== before) { node.nodeValue = after; return true; }
                                    return false;
                                }
                                function scanText(root) {
                                    if (!root) return;
                                    if (root.nodeType === 3) { fixTextNode(root); return; }
                                    var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
                                    var node;
                                    while ((node = walker.nextNode())) fixTextNode(node);
                                }
                                function normalizedText(el) {
                                    return String((el && (el.innerText || el.textContent)) || "").replace(/\s+/g, " ").trim();
                                }
                                function isVisible(el) {
                                    if (!el) return false;
                                    var s = window.getComputedStyle(el);
                                    var r = el.getBoundingClientRect();
                                    return s.display !== "none" && s.visibility !== "hidden" && r.width > 0 && r.height > 0;
                                }
                                function centerHistoryCards() {
                                    var links = Array.prototype.slice.call(document.querySelectorAll('a[href*="view=purchases"],a[href*="view=transactions"]'));
                                    links.forEach(function(a) {
                                        var href = String(a.href || a.getAttribute("href") || "");
                                        if (!/[?&]view=(purchases|transactions)(?:&|${'$'})/i.test(href)) return;
                                        setStyle(a, "display", "flex");
                                        setStyle(a, "flex-direction", "column");
                                        setStyle(a, "align-items", "center");
                                        setStyle(a, "justify-content", "center");
                                        setStyle(a, "text-align", "center");
                                        setStyle(a, "box-sizing", "border-box");
                                        setStyle(a, "min-width", "0");
                                    });
                                }
                                function fitAmountForLabel(labelNames) {
                                    var all = Array.prototype.slice.call(document.querySelectorAll("p,span,div,h1,h2,h3,h4,h5,h6"));
                                    var label = all.find(function(el) {
                                        return isVisible(el) && labelNames.indexOf(normalizedText(el).toUpperCase()) >= 0;
                                    });
                                    if (!label) return;
                                    var probe = label, panel = null, value = null;
                                    var digits = /[0-9\u09E6-\u09EF\u0660-\u0669\u0966-\u096F]/;
                                    for (var depth = 0; probe && depth < 4; depth++) {
                                        panel = probe.parentElement;
                                        if (!panel) break;
                                        var candidates = Array.prototype.slice.call(panel.children || []).filter(function(child) {
                                            return child !== probe && isVisible(child) && digits.test(normalizedText(child));
                                        });
                                        if (candidates.length) { value = candidates[candidates.length - 1]; break; }
                                        probe = panel;
                                    }
                                    if (!panel || !value) return;
                                    setStyle(panel, "min-width", "0");
                                    setStyle(panel, "max-width", "100%");
                                    setStyle(panel, "box-sizing", "border-box");
                                    setStyle(value, "display", "block");
                                    setStyle(value, "width", "100%");
                                    setStyle(value, "max-width", "100%");
                                    setStyle(value, "min-width", "0");
                                    setStyle(value, "box-sizing", "border-box");
                                    setStyle(value, "text-align", "center");
                                    setStyle(value, "text-overflow", "clip");
                                    var storedBase = parseFloat(value.getAttribute("data-myshop-amount-fit-base-v2") || "");
                                    if (!(storedBase > 0)) {
                                        storedBase = parseFloat(window.getComputedStyle(value).fontSize) || 24;
                                        value.setAttribute("data-myshop-amount-fit-base-v2", String(storedBase));
                                    }
                                    var size = Math.min(storedBase, 40);
                                    setStyle(value, "white-space", "nowrap");
                                    setStyle(value, "overflow", "visible");
                                    for (var i = 0; i < 30; i++) {
                                        setStyle(value, "font-size", size + "px");
                                        setStyle(value, "line-height", "1.15");
                                        if (value.clientWidth > 0 && value.scrollWidth <= value.clientWidth + 1) break;
                                        if (size <= 10) break;
                                        size -= 1;
                                    }
                                    if (value.clientWidth > 0 && value.scrollWidth > value.clientWidth + 1) {
                                        setStyle(value, "font-size", "12px");
                                        setStyle(value, "white-space", "normal");
                                        setStyle(value, "overflow-wrap", "anywhere");
                                        setStyle(value, "word-break", "break-word");
                                        setStyle(value, "height", "auto");
                                        setStyle(value, "overflow", "visible");
                                    }
                                }
                                function applyProfileLayout() {
                                    var path = String(location.pathname || "").replace(/\/+${'$'}/, "");
                                    if (!/^\/shops\/[^/]+\/customers\/[^/]+${'$'}/.test(path)) return;
                                    centerHistoryCards();
                                    fitAmountForLabel(["TOTAL SALE", "\u09AE\u09CB\u099F \u09AC\u09BF\u0995\u09CD\u09B0\u09BF", "\u09AE\u09CB\u099F \u09AC\u09BF\u0995\u09CD\u09B0\u09DF"]);
                                    fitAmountForLabel(["TOTAL RECEIVED", "\u09AE\u09CB\u099F \u0986\u09A6\u09BE\u09DF"]);
                                }
                                function scheduleProfileLayout() {
                                    try { window.clearTimeout(window[fitTimerKey]); } catch (_) {}
                                    window[fitTimerKey] = window.setTimeout(applyProfileLayout, 70);
                                }
                                scanText(document.body || document.documentElement);
                                if (!window[observerKey]) {
                                    var observer = new MutationObserver(function(records) {
                                        records.forEach(function(record) {
                                            if (record.type === "characterData") {
                                                fixTextNode(record.target);
                                            } else {
                                                Array.prototype.slice.call(record.addedNodes || []).forEach(scanText);
                                            }
                                        });
                                        scheduleProfileLayout();
                                    });
                                    observer.observe(document.documentElement || document.body, {subtree:true, childList:true, characterData:true});
                                    window[observerKey] = observer;
                                }
                                applyProfileLayout();
                                window.setTimeout(applyProfileLayout, 120);
                                window.setTimeout(applyProfileLayout, 450);
                                window.setTimeout(applyProfileLayout, 850);
                                if (!window.__myshopCustomerProfileCurrencyResizeV2) {
                                    window.addEventListener("resize", scheduleProfileLayout, {passive:true});
                                    window.__myshopCustomerProfileCurrencyResizeV2 = true;
                                }
                            } catch (e) {}
                        })();
                    """.trimIndent(),
                null,
            )

            // Hands the finished url and baseUri to the optional offline submit bridge. Nothing is
            // injected when the bridge is null.
            offlineTransactionBridge?.injectForTransactionPage(
                view,
                url,
                baseUri,
            )
            val customerRoutePath = runCatching {
                val rawPath = Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/')
                rawPath.ifBlank { "/" }
            }.getOrDefault("/")

            // Customer accounts on "/customer/shops" or below are revealed at once, and any
            // pending back-navigation or guard state is cleared; these pages have no paint gate.
            // The account type is compared case-insensitively, so "Customer" also matches.
            if (session.user.accountType.equals(
                    "customer",
                    ignoreCase = true,
                ) && (
                    customerRoutePath == "/customer/shops" ||
                        customerRoutePath.startsWith("/customer/shops/")
                    )
            ) {
                nativeNavigationGuardTriggered.element = false
                customerFormBackToListInFlight.value = false
                customerProfileBackToListInFlight.value = false
                webReady.value = true
                view.alpha = 1f
                view.visibility = WebView.VISIBLE
                view.applyCustomerInactiveShopInlineReactivate()
            }


            // Applies when a customer lands on a single shop page such as "/customer/shops/abc"
            // straight after an order-request page. History is then walked back past that entry to
            // the nearest earlier entry that is neither the order-request page nor this same shop
            // path, and the WebView jumps there while hidden.
            if (session.user.accountType.equals(
                    "customer",
                    ignoreCase = true,
                )
            ) {
                val customerShopDashboardRegex = Regex(
                    """^/customer/shops/[^/]+${'$'}""",
                )

                val customerShopPath = runCatching {
                    val rawPath = Uri
                        .parse(url.orEmpty())
                        .path
                        .orEmpty()
                        .trimEnd('/')

                    rawPath.ifBlank { "/" }
                }.getOrDefault("/")

                if (customerShopDashboardRegex.matches(customerShopPath)) {
                    // Returns the normalized path of one history entry, preferring originalUrl
                    // over url. A missing entry, a missing URL or a parse failure gives "", so
                    // such entries never equal a real path compared below.
                    fun authenticatedMyShopWebViewPathForHistoryIndex(
                        index: Int,
                    ): String {
                        val historyItem =
                            view
                                .copyBackForwardList()
                                .getItemAtIndex(index)
                                ?: return ""

                        return runCatching {
                            val raw = Uri
                                .parse(
                                    historyItem.originalUrl
                                        ?: historyItem.url
                                        ?: return ""
                                )
                                .path
                                .orEmpty()
                                .trimEnd('/')

                            raw.ifBlank { "/" }
                        }.getOrDefault("")
                    }

                    val targetUrl =
                        url.orEmpty()

                    // copyBackForwardList returns a snapshot, so its currentIndex does not change
                    // while this block runs.
                    val history =
                        view.copyBackForwardList()

                    val currentIndex =
                        history.currentIndex

                    // At least one earlier entry is needed; index 0 has nothing before it.
                    if (
                        targetUrl.isNotBlank() &&
                        currentIndex > 0
                    ) {
                        val immediatePrevious =
                            authenticatedMyShopWebViewPathForHistoryIndex(
                                currentIndex - 1
                            )

                        // Only an order-request entry directly before the shop page starts the
                        // walk back.
                        if (
                            immediatePrevious == "/customer/order-request" ||
                            immediatePrevious.startsWith("/customer/order-request/")
                        ) {
                            // -1 stands for no suitable entry. In that case nothing changes and
                            // the rest of onPageFinished runs.
                            var targetIndex =
                                -1

                            // Skip order-request entries and entries of the current page.
                            for (
                                index in (currentIndex - 2) downTo 0
                            ) {
                                val candidatePath =
                                    authenticatedMyShopWebViewPathForHistoryIndex(
                                        index
                                    )

                                if (
                                    candidatePath ==
                                        "/customer/order-request"
                                ) {
                                    continue
                                }

                                // Entries with the same path as the current shop page are skipped
                                // too, so the jump does not land on a copy of the page already
                                // shown.
                                if (
                                    candidatePath ==
                                        (
                                            runCatching {
                                                Uri
                                                    .parse(targetUrl)
                                                    .path
                                                    .orEmpty()
                                                    .trimEnd('/')
                                                    .ifBlank { "/" }
                                            }.getOrNull() ?: "/"
                                        )
                                ) {
                                    continue
                                }

                                targetIndex =
                                    index

                                break
                            }

                            // Besides a found index, the WebView itself must report that it can go
                            // back.
                            if (
                                targetIndex >= 0 &&
                                targetIndex < currentIndex &&
                                view.canGoBack()
                            ) {
                                // Negative offset for goBackOrForward. Example: currentIndex 5,
                                // entry 4 is "/customer/order-request", entry 3 has the current
                                // shop path and entry 2 is "/customer/dashboard". The loop picks
                                // 2, so the delta is -3.
                                val historyDelta =
                                    targetIndex -
                                        currentIndex

                                // The view is hidden before the jump so the pages it passes
                                // through are not shown. The page reached runs its own callbacks,
                                // which decide visibility again.
                                view.alpha =
                                    0f

                                view.visibility =
                                    WebView.INVISIBLE

                                perfLog(
                                    perfClock =
                                        perfClock,
                                    stage =
                                        "ORDER_REQUEST_HISTORY_NORMALIZE_V6",
                                    target =
                                        targetUrl
                                )

                                view.goBackOrForward(
                                    historyDelta
                                )

                                view.postDelayed(
                                    {
                                        webView.value?.let {
                                            targetView ->

                                            targetView
                                                .goBackOrForward(
                                                    historyDelta
                                                )
                                        }
                                    },
                                    50L
                                )

                                // The history jump loads another entry, so the rest of this pass
                                // for the shop page is skipped.
                                return
                            }
                        }
                    }
                }
            }

            val dashboardPath = runCatching {
                val rawPath = Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/')
                rawPath.ifBlank { "/" }
            }.getOrDefault("/")

            // On the customer dashboard, each link to "/customer/qr" whose text reads "+ Add Shop"
            // gets a capturing click listener. The listener cancels the web navigation and sends
            // the page to a same-origin marker path, which then passes through this client's
            // navigation callbacks like any other URL. A data attribute marks wired links so none
            // gets two listeners. A single MutationObserver plus passes at 150, 500 and 1000 ms
            // reach links rendered later.
            if (dashboardPath == "/customer/dashboard") {
                view.evaluateJavascript(
                    """
(function(){
    try {
        function myshopAndroidWireCustomerHeroAddShopQrV17(){
            try {
                var links =
                    document.querySelectorAll(
                        'a[href*="/customer/qr"]'
                    );

                for (var i = 0; i < links.length; i++) {
                    var link = links[i];

                    if (!link) {
                        continue;
                    }

                    if (
                        link.getAttribute(
                            'data-myshop-android-add-shop-qr-v17'
                        ) === '1'
                    ) {
                        continue;
                    }

                    var label =
                        (link.textContent || '')
                            .replace(/\s+/g, ' ')
                            .trim();

                    if (!/^\+\s*Add Shop${'$'}/i.test(label)) {
                        continue;
                    }

                    link.setAttribute(
                        'data-myshop-android-add-shop-qr-v17',
                        '1'
                    );

                    link.addEventListener(
                        'click',
                        function(event){
                            try {
                                event.preventDefault();
                            } catch (e) {}

                            try {
                                event.stopPropagation();
                            } catch (e) {}

                            try {
                                if (
                                    event.stopImmediatePropagation
                                ) {
                                    event.stopImmediatePropagation();
                                }
                            } catch (e) {}

                            try {
                                window.location.href =
                                    window.location.origin +
                                    '/__ANDROID_CUSTOMER_ADD_SHOP_QR__';
                            } catch (e) {}
                        },
                        true
                    );
                }
            } catch (e) {}
        }

        myshopAndroidWireCustomerHeroAddShopQrV17();

        if (
            !window.__myshopAndroidCustomerAddShopQrObserverV17 &&
            window.MutationObserver &&
            document.documentElement
        ) {
            window.__myshopAndroidCustomerAddShopQrObserverV17 =
                new MutationObserver(
                    function(){
                        myshopAndroidWireCustomerHeroAddShopQrV17();
                    }
                );

            window.__myshopAndroidCustomerAddShopQrObserverV17.observe(
                document.documentElement,
                {
                    childList: true,
                    subtree: true
                }
            );
        }

        setTimeout(
            myshopAndroidWireCustomerHeroAddShopQrV17,
            150
        );

        setTimeout(
            myshopAndroidWireCustomerHeroAddShopQrV17,
            500
        );

        setTimeout(
            myshopAndroidWireCustomerHeroAddShopQrV17,
            1000
        );
    } catch (e) {}
})();
                    """.trimIndent(),
                    null
                )
            }

            // These helpers run after every finished page, whatever the path. Only the subtotal
            // placement helper is given the url.
            view.applyCustomerShopQrAndroidBridge()
view.applyCustomerDashboardToolsConnectionsHide()
view.applyCustomerDashboardPremiumUi()
view.applyBusinessReportSubtotalPlacementAndroid(url)
// Its script returns early unless the normalized path is exactly "/help", so on other pages it
// does nothing beyond that check.
applyBusinessHelpAndroidState(view)
            // On customer create or list paths, reports the first form's method, action path and
            // validity, and whether name and mobile are filled. The callback discards the result.
            view.evaluateJavascript(
                """
                        (function(){
                            try{
                                var p=location.pathname.replace(/\/+$/,"");
                                if(
                                    /^\/shops\/[^/]+\/customers\/create$/.test(p) ||
                                    /^\/shops\/[^/]+\/customers$/.test(p)
                                ){
                                    var f=document.querySelector("form");
                                    var n=f ? f.elements.namedItem("name") : null;
                                    var m=f ? f.elements.namedItem("mobile") : null;

                                    return JSON.stringify({
                                        path:p,
                                        form:!!f,
                                        method:f ? (f.method||"") : "",
                                        action:f ? (new URL(f.action,location.href).pathname) : "",
                                        valid:f ? f.checkValidity() : false,
                                        namePresent:!!(n && String(n.value||"").trim()),
                                        mobilePresent:!!(m && String(m.value||"").trim())
                                    });
                                }
                                return JSON.stringify({path:p});
                            }catch(e){
                                return JSON.stringify({error:String(e)});
                            }
                        })();
                    """.trimIndent(),
            ) {}

// The nav-hiding script from page start runs again once the page has finished. If any matched nav
// still reports visible, a shorter script forces display none on those navs and the retry is
// logged.
view.evaluateJavascript(
    "(function(){try{var cssId='myshopAndroidWebShellStyle';var css='.ui-page > nav,.ui-page > .ui-page-header,.ui-app-shell > nav,.ui-app-shell > header,body > nav,body > header,#myShopMobileNavDetails,#myShopMobileNav,nav.sticky.top-0.z-50{display:none!important;visibility:hidden!important;pointer-events:none!important;}';var p=document.head||document.documentElement||document.body;if(p){var s=document.getElementById(cssId);if(!s){s=document.createElement('style');s.id=cssId;p.appendChild(s);}if(s.textContent!==css){s.textContent=css;}}var ns=[];function add(e){while(e&&String(e.tagName).toUpperCase()!=='NAV')e=e.parentElement;if(e&&ns.indexOf(e)<0)ns.push(e);}document.querySelectorAll('[id=\"myShopMobileNavToggle\"],[id=\"myShopLanguageSwitcherMobile\"]').forEach(add);document.querySelectorAll('nav.sticky.top-0.z-50').forEach(add);ns.forEach(function(n){if(n.style.display!=='none')n.style.setProperty('display','none','important');});var visible=ns.filter(function(n){var c=window.getComputedStyle(n);return c.display!=='none'&&c.visibility!=='hidden';}).length;return JSON.stringify({path:location.pathname,matchedNavCount:ns.length,visibleMatchedNavCount:visible,observer:'disabled'});}catch(e){return JSON.stringify({path:location.pathname,error:String(e)});}})();"
) { payload ->
    runCatching {
        // evaluateJavascript passes the script's value JSON-encoded. Because the script returns a
        // JSON string, the payload is a quoted string literal holding that JSON text.
        // JSONTokener.nextValue unwraps it to the inner text, which JSONObject then parses. A null
        // payload or a non-string value throws, and onFailure logs it.
        val root = JSONObject(org.json.JSONTokener(payload.orEmpty()).nextValue() as String)
        Log.d(
            "MYSHOP_ANDROID_WEB_SHELL_V6",
            "path=${root.optString("path")} navCount=${root.optInt("matchedNavCount")} visible=${root.optInt("visibleMatchedNavCount")} observer=${root.optString("observer")}"
        )
        // A count above 0 means the style and inline hiding did not take effect on some nav. The
        // retry walks each selector match up to its NAV ancestor and hides it inline.
        if (root.optInt("visibleMatchedNavCount") > 0) {
            view.evaluateJavascript(
                "(function(){document.querySelectorAll('nav.sticky.top-0.z-50,[id=\"myShopMobileNavToggle\"],[id=\"myShopLanguageSwitcherMobile\"]').forEach(function(n){while(n&&String(n.tagName).toUpperCase()!=='NAV')n=n.parentElement;if(n)n.style.setProperty('display','none','important');});return JSON.stringify({visible:0});})();"
            ) { retryPayload ->
                val retryRoot = runCatching { JSONObject(org.json.JSONTokener(retryPayload.orEmpty()).nextValue() as String) }.getOrNull()
                // -1 in the log means the retry payload could not be parsed.
                Log.d("MYSHOP_ANDROID_WEB_SHELL_V6", "retryVisible=${retryRoot?.optInt("visible") ?: -1}")
            }
        }
    }.onFailure { error ->
        Log.d("MYSHOP_ANDROID_WEB_SHELL_V6", "status failed=${error::class.java.simpleName}:${error.message}")
    }
}

// The help page gets its scroll fix only on exactly "/help" after normalization.
val helpPath = runCatching {
                val rawPath = Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/')
                rawPath.ifBlank { "/" }
            }.getOrDefault("/")

            if (
                helpPath == "/help"
            ) {
                view.applyHelpAndroidScrollFix()
            }

            val helpChatPath = runCatching {
                val rawPath = Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/')
                rawPath.ifBlank { "/" }
            }.getOrDefault("/")

            // Support chat routes are "/help/chat", "/help/chat/create" and "/help/chat/" followed
            // by digits. For example, "/help/chat/42" matches and "/help/chat/abc" does not.
            val isHelpChatRoute =
                helpChatPath == "/help/chat" ||
                    helpChatPath == "/help/chat/create" ||
                    Regex("""^/help/chat/[0-9]+$""").matches(helpChatPath)

            if (
                isHelpChatRoute
            ) {
                // Chat routes are revealed at once, and any pending form back-navigation is
                // cleared.
                customerFormBackToListInFlight.value = false
                webReady.value = true
                view.alpha = 1f
                view.visibility = WebView.VISIBLE

                // Logs the time since the target-load start, or -1 when slot 2 is unset. Slot 2 is
                // then reset so the next page does not measure from this start.
                perfLog(
                    perfClock,
                    "SUPPORT_WEBREADY_V10",
                    url,
                    if (perfClock[2] > 0L) android.os.SystemClock.elapsedRealtime() - perfClock[2] else -1L,
                )
                perfClock[2] = 0L
            }

            // The chat layout scripts below act only on "/help/chat/" plus digits. "/help/chat"
            // and "/help/chat/create" still get the reveal above and nothing more.
            if (isHelpChatRoute) {
                // Pin the support chat viewport and keep scrolling inside the message list.
                view.evaluateJavascript(
                    """
(function(){
try{
    var path=(window.location.pathname||'').replace(/\/+$/,'')||'/';

    if(!/^\/help\/chat\/[0-9]+$/.test(path)){
        return;
    }

    var styleId='myshopAndroidSupportChatCompatV1';
    var old=document.getElementById(styleId);

    if(old){
        old.remove();
    }

    var style=document.createElement('style');
    style.id=styleId;
    style.textContent=[
        '#support-chat-shell{display:flex!important;flex-direction:column!important;flex:0 0 auto!important;width:100%!important;min-width:0!important;height:58vh!important;min-height:300px!important;max-height:620px!important;overflow:hidden!important;}',
        '#support-message-list{display:block!important;box-sizing:border-box!important;width:100%!important;min-width:0!important;min-height:0!important;height:auto!important;max-height:none!important;flex:1 1 auto!important;overflow-y:auto!important;overflow-x:hidden!important;-webkit-overflow-scrolling:touch!important;overscroll-behavior:contain!important;touch-action:pan-y!important;}',
        '#myshop-support-chat-composer{position:relative!important;inset:auto!important;display:block!important;width:100%!important;min-width:0!important;max-width:none!important;flex:0 0 auto!important;visibility:visible!important;opacity:1!important;}',
        '.ui-page-content{min-height:0!important;}',
        '.ui-page-content>div.mx-auto{min-height:0!important;}'
    ].join('');

    (document.head||document.documentElement).appendChild(style);

    var shell=document.getElementById('support-chat-shell');
    if(shell){
        shell.style.setProperty('height','58vh','important');
        shell.style.setProperty('min-height','300px','important');
        shell.style.setProperty('max-height','620px','important');
        shell.style.setProperty('flex','0 0 auto','important');
    }

    var list=document.getElementById('support-message-list');
    if(list){
        list.style.setProperty('display','block','important');
        list.style.setProperty('height','auto','important');
        list.style.setProperty('min-height','0','important');
        list.style.setProperty('flex','1 1 auto','important');
        list.style.setProperty('overflow-y','auto','important');
    }

    var composer=document.getElementById('myshop-support-chat-composer');
    if(composer){
        composer.style.setProperty('position','relative','important');
        composer.style.setProperty('inset','auto','important');
        composer.style.setProperty('flex','0 0 auto','important');
        composer.style.setProperty('visibility','visible','important');
        composer.style.setProperty('opacity','1','important');
    }

    void document.body.offsetHeight;

    if(window.requestAnimationFrame){
        window.requestAnimationFrame(function(){
            var latest=document.getElementById('support-message-list');

            if(latest){
                latest.scrollTop=latest.scrollHeight;
            }
        });
    }
}catch(e){}
})();
                    """.trimIndent(),
                    null,
                )

                // Logs the compat pass. In the first-paint script that follows, the first tick
                // runs at once and later ticks every 160 ms. The eighth miss therefore lands about
                // 1.1 s in (1 immediate tick + 7 × 160 ms = 1120 ms), and the reload follows 120
                // ms later. Extra apply passes run on two animation frames and at 80, 300, 600,
                // 1000 and 1500 ms.
                perfLog(
                    perfClock,
                    "SUPPORT_ANDROID_COMPAT_V1",
                    url,
                )

                // Re-applies the chat layout until the shell appears; after repeated misses
                // the page is reloaded once per session.
                view.evaluateJavascript(
                    """
(function(){
try{
    var path=(window.location.pathname||'').replace(/\/+$/,'')||'/';

    if(!/^\/help\/chat\/[0-9]+$/.test(path)){
        return;
    }

    var key='__myshopSupportChatFirstPaintV2';

    if(window[key] && window[key].timer){
        clearInterval(window[key].timer);
    }

    window[key]={
        started:Date.now(),
        timer:null,
        reloadIssued:false
    };

    function setImportant(el,name,value){
        if(el){
            el.style.setProperty(name,value,'important');
        }
    }

    function apply(){
        try{
            var shell=document.getElementById('support-chat-shell');
            var list=document.getElementById('support-message-list');
            var composer=document.getElementById('myshop-support-chat-composer');

            if(shell){
                setImportant(shell,'display','flex');
                setImportant(shell,'flex-direction','column');
                setImportant(shell,'flex','0 0 auto');
                setImportant(shell,'width','100%');
                setImportant(shell,'min-width','0');
                setImportant(shell,'height','58vh');
                setImportant(shell,'min-height','300px');
                setImportant(shell,'max-height','620px');
                setImportant(shell,'overflow','hidden');
            }

            if(list){
                setImportant(list,'display','block');
                setImportant(list,'box-sizing','border-box');
                setImportant(list,'width','100%');
                setImportant(list,'min-width','0');
                setImportant(list,'min-height','0');
                setImportant(list,'height','auto');
                setImportant(list,'max-height','none');
                setImportant(list,'flex','1 1 auto');
                setImportant(list,'overflow-y','auto');
                setImportant(list,'overflow-x','hidden');
                setImportant(list,'-webkit-overflow-scrolling','touch');
                setImportant(list,'overscroll-behavior','contain');
                setImportant(list,'touch-action','pan-y');
            }

            if(composer){
                setImportant(composer,'position','relative');
                setImportant(composer,'inset','auto');
                setImportant(composer,'display','block');
                setImportant(composer,'width','100%');
                setImportant(composer,'min-width','0');
                setImportant(composer,'max-width','none');
                setImportant(composer,'flex','0 0 auto');
                setImportant(composer,'visibility','visible');
                setImportant(composer,'opacity','1');
            }

            if(shell){
                var list2=document.getElementById('support-message-list');
                if(list2){
                    list2.scrollTop=list2.scrollHeight;
                }
                return true;
            }

            return false;
        }catch(e){
            return false;
        }
    }

    var attempts=0;

    function tick(){
        attempts++;
        var found=apply();

        if(found){
            if(window[key]){
                clearInterval(window[key].timer);
                window[key].timer=null;
            }
            return;
        }

        if(attempts>=8){
            if(window[key] && window[key].timer){
                clearInterval(window[key].timer);
                window[key].timer=null;
            }

            try{
                var reloadKey='myshopSupportChatFirstPaintReloadedV2';

                if(sessionStorage.getItem(reloadKey)!=='1'){
                    sessionStorage.setItem(reloadKey,'1');

                    window.setTimeout(function(){
                        try{
                            window.location.reload();
                        }catch(e){}
                    },120);
                }
            }catch(e){}
        }
    }

    tick();

    if(!window[key].timer){
        window[key].timer=window.setInterval(tick,160);
    }

    window.requestAnimationFrame(function(){
        apply();
        window.requestAnimationFrame(function(){
            apply();
        });
    });

    window.setTimeout(apply,80);
    window.setTimeout(apply,300);
    window.setTimeout(apply,600);
    window.setTimeout(apply,1000);
    window.setTimeout(function(){
        if(apply() && window[key] && window[key].timer){
            clearInterval(window[key].timer);
            window[key].timer=null;
        }
    },1500);
}catch(e){}
})();
                    """.trimIndent(),
                    null,
                )

                view.requestLayout()
                view.invalidate()

                perfLog(
                    perfClock,
                    "SUPPORT_ANDROID_FIRST_PAINT_V2",
                    url,
                )

                // Reveal the view, then re-apply the chat layout shortly after.
                view.post {
                    // The reveal is posted, so it runs after this callback returns, behind the
                    // layout request above.
                    view.alpha = 1f
                    view.visibility = WebView.VISIBLE
                }

                // A final pass 350 ms later re-applies the same styles and scrolls the message
                // list to its end, reaching content that rendered after the earlier timers.
                view.postDelayed(
                    {
                        view.evaluateJavascript(
                            """
(function(){
try{
    var path=(window.location.pathname||'').replace(/\/+$/,'')||'/';

    if(!/^\/help\/chat\/[0-9]+$/.test(path)){
        return;
    }

    function setImportant(el,name,value){
        if(el && el.style){
            el.style.setProperty(name,value,'important');
        }
    }

    var shell=document.getElementById('support-chat-shell');
    var list=document.getElementById('support-message-list');
    var composer=document.getElementById('myshop-support-chat-composer');

    if(shell){
        setImportant(shell,'display','flex');
        setImportant(shell,'flex-direction','column');
        setImportant(shell,'flex','0 0 auto');
        setImportant(shell,'width','100%');
        setImportant(shell,'min-width','0');
        setImportant(shell,'height','58vh');
        setImportant(shell,'min-height','300px');
        setImportant(shell,'max-height','620px');
        setImportant(shell,'overflow','hidden');
    }

    if(list){
        setImportant(list,'display','block');
        setImportant(list,'box-sizing','border-box');
        setImportant(list,'width','100%');
        setImportant(list,'min-width','0');
        setImportant(list,'min-height','0');
        setImportant(list,'height','auto');
        setImportant(list,'max-height','none');
        setImportant(list,'flex','1 1 auto');
        setImportant(list,'overflow-y','auto');
        setImportant(list,'overflow-x','hidden');
        setImportant(list,'-webkit-overflow-scrolling','touch');
        setImportant(list,'overscroll-behavior','contain');
        setImportant(list,'touch-action','pan-y');
        list.scrollTop=list.scrollHeight;
    }

    if(composer){
        setImportant(composer,'position','relative');
        setImportant(composer,'inset','auto');
        setImportant(composer,'display','block');
        setImportant(composer,'width','100%');
        setImportant(composer,'min-width','0');
        setImportant(composer,'max-width','none');
        setImportant(composer,'flex','0 0 auto');
        setImportant(composer,'visibility','visible');
        setImportant(composer,'opacity','1');
    }
}catch(e){}
})();
                    """.trimIndent(),
                            null,
                        )
                    },
                    350L,
                )

                perfLog(
                    perfClock,
                    "SUPPORT_ANDROID_FIRST_PAINT_V6_1",
                    url,
                )
            }
            val customerFormPath = runCatching {
                val rawPath = Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/')
                rawPath.ifBlank { "/" }
            }.getOrDefault("/")

            // The create form is shown at once here, although the locale gate further down hides
            // it again until the language settles. The script makes server error messages already
            // in the form visible and adds an inline message under each :invalid field. It also
            // hooks an invalid listener and a capturing submit listener once per form, so the page
            // shows required or pattern failures itself.
            if (
                Regex("""^/shops/[^/]+/customers/create$""").matches(customerFormPath)
            ) {
                view.visibility = WebView.VISIBLE
                view.alpha = 1f
                webReady.value = true
                view.evaluateJavascript(
                    """
                (function(){
                    try{
                        var forms=Array.from(document.querySelectorAll('form'));
                        var form=forms.find(function(f){
                            try{
                                var action=(f.getAttribute('action')||'').trim();
                                var actionPath=new URL(action,location.href).pathname.replace(/\/+$/,'');
                                return /^\/shops\/[^/]+\/customers$/.test(actionPath) &&
                                       !!f.querySelector('[name="name"]') &&
                                       !!f.querySelector('[name="mobile"]');
                            }catch(e){
                                return false;
                            }
                        });

                        if(!form){
                            return JSON.stringify({form:false,errorCount:0,invalid:false});
                        }

                        var messages=[];
                        Array.from(form.querySelectorAll(
                            '[role="alert"],.text-red-600,.text-red-500,.text-danger,.invalid-feedback'
                        )).forEach(function(el){
                            var text=(el.textContent||'').replace(/\\s+/g,' ').trim();
                            if(!text) return;
                            el.classList.remove('hidden');
                            el.removeAttribute('hidden');
                            el.style.setProperty('display','block','important');
                            el.style.setProperty('visibility','visible','important');
                            el.style.setProperty('opacity','1','important');
                            if(messages.indexOf(text)<0) messages.push(text);
                        });

                        var invalid=!!form.querySelector(':invalid');
                        function renderClientValidation(){
                            var bad=form.querySelectorAll(':invalid');
                            bad.forEach(function(el){
                                try{
                                    el.setAttribute('aria-invalid','true');
                                    var id=el.id || ('android-invalid-' + Math.random().toString(36).slice(2));
                                    if(!el.id){ el.id=id; }
                                    var marker='data-myshop-android-validation-for';
                                    var existing=form.querySelector('['+marker+'="'+id+'"]');
                                    if(!existing){
                                        var msg=document.createElement('p');
                                        msg.setAttribute(marker,id);
                                        msg.setAttribute('role','alert');
                                        msg.style.setProperty('margin-top','6px','important');
                                        msg.style.setProperty('font-size','12px','important');
                                        msg.style.setProperty('font-weight','700','important');
                                        msg.style.setProperty('color','#dc2626','important');
                                        msg.textContent=el.validationMessage || 'Please enter a valid value.';
                                        if(el.parentNode){ el.parentNode.appendChild(msg); }
                                    }
                                }catch(e){}
                            });
                        }

                        if(invalid){
                            renderClientValidation();
                        }

                        if(!form.__myshopAndroidValidationV4){
                            form.__myshopAndroidValidationV4=true;

                            /*
                             * HTML5 constraint validation emits "invalid" and
                             * may not emit "submit" at all. Capture invalid so
                             * required/pattern failures are rendered inside the
                             * form instead of relying on WebView's native bubble.
                             */
                            form.addEventListener('invalid',function(){
                                try{
                                    renderClientValidation();
                                }catch(e){}
                            },true);

                            form.addEventListener('submit',function(event){
                                try{
                                    if(!form.checkValidity()){
                                        event.preventDefault();
                                        event.stopImmediatePropagation();
                                        renderClientValidation();
                                        /*MYSHOP_ANDROID_CUSTOMER_VALIDATION_NO_AUTOFOCUS_V1: keep errors visible without auto-opening the keyboard.*/
                                    }
                                }catch(e){}
                            },true);
                        }

                        return JSON.stringify({form:true,errorCount:messages.length,invalid:invalid});
                    }catch(e){
                        return JSON.stringify({form:false,errorCount:0,invalid:false,error:String(e)});
                    }
                })();
                """.trimIndent(),
                    ) {

                        // Uses the same JSON-string unwrapping as the nav payload. A failure falls
                        // back to an empty object, whose optBoolean and optInt give false and 0,
                        // so the submit flag is left as it was.
                        val createSubmitState =
                            runCatching {
                                JSONObject(
                                    org.json.JSONTokener(
                                        it.orEmpty(),
                                    ).nextValue() as String,
                                )
                            }.getOrElse {
                                JSONObject()
                            }

                        // An invalid form or any shown error means the submit did not lead away
                        // from the form. The in-flight flag is therefore cleared, and the shop
                        // redirect block in shouldOverrideUrlLoading stops applying.
                        if (
                            createSubmitState.optBoolean(
                                "invalid",
                            ) ||
                            createSubmitState.optInt(
                                "errorCount",
                            ) > 0
                        ) {
                            customerSubmitInFlight.set(
                                false,
                            )
                        }
                    }
            }

            // Each finished create document gets the fetch-based submit bridge and starts with no
            // submit in flight.
            if (
                Regex("""^/shops/[^/]+/customers/create$""").matches(customerFormPath)
            ) {

                applyCustomerCreateSubmitBridge(view)
                customerSubmitInFlight.set(
                    false,
                )
            }

            // After a return from a customer form, the list is re-hidden and left to
            // waitForCustomerBackListPaintStable. That poll receives webReady as its revealed flag
            // and customerFormBackToListInFlight as its busy flag.
            if (
                Regex("""^/shops/[^/]+/customers$""")
                    .matches(customerFormPath) &&
                customerFormBackToListInFlight
                    .value
            ) {
                view.visibility =
                    WebView.INVISIBLE
                view.alpha = 0f
                webReady.value = false

                waitForCustomerBackListPaintStable(
                    view,
                    SystemClock.elapsedRealtime(),
                    webReady,
                    customerFormBackToListInFlight,
                    perfClock,
                )
            }
            val customerProfileView = runCatching {
                Uri.parse(url.orEmpty())
                    .getQueryParameter("view")
                    ?.trim()
                    ?.lowercase()
            }.getOrNull()

            // Purchase and transaction views have no paint gate: the compact profile UI is applied
            // and the view is shown at once.
            if (
                customerProfileView == "purchases" ||
                customerProfileView == "transactions"
            ) {
                view.applyCustomerProfileAndroidCompactUi()
                view.visibility = WebView.VISIBLE
                view.alpha = 1f
                webReady.value = true
            }

            // Covers every page that is not a purchases or transactions view, including pages with
            // no view query at all.
            if (
                customerProfileView == null ||
                customerProfileView != "purchases" &&
                customerProfileView != "transactions"
            ) {
                val currentPath = runCatching {
                    val rawPath = Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/')
                    rawPath.ifBlank { "/" }
                }.getOrDefault("/")

                val isCustomerProfilePage = Regex("""^/customer/shops/[^/]+${'$'}""").matches(currentPath) || Regex("""^/customer/shops/[^/]+/purchases${'$'}""").matches(currentPath) || Regex("""^/customer/shops/[^/]+/transactions${'$'}""").matches(currentPath)

                // The script finds the visible Mobile and Address labels, in English or Bangla
                // wording, and climbs up to 8 ancestors from each to its rounded card. It then
                // finds the nearest ancestor holding both cards as different children. The two
                // cards are laid out as one row of equal halves, 52px high with 9px labels. If any
                // of these pieces is missing, the script changes nothing.
                if (isCustomerProfilePage) {
                    view.evaluateJavascript(
                        """
                            (function(){
                                try{
                                    var A=[...document.querySelectorAll("p,span,div,h1,h2,h3,h4,h5,h6,strong,b")];
                                    var T=e=>(e.innerText||e.textContent||"").replace(/\s+/g," ").trim();
                                    var V=e=>{if(!e)return false;var r=e.getBoundingClientRect(),s=getComputedStyle(e);return r.width>0&&r.height>0&&s.display!=="none"&&s.visibility!=="hidden";};
                                    var M=A.find(e=>V(e)&&["MOBILE","মোবাইল","মোবাইল নম্বর"].includes(T(e).toUpperCase()));
                                    var D=A.find(e=>V(e)&&(["ADDRESS","SHOP-SPECIFIC ADDRESS","দোকান-নির্দিষ্ট ঠিকানা","দোকানের নির্দিষ্ট ঠিকানা","ঠিকানা"].includes(T(e).toUpperCase())));
                                    function C(e){for(var i=0;e&&i<8;i++,e=e.parentElement){var q=String(e.className||"");if(V(e)&&(q.includes("rounded-xl")||q.includes("rounded-2xl")||q.includes("rounded-3xl")))return e;}return null;}
                                    var MC=C(M),DC=C(D),R=null;
                                    for(var p=MC&&MC.parentElement,i=0;p&&i<8;i++,p=p.parentElement){var k=[...p.children],x=k.find(e=>e===MC||e.contains(MC)),y=k.find(e=>e===DC||e.contains(DC));if(x&&y&&x!==y){R=p;break;}}
                                    if(!M||!D||!MC||!DC||!R)return;
                                    var S=(e,n,v)=>e&&e.style.setProperty(n,v,"important");
                                    S(R,"display","flex");S(R,"flex-direction","row");S(R,"flex-wrap","nowrap");S(R,"gap","6px");S(R,"width","100%");S(R,"min-width","0");
                                    [MC,DC].forEach(e=>{S(e,"flex","1 1 0%");S(e,"width","0");S(e,"min-width","0");S(e,"max-width","50%");S(e,"height","52px");S(e,"min-height","52px");S(e,"padding","7px 9px");S(e,"margin","0");S(e,"box-sizing","border-box");S(e,"display","flex");S(e,"flex-direction","column");S(e,"justify-content","center");S(e,"align-items","center");S(e,"overflow","hidden");});
                                    S(M,"font-size","9px");S(M,"margin","0");S(D,"font-size","9px");S(D,"margin","0");
                                    var H=document.querySelector("div.rounded-3xl.bg-gradient-to-r");if(H){S(H,"min-height","0");S(H,"padding","10px 12px");}
                                }catch(e){}
                            })();
                        """.trimIndent(),
                        null,
                    )
                }


                // The list is re-hidden before its helpers run. Revealing it is left to the list
                // paint polls started further down.
                if (Regex("""^/shops/[^/]+/customers${'$'}""").matches(currentPath)) {
                    webReady.value = false
                    view.alpha = 0f
                    view.visibility = WebView.INVISIBLE
                    view.applyCustomersAddCustomerStatusLayout()
                    view.applyCustomersAddCustomerMethodMenu()
                    view.applyCustomersAndroidLayout()
                    view.applyCustomersAndroidFixedScroll()
                    view.applyCustomersAndroidCustomerEditScrollPosition()
                    view.applyCustomersAndroidCardUi()
                    view.applyCustomersAndroidCustomerTapFeedback()
                    view.applyCustomersAndroidSearchExactDomFix()
                } else if (Regex("""^/shops/[^/]+/customers/[^/]+${'$'}""").matches(currentPath)) {
                    view.applyCustomerProfileAndroidCompactUi()
                } else if (Regex("""^/shops/[^/]+/payments/create${'$'}""").matches(currentPath)) {
                    view.applyPaymentsCreateAndroidLayout()
                } else if (Regex("""^/shops/[^/]+/sales/create${'$'}""").matches(currentPath)) {
                    view.applySalesCreateAndroidLayout()
                }

                // Posted with zero delay, so it runs after the current callbacks. The script lifts
                // scroll locks on a customer page: classes and inline styles with overflow hidden,
                // full-viewport heights, overscroll contain or touch-action none are overridden,
                // and a fixed-id style is appended. A spacer div is sized to the lowest visible
                // Save or Cancel button's bottom plus 28px. Example: buttons ending at 640px give
                // a 668px spacer, so they can be scrolled clear.
                if (Regex("""^/shops/[^/]+/customers/[^/]+${'$'}""").matches(currentPath)) {
                    view.postDelayed({
                        view.evaluateJavascript(
                            "(function(){try{var p=" + JSONObject.quote(currentPath) + ";if(!/\\/shops\\/.+\\/customers(?:\\/[^/]+)?$/.test(p))return;var s=function(e,n,v){e.style.setProperty(n,v,'important')};var nodes=[...document.querySelectorAll('body *')];function bh(){if(document.body)s(document.body,'height','auto','important'),s(document.body,'min-height','100vh','important'),s(document.body,'overflow-y','auto','important'),s(document.body,'overflow-x','hidden','important');if(document.documentElement)s(document.documentElement,'height','auto','important'),s(document.documentElement,'min-height','100vh','important'),s(document.documentElement,'overflow-y','auto','important'),s(document.documentElement,'overflow-x','hidden','important'),s(document.documentElement,'overscroll-behavior-y','auto','important');}bh();nodes.forEach(function(e){var hard=/(overflow-hidden|overscroll-contain|touch-none|h-(?:screen|dvh|svh)|min-h-(?:screen|dvh|svh))/.test(String(e.className||''));if(hard){s(e,'overflow-y','visible','important');if(/(h-(?:screen|dvh|svh)|min-h-(?:screen|dvh|svh))/.test(String(e.className||'')))s(e,'height','auto','important'),s(e,'min-height','auto','important');}});var inline=[...document.querySelectorAll('*[style]')].filter(function(e){var t=String(e.getAttribute('style')||'');return /(overflow\\s*:\\s*hidden|overscroll-behavior\\s*:\\s*contain|touch-action\\s*:\\s*none|height\\s*:\\s*calc\\(100(?:dvh|svh|vh)?|min-height\\s*:\\s*calc\\(100(?:dvh|svh|vh)?)/.test(t);});inline.forEach(function(e){var t=String(e.getAttribute('style')||'');t=t.replace(/overflow\\s*:\\s*hidden/gi,'overflow-y:visible');t=t.replace(/overflow-(?:y|x)?\\s*:\\s*hidden/gi,'overflow-y:visible');t=t.replace(/overscroll-behavior(?:-y|-x)?\\s*:\\s*contain/gi,'overscroll-behavior:auto');t=t.replace(/touch-action\\s*:\\s*none/gi,'touch-action:auto');t=t.replace(/height\\s*:\\s*calc\\(100(?:dvh|svh|vh)?[^;]*\\)/gi,'height:auto');t=t.replace(/min-height\\s*:\\s*calc\\(100(?:dvh|svh|vh)?[^;]*\\)/gi,'min-height:auto');e.setAttribute('style',t);});var s2;s2=document.createElement('style');s2.id='myshopAndroidCustomerCreateScrollFixV46';s2.textContent='html,body{height:auto!important;min-height:100%!important;overflow-y:auto!important;overscroll-behavior-y:auto!important;}#tx-customer-create-page,#ndmCustomerEditStage,#ndm,#palette-page,#myShopMainPageFrame{overflow-y:visible!important;overscroll-behavior:auto!important;touch-action:auto!important;}#ndm{background:#f1f5f9!important;}#ndm main{min-height:auto!important;height:auto!important;overflow:visible!important;}#ndmCustomerEditStage{overflow-x:hidden!important;}';(document.head||document.documentElement).appendChild(s2);var b=[...document.querySelectorAll('button,a,[role=\"button\"],form button')];function vis(e){var r=e.getBoundingClientRect(),s=getComputedStyle(e);return r.width>0&&r.height>0&&s.display!=='none'&&s.visibility!=='hidden';}var cancel=b.find(function(e){var l=String(e.getAttribute('aria-label')||'').replace(/\\s+/g,' ').trim().toLowerCase();var t=String(e.textContent||'').replace(/\\s+/g,' ').trim().toLowerCase();return vis(e)&&(['বাতিল','বাদ দিন','cancel'].includes(l)||['বাতিল','বাদ দিন','cancel'].includes(t));});var save=b.find(function(e){var l=String(e.getAttribute('aria-label')||'').replace(/\\s+/g,' ').trim().toLowerCase();var t=String(e.textContent||'').replace(/\\s+/g,' ').trim().toLowerCase();return vis(e)&&(['সংরক্ষণ করুন','সংরক্ষন করুন','save','জমা দিন','yes, create customer'].includes(l)||['সংরক্ষণ করুন','সংরক্ষন করুন','save','জমা দিন','yes, create customer'].includes(t));});if(cancel||save){var a=cancel?cancel.getBoundingClientRect():null;var c=save?save.getBoundingClientRect():null;var bot=0;if(a)bot=Math.max(bot,a.bottom);if(c)bot=Math.max(bot,c.bottom);var d=document.getElementById('myshopAndroidCustomerCreateBottomActionsV46');if(!d){d=document.createElement('div');d.id='myshopAndroidCustomerCreateBottomActionsV46';d.setAttribute('aria-hidden','true');document.body.appendChild(d);}d.style.setProperty('height',Math.ceil(bot+28)+'px');d.style.setProperty('width','1px');d.style.setProperty('pointer-events','none');}}catch(e){}})();",
                            null,
                        )
                                                }, 0L)
                }
            }
            // Back availability is updated before the guard can return, so it reflects every
            // finished page.
            canGoBack.value = view.canGoBack()
            // Unlike the other paths in this method, this one keeps trailing slashes. pathOnly
            // below is the trimmed form; the bootstrap and /login checks compare this raw value.
            val currentPath = runCatching {
                Uri.parse(url.orEmpty()).path.orEmpty()
            }.getOrDefault("")

            // True only for the finished document the locale sync asked to reload, and only while
            // the reload flag is still set.
            val isLocaleDocument =
                localeReloadInProgress.value &&
                    isSameWebDocumentUrl(
                        pendingLocaleReloadUrl.value,
                        url,
                    )

// The locale-reload document skips the guard, matching onPageStarted and doUpdateVisitedHistory.
val handledByNativeNavigationGuard =
                !isLocaleDocument &&
                interceptNativeNavigation(
                hostWebView = targetView,
                baseUri = baseUri,
                nativeNavigationGuardTriggered =
                    nativeNavigationGuardTriggered,
                onNativeDashboardRequested =
                    onNativeDashboardRequested,
                session = session,
                directBootstrapNavigationPending =
                    directBootstrapNavigationPending,
                directBootstrapTargetLoadInFlight =
                    directBootstrapTargetLoadInFlight,
                webReady = webReady,
                sessionReuseKey = sessionReuseKey,
                onSessionExpired =
                    onSessionExpired,
                sessionExpiredNotified =
                    sessionExpiredNotified,
                initialNavigationStarted =
                    initialNavigationStarted,
                supportShopId = supportShopId,
                customerFormBackToListInFlight =
                    customerFormBackToListInFlight,
                originalTargetUrl = initialUrl,
                webView = view,
                url = url,
            )


            if (handledByNativeNavigationGuard) {
                return
            }
            val pathOnly = currentPath.trimEnd('/').ifBlank { "/" }

            val wvViewParam = runCatching {
                Uri.parse(url.orEmpty()).getQueryParameter("view")?.trim()?.lowercase()
            }.getOrNull()

            // Uses the same profile rule as onPageStarted: the purchases and transactions views
            // are not gated.
            val isCustomerProfilePageNow = Regex("""^/shops/[^/]+/customers/[^/]+${'$'}""").matches(pathOnly) && wvViewParam != "purchases" && wvViewParam != "transactions"

            val isCustomerListNow = Regex("""^/shops/[^/]+/customers${'$'}""").matches(pathOnly)

            // Matches the create and edit-display forms, which the customer form gate below
            // reveals.
            val isCustomerFormNow = Regex("""^/shops/[^/]+/customers/create$""").matches(pathOnly) || Regex("""^/shops/[^/]+/customers/[^/]+/edit-display$""").matches(pathOnly)

            val isOrderRequestLocaleFirstPath =
                isOrderRequestLocaleFirstPaintPath(currentPath)

            // After a locale reload of an order-request page, the reload is completed and every
            // synced and checked marker is cleared. The language on the new document is then
            // checked afresh instead of trusting the state from before the reload.
            if (isLocaleDocument && isOrderRequestLocaleFirstPath) {
                completeLocaleReloadIfCurrentDocument(
                    isLocaleDocument,
                    url,
                    view,
                    pendingLocaleReloadUrl,
                    localeReloadInProgress,
                )
                lastSyncedLanguage.value = null
                MyShopWebSessionReuse.clearLocaleSynced(
                    sessionReuseKey,
                )
                localeStatusCheckedGeneration.value = -1
                localeStatusCheckedLanguage.value = null
                localePostRetryGeneration.value = -1
                localeStatusFallbackGeneration.value = -1
                Log.d(
                    "MYSHOP_LOCALE_SYNC",
                    "orderFormPostReloadVerify=true url=${view.url.orEmpty()}",
                )
            }

            // A reloaded page with no paint gate of its own is revealed at once and its reload
            // completed here. Profile pages go to their stability poll, the list is left to its
            // polls, and other pages only get full opacity.
            if (
                isLocaleDocument &&
                !isCustomerProfilePageNow &&
                !isCustomerListNow &&
                !isCustomerFormNow &&
                !isOrderRequestLocaleFirstPath
            ) {
                webReady.value = true
                view.alpha = 1f
                view.visibility = WebView.VISIBLE

                completeLocaleReloadIfCurrentDocument(
                    isLocaleDocument,
                    url,
                    view,
                    pendingLocaleReloadUrl,
                    localeReloadInProgress,
                )
            } else if (isCustomerProfilePageNow) {
                // The profile stays transparent until waitForCustomerProfilePaintStable sees a
                // settled layout. Fresh refs give that poll its own signature and counter for this
                // document.
                view.alpha = 0f
                onPageFinishedInjectProfileScript(view, pathOnly)
                waitForCustomerProfilePaintStable(
                    view,
                    Ref.ObjectRef(),
                    Ref.IntRef(),
                    url,
                    webReady,
                    isLocaleDocument,
                    pendingLocaleReloadUrl,
                    localeReloadInProgress,
                    perfClock,
                )
            } else if (!isCustomerListNow) {
                view.alpha = 1f
            }

            // Read from view.url instead of the callback url; the retry below needs both to still
            // be "/dashboard".
            val finishedPath = runCatching {
                val rawPath = Uri.parse(view.url.orEmpty()).path.orEmpty().trimEnd('/')
                rawPath.ifBlank { "/" }
            }.getOrDefault("/")

            // One retry: when the direct target load finished on "/dashboard" anyway, the target
            // is requested again with the view hidden. The retry flag stops a second dashboard
            // finish from retrying again. onPageStarted and shouldOverrideUrlLoading clear it when
            // they start a target load.
            if (
                directBootstrapTargetLoadInFlight.element &&
                currentPath == "/dashboard" &&
                finishedPath == "/dashboard" &&
                !directBootstrapTargetRetryUsed.element
            ) {
                directBootstrapTargetRetryUsed.element = true
                webReady.value = false
                view.alpha = 0f

                perfLog(
                    perfClock,
                    "DIRECT_TARGET_RETRY_AFTER_DASHBOARD_FINISHED_V7",
                    initialUrl,
                )

                view.loadUrl(
                    initialUrl,
            nativeLocaleRequestHeaders(
                lastNativeLocaleHeaderLanguage,
                currentLanguageBangla,
            ),
                )

                return
            }

            // The bootstrap dashboard finished without being redirected. The pending flag is
            // cleared and the checks below still run.
            if (
                directBootstrapNavigationPending.element &&
                currentPath == "/dashboard"
            ) {
                directBootstrapNavigationPending.element = false

                perfLog(
                    perfClock,
                    "BOOTSTRAP_DASHBOARD_FINISHED_CONTINUE_TARGET_V9",
                    initialUrl,
                )
            }

            // A finished "/login" page means the session is gone. Expiry is reported through
            // notifySessionExpiredOnce with the shared notified flag, and nothing else runs for
            // this page.
            if (currentPath == "/login") {
                notifySessionExpiredOnce(
                    sessionReuseKey = sessionReuseKey,
                    onSessionExpired =
                        onSessionExpired,
                    sessionExpiredNotified =
                        sessionExpiredNotified,
                )

                return
            }

            // The first finished page before any target load is treated as the bootstrap. The
            // session is marked authenticated, initial navigation is flagged as started, and
            // initialUrl is loaded unless the view already shows that exact URL. perfClock slot 1
            // is the bootstrap start for the logged elapsed time.
            if (!initialNavigationStarted.value) {
                perfLog(
                    perfClock,
                    "BOOTSTRAP_PAGE_FINISHED",
                    url,
                    if (perfClock[1] > 0L) SystemClock.elapsedRealtime() - perfClock[1] else -1L,
                )

                MyShopWebSessionReuse.markAuthenticated(
                    sessionReuseKey,
                )

                initialNavigationStarted.value = true

                if (view.url != initialUrl) {
                    perfClock[2] = android.os.SystemClock.elapsedRealtime()
                    perfLog(perfClock, "TARGET_LOAD_START", initialUrl)
                    view.loadUrl(initialUrl, nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguage, currentLanguageBangla))
                    return
                }
            }

            // The reload document is excluded, so locale sync never restarts on the document it
            // produced itself.
            if (!isLocaleDocument) {
                syncWebLocale(
                    sessionReuseKey = sessionReuseKey,
                    lastNativeLocaleHeaderLanguage =
                        lastNativeLocaleHeaderLanguage,
                    currentLanguageBangla =
                        currentLanguageBangla,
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

            val isCustomerGateWebPage =
                Regex("""^/shops/[^/]+/customers/create$""")
                    .matches(currentPath) ||
                    Regex("""^/shops/[^/]+/customers/[^/]+/edit-display$""")
                        .matches(currentPath)

            // Each form document draws a new gate generation from the shared atomic. The 15 s
            // safety release and the locale poll both carry it, along with the shared revealed
            // ref, so whichever reveals first wins. Both stop once a newer form has started or the
            // view is no longer current.
            if (isCustomerGateWebPage) {
                val customerFormGateGeneration =
                    customerFormLocaleGateGeneration
                        .incrementAndGet()

                val customerFormWaitStartedAtMs =
                    SystemClock.elapsedRealtime()

                val customerFormSafetyReleased =
                    Ref.BooleanRef()

                webReady.value = false
                view.alpha = 0f
                view.visibility = WebView.INVISIBLE

                // Safety release of the hidden customer form after 15 seconds.
                view.postDelayed(
                    {
                        revealCustomerFormIfCurrentDocument(
                            customerFormSafetyReleased,
                            customerFormLocaleGateGeneration,
                            customerFormGateGeneration,
                            view,
                            webView,
                            customerFormWaitStartedAtMs,
                            isLocaleDocument,
                            url,
                            pendingLocaleReloadUrl,
                            localeReloadInProgress,
                            webReady,
                            perfClock,
                        )
                    },
                    15_000L,
                )

                // Fresh refs track this document's post-reload reset, retry count and last retry
                // time.
                waitForCustomerFormDocumentLocale(
                    customerFormSafetyReleased,
                    customerFormLocaleGateGeneration,
                    customerFormGateGeneration,
                    view,
                    isLocaleDocument,
                    Ref.BooleanRef(),
                    sessionReuseKey,
                    Ref.IntRef(),
                    Ref.LongRef(),
                    webView,
                    url,
                    pendingLocaleReloadUrl,
                    localeReloadInProgress,
                    lastSyncedLanguage,
                    localeStatusCheckedGeneration,
                    localeStatusCheckedLanguage,
                    localePostRetryGeneration,
                    localeStatusFallbackGeneration,
                    localeDocumentGeneration,
                    currentLanguageBangla,
                    localeSyncInFlight,
                    customerFormWaitStartedAtMs,
                    webReady,
                    perfClock,
                    lastNativeLocaleHeaderLanguage,
                    localeStatusFallbackLanguage,
                    localePostRetryLanguage,
                )
            }

            // The requested target comes from lastRequestedInitialUrl rather than initialUrl.
            val perfTargetUrl =
                lastRequestedInitialUrl.value

            val perfTargetPath =
                runCatching {
                    Uri.parse(perfTargetUrl)
                        .path
                        .orEmpty()
                }.getOrDefault("")

            val isDirectCustomerTargetFinished =
                Regex(
                    """^/shops/[^/]+/customers$"""
                ).matches(currentPath)

            // A target counts as finished when the page path equals the requested target path with
            // trailing slashes ignored, or when any customer list finished. Example: a target of
            // "/shops/abc/customers?tab=x" has path "/shops/abc/customers", so a finish on
            // "/shops/abc/customers/" matches.
            if (
                initialNavigationStarted
                    .value &&
                perfTargetPath.isNotBlank() &&
                (
                    currentPath.trimEnd('/') ==
                        perfTargetPath.trimEnd('/') ||
                        isDirectCustomerTargetFinished
                )
            ) {
                perfLog(
                    perfClock,
                    "TARGET_PAGE_FINISHED",
                    url,
                    if (perfClock[2] > 0L) {
                        android.os.SystemClock.elapsedRealtime() -
                            perfClock[2]
                    } else {
                        -1L
                    },
                )

                val finishedTargetPath = runCatching {
                    val rawPath = Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/')
                    rawPath.ifBlank { "/" }
                }.getOrDefault("/")

                // A customer list target ends the direct bootstrap load and stays hidden.
                // waitForCustomerListReady receives the generation captured now together with the
                // live counter, this client, and the locale holders it is given for the reveal.
                if (
                    Regex("""^/shops/[^/]+/customers$""")
                        .matches(finishedTargetPath)
                ) {
                    directBootstrapTargetLoadInFlight.element = false

                    webReady.value = false

                    val customerListFinishedAtMs =
                        SystemClock.elapsedRealtime()

                    val customerListWaitAttempts =
                        Ref.IntRef()

                    val customerListFinishedGeneration =
                        localeDocumentGeneration
                            .value

                    val customerListCompletedOnce =
                        Ref.BooleanRef()

                        waitForCustomerListReady(
                            view,
                            0,
                            customerListFinishedGeneration,
                            localeDocumentGeneration,
                            customerListFinishedAtMs,
                            webReady,
                            isLocaleDocument,
                            url,
                            pendingLocaleReloadUrl,
                            localeReloadInProgress,
                            this,
                            customerListCompletedOnce,
                            localeStatusCheckedGeneration,
                            currentLanguageBangla,
                            localeStatusCheckedLanguage,
                            sessionReuseKey,
                            lastSyncedLanguage,
                            localeSyncInFlight,
                            perfClock,
                            customerListWaitAttempts,
                            customerFormBackToListInFlight,
                            lastNativeLocaleHeaderLanguage,
                            webView,
                            localeStatusFallbackGeneration,
                            localeStatusFallbackLanguage,
                            localePostRetryGeneration,
                            localePostRetryLanguage,
                        )
                    } else {
                        // A business transaction first-paint page stays hidden while the current
                        // language choice is not settled. Any other finished target is marked
                        // ready.
                        if (
                            isBusinessTransactionLocaleFirstPaintPath(currentPath) &&
                            !isCurrentChoiceLocaleSettled(
                                sessionReuseKey = sessionReuseKey,
                                currentLanguage = currentLanguageBangla,
                                lastSyncedLanguage = lastSyncedLanguage,
                                localeSyncInFlight = localeSyncInFlight,
                                localeReloadInProgress = localeReloadInProgress,
                            )
                        ) {
                            webReady.value = false
                            view.alpha = 0f
                            view.visibility = WebView.INVISIBLE
                        } else {
                            webReady.value = true
                        }
                    }

                // Logged for every finished target, gated or not; slot 2 is then cleared.
                perfLog(
                    perfClock,
                    "WEB_READY",
                    url,
                )

                perfClock[2] = 0L
            }
        }

    // Observes requests without changing them: the method always returns null, so WebView loads
    // every resource itself. It runs off the UI thread, and the submit flag it sets is an
    // AtomicBoolean.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Only trailing slashes are trimmed; an empty path stays empty here.
        val requestPath = (request.url.path ?: "").trimEnd('/')
        // A main-frame POST to the customer list is the customer form being submitted.
        if (request.isForMainFrame && request.method.equals("POST", ignoreCase = true) &&
            Regex("^/shops/[^/]+/customers$").matches(requestPath)
        ) {
            // A fetch from the submit bridge is not a main-frame request, so only a real form
            // submission, such as the bridge's fallback submit(), arms the flag.
            // shouldOverrideUrlLoading reads it to swallow the redirect back to the shop page.
            customerSubmitInFlight.set(true)
            Log.d("MYSHOP_ADD_FLOW", "CUSTOMER_FORM_MAIN_POST_ARMED url=${request.url}")
        }
        if (Regex("^/shops/[^/]+/customers(?:/create|/[^/]+)?$").matches(requestPath) ||
            Regex("^/shops/[^/]+/customers$").matches(requestPath)
        ) {
            Log.d("MYSHOP_ADD_FLOW", "RESOURCE method=${request.method} url=${request.url}")
        }
        return null
    }

    // Decides for each navigation whether the WebView loads it (false) or this client handles it
    // (true). The checks run in order: order-request form to shop page, form to list, form to a
    // customer page, post-submit shop redirect, bootstrap dashboard hop and the native-navigation
    // guard. Then non-web schemes go to an external app, and the same host and scheme loads in
    // place while everything else also goes external.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Log.d("MYSHOP_ADD_FLOW", "OVERRIDE method=${request.method} url=${request.url} current=${view.url ?: ""}")

        val url = request.url
        // The current path comes from view.url, the page being left.
        val currentPath = runCatching {
            (Uri.parse(view.url ?: "").path ?: "").trimEnd('/').ifBlank { "/" }
        }.getOrDefault("/")
        // The target path comes from the request itself; an empty path becomes "/".
        val targetPath = (url.path ?: "").trimEnd('/').ifBlank { "/" }
        val isCustomerShopTarget = Regex("^/customer/shops/[^/]+$").matches(targetPath)
        // Leaving the order-request form for a shop page replaces the form's history entry through
        // location.replace, so Back from the shop page does not reopen the form.
        if (request.isForMainFrame && currentPath == "/customer/order-request" && isCustomerShopTarget) {
            val targetUrl = url.toString()
            // Backslashes are escaped first, then double quotes, for a JavaScript double-quoted
            // literal. For example, a"b becomes a\"b, and a\b becomes a\\b.
            val escapedUrl = targetUrl.replace("\\", "\\\\").replace("\"", "\\\"")
            Log.d("MYSHOP_ORDER_REQUEST", "REPLACE_FORM_WITH_PROFILE url=$targetUrl")
            view.evaluateJavascript("window.location.replace(\"$escapedUrl\");", null)
            return true
        }
        val isCustomerCreatePath =
            Regex("^/shops/[^/]+/customers/create$").matches(currentPath) ||
                Regex("^/shops/[^/]+/customers/[^/]+/edit-display$").matches(currentPath)
        val isCustomerListTarget = Regex("^/shops/[^/]+/customers$").matches(targetPath)
        val isCustomerEditTarget = Regex("^/shops/[^/]+/customers/[^/]+$").matches(targetPath)
        // Form to list: in dashboard return mode, a native handler that returns true takes over,
        // and the web load is cancelled and hidden. Otherwise the return path is cleared and the
        // list loads normally.
        if (isCustomerCreatePath && isCustomerListTarget) {
            // Shop segment of the form being left, e.g. "abc" from "/shops/abc/customers/create".
            val targetShopId = Regex("^/shops/([^/]+)/customers(?:/.*)?$")
                .matchEntire(currentPath)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                .orEmpty()
            // resolveCustomerReturnMode compares initialUrl with the page being left.
            val customerReturnMode = resolveCustomerReturnMode(initialUrl, view.url)
            // A throwing or missing native handler counts as not handled.
            if (targetShopId.isNotBlank() && customerReturnMode == "dashboard" && runCatching {
                    onNativeDashboardRequested?.invoke("__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:dashboard:$targetShopId") ?: false
                }.getOrDefault(false)) {
                customerFormBackToListInFlight.value = false
                customerFormReturnListPath.element = null
                webReady.value = false
                view.stopLoading()
                view.alpha = 0f
                return true
            }
            customerFormReturnListPath.element = null
        }
        // Any navigation to a list ends a pending form return.
        if (isCustomerListTarget) {
            customerFormReturnListPath.element = null
        }
        // Form to a customer page, such as a redirect after saving. In "customers" mode the list
        // loads in place and native code is notified; otherwise native code gets a chance at a
        // dashboard return. If neither applies, the checks below continue.
        if (isCustomerCreatePath && isCustomerEditTarget) {
            val targetShopId = Regex("^/shops/([^/]+)/customers(?:/.*)?$")
                .matchEntire(currentPath)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                .orEmpty()
            if (targetShopId.isNotBlank()) {
                val customerReturnMode = resolveCustomerReturnMode(initialUrl, view.url)
                if (customerReturnMode == "customers") {
                    // Unlike the call in onPageStarted, this one passes
                    // reloadCurrentWhenAlreadyTarget = true.
                    loadCustomerListInSameWebView(
                        customerFormBackToListInFlight = customerFormBackToListInFlight, webReady = webReady,
                        view = view,
                        shopId = targetShopId,
                        targetUri = url,
                        reloadCurrentWhenAlreadyTarget = true
                    )
                    runCatching { onNativeDashboardRequested?.invoke("__ANDROID_CUSTOMER_CREATE_BACK_TO_LIST__:$targetShopId") }
                    return true
                }
                if (runCatching {
                        onNativeDashboardRequested?.invoke("__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:dashboard:$targetShopId") ?: false
                    }.getOrDefault(false)) {
                    customerFormReturnListPath.element = null
                    customerFormBackToListInFlight.value = false
                    webReady.value = false
                    view.stopLoading()
                    view.alpha = 0f
                    return true
                }
            }
        }
        val customerFormShopId = Regex("^/shops/([^/]+)/customers(?:/.*)?$")
            .matchEntire(currentPath)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
        // After a customer form submit, a redirect to the shop page is swallowed.
        if (
            isCustomerCreatePath &&
            customerSubmitInFlight.get() &&
            customerFormShopId.isNotBlank() &&
            targetPath == "/shops/$customerFormShopId"
        ) {
            Log.d("MYSHOP_ADD_FLOW", "BLOCK_CUSTOMER_POST_TO_DASHBOARD current=$currentPath target=$targetPath")
            return true
        }
        // The bootstrap page's hop to "/dashboard" is replaced by a direct load of initialUrl. The
        // pending flag becomes in-flight, the one-time retry is re-armed, the session is marked
        // authenticated and the target timer starts.
        if (directBootstrapNavigationPending.element && currentPath == "/native/session/bootstrap" && targetPath == "/dashboard") {
            directBootstrapTargetLoadInFlight.element = true
            directBootstrapTargetRetryUsed.element = false
            directBootstrapNavigationPending.element = false
            MyShopWebSessionReuse.markAuthenticated(sessionReuseKey)
            initialNavigationStarted.value = true
            perfClock[2] = SystemClock.elapsedRealtime()
            perfLog(perfClock, "BOOTSTRAP_DASHBOARD_DIRECT_TARGET_V12", initialUrl)
            perfLog(perfClock, "TARGET_LOAD_START", initialUrl)
            view.loadUrl(initialUrl, nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguage, currentLanguageBangla))
            return true
        }
        // Here the guard also receives isRedirect, which the other call sites leave at its
        // default.
        if (interceptNativeNavigation(
                hostWebView = targetView,
                baseUri = baseUri,
                nativeNavigationGuardTriggered = nativeNavigationGuardTriggered,
                onNativeDashboardRequested = onNativeDashboardRequested,
                session = session,
                directBootstrapNavigationPending = directBootstrapNavigationPending,
                directBootstrapTargetLoadInFlight = directBootstrapTargetLoadInFlight,
                webReady = webReady,
                sessionReuseKey = sessionReuseKey,
                onSessionExpired = onSessionExpired,
                sessionExpiredNotified = sessionExpiredNotified,
                initialNavigationStarted = initialNavigationStarted,
                supportShopId = supportShopId,
                customerFormBackToListInFlight = customerFormBackToListInFlight,
                originalTargetUrl = initialUrl,
                webView = view,
                url = url.toString(),
                isRedirect = request.isRedirect
            )
        ) {
            return true
        }

        val targetScheme = url.scheme?.lowercase()
        val targetHost = url.host
        val baseHost = baseUri.host

        // Schemes other than http and https, including a missing scheme, are never loaded in the
        // WebView. They go to an ACTION_VIEW intent, and a failure such as having no app to handle
        // it is swallowed.
        if (targetScheme != "http" && targetScheme != "https") {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
            }
            return true
        }

        // A link with the same host, compared case-insensitively, and the same scheme as baseUri
        // loads in place. For example, an https link to another host, or an http link on an https
        // base, opens externally.
        if (targetHost != null && baseHost != null &&
            targetHost.equals(baseHost, ignoreCase = true) && targetScheme == baseUri.scheme
        ) {
            return false
        }

        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, url))
        }
        return true
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        // Only main-frame errors are handled; subresource errors go straight to the base class.
        if (request.isForMainFrame) {
            // 401 ends the session; 422 is a validation error page that has to be shown.
            if (errorResponse.statusCode == 401) {
                notifySessionExpiredOnce(
                    sessionReuseKey,
                    onSessionExpired,
                    sessionExpiredNotified
                )
            } else if (errorResponse.statusCode == 422) {
                // A 422 page carries validation errors, so it is revealed at once and any pending
                // form back-navigation is cleared.
                customerFormBackToListInFlight.value = false
                webReady.value = true
                view.alpha = 1f
                view.visibility = android.view.View.VISIBLE
                Log.d(
                    "MYSHOP_ADD_FLOW",
                    "MAIN_FRAME_VALIDATION_HTTP_422 url=${view.url.orEmpty()}"
                )
            }
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }

    // Installs a capturing submit handler on the customer create form that posts it with fetch
    // instead of a page navigation. A valid submit disables the button and posts the form data. A
    // 422 JSON reply shows its messages in a banner. A 422 HTML reply, or one ending on the create
    // path, replaces the document with the returned HTML plus the nav-hiding style. Other failures
    // show a generic banner, and success navigates to the final URL. A network failure falls back
    // to a native submit().
    fun applyCustomerCreateSubmitBridge(view: WebView) {

        val customerSubmitScript = """

            (function(){

                try{

                    function normalizePath(value){

                        return String(value||"").replace(/\/+$/,"")

                        || "/";

                    }

                    function segments(value){

                        return normalizePath(value).split("/");

                    }

                    function isCustomerCreatePath(value){

                        var parts=segments(value);

                        return parts.length===5 &&

                               parts[1]==="shops" &&

                               !!parts[2] &&

                               parts[3]==="customers" &&

                               parts[4]==="create";

                    }

                    function isCustomerListPath(value){

                        var parts=segments(value);

                        return parts.length===4 &&

                               parts[1]==="shops" &&

                               !!parts[2] &&

                               parts[3]==="customers";

                    }

                                                function renderReturnedCustomerCreateForm(html){

                        var markup=String(html||"");

                        var styleMarkup='<style id="myshopAndroidWebShellStyle">.ui-page > nav,.ui-page > .ui-page-header,.ui-app-shell > nav,.ui-app-shell > header,body > nav,body > header,#myShopMobileNavDetails,#myShopMobileNav,nav.sticky.top-0.z-50{display:none!important;visibility:hidden!important;pointer-events:none!important;}</style>';

                        if(/<head\b[^>]*>/i.test(markup)){

                            markup=markup.replace(/<head\b[^>]*>/i,function(headTag){return headTag+styleMarkup;});

                        }else if(/<html\b[^>]*>/i.test(markup)){

                            markup=markup.replace(/<html\b[^>]*>/i,function(htmlTag){return htmlTag+'<head>'+styleMarkup+'</head>';});

                        }else{

                            markup='<!doctype html><html><head>'+styleMarkup+'</head><body>'+markup+'</body></html>';

                        }

                        document.open();

                        document.write(markup);

                        document.close();

                    }

                    var path=normalizePath(location.pathname);

                    if(!isCustomerCreatePath(path)){

                        return;

                    }

                    var forms=Array.from(document.querySelectorAll("form"));

                    var form=forms.find(function(candidate){

                        try{

                            var action=(candidate.getAttribute("action")||"").trim();

                            var actionPath=normalizePath(new URL(action,location.href).pathname);

                            return isCustomerListPath(actionPath) &&

                                   !!candidate.querySelector('[name=\"name\"]') &&

                                   !!candidate.querySelector('[name=\"mobile\"]');

                        }catch(e){

                            return false;

                        }

                    });

                    if(!form || form.__myshopCustomerSubmitBridgeV5){

                        return;

                    }

                    form.__myshopCustomerSubmitBridgeV5=true;

                    form.addEventListener(

                        "submit",

                        function(event){

                            var submitButton=null;

                            try{

                                if(form.__myshopCustomerSubmitBridgeV5InFlight){

                                    event.preventDefault();

                                    event.stopImmediatePropagation();

                                    return;

                                }

                                if(!form.checkValidity()){

                                    return;

                                }

                                event.preventDefault();

                                event.stopImmediatePropagation();

                                form.__myshopCustomerSubmitBridgeV5InFlight=true;

                                submitButton=form.querySelector('button[type=\"submit\"],input[type=\"submit\"]');

                                if(submitButton){

                                    submitButton.disabled=true;

                                    submitButton.setAttribute("data-myshop-android-submit-disabled","1");

                                }

                                var actionUrl=new URL(

                                    form.getAttribute("action")||location.href,

                                    location.href

                                );

                                fetch(actionUrl.toString(),{

                                    method:"POST",

                                    body:new FormData(form),

                                    credentials:"same-origin",

                                    redirect:"follow",

                                    headers:{

                                        "Accept":"text/html,application/xhtml+xml",

                                    }

                                }).then(function(response){

                                    return response.text().then(function(html){

                                        return {response:response,html:html};

                                    });

                                }).then(function(result){

                                    var finalUrl=result.response.url || actionUrl.toString();

                                    var finalPath="/";

                                    var contentType="";

                                    try{

                                        finalPath=normalizePath(new URL(finalUrl,location.href).pathname);

                                        contentType=(result.response.headers.get("content-type")||"").toLowerCase();

                                    }catch(e){}

                                    /* Never treat a 422 response as successful navigation. */

                                    if(result.response.status===422){

                                        if(contentType.indexOf("application/json")>=0){

                                            var payload=null;

                                            try{ payload=JSON.parse(result.html||"{}"); }catch(e){}

                                            var messages=[];

                                            if(payload && payload.message){ messages.push(String(payload.message)); }

                                            if(payload && payload.errors){

                                                Object.keys(payload.errors).forEach(function(k){

                                                    var vals=Array.isArray(payload.errors[k]) ? payload.errors[k] : [payload.errors[k]];

                                                    vals.forEach(function(v){ if(v) messages.push(String(v)); });

                                                });

                                            }

                                            if(!messages.length){ messages.push("Unable to save this customer. Please check the form."); }

                                            var banner=document.getElementById("myshop-android-customer-submit-error");

                                            if(!banner){

                                                banner=document.createElement("div");

                                                banner.id="myshop-android-customer-submit-error";

                                                banner.setAttribute("role","alert");

                                                banner.style.cssText="margin-bottom:12px;padding:10px 12px;border-radius:10px;background:#fef2f2;border:1px solid #fecaca;color:#b91c1c;font-weight:700;";

                                                if(form.parentNode){ form.parentNode.insertBefore(banner,form); }

                                            }

                                            banner.textContent=Array.from(new Set(messages)).join(" ");

                                            banner.style.display="block";

                                            form.__myshopCustomerSubmitBridgeV5InFlight=false;

                                            if(submitButton){ submitButton.disabled=false; submitButton.removeAttribute("data-myshop-android-submit-disabled"); }

                                            return;

                                        }

                                        renderReturnedCustomerCreateForm(result.html);

                                        return;

                                    }

                                    if(isCustomerCreatePath(finalPath)){

                                        renderReturnedCustomerCreateForm(result.html);

                                        return;

                                    }

                                    if(!result.response.ok){

                                        var errorBanner=document.getElementById("myshop-android-customer-submit-error");

                                        if(!errorBanner){

                                            errorBanner=document.createElement("div");

                                            errorBanner.id="myshop-android-customer-submit-error";

                                            errorBanner.setAttribute("role","alert");

                                            errorBanner.style.cssText="margin-bottom:12px;padding:10px 12px;border-radius:10px;background:#fef2f2;border:1px solid #fecaca;color:#b91c1c;font-weight:700;";

                                            if(form.parentNode){ form.parentNode.insertBefore(errorBanner,form); }

                                        }

                                        errorBanner.textContent="Unable to save this customer. Please try again.";

                                        errorBanner.style.display="block";

                                        form.__myshopCustomerSubmitBridgeV5InFlight=false;

                                        if(submitButton){ submitButton.disabled=false; submitButton.removeAttribute("data-myshop-android-submit-disabled"); }

                                        return;

                                    }

                                    window.location.href=finalUrl;

                                }).catch(function(){

                                    form.__myshopCustomerSubmitBridgeV5InFlight=false;

                                    if(submitButton && submitButton.getAttribute("data-myshop-android-submit-disabled")=="1"){

                                        submitButton.disabled=false;

                                        submitButton.removeAttribute("data-myshop-android-submit-disabled");

                                    }

                                    try{

                                        HTMLFormElement.prototype.submit.call(form);

                                    }catch(e){}

                                });

                            }catch(e){

                                try{

                                    HTMLFormElement.prototype.submit.call(form);

                                }catch(ignore){}

                            }

                        },

                        true

                    );

                }catch(e){}

            })();

        """.trimIndent()

        // A marker property on the form makes repeat calls no-ops, and a second flag drops submits
        // while one is in flight. The path tests split on "/": "/shops/abc/customers/create" gives
        // five parts starting with an empty one, so a create path needs 5 parts and a list path 4.
        view.evaluateJavascript(customerSubmitScript, null)

    }

    // Keeps the "/help" page's scroll position across navigation. Scroll writes go to
    // sessionStorage and history.state, throttled to one per 60 ms unless forced. A restore takes
    // the "_android_help_restore_y" query first, then history.state, then sessionStorage, and is
    // re-applied for up to 2.2 s. Clicks in the "business-shop-tools" article that target the
    // current shop, or that article's only link, become a same-origin marker URL carrying the
    // shop_id query value and the scroll offset. Listeners bind once per window.
    fun applyBusinessHelpAndroidState(view: WebView) {
        val script = """
            (function(){
                try{
                    var path=(location.pathname||"").replace(/\/+$/,"") || "/";
                    if(path!=="/help"){
                        return;
                    }

                    var key="__myshopHelpScrollStateV5";
                    window[key]=window[key]||{
                        bound:false,
                        lastWrite:0
                    };

                    function currentY(){
                        try{
                            var y=window.scrollY||
                                window.pageYOffset||
                                document.documentElement.scrollTop||
                                document.body.scrollTop||
                                0;
                            return Math.max(0,Math.round(y));
                        }catch(e){
                            return 0;
                        }
                    }

                    function writeScrollState(force){
                        try{
                            var now=Date.now();
                            if(!force && now-window[key].lastWrite<60){
                                return;
                            }

                            window[key].lastWrite=now;
                            var y=currentY();

                            try{
                                sessionStorage.setItem(
                                    "__myshopHelpScrollYV5",
                                    String(y)
                                );
                            }catch(e){}

                            var state={};
                            if(
                                history.state &&
                                typeof history.state==="object"
                            ){
                                state=Object.assign({},history.state);
                            }

                            state.__myshopHelpScrollYV5=y;

                            history.replaceState(
                                state,
                                "",
                                location.href
                            );
                        }catch(e){}
                    }

                    function readHistoryY(){
                        try{
                            if(
                                history.state &&
                                history.state.__myshopHelpScrollYV5 !== undefined
                            ){
                                return Math.max(
                                    0,
                                    Number(
                                        history.state.__myshopHelpScrollYV5
                                    )||0
                                );
                            }
                        }catch(e){}

                        return null;
                    }

                    function readStoredY(){
                        try{
                            var stored=sessionStorage.getItem(
                                "__myshopHelpScrollYV5"
                            );

                            if(
                                stored!==null &&
                                /^\d+$/.test(stored)
                            ){
                                return Math.max(
                                    0,
                                    Number(stored)
                                );
                            }
                        }catch(e){}

                        return null;
                    }

                    function readRestoreParam(){
                        try{
                            var value=(new URL(location.href))
                                .searchParams
                                .get("_android_help_restore_y");

                            if(
                                value!==null &&
                                /^\d+$/.test(value)
                            ){
                                return Math.max(
                                    0,
                                    Number(value)
                                );
                            }
                        }catch(e){}

                        return null;
                    }

                    function targetForReturn(){
                        var explicit=readRestoreParam();
                        if(explicit!==null){
                            return explicit;
                        }

                        var stateY=readHistoryY();
                        if(stateY!==null){
                            return stateY;
                        }

                        return readStoredY();
                    }

                    function restoreNow(){
                        try{
                            var targetY=targetForReturn();

                            if(targetY===null){
                                return;
                            }

                            var apply=function(){
                                try{
                                    window.scrollTo(
                                        0,
                                        Math.round(targetY)
                                    );
                                }catch(e){}
                            };

                            apply();
                            setTimeout(apply,80);
                            setTimeout(apply,220);
                            setTimeout(apply,500);
                            setTimeout(apply,900);
                            setTimeout(apply,1500);
                            setTimeout(apply,2200);
                        }catch(e){}
                    }

                    function closestAnchor(node){
                        try{
                            while(node && node!==document){
                                if(
                                    node.nodeType===1 &&
                                    node.tagName &&
                                    node.tagName.toLowerCase()==="a"
                                ){
                                    return node;
                                }

                                node=node.parentElement;
                            }
                        }catch(e){}

                        return null;
                    }

                    function resolveSameOrigin(rawHref){
                        try{
                            var u=new URL(
                                rawHref||"",
                                location.href
                            );

                            if(u.origin!==location.origin){
                                return null;
                            }

                            return u;
                        }catch(e){
                            return null;
                        }
                    }

                    if(!window[key].bound){
                        window[key].bound=true;

                        window.addEventListener(
                            "scroll",
                            function(){
                                writeScrollState(false);
                            },
                            {passive:true}
                        );

                        window.addEventListener(
                            "pagehide",
                            function(){
                                writeScrollState(true);
                            }
                        );

                        window.addEventListener(
                            "pageshow",
                            function(){
                                restoreNow();
                            }
                        );

                        window.addEventListener(
                            "popstate",
                            function(){
                                setTimeout(
                                    restoreNow,
                                    0
                                );
                            }
                        );

                        /*
                         * Robust Shop Tools bridge.
                         *
                         * The Help article is authoritative by id.
                         * The current shop context is authoritative from
                         * the Help URL query. The action control itself may
                         * retain its original Web href/label.
                         */
                        window.addEventListener(
                            "click",
                            function(event){
                                try{
                                    var article=document.getElementById(
                                        "business-shop-tools"
                                    );

                                    if(!article){
                                        return;
                                    }

                                    var anchor=closestAnchor(
                                        event.target
                                    );

                                    if(
                                        !anchor ||
                                        !article.contains(anchor)
                                    ){
                                        return;
                                    }

                                    var targetUrl=resolveSameOrigin(
                                        anchor.getAttribute("href") ||
                                        anchor.href ||
                                        ""
                                    );

                                    var helpUrl=new URL(
                                        location.href
                                    );

                                    var helpShopId=(
                                        helpUrl.searchParams.get(
                                            "shop_id"
                                        )||""
                                    ).trim();

                                    var actionIsCurrentShop=false;

                                    if(targetUrl){
                                        actionIsCurrentShop=
                                            /^\/shops\/[^\/]+$/.test(
                                                targetUrl.pathname
                                                    .replace(
                                                        /\/+$/,
                                                        ""
                                                    )
                                            );
                                    }

                                    /*
                                     * Fallback: when the existing action
                                     * href is not directly exposed as the
                                     * expected shop URL, this article has
                                     * exactly one action anchor. Use it with
                                     * the Help shop context.
                                     */
                                    if(
                                        !actionIsCurrentShop &&
                                        helpShopId
                                    ){
                                        var articleAnchors=Array.from(
                                            article.querySelectorAll(
                                                "a[href]"
                                            )
                                        );

                                        if(articleAnchors.length===1){
                                            actionIsCurrentShop=true;
                                        }
                                    }

                                    if(
                                        !actionIsCurrentShop ||
                                        !helpShopId
                                    ){
                                        return;
                                    }

                                    event.preventDefault();
                                    event.stopPropagation();

                                    if(
                                        event.stopImmediatePropagation
                                    ){
                                        event.stopImmediatePropagation();
                                    }

                                    var y=currentY();

                                    writeScrollState(true);

                                    window.location.href=
                                        location.origin+
                                        "/__ANDROID_HELP_TOOLS__:"+
                                        encodeURIComponent(
                                            helpShopId
                                        )+
                                        ":"+
                                        String(y);
                                }catch(e){}
                            },
                            true
                        );

                        /*
                         * Keep a current Help state snapshot before normal
                         * Help anchors leave the page. This makes browser
                         * Back restoration independent of scroll timing.
                         */
                        document.addEventListener(
                            "click",
                            function(event){
                                try{
                                    var anchor=closestAnchor(
                                        event.target
                                    );

                                    if(!anchor){
                                        return;
                                    }

                                    var targetUrl=resolveSameOrigin(
                                        anchor.getAttribute("href") ||
                                        anchor.href ||
                                        ""
                                    );

                                    if(!targetUrl){
                                        return;
                                    }

                                    var targetPath=
                                        targetUrl.pathname.replace(
                                            /\/+$/,
                                            ""
                                        );

                                    if(
                                        targetPath==="/help" ||
                                        targetPath.indexOf(
                                            "/__ANDROID_HELP_TOOLS__"
                                        )===0
                                    ){
                                        return;
                                    }

                                    writeScrollState(true);
                                }catch(e){}
                            },
                            true
                        );
                    }

                    restoreNow();

                    var restoreParam=readRestoreParam();

                    if(restoreParam!==null){
                        try{
                            var cleanUrl=new URL(location.href);

                            cleanUrl.searchParams.delete(
                                "_android_help_restore_y"
                            );

                            history.replaceState(
                                history.state,
                                "",
                                cleanUrl.toString()
                            );
                        }catch(e){}
                    }

                    return "HELP_STATE_V5_READY";
                }catch(e){
                    return "HELP_STATE_V5_ERROR:"+String(e);
                }
            })();
        """.trimIndent()

        // The script's status string is not read; the callback is null.
        view.evaluateJavascript(script, null)
    }
}

// Page-finished steps that wait for the customer profile and customer form to paint, then reveal them.
private fun waitForCustomerProfilePaintStable(
    view: WebView,
    lastProfileRenderSignature: Ref.ObjectRef<String?>,
    stableProfileFrames: Ref.IntRef,
    targetKey: String?,
    webReady: MutableState<Boolean>,
    completeLocaleForThisDocument: Boolean,
    pendingReloadUrl: MutableState<String?>,
    localeReloadInProgress: MutableState<Boolean>,
    perfStartMs: LongArray,
    attempt: Int = 0,
) {
    // Polls the profile's marked three-column action row every 120 ms. A READY result carries a
    // signature of the row's box, both page scroll heights and, for up to 8 children, their boxes
    // and text lengths. It also needs at least 3 children narrower than half the row. Three equal
    // READY signatures in a row reveal the view. After attempt 90 (91 polls, about 11 s plus
    // script time) the view is revealed anyway. Each reveal also completes the locale reload when
    // this document was one.
    view.evaluateJavascript(
        """(function(){
                                    try{
                                        var p=location.pathname
                                            .replace(/\/+$/,"");

                                        var viewParam="";

                                        try{
                                            viewParam=
                                                new URL(location.href)
                                                    .searchParams
                                                    .get("view") || "";

                                            viewParam=
                                                String(viewParam)
                                                    .trim()
                                                    .toLowerCase();
                                        }catch(e){}

                                        if(
                                            viewParam==="purchases" ||
                                            viewParam==="transactions"
                                        ){
                                            return "NOT_PROFILE";
                                        }
                                        
                                        if(!/^\/shops\/[^/]+\/customers\/[^/]+$/.test(p)){
                                            return "NOT_PROFILE";
                                        }

                                        var parent=document.querySelector(
                                            '[data-myshop-android-customer-action-3col-stability-v3="1"]'
                                        );

                                        if(!parent){
                                            return "WAIT";
                                        }

                                        var parentRect=
                                            parent.getBoundingClientRect();

                                        if(
                                            parentRect.width<=0 ||
                                            parentRect.height<=0
                                        ){
                                            return "WAIT";
                                        }

                                        var smallChildren=0;
                                        var parts=[
                                            Math.round(parentRect.width),
                                            Math.round(parentRect.height),
                                            Math.round(
                                                document.documentElement.scrollHeight
                                            ),
                                            Math.round(
                                                document.body.scrollHeight
                                            )
                                        ];

                                        Array.from(
                                            parent.children||[]
                                        ).forEach(function(child,index){

                                            if(index>=8){
                                                return;
                                            }

                                            var r=
                                                child.getBoundingClientRect();

                                            if(
                                                r.width>0 &&
                                                r.width<parentRect.width*0.5
                                            ){
                                                smallChildren++;
                                            }

                                            parts.push(
                                                Math.round(r.left),
                                                Math.round(r.top),
                                                Math.round(r.width),
                                                Math.round(r.height)
                                            );

                                            parts.push(
                                                String(
                                                    (child.innerText||"")
                                                        .replace(/\s+/g," ")
                                                        .trim()
                                                        .length
                                                )
                                            );
                                        });

                                        if(smallChildren<3){
                                            return "WAIT";
                                        }

                                        return "READY|"+parts.join(",");

                                    }catch(e){
                                        return "WAIT";
                                    }
                                })();""",
    ) { result ->
        // evaluateJavascript hands back a JSON string literal, so drop the surrounding quotes.
        val clean = result?.trim()?.trim('"').orEmpty()

        // A page that is not a gated profile, such as one reached by a redirect, is revealed at
        // once.
        if (clean == "NOT_PROFILE") {
            webReady.value = true
            view.alpha = 1f
            view.visibility = View.VISIBLE
            completeLocaleReloadIfCurrentDocument(completeLocaleForThisDocument, targetKey, view, pendingReloadUrl, localeReloadInProgress)
            return@evaluateJavascript
        }

        // Counter example: signatures A, A, B, B, B give counts 1, 2, 1, 2, 3, so the fifth poll
        // reveals. Any WAIT resets the count to 0.
        if (clean.startsWith("READY|") && clean == lastProfileRenderSignature.element) {
            stableProfileFrames.element += 1
        } else if (clean.startsWith("READY|")) {
            stableProfileFrames.element = 1
        } else {
            stableProfileFrames.element = 0
        }

        // Only READY signatures are remembered, so after a WAIT the next READY always starts over
        // at 1.
        lastProfileRenderSignature.element = clean.takeIf { it.startsWith("READY|") }

        // The layout signature has repeated for three polls: reveal two animation frames later.
        if (stableProfileFrames.element >= 3) {
            view.postOnAnimation {
                view.postOnAnimation {
                    val currentPath =
                        runCatching {
                            Uri.parse(view.url.orEmpty())
                                .path
                                .orEmpty()
                                .trimEnd('/')
                                .ifBlank { "/" }
                        }.getOrDefault("/")

                    if (Regex("^/shops/[^/]+/customers/[^/]+$").matches(currentPath)) {
                        webReady.value = true
                        view.alpha = 1f
                        view.visibility = View.VISIBLE
                    } else {
                        webReady.value = true
                        view.alpha = 1f
                        view.visibility = View.VISIBLE
                    }

                    completeLocaleReloadIfCurrentDocument(completeLocaleForThisDocument, targetKey, view, pendingReloadUrl, localeReloadInProgress)
                }
            }
            return@evaluateJavascript
        }

        // Attempts 0 to 89 schedule another poll after 120 ms with the same refs.
        if (attempt < 90) {
            view.postDelayed(
                { waitForCustomerProfilePaintStable(view, lastProfileRenderSignature, stableProfileFrames, targetKey, webReady, completeLocaleForThisDocument, pendingReloadUrl, localeReloadInProgress, perfStartMs, attempt + 1) },
                120L,
            )
            return@evaluateJavascript
        }

        // Fallback after the last attempt: the view is revealed without a stable signature and the
        // fallback is logged.
        perfLog(perfStartMs, "CUSTOMER_PROFILE_NATIVE_GATE_FALLBACK", targetKey)
        webReady.value = true
        view.alpha = 1f
        view.visibility = View.VISIBLE
        completeLocaleReloadIfCurrentDocument(completeLocaleForThisDocument, targetKey, view, pendingReloadUrl, localeReloadInProgress)
    }
}

/**
 * Reveals a gated customer form at most once per document. The shared revealed ref makes it
 * one-shot. A token or view mismatch means a newer form or another WebView has taken over, so
 * nothing happens. fromGateTimeout changes only the log lines.
 */
private fun revealCustomerFormAfterLocale(
    revealed: Ref.BooleanRef,
    currentDocumentToken: AtomicInteger,
    documentToken: Int,
    view: WebView,
    reuseStartMs: Long,
    webView: MutableState<WebView?>,
    completeLocaleForThisDocument: Boolean,
    targetKey: String?,
    pendingReloadUrl: MutableState<String?>,
    localeReloadInProgress: MutableState<Boolean>,
    webReady: MutableState<Boolean>,
    perfStartMs: LongArray,
    fromGateTimeout: Boolean = false,
) {
    if (revealed.element) return
    if (currentDocumentToken.get() != documentToken || view !== webView.value) return

    revealed.element = true
    // If this document was a locale reload, the reload is completed before the view is shown.
    completeLocaleReloadIfCurrentDocument(completeLocaleForThisDocument, targetKey, view, pendingReloadUrl, localeReloadInProgress)
    webReady.value = true
    view.alpha = 1f
    view.visibility = View.VISIBLE

    if (fromGateTimeout) {
        Log.w("MYSHOP_BN_PAINT_GATE_V21", "timeout: revealing form after locale gate safety timeout; url=${view.url.orEmpty()}")
    }

    // Logs the time elapsed since the gate started waiting.
    perfLog(
        perfStartMs,
        if (fromGateTimeout) "CUSTOMER_FORM_WEBREADY_LOCALE_GATE_TIMEOUT_V21" else "CUSTOMER_FORM_WEBREADY_LOCALE_GATE_PASS_V21",
        view.url,
        SystemClock.elapsedRealtime() - reuseStartMs,
    )
}

/**
 * Entry point of the 15 s safety release. It repeats the one-shot and current-document checks,
 * then reveals with the timeout flag.
 */
private fun revealCustomerFormIfCurrentDocument(
    revealed: Ref.BooleanRef,
    currentDocumentToken: AtomicInteger,
    documentToken: Int,
    view: WebView,
    webView: MutableState<WebView?>,
    reuseStartMs: Long,
    completeLocaleForThisDocument: Boolean,
    targetKey: String?,
    pendingReloadUrl: MutableState<String?>,
    localeReloadInProgress: MutableState<Boolean>,
    webReady: MutableState<Boolean>,
    perfStartMs: LongArray,
) {
    if (revealed.element) return
    if (currentDocumentToken.get() != documentToken || view !== webView.value) return

    revealCustomerFormAfterLocale(
        revealed,
        currentDocumentToken,
        documentToken,
        view,
        reuseStartMs,
        webView,
        completeLocaleForThisDocument,
        targetKey,
        pendingReloadUrl,
        localeReloadInProgress,
        webReady,
        perfStartMs,
        fromGateTimeout = true,
    )
}

/**
 * Polls every 100 ms while a customer form is hidden. It stops when the form is revealed, when a
 * newer form token exists, when the view is no longer current, or once the view has left the form
 * path. A locale-reload document first gets one reset of all synced markers, so the language is
 * checked afresh. The form is revealed when the checked generation and language match the current
 * document and choice and isCurrentChoiceLocaleSettled agrees. Until then, syncWebLocale is
 * retried and polling continues up to the 15 s safety release.
 */
private fun waitForCustomerFormDocumentLocale(
    revealed: Ref.BooleanRef,
    currentDocumentToken: AtomicInteger,
    documentToken: Int,
    view: WebView,
    completeLocaleForThisDocument: Boolean,
    postReloadVerifyDone: Ref.BooleanRef,
    sessionReuseKey: String,
    localeRetryCount: Ref.IntRef,
    lastLocaleRetryMs: Ref.LongRef,
    webView: MutableState<WebView?>,
    webUrl: String?,
    pendingReloadUrl: MutableState<String?>,
    localeReloadInProgress: MutableState<Boolean>,
    appliedLocaleChoice: MutableState<Boolean?>,
    localeStatusCheckedGeneration: MutableState<Int>,
    localeStatusCheckedLanguage: MutableState<Boolean?>,
    localePostRetryGeneration: MutableState<Int>,
    localeStatusFallbackGeneration: MutableState<Int>,
    localeDocumentGeneration: MutableState<Int>,
    currentLanguageBangla: State<Boolean>,
    localeSyncInProgress: MutableState<Boolean>,
    reuseStartMs: Long,
    webReady: MutableState<Boolean>,
    perfStartMs: LongArray,
    lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    localeStatusFallbackLanguage: MutableState<Boolean?>,
    localePostRetryLanguage: MutableState<Boolean?>,
) {
    if (revealed.element || currentDocumentToken.get() != documentToken || view !== webView.value) return

    val currentPath =
        runCatching {
            Uri.parse(view.url.orEmpty())
                .path
                .orEmpty()
                .trimEnd('/')
                .ifBlank { "/" }
        }.getOrDefault("/")

    val isCustomerForm =
        currentPath.matches(Regex("^/shops/[^/]+/customers/create$")) ||
            currentPath.matches(Regex("^/shops/[^/]+/customers/[^/]+/edit-display$"))

    // Leaving the form stops the poll without revealing; the page now shown runs its own
    // callbacks.
    if (!isCustomerForm) return

    // Runs once per document through postReloadVerifyDone, so the markers are not reset on every
    // poll.
    if (completeLocaleForThisDocument && !postReloadVerifyDone.element) {
        postReloadVerifyDone.element = true
        completeLocaleReloadIfCurrentDocument(completeLocaleForThisDocument, webUrl, view, pendingReloadUrl, localeReloadInProgress)
        appliedLocaleChoice.value = null
        MyShopWebSessionReuse.clearLocaleSynced(sessionReuseKey)
        localeStatusCheckedGeneration.value = -1
        localeStatusCheckedLanguage.value = null
        localePostRetryGeneration.value = -1
        localeStatusFallbackGeneration.value = -1
        Log.d("MYSHOP_LOCALE_SYNC", "customerFormPostReloadVerify=true url=${view.url.orEmpty()}")
    }

    // Settled means this document and language were checked and isCurrentChoiceLocaleSettled
    // agrees for the current choice.
    val localeAlreadySynced =
        localeStatusCheckedGeneration.value == localeDocumentGeneration.value &&
            localeStatusCheckedLanguage.value == currentLanguageBangla.value &&
            isCurrentChoiceLocaleSettled(sessionReuseKey, currentLanguageBangla, appliedLocaleChoice, localeSyncInProgress, localeReloadInProgress)
    if (localeAlreadySynced) {
        revealCustomerFormAfterLocale(
            revealed,
            currentDocumentToken,
            documentToken,
            view,
            reuseStartMs,
            webView,
            completeLocaleForThisDocument,
            webUrl,
            pendingReloadUrl,
            localeReloadInProgress,
            webReady,
            perfStartMs,
        )
        return
    }

    // Retry the locale sync at most four times, at least 750 ms apart.
    val nowMs = SystemClock.elapsedRealtime()
    // Retries start only while nothing else is syncing or reloading. With 100 ms polls and nothing
    // in flight, they land at about 0, 800, 1600 and 2400 ms. The first retry skips the spacing
    // check. After four, the form waits for the sync already started or for the safety release.
    if (!localeSyncInProgress.value && !localeReloadInProgress.value && localeRetryCount.element < 4 &&
        (localeRetryCount.element == 0 || nowMs - lastLocaleRetryMs.element >= 750L)
    ) {
        // A checked mark for this document and language that is not yet settled is cleared before
        // retrying, so this document no longer counts as checked.
        if (localeStatusCheckedGeneration.value == localeDocumentGeneration.value &&
            localeStatusCheckedLanguage.value == currentLanguageBangla.value
        ) {
            localeStatusCheckedGeneration.value = -1
        }
        localeRetryCount.element += 1
        lastLocaleRetryMs.element = nowMs
        Log.d("MYSHOP_LOCALE_SYNC", "customerFormLocaleRetry=${localeRetryCount.element} desired=${if (currentLanguageBangla.value) "bn" else "en"} url=${view.url.orEmpty()}")
        syncWebLocale(
            sessionReuseKey,
            lastNativeLocaleHeaderLanguage,
            currentLanguageBangla,
            localeSyncInProgress,
            localeReloadInProgress,
            appliedLocaleChoice,
            localeDocumentGeneration,
            localeStatusCheckedGeneration,
            localeStatusCheckedLanguage,
            pendingReloadUrl,
            webView,
            webReady,
            localeStatusFallbackGeneration,
            localeStatusFallbackLanguage,
            localePostRetryGeneration,
            localePostRetryLanguage,
            view,
        )
    }

    // Polling continues every 100 ms while none of the stop conditions above holds.
    view.postDelayed(
        {
            waitForCustomerFormDocumentLocale(
                revealed,
                currentDocumentToken,
                documentToken,
                view,
                completeLocaleForThisDocument,
                postReloadVerifyDone,
                sessionReuseKey,
                localeRetryCount,
                lastLocaleRetryMs,
                webView,
                webUrl,
                pendingReloadUrl,
                localeReloadInProgress,
                appliedLocaleChoice,
                localeStatusCheckedGeneration,
                localeStatusCheckedLanguage,
                localePostRetryGeneration,
                localeStatusFallbackGeneration,
                localeDocumentGeneration,
                currentLanguageBangla,
                localeSyncInProgress,
                reuseStartMs,
                webReady,
                perfStartMs,
                lastNativeLocaleHeaderLanguage,
                localeStatusFallbackLanguage,
                localePostRetryLanguage,
            )
        },
        100L,
    )
}

/**
 * Reveals the list only if the view still shows a customer list path; otherwise visibility and
 * both flags are left as they are. At the onPageFinished call site, revealedRef is webReady and
 * busyRef is customerFormBackToListInFlight.
 */
private fun revealCustomerBackListIfStillCurrent(
    view: WebView,
    startedAt: Long,
    revealedRef: MutableState<Boolean>,
    busyRef: MutableState<Boolean>,
    startedAtPhases: LongArray
) {

    val currentPath = runCatching {

        Uri.parse(view.url.orEmpty())
            .path
            .orEmpty()
            .trimEnd('/')
            .ifBlank { "/" }

    }.getOrDefault("/")

    if (
        Regex(
            "^/shops/[^/]+/customers$"
        ).matches(currentPath)
    ) {

        view.visibility = View.VISIBLE
        view.alpha = 1f

        revealedRef.value = true
        busyRef.value = false

        perfLog(
            startedAtPhases,
            "CUSTOMER_LIST_SAME_WEBVIEW_STABLE_PAINT_REVEALED_V3",
            view.url,
            SystemClock.elapsedRealtime() - startedAt
        )
    }
}

// Polls the list paint signature and reveals once it stayed the same for a few polls.
private fun waitForCustomerBackListPaintStable(
    view: WebView,
    startedAt: Long,
    revealedRef: MutableState<Boolean>,
    busyRef: MutableState<Boolean>,
    startedAtPhases: LongArray,
    attempt: Int = 0,
    lastSignature: String = "",
    stableCount: Int = 0
) {

    // Builds a signature for the list: its box, the scroll offset, the document height and the
    // card count. It adds the first card's box, its actions box and its count of visible action
    // buttons, which must be at least 3. With no cards it uses the first 160 characters of the
    // list text instead, which must not be empty. Anything missing returns WAIT.
    view.evaluateJavascript(
        """(function(){
                                try{
                                    var path=location.pathname.replace(/\/+$/,'');
                                    if(!/^\/shops\/[^/]+\/customers$/.test(path)){
                                        return 'NOT_CUSTOMER_LIST';
                                    }

                                    var list=document.getElementById(
                                        'myshop-server-customer-list'
                                    );

                                    if(!list){
                                        return 'WAIT';
                                    }

                                    var lr=list.getBoundingClientRect();

                                    if(lr.width<=0 || lr.height<=0){
                                        return 'WAIT';
                                    }

                                    var cards=Array.from(
                                        list.querySelectorAll('.myshop-pro-customer-card')
                                    ).filter(function(el){
                                        var r=el.getBoundingClientRect();
                                        return r.width>0 && r.height>0;
                                    });

                                    var signatureParts=[
                                        Math.round(lr.left),
                                        Math.round(lr.top),
                                        Math.round(lr.width),
                                        Math.round(lr.height),
                                        Math.round(window.scrollY||0),
                                        document.documentElement.scrollHeight||0,
                                        cards.length
                                    ];

                                    if(cards.length>0){
                                        var first=cards[0];
                                        var fr=first.getBoundingClientRect();
                                        signatureParts.push(
                                            Math.round(fr.left),
                                            Math.round(fr.top),
                                            Math.round(fr.width),
                                            Math.round(fr.height)
                                        );

                                        var actions=first.querySelector(
                                            '.myshop-pro-customer-actions'
                                        );

                                        if(actions){
                                            var ar=actions.getBoundingClientRect();
                                            signatureParts.push(
                                                Math.round(ar.left),
                                                Math.round(ar.top),
                                                Math.round(ar.width),
                                                Math.round(ar.height)
                                            );
                                        }else{
                                            signatureParts.push(
                                                'NO_ACTIONS'
                                            );
                                        }

                                        var buttons=Array.from(
                                            first.querySelectorAll(
                                                'a.myshop-pro-customer-action,button.myshop-pro-customer-action'
                                            )
                                        ).filter(function(el){
                                            var r=el.getBoundingClientRect();
                                            return r.width>0 && r.height>0;
                                        });

                                        if(buttons.length<3){
                                            return 'WAIT';
                                        }

                                        signatureParts.push(buttons.length);
                                    }else{
                                        var text=(list.innerText||list.textContent||'')
                                            .replace(/\s+/g,' ')
                                            .trim();

                                        if(!text){
                                            return 'WAIT';
                                        }

                                        signatureParts.push(text.slice(0,160));
                                    }

                                    return 'READY|'+signatureParts.join('|');
                                }catch(e){
                                    return 'WAIT';
                                }
                            })();"""
    ) { result ->

        val trimmed = result
            ?.trim()
            ?.trim('"')
            .orEmpty()

        // Measured from the first poll; both time limits below use it.
        val elapsed =
            SystemClock.elapsedRealtime() - startedAt

        // The view no longer shows a list: both flags are cleared and nothing is revealed.
        if (trimmed == "NOT_CUSTOMER_LIST") {
            revealedRef.value = false
            busyRef.value = false

            return@evaluateJavascript
        }

        // Reveals after 4 identical READY signatures in a row, or on any READY once 1 s has
        // passed. Example: equal READY results at 0, 55, 110 and 165 ms give counts 1 to 4, so the
        // fourth poll reveals after two animation frames.
        if (trimmed.startsWith("READY|")) {

            val nextStableCount =
                if (trimmed == lastSignature) stableCount + 1 else 1

            if (nextStableCount < 4 && elapsed < 1000L) {

                view.postDelayed(
                    {
                        waitForCustomerBackListPaintStable(
                            view = view,
                            startedAt = startedAt,
                            revealedRef = revealedRef,
                            busyRef = busyRef,
                            startedAtPhases = startedAtPhases,
                            attempt = attempt + 1,
                            lastSignature = trimmed,
                            stableCount = nextStableCount
                        )
                    },
                    55L
                )

                return@evaluateJavascript
            }

            // Two animation frames so the settled paint is on screen before revealing.
            view.postOnAnimation {
                view.postOnAnimation {
                    revealCustomerBackListIfStillCurrent(
                        view = view,
                        startedAt = startedAt,
                        revealedRef = revealedRef,
                        busyRef = busyRef,
                        startedAtPhases = startedAtPhases
                    )
                }
            }

            return@evaluateJavascript
        }

        // While the list keeps answering WAIT, polling continues for up to 1.25 s and 24 attempts
        // before the fallback reveal, which still checks the path.
        if (elapsed < 1250L && attempt < 24) {

            view.postDelayed(
                {
                    waitForCustomerBackListPaintStable(
                        view = view,
                        startedAt = startedAt,
                        revealedRef = revealedRef,
                        busyRef = busyRef,
                        startedAtPhases = startedAtPhases,
                        attempt = attempt + 1,
                        lastSignature = lastSignature,
                        stableCount = stableCount
                    )
                },
                55L
            )

            return@evaluateJavascript
        }

        // The fallback reveal logs the elapsed time; without a list path, nothing is shown.
        perfLog(
            startedAtPhases,
            "CUSTOMER_LIST_STABLE_PAINT_FALLBACK_V3",
            view.url,
            elapsed
        )

        revealCustomerBackListIfStillCurrent(
            view = view,
            startedAt = startedAt,
            revealedRef = revealedRef,
            busyRef = busyRef,
            startedAtPhases = startedAtPhases
        )
    }
}
