/*
 * Polls a hidden WebView until a shop's customer list page is ready to show, then hands off to a
 * reveal step. waitForCustomerListReady injects one probe script per attempt. The script checks
 * the URL path, the list element and, on narrow screens, the card order; it applies inline compact
 * styling and returns a status string. handleCustomerListReadyStatus turns that status into one
 * next step: stop on a non-list page, reveal on the next animation frame, probe again after 55 ms,
 * or, once the 1250 ms or attempt budget is spent, log and reveal anyway. Each step first compares
 * generation with generationState, so a callback left over from an older load returns before it
 * touches any state.
 */
package com.dallevio.app.ui.web

import android.os.SystemClock
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

// Customer-list readiness probe: asks the page whether the list is ready and
// then either reveals it, retries, or falls back. These helpers carry all of their state as
// parameters, so a callback scheduled for one load only touches the states it was given.
/**
 * This asks the page once for its readiness status and hands the answer to
 * handleCustomerListReadyStatus. Retries call it again with attempt + 1, so this
 * is the single entry for each attempt. It does nothing if generationState no longer
 * equals generation.
 */
internal fun waitForCustomerListReady(
    view: WebView,
    attempt: Int,
    generation: Int,
    generationState: MutableState<Int>,
    startedAt: Long,
    webReady: MutableState<Boolean>,
    localeReloadPending: Boolean,
    documentUrl: String?,
    documentUrlState: MutableState<String?>,
    localeReloadState: MutableState<Boolean>,
    client: WebViewClient,
    readyFlag: Ref.BooleanRef,
    localeStatusCheckedGeneration: MutableState<Int>,
    currentLanguageBangla: State<Boolean>,
    localeStatusCheckedLanguage: MutableState<Boolean?>,
    sessionReuseKey: String,
    lastSyncedLanguage: MutableState<Boolean?>,
    localeSyncInFlight: MutableState<Boolean>,
    timings: LongArray,
    attempts: Ref.IntRef,
    customerFormBackToListInFlight: MutableState<Boolean>,
    lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    webViewState: MutableState<WebView?>,
    localeStatusFallbackGeneration: MutableState<Int>,
    localeStatusFallbackLanguage: MutableState<Boolean?>,
    localePostRetryGeneration: MutableState<Int>,
    localePostRetryLanguage: MutableState<Boolean?>
) {
    // Comparing the generation this chain started with against the current generationState lets a
    // retry scheduled for an older load end here before it injects anything. For example, a chain
    // started with generation 3 stops at this line once generationState holds 4.
    if (generationState.value != generation) return

    // Runs inside the page and always yields a string, since any thrown error becomes 'WAIT'.
    // 'NOT_CUSTOMER_LIST' means the path, after trailing slashes are stripped, is not exactly
    // /shops/<one segment>/customers, so /shops/7/customers/ passes and /shops/7/customers/12 does
    // not. On viewports 768 px wide or less (a zero innerWidth counts as 9999, so as wide) it
    // returns 'WAIT_AZ_SORT' until cards exist. With two or more cards it also waits until the
    // helper object has an apply function and adjacent names are in order under localeCompare with
    // base sensitivity and numeric collation: 'anna' ties 'Anna', and 'Shop 2' must come before
    // 'Shop 10'. A single card skips the check.
    val script = """(function(){
                                    try{
                                        var path=location.pathname.replace(/\/+$/,'');
                                        if(!/^\/shops\/[^/]+\/customers$/.test(path)){
                                            return 'NOT_CUSTOMER_LIST';
                                        }
                                        var list=document.getElementById('myshop-server-customer-list');
                                        if(!list){
                                            return 'WAIT';
                                        }
                                        if((window.innerWidth || 9999) <= 768){
                                            var azCards=list.querySelectorAll('.myshop-pro-customer-card');
                                            if(azCards.length===0){
                                                return 'WAIT_AZ_SORT';
                                            }
                                            if(azCards.length>1){
                                                var azHelper=window.__myshopCustomersAndroidCardUiV5;
                                                if(!azHelper || typeof azHelper.apply !== 'function'){
                                                    return 'WAIT_AZ_SORT';
                                                }
                                                try{
                                                    azHelper.apply();
                                                }catch(e){}
                                                var azCheckCards=Array.from(
                                                    list.querySelectorAll('.myshop-pro-customer-card')
                                                );
                                                var azSorted=true;
                                                for(var azIndex=1;azIndex<azCheckCards.length;azIndex++){
                                                    var azPrevName=String(
                                                        (azCheckCards[azIndex-1].querySelector(".myshop-pro-customer-name")?.textContent)||""
                                                    ).trim();
                                                    var azCurrentName=String(
                                                        (azCheckCards[azIndex].querySelector(".myshop-pro-customer-name")?.textContent)||""
                                                    ).trim();
                                                    if(
                                                        azPrevName.localeCompare(
                                                            azCurrentName,
                                                            undefined,
                                                            {
                                                                sensitivity:"base",
                                                                numeric:true
                                                            }
                                                        )>0
                                                    ){
                                                        azSorted=false;
                                                        break;
                                                    }
                                                }
                                                if(!azSorted){
                                                    return 'WAIT_AZ_SORT';
                                                }
                                            }
                                        }
                                                                                        // MYSHOP_CUSTOMER_LIST_COMPACT_PREPAINT_READY_V1
                                        // Apply the visible compact layout synchronously inside the readiness probe.
                                        // The WebView is still hidden here; no network/data wait is added.
                                        if((window.innerWidth || 9999) <= 768){
                                            function compactSetV1(el,name,value){
                                                if(el){el.style.setProperty(name,value,"important");}
                                            }
                                            function compactTextV1(el){
                                                return String(el && (el.innerText || el.textContent || "")).replace(/\s+/g," ").trim();
                                            }

                                            var compactSearchInputV1=document.getElementById("customer-search");
                                            var compactSearchRootV1=compactSearchInputV1
                                                ? compactSearchInputV1.closest('[x-data="customerSearch()"]')
                                                : null;
                                            if(!compactSearchRootV1 && compactSearchInputV1){
                                                compactSearchRootV1=compactSearchInputV1.closest(".ui-card");
                                            }

                                            if(compactSearchRootV1){
                                                compactSetV1(compactSearchRootV1,"position","sticky");
                                                compactSetV1(compactSearchRootV1,"top","0px");
                                                compactSetV1(compactSearchRootV1,"z-index","1000");
                                                compactSetV1(compactSearchRootV1,"background","#ffffff");
                                                compactSetV1(compactSearchRootV1,"margin-bottom","2px");
                                                compactSetV1(compactSearchRootV1,"padding-top","2px");
                                                compactSetV1(compactSearchRootV1,"padding-bottom","2px");
                                                compactSetV1(compactSearchRootV1,"box-sizing","border-box");

                                                var compactSearchCardV1=compactSearchRootV1.querySelector(".myshop-connected-shops-style-card");
                                                if(compactSearchCardV1){
                                                    compactSetV1(compactSearchCardV1,"padding-top","2px");
                                                    compactSetV1(compactSearchCardV1,"padding-bottom","2px");
                                                    compactSetV1(compactSearchCardV1,"margin-top","0px");
                                                    compactSetV1(compactSearchCardV1,"margin-bottom","0px");
                                                    var compactSearchBodyV1=compactSearchCardV1.querySelector(".ui-card-body");
                                                    compactSetV1(compactSearchBodyV1,"padding-top","2px");
                                                    compactSetV1(compactSearchBodyV1,"padding-bottom","2px");
                                                }
                                            }

                                            var compactBannerSelectorV1="div[class*='bg-gradient-to-r'][class*='rounded-2xl'],section[class*='bg-gradient-to-r'][class*='rounded-2xl'],article[class*='bg-gradient-to-r'][class*='rounded-2xl']";
                                            var compactSearchBannerV1=Array.from(document.querySelectorAll(compactBannerSelectorV1)).filter(function(el){
                                                var t=compactTextV1(el);
                                                return /SEARCH CUSTOMER|Customer\s*খুঁজুন|গ্রাহক খুঁজুন|কাস্টমার খুঁজুন/i.test(t) &&
                                                       /Find a customer|Search by customer name|Customer\s*খুঁজুন|গ্রাহক খুঁজুন|নিবন্ধিত গ্রাহক খুঁজুন/i.test(t);
                                            }).sort(function(a,b){
                                                var ar=a.getBoundingClientRect(),br=b.getBoundingClientRect();
                                                return (Math.abs(ar.width-br.width)+Math.abs(ar.left-br.left));
                                            })[0] || null;

                                            if(!compactSearchBannerV1){
                                                compactSearchBannerV1=Array.from(document.querySelectorAll("div,section,article")).filter(function(el){
                                                    var t=compactTextV1(el);
                                                    return /SEARCH CUSTOMER|Customer\s*খুঁজুন|গ্রাহক খুঁজুন|কাস্টমার খুঁজুন/i.test(t) &&
                                                           /Find a customer|Search by customer name|Customer\s*খুঁজুন|গ্রাহক খুঁজুন|নিবন্ধিত গ্রাহক খুঁজুন/i.test(t) &&
                                                           el.querySelector("input#customer-search");
                                                })[0] || null;
                                            }
                                            if(compactSearchBannerV1){
                                                compactSetV1(compactSearchBannerV1,"display","none");
                                                compactSetV1(compactSearchBannerV1,"visibility","hidden");
                                                compactSetV1(compactSearchBannerV1,"height","0px");
                                                compactSetV1(compactSearchBannerV1,"min-height","0px");
                                                compactSetV1(compactSearchBannerV1,"margin","0px");
                                                compactSetV1(compactSearchBannerV1,"padding","0px");
                                            }

                                            if(compactSearchInputV1 && compactSearchInputV1.parentElement && compactSearchInputV1.parentElement.parentElement){
                                                var compactSearchRowV1=compactSearchInputV1.parentElement.parentElement;
                                                compactSetV1(compactSearchRowV1,"margin-top","2px");
                                                compactSetV1(compactSearchRowV1,"margin-bottom","0px");
                                            }

                                            var compactPageV1=document.querySelector(".ui-page-content");
                                            compactSetV1(compactPageV1,"padding-top","4px");
                                            compactSetV1(list,"margin-top","0px");
                                            compactSetV1(list,"padding-top","0px");

                                            var compactCardsV1=Array.from(list.querySelectorAll(".myshop-pro-customer-card"));
                                            compactCardsV1.forEach(function(card){
                                                var actions=card.querySelector(".myshop-pro-customer-actions");
                                                if(actions){
                                                    compactSetV1(actions,"width","100%");
                                                    compactSetV1(actions,"min-width","0");
                                                    compactSetV1(actions,"max-width","none");
                                                    compactSetV1(actions,"display","grid");
                                                    compactSetV1(actions,"grid-template-columns","repeat(3,minmax(0,1fr))");
                                                    compactSetV1(actions,"gap","6px");
                                                    compactSetV1(actions,"align-items","stretch");
                                                    compactSetV1(actions,"justify-content","stretch");
                                                    compactSetV1(actions,"box-sizing","border-box");

                                                    Array.from(actions.querySelectorAll(".myshop-pro-customer-action:not(.myshop-pro-customer-status)")).forEach(function(action){
                                                        compactSetV1(action,"display","flex");
                                                        compactSetV1(action,"align-items","center");
                                                        compactSetV1(action,"justify-content","center");
                                                        compactSetV1(action,"width","100%");
                                                        compactSetV1(action,"min-width","0");
                                                        compactSetV1(action,"max-width","none");
                                                        compactSetV1(action,"height","48px");
                                                        compactSetV1(action,"min-height","48px");
                                                        compactSetV1(action,"max-height","48px");
                                                        compactSetV1(action,"padding","0 5px");
                                                        compactSetV1(action,"margin","0");
                                                        compactSetV1(action,"box-sizing","border-box");
                                                        compactSetV1(action,"font-size","10.5px");
                                                        compactSetV1(action,"font-weight","700");
                                                        compactSetV1(action,"line-height","1.15");
                                                        compactSetV1(action,"white-space","normal");
                                                        compactSetV1(action,"overflow","hidden");
                                                        compactSetV1(action,"text-align","center");
                                                    });

                                                    Array.from(actions.querySelectorAll("form")).forEach(function(form){
                                                        compactSetV1(form,"grid-column","1 / -1");
                                                        compactSetV1(form,"width","100%");
                                                        compactSetV1(form,"min-width","0");
                                                        compactSetV1(form,"max-width","none");
                                                        compactSetV1(form,"margin","0");
                                                    });
                                                    Array.from(actions.querySelectorAll("form .myshop-pro-customer-status")).forEach(function(button){
                                                        compactSetV1(button,"width","100%");
                                                        compactSetV1(button,"min-width","0");
                                                        compactSetV1(button,"max-width","none");
                                                    });
                                                }

                                                var avatar=card.querySelector(".myshop-pro-customer-avatar");
                                                if(avatar){
                                                    compactSetV1(avatar,"background","#1E293B");
                                                    compactSetV1(avatar,"background-color","#1E293B");
                                                    compactSetV1(avatar,"color","#FFFFFF");
                                                    compactSetV1(avatar,"box-shadow","0 2px 6px rgb(15 23 42 / 18%)");
                                                }
                                                var edit=card.querySelector(".myshop-pro-customer-edit");
                                                if(edit){
                                                    compactSetV1(edit,"background","#38BDF8");
                                                    compactSetV1(edit,"background-color","#38BDF8");
                                                    compactSetV1(edit,"color","#FFFFFF");
                                                    compactSetV1(edit,"border-color","#0284C7");
                                                    compactSetV1(edit,"box-shadow","0 2px 6px rgb(14 116 144 / 18%)");
                                                }
                                            });
                                        }
var lr=list.getBoundingClientRect();
                                        if(lr.width<=0 || lr.height<=0){
                                            return 'WAIT';
                                        }
                                        var rows=Array.from(list.querySelectorAll('.myshop-customer-action-column'))
                                            .filter(function(el){
                                                var r=el.getBoundingClientRect();
                                                return r.width>0 && r.height>0;
                                            });
                                        if(rows.length===0){
                                            var listText=(list.innerText||list.textContent||'').replace(/\s+/g,'').trim();
                                            return listText ? 'READY' : 'WAIT';
                                        }
                                        var first=rows[0];
                                        var buttons=Array.from(first.querySelectorAll('a.myshop-pro-customer-action,button.myshop-pro-customer-action'))
                                            .filter(function(el){
                                                var r=el.getBoundingClientRect();
                                                return r.width>0 && r.height>0;
                                            });
                                        return buttons.length>=3 ? 'READY' : 'WAIT';
                                    }catch(e){
                                        return 'WAIT';
                                    }
                                })();"""

    // The probe also changes the page: on narrow viewports, once the sort check passes, every
    // attempt sets inline !important styles on the search box, the search banner, the list spacing
    // and each card's actions, avatar and edit button. Repeating the same setProperty calls leaves
    // the same result. After that it returns 'WAIT' while the list has zero width or height. With
    // no visible action column, the list is 'READY' once it holds any non-whitespace text;
    // otherwise the first visible column needs three or more visible action links or buttons. The
    // callback receives the script's return value JSON-encoded.
    view.evaluateJavascript(script) { result ->
        handleCustomerListReadyStatus(
            view = view,
            attempt = attempt,
            generation = generation,
            generationState = generationState,
            startedAt = startedAt,
            webReady = webReady,
            localeReloadPending = localeReloadPending,
            documentUrl = documentUrl,
            documentUrlState = documentUrlState,
            localeReloadState = localeReloadState,
            client = client,
            readyFlag = readyFlag,
            localeStatusCheckedGeneration = localeStatusCheckedGeneration,
            currentLanguageBangla = currentLanguageBangla,
            localeStatusCheckedLanguage = localeStatusCheckedLanguage,
            sessionReuseKey = sessionReuseKey,
            lastSyncedLanguage = lastSyncedLanguage,
            localeSyncInFlight = localeSyncInFlight,
            timings = timings,
            attempts = attempts,
            customerFormBackToListInFlight = customerFormBackToListInFlight,
            lastNativeLocaleHeaderLanguage = lastNativeLocaleHeaderLanguage,
            webViewState = webViewState,
            localeStatusFallbackGeneration = localeStatusFallbackGeneration,
            localeStatusFallbackLanguage = localeStatusFallbackLanguage,
            localePostRetryGeneration = localePostRetryGeneration,
            localePostRetryLanguage = localePostRetryLanguage,
            result = result
        )
    }
}

