package com.dallevio.app.ui.web

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebBackForwardList
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/*
 * This file shows part of the AuthenticatedWebViewClient class: the page-finished
 * helpers, which restore the history entry, log the DOM state and reveal the
 * customer back-list once its paint has settled. The other parts hold the remaining members.
 *
 * Members used here but declared elsewhere in the file's package:
 *
 * fun logPerf(ls: LongArray, tag: String, url: String?, elapsedMs: Long)
 */
internal class AuthenticatedWebViewClient : WebViewClient() {

    private fun historyPathV6(
        view: WebView,
        index: Int
    ): String {

        return runCatching {

            Uri.parse(
                view
                    .copyBackForwardList()
                    .getItemAtIndex(index)
                    .url
                    .orEmpty()
            )
                .path
                .orEmpty()
                .trimEnd(*charArrayOf())
                .ifBlank { "/" }

        }.getOrDefault("/")
    }

    // Waits until the installed WebView shows the expected history entry, then loads the URL.
    private fun restoreProfileV6(
        url: String,
        currentViewRef: MutableState<WebView?>,
        history: WebBackForwardList,
        currentEntryRef: Ref.IntRef,
        attempt: Int = 0
    ) {

        val installedView = currentViewRef.value

        if (installedView == null) {
            return
        }

        val runtimePath = runCatching {

            Uri.parse(installedView.url.orEmpty())
                .path
                .orEmpty()
                .trimEnd(*charArrayOf())
                .ifBlank { "/" }

        }.getOrDefault("/")

        val expectedPath = runCatching {

            Uri.parse(
                history
                    .getItemAtIndex(currentEntryRef.element)
                    .url
                    .orEmpty()
            )
                .path
                .orEmpty()
                .trimEnd(*charArrayOf())
                .ifBlank { "/" }

        }.getOrDefault("/")

        if (runtimePath == expectedPath) {
            installedView.loadUrl(url)
            return
        }

        if (attempt >= 40) {
            installedView.loadUrl(url)
            return
        }

        installedView.postDelayed(
            {
                restoreProfileV6(
                    url = url,
                    currentViewRef = currentViewRef,
                    history = history,
                    currentEntryRef = currentEntryRef,
                    attempt = attempt + 1
                )
            },
            50L
        )
    }

    private fun logAddFlowDom(result: String?) {
        Log.d("MYSHOP_ADD_FLOW", "DOM=$result")
    }

    private fun logHeaderHideOneShot(view: WebView, result: String?) {
        Log.d(
            "MYSHOP_HEADER_HIDE_ONESHOT",
            "url=${view.url.orEmpty()} result=$result"
        )
    }

    private fun relayoutWebView(view: WebView) {
        view.requestLayout()
        view.invalidate()

        view.postOnAnimation {
            view.requestLayout()
            view.invalidate()
        }
    }

    private fun auditSupportRender(view: WebView) {

        view.evaluateJavascript(
            """(function(){
                                        try{
                                            function info(id){
                                                var e=document.getElementById(id);
                                                if(!e){
                                                    return {
                                                        found:false
                                                    };
                                                }

                                                var r=e.getBoundingClientRect();
                                                var s=getComputedStyle(e);

                                                return {
                                                    found:true,
                                                    childCount:e.children ? e.children.length : -1,
                                                    textLength:(e.innerText||'').length,
                                                    display:s.display,
                                                    visibility:s.visibility,
                                                    opacity:s.opacity,
                                                    width:Math.round(r.width),
                                                    height:Math.round(r.height),
                                                    top:Math.round(r.top),
                                                    bottom:Math.round(r.bottom),
                                                    scrollHeight:e.scrollHeight||0,
                                                    clientHeight:e.clientHeight||0
                                                };
                                            }

                                            var body=document.body;

                                            return JSON.stringify({
                                                readyState:document.readyState,
                                                bodyChildren:body ? body.children.length : -1,
                                                bodyTextLength:body ? (body.innerText||'').length : -1,
                                                shell:info('support-chat-shell'),
                                                list:info('support-message-list'),
                                                composer:info('myshop-support-chat-composer')
                                            });
                                        }catch(e){
                                            return JSON.stringify({
                                                auditError:String(e)
                                            });
                                        }
                                    })();"""
        ) { result ->

            Log.d(
                "MYSHOP_SUPPORT_RENDER_V6_1",
                "url=${view.url.orEmpty()} DOM=$result"
            )
        }
    }

    // Clears the flag when the form reports validation errors after the page finished.
    private fun checkValidationPostFinish(
        validationPassed: AtomicBoolean,
        result: String?
    ) {
        Log.d("MYSHOP_ADD_FLOW", "VALIDATION_POST_FINISH=$result")

        val trimmed = result
            ?.trim()
            ?.trim(*charArrayOf())
            .orEmpty()

        if (
            (trimmed.contains("\"errorCount\":") &&
                    !trimmed.contains("\"errorCount\":0")) ||
            trimmed.contains("\"invalid\":true")
        ) {
            validationPassed.set(false)
        }
    }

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
                .trimEnd(*charArrayOf())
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

            logPerf(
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
                ?.trim(*charArrayOf())
                .orEmpty()

            val elapsed =
                SystemClock.elapsedRealtime() - startedAt

            if (trimmed == "NOT_CUSTOMER_LIST") {
                revealedRef.value = false
                busyRef.value = false

                return@evaluateJavascript
            }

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

            logPerf(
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
}
