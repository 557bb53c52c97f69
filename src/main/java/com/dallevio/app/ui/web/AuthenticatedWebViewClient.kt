package com.dallevio.app.ui.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dallevio.app.core.model.AuthSession
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

// WebViewClient for the authenticated shop web view: request interception and the URL
// override decisions for customer form, dashboard and session bootstrap navigations.
private class AuthenticatedWebViewClient(
    private val webView: WebView,
    private val session: AuthSession,
    private val sessionReuseKey: String,
    private val baseUri: Uri,
    private val onSessionExpired: () -> Unit,
    private val onNativeDashboardRequested: ((String) -> Boolean)?,
    private val context: Context,
    private val initialUrl: String,
    private val perfClock: LongArray,
    private val lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    private val currentLanguageBanglaDelegate: State<Boolean>,
    private val nativeNavigationGuardTriggered: Ref.BooleanRef,
    private val directBootstrapNavigationPendingV9: Ref.BooleanRef,
    private val directBootstrapTargetLoadInFlightV7: Ref.BooleanRef,
    private val directBootstrapTargetRetryUsedV7: Ref.BooleanRef,
    private val webReadyDelegate: MutableState<Boolean>,
    private val sessionExpiredNotifiedDelegate: MutableState<Boolean>,
    private val initialNavigationStartedDelegate: MutableState<Boolean>,
    private val supportShopIdV7Delegate: MutableState<String>,
    private val customerFormBackToListInFlightDelegate: MutableState<Boolean>,
    private val customerFormReturnListPath: Ref.ObjectRef<String?>,
    private val customerSubmitInFlightV3: AtomicBoolean
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val requestPath = (request.url.path ?: "").trimEnd(*charArrayOf())
        // A main-frame POST to the customer list is the customer form being submitted.
        if (request.isForMainFrame && request.method.equals("POST", ignoreCase = true) &&
            Regex("^/shops/[^/]+/customers$").matches(requestPath)
        ) {
            customerSubmitInFlightV3.set(true)
            Log.d("MYSHOP_ADD_FLOW", "CUSTOMER_FORM_MAIN_POST_ARMED url=${request.url}")
        }
        if (Regex("^/shops/[^/]+/customers(?:/create|/[^/]+)?$").matches(requestPath) ||
            Regex("^/shops/[^/]+/customers$").matches(requestPath)
        ) {
            Log.d("MYSHOP_ADD_FLOW", "RESOURCE method=${request.method} url=${request.url}")
        }
        return null
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Log.d("MYSHOP_ADD_FLOW", "OVERRIDE method=${request.method} url=${request.url} current=${view.url ?: ""}")

        val url = request.url
        val currentPath = runCatching {
            (Uri.parse(view.url ?: "").path ?: "").trimEnd(*charArrayOf()).ifBlank { "/" }
        }.getOrDefault("/")
        val targetPath = (url.path ?: "").trimEnd(*charArrayOf()).ifBlank { "/" }
        val isCustomerShopTarget = Regex("^/customer/shops/[^/]+$").matches(targetPath)
        if (request.isForMainFrame && currentPath == "/customer/order-request" && isCustomerShopTarget) {
            val targetUrl = url.toString()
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
        if (isCustomerCreatePath && isCustomerListTarget) {
            val targetShopId = Regex("^/shops/([^/]+)/customers(?:/.*)?$")
                .matchEntire(currentPath)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                .orEmpty()
            val customerReturnMode = resolveCustomerReturnMode(initialUrl, view.url)
            if (targetShopId.isNotBlank() && customerReturnMode == "dashboard" && runCatching {
                    onNativeDashboardRequested?.invoke("__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:dashboard:$targetShopId") ?: false
                }.getOrDefault(false)) {
                customerFormBackToListInFlightDelegate.value = false
                customerFormReturnListPath.element = null
                webReadyDelegate.value = false
                view.stopLoading()
                view.alpha = 0f
                return true
            }
            customerFormReturnListPath.element = null
        }
        if (isCustomerListTarget) {
            customerFormReturnListPath.element = null
        }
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
                    loadCustomerListInSameWebView(
                        customerFormBackToListInFlightDelegate = customerFormBackToListInFlightDelegate, webReadyDelegate = webReadyDelegate,
                        view = view,
                        shopId = targetShopId,
                        actualTargetUrl = url,
                        reloadCurrentWhenAlreadyTarget = true
                    )
                    return true
                }
                if (runCatching {
                        onNativeDashboardRequested?.invoke("__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:dashboard:$targetShopId") ?: false
                    }.getOrDefault(false)) {
                    customerFormReturnListPath.element = null
                    customerFormBackToListInFlightDelegate.value = false
                    webReadyDelegate.value = false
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
            customerSubmitInFlightV3.get() &&
            customerFormShopId.isNotBlank() &&
            targetPath == "/shops/$customerFormShopId"
        ) {
            Log.d("MYSHOP_ADD_FLOW", "BLOCK_CUSTOMER_POST_TO_DASHBOARD current=$currentPath target=$targetPath")
            return true
        }
        if (directBootstrapNavigationPendingV9.element && currentPath == "/native/session/bootstrap" && targetPath == "/dashboard") {
            directBootstrapTargetLoadInFlightV7.element = true
            directBootstrapTargetRetryUsedV7.element = false
            directBootstrapNavigationPendingV9.element = false
            MyShopWebSessionReuse.markAuthenticated(sessionReuseKey)
            initialNavigationStartedDelegate.value = true
            perfClock[2] = SystemClock.elapsedRealtime()
            perfLog(perfClock, "BOOTSTRAP_DASHBOARD_DIRECT_TARGET_V12", initialUrl)
            perfLog(perfClock, "TARGET_LOAD_START", initialUrl)
            view.loadUrl(initialUrl, nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguage, currentLanguageBanglaDelegate))
            return true
        }
        if (interceptNativeNavigation(
                webView = webView,
                baseUri = baseUri,
                nativeNavigationGuardTriggered = nativeNavigationGuardTriggered,
                onNativeDashboardRequested = onNativeDashboardRequested,
                session = session,
                directBootstrapNavigationPendingV9 = directBootstrapNavigationPendingV9,
                directBootstrapTargetLoadInFlightV7 = directBootstrapTargetLoadInFlightV7,
                webReadyDelegate = webReadyDelegate,
                sessionReuseKey = sessionReuseKey,
                onSessionExpired = onSessionExpired,
                sessionExpiredNotifiedDelegate = sessionExpiredNotifiedDelegate,
                initialNavigationStartedDelegate = initialNavigationStartedDelegate,
                supportShopIdV7Delegate = supportShopIdV7Delegate,
                customerFormBackToListInFlightDelegate = customerFormBackToListInFlightDelegate,
                initialUrl = initialUrl,

                view = view,
                url = url.toString(),
                isRedirect = request.isRedirect
            )
        ) {
            return true
        }

        val targetScheme = url.scheme?.lowercase()
        val targetHost = url.host
        val baseHost = baseUri.host

        if (targetScheme != "http" && targetScheme != "https") {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
            }
            return true
        }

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

    companion object {
        private fun logHeaderHideOneshot(view: WebView, result: String) {
            Log.d(
                "MYSHOP_HEADER_HIDE_ONESHOT",
                "url=${view.url.orEmpty()} result=$result"
            )
        }
    }

}