/**
 * Turns one probe result into exactly one next step: stop, reveal on the next frame, schedule
 * another probe, or reveal after the budget runs out. It receives every state that
 * waitForCustomerListReady was given, unchanged, so whichever step follows works on the same
 * load's states.
 */
private fun handleCustomerListReadyStatus(
    view: WebView,
    attempt: Int,
    generation: Int,
    generationState: MutableState<Int>,
    startedAt: Long,
    webReady: MutableState<Boolean>,
    localeReloadPending: Boolean,
    documentUrl: String?,
    documentUrlState: MutableState<String?>,
    localeReloadState: MutableState<Boolean>,
    client: WebViewClient,
    readyFlag: Ref.BooleanRef,
    localeStatusCheckedGeneration: MutableState<Int>,
    currentLanguageBangla: State<Boolean>,
    localeStatusCheckedLanguage: MutableState<Boolean?>,
    sessionReuseKey: String,
    lastSyncedLanguage: MutableState<Boolean?>,
    localeSyncInFlight: MutableState<Boolean>,
    timings: LongArray,
    attempts: Ref.IntRef,
    customerFormBackToListInFlight: MutableState<Boolean>,
    lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    webViewState: MutableState<WebView?>,
    localeStatusFallbackGeneration: MutableState<Int>,
    localeStatusFallbackLanguage: MutableState<Boolean?>,
    localePostRetryGeneration: MutableState<Int>,
    localePostRetryLanguage: MutableState<Boolean?>,
    result: String?
) {
    // The script result arrives asynchronously, so a new load can change generationState between
    // injection and this callback. Checking again keeps a stale result from clearing webReady or
    // scheduling a reveal or retry.
    if (generationState.value != generation) return

    // evaluateJavascript hands back a string return value JSON-encoded, so READY arrives wrapped
    // in double quotes; trimming whitespace and then quote characters gives the bare status. A
    // null result becomes the empty string, which matches no status and so takes the retry or
    // fallback path, as 'WAIT' does.
    val status = result?.trim()?.trim('"') ?: ""
    // startedAt is forwarded unchanged through every retry, so elapsed is the time since the first
    // probe of the chain, not since this one. elapsedRealtime is monotonic, so changes to the wall
    // clock do not shorten or stretch the budget.
    val elapsed = SystemClock.elapsedRealtime() - startedAt

    // On a page other than the customer list, the chain ends at once, with no retry and no
    // fallback reveal, however early or late the probe ran.
    if (status == "NOT_CUSTOMER_LIST") {
        // Only this exit sets webReady itself, and it sets it to false, so a non-list page is
        // never marked ready by this code.
        webReady.value = false
        // Of the three exits, only this one calls completeLocaleReloadIfCurrentDocument directly;
        // the READY and fallback exits pass the same localeReloadPending, documentUrl,
        // documentUrlState and localeReloadState to the reveal step instead.
        completeLocaleReloadIfCurrentDocument(
            localeReloadPending = localeReloadPending,
            documentUrl = documentUrl,
            view = view,
            documentUrlState = documentUrlState,
            localeReloadState = localeReloadState
        )
        // Returning here keeps the later checks from treating a non-list status like 'WAIT', which
        // would otherwise lead to more probes and a fallback reveal.
        return
    }

    // Only the exact string 'READY' reaches this branch; 'WAIT', 'WAIT_AZ_SORT', the empty string
    // and any unexpected value all fall through to the polling check.
    if (status == "READY") {
        // Reveal on the next animation frame.
        view.postOnAnimation {
            // This runs in a later frame callback, after the handler has returned, so
            // generationState can change in between. Nothing in this file re-checks generation
            // between the post and this call, so any staleness check there rests on
            // revealCustomerListIfStillCurrent.
            onCustomerListReadyFrame(
                view = view,
                generation = generation,
                client = client,
                localeReloadPending = localeReloadPending,
                readyFlag = readyFlag,
                startedAt = startedAt,
                generationState = generationState,
                documentUrl = documentUrl,
                documentUrlState = documentUrlState,
                localeReloadState = localeReloadState,
                localeStatusCheckedGeneration = localeStatusCheckedGeneration,
                currentLanguageBangla = currentLanguageBangla,
                localeStatusCheckedLanguage = localeStatusCheckedLanguage,
                sessionReuseKey = sessionReuseKey,
                lastSyncedLanguage = lastSyncedLanguage,
                localeSyncInFlight = localeSyncInFlight,
                webReady = webReady,
                timings = timings,
                attempts = attempts,
                customerFormBackToListInFlight = customerFormBackToListInFlight,
                lastNativeLocaleHeaderLanguage = lastNativeLocaleHeaderLanguage,
                webViewState = webViewState,
                localeStatusFallbackGeneration = localeStatusFallbackGeneration,
                localeStatusFallbackLanguage = localeStatusFallbackLanguage,
                localePostRetryGeneration = localePostRetryGeneration,
                localePostRetryLanguage = localePostRetryLanguage
            )
        }
        // Returning keeps the fallback below from running a second reveal for the same result.
        return
    }

    // Poll again while the time and attempt budget lasts.
    if (elapsed < 1250L && attempt < 24) {
        // If the first probe used attempt 0, the probe for attempt 23 has waited at least 23 × 55
        // = 1265 ms, so the time limit ends the chain before attempt 24 runs. The attempt limit
        // decides only when a chain starts at attempt 2 or higher. Slow script evaluation ends the
        // chain sooner, because elapsed also counts time spent in the page. Both limits use values
        // measured before this retry, so a probe taken at 1240 ms still schedules one more.
        view.postDelayed({
            // Only attempt advances. startedAt and every state are forwarded as given, so elapsed
            // keeps counting from the first probe, and the generation check at the top of
            // waitForCustomerListReady still compares against this chain's load.
            waitForCustomerListReady(
                attempt = attempt + 1,
                generation = generation,
                view = view,
                generationState = generationState,
                startedAt = startedAt,
                webReady = webReady,
                localeReloadPending = localeReloadPending,
                documentUrl = documentUrl,
                documentUrlState = documentUrlState,
                localeReloadState = localeReloadState,
                client = client,
                readyFlag = readyFlag,
                localeStatusCheckedGeneration = localeStatusCheckedGeneration,
                currentLanguageBangla = currentLanguageBangla,
                localeStatusCheckedLanguage = localeStatusCheckedLanguage,
                sessionReuseKey = sessionReuseKey,
                lastSyncedLanguage = lastSyncedLanguage,
                localeSyncInFlight = localeSyncInFlight,
                timings = timings,
                attempts = attempts,
                customerFormBackToListInFlight = customerFormBackToListInFlight,
                lastNativeLocaleHeaderLanguage = lastNativeLocaleHeaderLanguage,
                webViewState = webViewState,
                localeStatusFallbackGeneration = localeStatusFallbackGeneration,
                localeStatusFallbackLanguage = localeStatusFallbackLanguage,
                localePostRetryGeneration = localePostRetryGeneration,
                localePostRetryLanguage = localePostRetryLanguage
            )
        }, 55L)
        // Each probe therefore schedules at most one follow-up, so a chain is strictly sequential
        // and no two of its probes run at the same time.
        return
    }

    // Reached once the budget is spent on any status other than 'READY' or 'NOT_CUSTOMER_LIST',
    // including a list still unsorted or missing action buttons. The fallback label, the view's
    // current URL and elapsed milliseconds go to perfLog together with timings before the reveal.
    perfLog(
        timings,
        "CUSTOMER_LIST_NATIVE_GATE_FALLBACK_V20",
        view.url,
        elapsed
    )

    // Unlike the READY branch, this reveal is not posted to an animation frame; it runs directly
    // inside the script callback. A page that never reported ready therefore still passes through
    // the reveal step once the time or attempt budget is exhausted.
    onCustomerListReadyFrame(
        generation = generation,
        client = client,
        localeReloadPending = localeReloadPending,
        readyFlag = readyFlag,
        view = view,
        startedAt = startedAt,
        generationState = generationState,
        documentUrl = documentUrl,
        documentUrlState = documentUrlState,
        localeReloadState = localeReloadState,
        localeStatusCheckedGeneration = localeStatusCheckedGeneration,
        currentLanguageBangla = currentLanguageBangla,
        localeStatusCheckedLanguage = localeStatusCheckedLanguage,
        sessionReuseKey = sessionReuseKey,
        lastSyncedLanguage = lastSyncedLanguage,
        localeSyncInFlight = localeSyncInFlight,
        webReady = webReady,
        timings = timings,
        attempts = attempts,
        customerFormBackToListInFlight = customerFormBackToListInFlight,
        lastNativeLocaleHeaderLanguage = lastNativeLocaleHeaderLanguage,
        webViewState = webViewState,
        localeStatusFallbackGeneration = localeStatusFallbackGeneration,
        localeStatusFallbackLanguage = localeStatusFallbackLanguage,
        localePostRetryGeneration = localePostRetryGeneration,
        localePostRetryLanguage = localePostRetryLanguage
    )
}

