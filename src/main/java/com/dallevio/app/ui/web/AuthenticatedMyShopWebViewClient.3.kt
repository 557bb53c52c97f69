package com.dallevio.app.ui.web

import android.net.Uri
import android.os.SystemClock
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
import org.json.JSONObject

// WebView client for the authenticated shell. onPageFinished runs per-route WebView scripts,
// navigation guards, locale sync and readiness handling.
private class AuthenticatedMyShopWebViewClient(
            private val customerFormLocaleGateGenerationV1: AtomicInteger,
            private val baseUri: Uri?,
            private val customerSubmitInFlightV3: AtomicBoolean,
            private val offlineTransactionBridge: BusinessHybridOfflineSubmitBridge?,
            private val session: AuthSession,
            private val thisApply: WebView,
            private val onNativeDashboardRequested: (String) -> Boolean,
            private val sessionReuseKey: String,
            private val canGoBack: MutableState<Boolean>,
            private val onSessionExpired: () -> Unit,
            private val webView: MutableState<WebView?>,
            private val localeSyncInFlight: MutableState<Boolean>,
            private val directBootstrapTargetLoadInFlightV7: Ref.BooleanRef,
            private val initialNavigationStarted: MutableState<Boolean>,
            private val directBootstrapNavigationPendingV9: Ref.BooleanRef,
            private val pendingLocaleReloadUrl: MutableState<String?>,
            private val localeReloadInProgress: MutableState<Boolean>,
            private val currentLanguageBangla: State<Boolean>,
            private val lastSyncedLanguage: MutableState<Boolean?>,
            private val localeDocumentGeneration: MutableState<Int>,
            private val localeStatusCheckedGeneration: MutableState<Int>,
            private val localeStatusCheckedLanguage: MutableState<Boolean?>,
            private val localePostRetryGeneration: MutableState<Int>,
            private val localeStatusFallbackGeneration: MutableState<Int>,
            private val localePostRetryLanguage: MutableState<Boolean?>,
            private val localeStatusFallbackLanguage: MutableState<Boolean?>,
            private val nativeNavigationGuardTriggered: Ref.BooleanRef,
            private val webReady: MutableState<Boolean>,
            private val initialUrl: String,
            private val lastNativeLocaleHeaderLanguageV1: AtomicReference<Boolean>,
            private val perfClock: LongArray,
            private val customerFormBackToListInFlight: MutableState<Boolean>,
            private val supportShopIdV7: MutableState<String?>,
            private val customerProfileBackToListInFlight: MutableState<Boolean>,
            private val directBootstrapTargetRetryUsedV7: Ref.BooleanRef,
            private val sessionExpiredNotified: MutableState<Boolean>,
            private val lastRequestedInitialUrlV19: MutableState<String>,
        ) : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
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

                offlineTransactionBridge?.injectForTransactionPage(
                    view,
                    url,
                    baseUri!!,
                )
                val customerRoutePath = runCatching {
                    val rawPath = Uri.parse(url.orEmpty()).path.orEmpty().trimEnd('/')
                    rawPath.ifBlank { "/" }
                }.getOrDefault("/")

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
                    view.applyCustomerInactiveShopInlineReactivateV2()
                }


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

                        val history =
                            view.copyBackForwardList()

                        val currentIndex =
                            history.currentIndex

                        if (
                            targetUrl.isNotBlank() &&
                            currentIndex > 0
                        ) {
                            val immediatePrevious =
                                authenticatedMyShopWebViewPathForHistoryIndex(
                                    currentIndex - 1
                                )

                            if (
                                immediatePrevious == "/customer/order-request" ||
                                immediatePrevious.startsWith("/customer/order-request/")
                            ) {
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

                                if (
                                    targetIndex >= 0 &&
                                    targetIndex < currentIndex &&
                                    view.canGoBack()
                                ) {
                                    val historyDelta =
                                        targetIndex -
                                            currentIndex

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

                                    val targetWebView =
                                        webView

                                    view.postDelayed(
                                        {
                                            targetWebView.value?.let {
                                                targetView ->

                                                targetView
                                                    .goBackOrForward(
                                                        historyDelta
                                                    )
                                            }
                                        },
                                        50L
                                    )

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

                view.applyCustomerShopQrAndroidBridgeV1()
view.applyCustomerDashboardToolsConnectionsHideV1()
view.applyCustomerDashboardPremiumUiV6()
view.applyBusinessReportSubtotalPlacementAndroidV2(url)
view.applyBusinessHelpAndroidStateV6()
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

view.evaluateJavascript(
        "(function(){try{var cssId='myshopAndroidWebShellStyle';var css='.ui-page > nav,.ui-page > .ui-page-header,.ui-app-shell > nav,.ui-app-shell > header,body > nav,body > header,#myShopMobileNavDetails,#myShopMobileNav,nav.sticky.top-0.z-50{display:none!important;visibility:hidden!important;pointer-events:none!important;}';var p=document.head||document.documentElement||document.body;if(p){var s=document.getElementById(cssId);if(!s){s=document.createElement('style');s.id=cssId;p.appendChild(s);}if(s.textContent!==css){s.textContent=css;}}var ns=[];function add(e){while(e&&String(e.tagName).toUpperCase()!=='NAV')e=e.parentElement;if(e&&ns.indexOf(e)<0)ns.push(e);}document.querySelectorAll('[id=\"myShopMobileNavToggle\"],[id=\"myShopLanguageSwitcherMobile\"]').forEach(add);document.querySelectorAll('nav.sticky.top-0.z-50').forEach(add);ns.forEach(function(n){if(n.style.display!=='none')n.style.setProperty('display','none','important');});var visible=ns.filter(function(n){var c=window.getComputedStyle(n);return c.display!=='none'&&c.visibility!=='hidden';}).length;return JSON.stringify({path:location.pathname,matchedNavCount:ns.length,visibleMatchedNavCount:visible,observer:'disabled'});}catch(e){return JSON.stringify({path:location.pathname,error:String(e)});}})();"
    ) { payload ->
        runCatching {
            val root = JSONObject(org.json.JSONTokener(payload.orEmpty()).nextValue() as String)
            Log.d(
                "MYSHOP_ANDROID_WEB_SHELL_V6",
                "path=${root.optString("path")} navCount=${root.optInt("matchedNavCount")} visible=${root.optInt("visibleMatchedNavCount")} observer=${root.optString("observer")}"
            )
            if (root.optInt("visibleMatchedNavCount") > 0) {
                view.evaluateJavascript(
                    "(function(){document.querySelectorAll('nav.sticky.top-0.z-50,[id=\"myShopMobileNavToggle\"],[id=\"myShopLanguageSwitcherMobile\"]').forEach(function(n){while(n&&String(n.tagName).toUpperCase()!=='NAV')n=n.parentElement;if(n)n.style.setProperty('display','none','important');});return JSON.stringify({visible:0});})();"
                ) { retryPayload ->
                    val retryRoot = runCatching { JSONObject(org.json.JSONTokener(retryPayload.orEmpty()).nextValue() as String) }.getOrNull()
                    Log.d("MYSHOP_ANDROID_WEB_SHELL_V6", "retryVisible=${retryRoot?.optInt("visible") ?: -1}")
                }
            }
        }.onFailure { error ->
            Log.d("MYSHOP_ANDROID_WEB_SHELL_V6", "status failed=${error::class.java.simpleName}:${error.message}")
        }
    }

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

                val isHelpChatRoute =
                    helpChatPath == "/help/chat" ||
                        helpChatPath == "/help/chat/create" ||
                        Regex("""^/help/chat/[0-9]+$""").matches(helpChatPath)

                if (
                    isHelpChatRoute
                ) {
                    customerFormBackToListInFlight.value = false
                    webReady.value = true
                    view.alpha = 1f
                    view.visibility = WebView.VISIBLE

                    perfLog(
                        perfClock,
                        "SUPPORT_WEBREADY_V10",
                        url,
                        if (perfClock[2] > 0L) android.os.SystemClock.elapsedRealtime() - perfClock[2] else -1L,
                    )
                    perfClock[2] = 0L
                }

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
                        view.alpha = 1f
                        view.visibility = WebView.VISIBLE
                    }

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

                            if (
                                createSubmitState.optBoolean(
                                    "invalid",
                                ) ||
                                createSubmitState.optInt(
                                    "errorCount",
                                ) > 0
                            ) {
                                customerSubmitInFlightV3.set(
                                    false,
                                )
                            }
                        }
                }

                if (
                    Regex("""^/shops/[^/]+/customers/create$""").matches(customerFormPath)
                ) {

                    applyCustomerCreateSubmitBridgeV5(view)
                    customerSubmitInFlightV3.set(
                        false,
                    )
                }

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

                    onPageFinishedWaitForCustomerBackListPaintStable(
                        view = view,
                        startedAtMs = SystemClock.elapsedRealtime(),
                        webReady = webReady,
                        customerFormBackToListInFlight = customerFormBackToListInFlight,
                        webViewClient = this,
                        perfClock = perfClock,
                    )
                }
                val customerProfileView = runCatching {
                    Uri.parse(url.orEmpty())
                        .getQueryParameter("view")
                        ?.trim()
                        ?.lowercase()
                }.getOrNull()

                if (
                    customerProfileView == "purchases" ||
                    customerProfileView == "transactions"
                ) {
                    view.applyCustomerProfileAndroidCompactUiV1()
                    view.visibility = WebView.VISIBLE
                    view.alpha = 1f
                    webReady.value = true
                }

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


                    if (Regex("""^/shops/[^/]+/customers${'$'}""").matches(currentPath)) {
                        webReady.value = false
                        view.alpha = 0f
                        view.visibility = WebView.INVISIBLE
                        view.applyCustomersAddCustomerStatusLayout()
                        view.applyCustomersAddCustomerMethodMenu()
                        view.applyCustomersAndroidLayout()
                        view.applyCustomersAndroidFixedScrollV4()
                        view.applyCustomersAndroidCustomerEditScrollPositionV2()
                        view.applyCustomersAndroidCardUiV5()
                        view.applyCustomersAndroidCustomerTapFeedbackV7()
                        view.applyCustomersAndroidSearchExactDomFix()
                    } else if (Regex("""^/shops/[^/]+/customers/[^/]+${'$'}""").matches(currentPath)) {
                        view.applyCustomerProfileAndroidCompactUiV1()
                    } else if (Regex("""^/shops/[^/]+/payments/create${'$'}""").matches(currentPath)) {
                        view.applyPaymentsCreateAndroidLayout()
                    } else if (Regex("""^/shops/[^/]+/sales/create${'$'}""").matches(currentPath)) {
                        view.applySalesCreateAndroidLayout()
                    }

                    if (Regex("""^/shops/[^/]+/customers/[^/]+${'$'}""").matches(currentPath)) {
                        view.postDelayed({
                            view.evaluateJavascript(
                                "(function(){try{var p=" + JSONObject.quote(currentPath) + ";if(!/\\/shops\\/.+\\/customers(?:\\/[^/]+)?$/.test(p))return;var s=function(e,n,v){e.style.setProperty(n,v,'important')};var nodes=[...document.querySelectorAll('body *')];function bh(){if(document.body)s(document.body,'height','auto','important'),s(document.body,'min-height','100vh','important'),s(document.body,'overflow-y','auto','important'),s(document.body,'overflow-x','hidden','important');if(document.documentElement)s(document.documentElement,'height','auto','important'),s(document.documentElement,'min-height','100vh','important'),s(document.documentElement,'overflow-y','auto','important'),s(document.documentElement,'overflow-x','hidden','important'),s(document.documentElement,'overscroll-behavior-y','auto','important');}bh();nodes.forEach(function(e){var hard=/(overflow-hidden|overscroll-contain|touch-none|h-(?:screen|dvh|svh)|min-h-(?:screen|dvh|svh))/.test(String(e.className||''));if(hard){s(e,'overflow-y','visible','important');if(/(h-(?:screen|dvh|svh)|min-h-(?:screen|dvh|svh))/.test(String(e.className||'')))s(e,'height','auto','important'),s(e,'min-height','auto','important');}});var inline=[...document.querySelectorAll('*[style]')].filter(function(e){var t=String(e.getAttribute('style')||'');return /(overflow\\s*:\\s*hidden|overscroll-behavior\\s*:\\s*contain|touch-action\\s*:\\s*none|height\\s*:\\s*calc\\(100(?:dvh|svh|vh)?|min-height\\s*:\\s*calc\\(100(?:dvh|svh|vh)?)/.test(t);});inline.forEach(function(e){var t=String(e.getAttribute('style')||'');t=t.replace(/overflow\\s*:\\s*hidden/gi,'overflow-y:visible');t=t.replace(/overflow-(?:y|x)?\\s*:\\s*hidden/gi,'overflow-y:visible');t=t.replace(/overscroll-behavior(?:-y|-x)?\\s*:\\s*contain/gi,'overscroll-behavior:auto');t=t.replace(/touch-action\\s*:\\s*none/gi,'touch-action:auto');t=t.replace(/height\\s*:\\s*calc\\(100(?:dvh|svh|vh)?[^;]*\\)/gi,'height:auto');t=t.replace(/min-height\\s*:\\s*calc\\(100(?:dvh|svh|vh)?[^;]*\\)/gi,'min-height:auto');e.setAttribute('style',t);});var s2;s2=document.createElement('style');s2.id='myshopAndroidCustomerCreateScrollFixV46';s2.textContent='html,body{height:auto!important;min-height:100%!important;overflow-y:auto!important;overscroll-behavior-y:auto!important;}#tx-customer-create-page,#ndmCustomerEditStage,#ndm,#palette-page,#myShopMainPageFrame{overflow-y:visible!important;overscroll-behavior:auto!important;touch-action:auto!important;}#ndm{background:#f1f5f9!important;}#ndm main{min-height:auto!important;height:auto!important;overflow:visible!important;}#ndmCustomerEditStage{overflow-x:hidden!important;}';(document.head||document.documentElement).appendChild(s2);var b=[...document.querySelectorAll('button,a,[role=\"button\"],form button')];function vis(e){var r=e.getBoundingClientRect(),s=getComputedStyle(e);return r.width>0&&r.height>0&&s.display!=='none'&&s.visibility!=='hidden';}var cancel=b.find(function(e){var l=String(e.getAttribute('aria-label')||'').replace(/\\s+/g,' ').trim().toLowerCase();var t=String(e.textContent||'').replace(/\\s+/g,' ').trim().toLowerCase();return vis(e)&&(['বাতিল','বাদ দিন','cancel'].includes(l)||['বাতিল','বাদ দিন','cancel'].includes(t));});var save=b.find(function(e){var l=String(e.getAttribute('aria-label')||'').replace(/\\s+/g,' ').trim().toLowerCase();var t=String(e.textContent||'').replace(/\\s+/g,' ').trim().toLowerCase();return vis(e)&&(['সংরক্ষণ করুন','সংরক্ষন করুন','save','জমা দিন','yes, create customer'].includes(l)||['সংরক্ষণ করুন','সংরক্ষন করুন','save','জমা দিন','yes, create customer'].includes(t));});if(cancel||save){var a=cancel?cancel.getBoundingClientRect():null;var c=save?save.getBoundingClientRect():null;var bot=0;if(a)bot=Math.max(bot,a.bottom);if(c)bot=Math.max(bot,c.bottom);var d=document.getElementById('myshopAndroidCustomerCreateBottomActionsV46');if(!d){d=document.createElement('div');d.id='myshopAndroidCustomerCreateBottomActionsV46';d.setAttribute('aria-hidden','true');document.body.appendChild(d);}d.style.setProperty('height',Math.ceil(bot+28)+'px');d.style.setProperty('width','1px');d.style.setProperty('pointer-events','none');}}catch(e){}})();",
                                null,
                            )
                                                    }, 0L)
                    }
                }
                canGoBack.value = view.canGoBack()
                val currentPath = runCatching {
                    Uri.parse(url.orEmpty()).path.orEmpty()
                }.getOrDefault("")

                val isLocaleDocument =
                    localeReloadInProgress.value &&
                        isSameWebDocumentUrl(
                            pendingLocaleReloadUrl.value,
                            url,
                        )

