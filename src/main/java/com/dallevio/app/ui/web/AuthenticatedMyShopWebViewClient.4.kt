package com.dallevio.app.ui.web

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

// Page-finished steps that wait for the customer profile and customer form to paint, then reveal them.
private class AuthenticatedMyShopWebViewClient : WebViewClient() {
    private fun waitForCustomerProfilePaintStable(
        view: WebView,
        lastProfileRenderSignature: Ref.ObjectRef<String?>,
        stableProfileFrames: Ref.IntRef,
        targetKey: String,
        webReady: MutableState<Boolean>,
        completeLocaleForThisDocument: Boolean,
        pendingReloadUrl: MutableState<String>,
        localeReloadInProgress: MutableState<Boolean>,
        perfStartMs: LongArray,
        attempt: Int = 0,
    ) {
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

            if (clean == "NOT_PROFILE") {
                webReady.value = true
                view.alpha = 1f
                view.visibility = View.VISIBLE
                completeLocaleReloadIfCurrentDocument(completeLocaleForThisDocument, targetKey, view, pendingReloadUrl, localeReloadInProgress)
                return@evaluateJavascript
            }

            if (clean.startsWith("READY|") && clean == lastProfileRenderSignature.element) {
                stableProfileFrames.element += 1
            } else if (clean.startsWith("READY|")) {
                stableProfileFrames.element = 1
            } else {
                stableProfileFrames.element = 0
            }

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

            if (attempt < 90) {
                view.postDelayed(
                    { waitForCustomerProfilePaintStable(view, lastProfileRenderSignature, stableProfileFrames, targetKey, webReady, completeLocaleForThisDocument, pendingReloadUrl, localeReloadInProgress, perfStartMs, attempt + 1) },
                    120L,
                )
                return@evaluateJavascript
            }

            perfLog(perfStartMs, "CUSTOMER_PROFILE_NATIVE_GATE_FALLBACK", targetKey)
            webReady.value = true
            view.alpha = 1f
            view.visibility = View.VISIBLE
            completeLocaleReloadIfCurrentDocument(completeLocaleForThisDocument, targetKey, view, pendingReloadUrl, localeReloadInProgress)
        }
    }

    private fun revealCustomerFormAfterLocaleV21(
        revealed: Ref.BooleanRef,
        currentDocumentToken: AtomicInteger,
        documentToken: Int,
        view: WebView,
        reuseStartMs: Long,
        webView: MutableState<WebView?>,
        completeLocaleForThisDocument: Boolean,
        targetKey: String,
        pendingReloadUrl: MutableState<String>,
        localeReloadInProgress: MutableState<Boolean>,
        webReady: MutableState<Boolean>,
        perfStartMs: LongArray,
        fromGateTimeout: Boolean = false,
    ) {
        if (revealed.element) return
        if (currentDocumentToken.get() != documentToken || view !== webView.value) return

        revealed.element = true
        completeLocaleReloadIfCurrentDocument(completeLocaleForThisDocument, targetKey, view, pendingReloadUrl, localeReloadInProgress)
        webReady.value = true
        view.alpha = 1f
        view.visibility = View.VISIBLE

        if (fromGateTimeout) {
            Log.w("MYSHOP_BN_PAINT_GATE_V21", "timeout: revealing form after locale gate safety timeout; url=${view.url.orEmpty()}")
        }

        perfLog(
            perfStartMs,
            if (fromGateTimeout) "CUSTOMER_FORM_WEBREADY_LOCALE_GATE_TIMEOUT_V21" else "CUSTOMER_FORM_WEBREADY_LOCALE_GATE_PASS_V21",
            view.url,
            SystemClock.elapsedRealtime() - reuseStartMs,
        )
    }

    private fun revealCustomerFormIfCurrentDocument(
        revealed: Ref.BooleanRef,
        currentDocumentToken: AtomicInteger,
        documentToken: Int,
        view: WebView,
        webView: MutableState<WebView?>,
        reuseStartMs: Long,
        completeLocaleForThisDocument: Boolean,
        targetKey: String,
        pendingReloadUrl: MutableState<String>,
        localeReloadInProgress: MutableState<Boolean>,
        webReady: MutableState<Boolean>,
        perfStartMs: LongArray,
    ) {
        if (revealed.element) return
        if (currentDocumentToken.get() != documentToken || view !== webView.value) return

        revealCustomerFormAfterLocaleV21(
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

    private fun waitForCustomerFormDocumentLocaleV21(
        revealed: Ref.BooleanRef,
        currentDocumentToken: AtomicInteger,
        documentToken: Int,
        view: WebView,
        completeLocaleForThisDocument: Boolean,
        postReloadVerifyDone: Ref.BooleanRef,
        targetKey: String,
        localeRetryCount: Ref.IntRef,
        lastLocaleRetryMs: Ref.LongRef,
        webView: MutableState<WebView?>,
        webUrl: String,
        pendingReloadUrl: MutableState<String>,
        localeReloadInProgress: MutableState<Boolean>,
        appliedLocaleChoice: MutableState<Boolean?>,
        localeSyncCompletedCount: MutableState<Int>,
        pendingLocaleSyncTo: MutableState<Boolean?>,
        lastLocaleAttemptCount: MutableState<Int>,
        lastLocaleCompletedCount: MutableState<Int>,
        localeSyncAttemptCount: MutableState<Int>,
        localeChoice: State<Boolean>,
        localeSyncInProgress: MutableState<Boolean>,
        reuseStartMs: Long,
        webReady: MutableState<Boolean>,
        perfStartMs: LongArray,
        appliedLocaleSync: AtomicReference<Boolean?>,
        localePersisted: MutableState<Boolean>,
        localeWriteFlushed: MutableState<Boolean>,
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

        if (!isCustomerForm) return

        if (completeLocaleForThisDocument && !postReloadVerifyDone.element) {
            postReloadVerifyDone.element = true
            completeLocaleReloadIfCurrentDocument(completeLocaleForThisDocument, webUrl, view, pendingReloadUrl, localeReloadInProgress)
            appliedLocaleChoice.value = null
            MyShopWebSessionReuse.clearLocaleSynced(targetKey)
            localeSyncCompletedCount.value = -1
            pendingLocaleSyncTo.value = null
            lastLocaleAttemptCount.value = -1
            lastLocaleCompletedCount.value = -1
            Log.d("MYSHOP_LOCALE_SYNC", "customerFormPostReloadVerify=true url=${view.url.orEmpty()}")
        }

        val localeAlreadySynced =
            localeSyncCompletedCount.value == localeSyncAttemptCount.value &&
                pendingLocaleSyncTo.value == localeChoice.value &&
                isCurrentChoiceLocaleSettled(targetKey, localeChoice, appliedLocaleChoice, localeSyncInProgress, localeReloadInProgress)
        if (localeAlreadySynced) {
            revealCustomerFormAfterLocaleV21(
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
        if (!localeSyncInProgress.value && !localeReloadInProgress.value && localeRetryCount.element < 4 &&
            (localeRetryCount.element == 0 || nowMs - lastLocaleRetryMs.element >= 750L)
        ) {
            if (localeSyncCompletedCount.value == localeSyncAttemptCount.value &&
                pendingLocaleSyncTo.value == localeChoice.value
            ) {
                localeSyncCompletedCount.value = -1
            }
            localeRetryCount.element += 1
            lastLocaleRetryMs.element = nowMs
            Log.d("MYSHOP_LOCALE_SYNC", "customerFormLocaleRetry=${localeRetryCount.element} desired=${if (localeChoice.value) "" else ""} url=${view.url.orEmpty()}")
            syncWebLocale(
                targetKey,
                appliedLocaleSync,
                localeChoice,
                localeSyncInProgress,
                localeReloadInProgress,
                appliedLocaleChoice,
                localeSyncAttemptCount,
                localeSyncCompletedCount,
                pendingLocaleSyncTo,
                pendingReloadUrl,
                webView,
                webReady,
                lastLocaleCompletedCount,
                localePersisted,
                lastLocaleAttemptCount,
                localeWriteFlushed,
                view,
            )
        }

        view.postDelayed(
            {
                waitForCustomerFormDocumentLocaleV21(
                    revealed,
                    currentDocumentToken,
                    documentToken,
                    view,
                    completeLocaleForThisDocument,
                    postReloadVerifyDone,
                    targetKey,
                    localeRetryCount,
                    lastLocaleRetryMs,
                    webView,
                    webUrl,
                    pendingReloadUrl,
                    localeReloadInProgress,
                    appliedLocaleChoice,
                    localeSyncCompletedCount,
                    pendingLocaleSyncTo,
                    lastLocaleAttemptCount,
                    lastLocaleCompletedCount,
                    localeSyncAttemptCount,
                    localeChoice,
                    localeSyncInProgress,
                    reuseStartMs,
                    webReady,
                    perfStartMs,
                    appliedLocaleSync,
                    localePersisted,
                    localeWriteFlushed,
                )
            },
            100L,
        )
    }
}