/**
 * The reveal step under this file's state names. revealCustomerListIfStillCurrent names the same
 * states differently (its revealedState is this file's webReady), so they are bound by
 * position.
 */
private fun onCustomerListReadyFrame(
    view: WebView,
    generation: Int,
    client: WebViewClient,
    localeReloadPending: Boolean,
    readyFlag: Ref.BooleanRef,
    startedAt: Long,
    generationState: MutableState<Int>,
    documentUrl: String?,
    documentUrlState: MutableState<String?>,
    localeReloadState: MutableState<Boolean>,
    localeStatusCheckedGeneration: MutableState<Int>,
    currentLanguageBangla: State<Boolean>,
    localeStatusCheckedLanguage: MutableState<Boolean?>,
    sessionReuseKey: String,
    lastSyncedLanguage: MutableState<Boolean?>,
    localeSyncInFlight: MutableState<Boolean>,
    webReady: MutableState<Boolean>,
    timings: LongArray,
    attempts: Ref.IntRef,
    customerFormBackToListInFlight: MutableState<Boolean>,
    lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    webViewState: MutableState<WebView?>,
    localeStatusFallbackGeneration: MutableState<Int>,
    localeStatusFallbackLanguage: MutableState<Boolean?>,
    localePostRetryGeneration: MutableState<Int>,
    localePostRetryLanguage: MutableState<Boolean?>,
) = revealCustomerListIfStillCurrent(
    generation, client, localeReloadPending, readyFlag, view, startedAt, generationState, documentUrl,
    documentUrlState, localeReloadState, localeStatusCheckedGeneration, currentLanguageBangla,
    localeStatusCheckedLanguage, sessionReuseKey, lastSyncedLanguage, localeSyncInFlight, webReady, timings, attempts,
    customerFormBackToListInFlight, lastNativeLocaleHeaderLanguage, webViewState, localeStatusFallbackGeneration,
    localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage,
)