val handledByNativeNavigationGuard =
                    !isLocaleDocument &&
                    interceptNativeNavigation(
                    hostWebView = thisApply,
                    baseUri = baseUri,
                    nativeNavigationGuardTriggered =
                        nativeNavigationGuardTriggered,
                    onNativeDashboardRequested =
                        onNativeDashboardRequested,
                    session = session,
                    directBootstrapNavigationPendingV9 =
                        directBootstrapNavigationPendingV9,
                    directBootstrapTargetLoadInFlightV7 =
                        directBootstrapTargetLoadInFlightV7,
                    webReady = webReady,
                    sessionReuseKey = sessionReuseKey,
                    onSessionExpired =
                        onSessionExpired,
                    sessionExpiredNotified =
                        sessionExpiredNotified,
                    initialNavigationStarted =
                        initialNavigationStarted,
                    supportShopIdV7 = supportShopIdV7,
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

                val isCustomerProfilePageNow = Regex("""^/shops/[^/]+/customers/[^/]+${'$'}""").matches(pathOnly) && wvViewParam != "purchases" && wvViewParam != "transactions"

                val isCustomerListNow = Regex("""^/shops/[^/]+/customers${'$'}""").matches(pathOnly)

                val isCustomerFormNow = Regex("""^/shops/[^/]+/customers/create$""").matches(pathOnly) || Regex("""^/shops/[^/]+/customers/[^/]+/edit-display$""").matches(pathOnly)

                val isOrderRequestLocaleFirstPath =
                    isOrderRequestLocaleFirstPaintPath(currentPath)

                if (isLocaleDocument && isOrderRequestLocaleFirstPath) {
                    onPageFinishedCompleteLocaleReloadIfCurrentDocument(
                        isLocaleDocument = isLocaleDocument,
                        url = url,
                        view = view,
                        pendingLocaleReloadUrl = pendingLocaleReloadUrl,
                        localeReloadInProgress = localeReloadInProgress,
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

                    onPageFinishedCompleteLocaleReloadIfCurrentDocument(
                        isLocaleDocument = isLocaleDocument,
                        url = url,
                        view = view,
                        pendingLocaleReloadUrl = pendingLocaleReloadUrl,
                        localeReloadInProgress = localeReloadInProgress,
                    )
                } else if (isCustomerProfilePageNow) {
                    view.alpha = 0f
                    onPageFinishedWaitForCustomerProfilePaintStable(
                        view = view,
                        pendingCheck = Ref.ObjectRef(),
                        waitAttempts = Ref.IntRef(),
                        sourceUrl = url,
                        webReady = webReady,
                        isLocaleDocument = isLocaleDocument,
                        pendingLocaleReloadUrl = pendingLocaleReloadUrl,
                        localeReloadInProgress = localeReloadInProgress,
                        webViewClient = this,
                        perfClock = perfClock,
                    )
                } else if (!isCustomerListNow) {
                    view.alpha = 1f
                }

                val finishedPath = runCatching {
                    val rawPath = Uri.parse(view.url.orEmpty()).path.orEmpty().trimEnd('/')
                    rawPath.ifBlank { "/" }
                }.getOrDefault("/")

                if (
                    directBootstrapTargetLoadInFlightV7.element &&
                    currentPath == "/dashboard" &&
                    finishedPath == "/dashboard" &&
                    !directBootstrapTargetRetryUsedV7.element
                ) {
                    directBootstrapTargetRetryUsedV7.element = true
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
                    lastNativeLocaleHeaderLanguageV1,
                    currentLanguageBangla,
                ),
                    )

                    return
                }

                if (
                    directBootstrapNavigationPendingV9.element &&
                    currentPath == "/dashboard"
                ) {
                    directBootstrapNavigationPendingV9.element = false

                    perfLog(
                        perfClock,
                        "BOOTSTRAP_DASHBOARD_FINISHED_CONTINUE_TARGET_V9",
                        initialUrl,
                    )
                }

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
                        view.loadUrl(initialUrl, nativeLocaleRequestHeaders(lastNativeLocaleHeaderLanguageV1, currentLanguageBangla))
                        return
                    }
                }

                if (!isLocaleDocument) {
                    syncWebLocale(
                        sessionReuseKey = sessionReuseKey,
                        currentLanguageState =
                            lastNativeLocaleHeaderLanguageV1,
                        requestedLanguageState =
                            currentLanguageBangla,
                        localeSyncInFlight = localeSyncInFlight,
                        localeReloadInProgress = localeReloadInProgress,
                        lastSyncedLanguage = lastSyncedLanguage,
                        localeDocumentGeneration = localeDocumentGeneration,
                        localeStatusCheckedGeneration = localeStatusCheckedGeneration,
                        localeStatusCheckedLanguage = localeStatusCheckedLanguage,
                        pendingLocaleReloadUrl = pendingLocaleReloadUrl,
                        providedWebView = webView,
                        providedWebReady = webReady,
                        localeStatusFallbackGeneration = localeStatusFallbackGeneration,
                        localeStatusFallbackLanguage = localeStatusFallbackLanguage,
                        localePostRetryGeneration = localePostRetryGeneration,
                        localePostRetryLanguage = localePostRetryLanguage,
                        webView = view,
                    )
                }

                val isCustomerGateWebPage =
                    Regex("""^/shops/[^/]+/customers/create$""")
                        .matches(currentPath) ||
                        Regex("""^/shops/[^/]+/customers/[^/]+/edit-display$""")
                            .matches(currentPath)

                if (isCustomerGateWebPage) {
                    val customerFormGateGeneration =
                        customerFormLocaleGateGenerationV1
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
                            onPageFinishedCustomerFormGateTimeout(
                                customerFormSafetyReleased =
                                    customerFormSafetyReleased,
                                customerFormLocaleGateGenerationV1 =
                                    customerFormLocaleGateGenerationV1,
                                customerFormGateGeneration =
                                    customerFormGateGeneration,
                                view = view,
                                webView = webView,
                                customerFormWaitStartedAtMs =
                                    customerFormWaitStartedAtMs,
                                isLocaleDocument =
                                    isLocaleDocument,
                                url =
                                    url,
                                pendingLocaleReloadUrl =
                                    pendingLocaleReloadUrl,
                                localeReloadInProgress =
                                    localeReloadInProgress,
                                webReady =
                                    webReady,
                                perfClock =
                                    perfClock,
                            )
                        },
                        15_000L,
                    )

                    onPageFinishedWaitForCustomerFormDocumentLocaleV21(
                        customerFormSafetyReleased =
                            customerFormSafetyReleased,
                        customerFormLocaleGateGenerationV1 =
                            customerFormLocaleGateGenerationV1,
                        customerFormGateGeneration =
                            customerFormGateGeneration,
                        view = view,
                        webViewClient = this,
                        isLocaleDocument = isLocaleDocument,
                        completedOnce = Ref.BooleanRef(),
                        sessionReuseKey = sessionReuseKey,
                        waitAttempts = Ref.IntRef(),
                        originalStartedAtMs = Ref.LongRef(),
                        webView = webView,
                        sourceUrl = url,
                        pendingLocaleReloadUrl =
                            pendingLocaleReloadUrl,
                        localeReloadInProgress =
                            localeReloadInProgress,
                        lastSyncedLanguage =
                            lastSyncedLanguage,
                        localeStatusCheckedGeneration =
                            localeStatusCheckedGeneration,
                        localeStatusCheckedLanguage =
                            localeStatusCheckedLanguage,
                        localePostRetryGeneration =
                            localePostRetryGeneration,
                        localeStatusFallbackGeneration =
                            localeStatusFallbackGeneration,
                        localeDocumentGeneration =
                            localeDocumentGeneration,
                        currentLanguageBangla =
                            currentLanguageBangla,
                        localeSyncInFlight =
                            localeSyncInFlight,
                        customerFormWaitStartedAtMs =
                            customerFormWaitStartedAtMs,
                        webReady =
                            webReady,
                        perfClock =
                            perfClock,
                        currentLanguageState =
                            lastNativeLocaleHeaderLanguageV1,
                        localeStatusFallbackLanguage =
                            localeStatusFallbackLanguage,
                        localePostRetryLanguage =
                            localePostRetryLanguage,
                    )
                }

                val perfTargetUrl =
                    lastRequestedInitialUrlV19.value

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

                    if (
                        Regex("""^/shops/[^/]+/customers$""")
                            .matches(finishedTargetPath)
                    ) {
                        directBootstrapTargetLoadInFlightV7.element = false

                        webReady.value = false

                        val customerListFinishedAtMs =
                            SystemClock.elapsedRealtime()

                        val customerListWaitAttemptsV10 =
                            Ref.IntRef()

                        val customerListFinishedGeneration =
                            localeDocumentGeneration
                                .value

                        val customerListCompletedOnce =
                            Ref.BooleanRef()

                            onPageFinishedWaitForCustomerListReady(
                                initialGeneration = customerListFinishedGeneration,
                                view = view,
                                localeDocumentGeneration =
                                    localeDocumentGeneration,
                                startedAtMs = customerListFinishedAtMs,
                                webReady =
                                    webReady,
                                isLocaleDocument =
                                    isLocaleDocument,
                                sourceUrl =
                                    url,
                                pendingLocaleReloadUrl =
                                    pendingLocaleReloadUrl,
                                localeReloadInProgress =
                                    localeReloadInProgress,
                                webViewClient =
                                    this,
                                completedOnce =
                                    customerListCompletedOnce,
                                currentLanguageState =
                                    localeStatusCheckedGeneration,
                                requestedLanguageState =
                                    currentLanguageBangla,
                                statusCheckedLanguageState =
                                    localeStatusCheckedLanguage,
                                sessionReuseKey =
                                    sessionReuseKey,
                                lastSyncedLanguage =
                                    lastSyncedLanguage,
                                localeSyncInFlight =
                                    localeSyncInFlight,
                                perfClock =
                                    perfClock,
                                waitAttemptsV10 =
                                    customerListWaitAttemptsV10,
                                customerFormBackToListInFlight =
                                    customerFormBackToListInFlight,
                                lastNativeLocaleHeaderLanguageV1 =
                                    lastNativeLocaleHeaderLanguageV1,
                                webView =
                                    webView,
                                localeStatusFallbackGeneration =
                                    localeStatusFallbackGeneration,
                                localeStatusFallbackLanguage =
                                    localeStatusFallbackLanguage,
                                localePostRetryGeneration =
                                    localePostRetryGeneration,
                                localePostRetryLanguage =
                                    localePostRetryLanguage,
                            )
                        } else {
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

                    perfLog(
                        perfClock,
                        "WEB_READY",
                        url,
                    )

                    perfClock[2] = 0L
                }
            }
        }
