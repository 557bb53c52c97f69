/*
 * Decides when the WebView showing a shop's customer list may become visible after a load. It
 * keeps the view hidden at alpha 0 until isCurrentChoiceLocaleSettled reports the locale as
 * settled. revealCustomerListIfStillCurrent is the entry point: it records a forced-reload
 * acknowledgement once, reveals the view at once if the locale is settled, and otherwise hands off
 * to waitForCustomerListLocaleFirstPaint. That poller re-checks on the view's message queue and
 * starts syncWebLocale recovery rounds, bounded by a shared attempts counter. It ends in either a
 * direct reveal or revealCustomerListLocaleFallback. Every step first compares the captured
 * generation with generationState and the URL path with the customer-list pattern, so work from a
 * superseded load or from another page stops silently.
 */
package com.dallevio.app.ui.web

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * Last-resort reveal, used once recovery rounds are used up or the tick limit is reached. Unlike
 * the normal path, it does not require the locale to be settled, only that no sync or reload is in
 * flight. If one is in flight, it keeps the view hidden, logs a blocked event and returns.
 */
private fun revealCustomerListLocaleFallback(
    generation: Int,
    client: WebViewClient,
    view: WebView,
    startedAt: Long,
    generationState: MutableState<Int>,
    sessionReuseKey: String,
    desiredState: State<Boolean>,
    settledState: MutableState<Boolean?>,
    syncingState: MutableState<Boolean>,
    reloadingState: MutableState<Boolean>,
    revealedState: MutableState<Boolean>,
    perfTimes: LongArray,
    customerFormBackToListInFlight: MutableState<Boolean>,
    forceReload: Boolean,
    documentUrl: String?,
    documentUrlState: MutableState<String?>
) {
    // A newer generation means a later load owns the view, so this stale callback must not touch
    // its visibility.
    if (generationState.value != generation) return
    val path = runCatching { Uri.parse(view.url.orEmpty()).path.orEmpty().trimEnd('/').ifBlank { "/" } }.getOrDefault("/")
    if (!path.matches(Regex("^/shops/[^/]+/customers$"))) return
    if (syncingState.value || reloadingState.value) {
        view.alpha = 0f
        view.visibility = View.INVISIBLE
        revealedState.value = false
        perfLog(perfTimes, "CUSTOMER_LIST_LOCALE_FALLBACK_BLOCKED_UNSETTLED_V22", view.url, SystemClock.elapsedRealtime() - startedAt)
        return
    }
    view.alpha = 1f
    view.visibility = View.VISIBLE
    revealedState.value = true
    // The back-to-list flag is cleared only at the moment the list actually becomes visible.
    customerFormBackToListInFlight.value = false
    completeLocaleReloadIfCurrentDocument(forceReload, documentUrl, view, documentUrlState, reloadingState)
    perfLog(perfTimes, "CUSTOMER_LIST_LOCALE_FIRST_PAINT_FALLBACK_V22", view.url, SystemClock.elapsedRealtime() - startedAt)
}

// Polls every 50 ms until the customer list's locale has settled, re-running the
// locale sync up to three times before falling back to the fallback reveal.
private fun waitForCustomerListLocaleFirstPaint(
    view: WebView,
    generation: Int,
    client: WebViewClient,
    startedAt: Long,
    attempts: Ref.IntRef,
    generationState: MutableState<Int>,
    sessionReuseKey: String,
    desiredState: State<Boolean>,
    settledState: MutableState<Boolean?>,
    syncingState: MutableState<Boolean>,
    reloadingState: MutableState<Boolean>,
    revealedState: MutableState<Boolean>,
    customerFormBackToListInFlight: MutableState<Boolean>,
    forceReload: Boolean,
    documentUrl: String?,
    documentUrlState: MutableState<String?>,
    perfTimes: LongArray,
    lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    localeStatusCheckedGeneration: MutableState<Int>,
    localeStatusCheckedLanguage: MutableState<Boolean?>,
    webViewState: MutableState<WebView?>,
    localeStatusFallbackGeneration: MutableState<Int>,
    localeStatusFallbackLanguage: MutableState<Boolean?>,
    localePostRetryGeneration: MutableState<Int>,
    localePostRetryLanguage: MutableState<Boolean?>,
    attempt: Int = 0,
    ackPinned: Boolean = false
) {
    // Each tick reposts itself instead of looping, so the recursive calls below never deepen the
    // stack. Here attempt counts ticks, while attempts counts recovery rounds and is shared with
    // the caller across the whole chain.
    val delayMs = 50L
    view.postDelayed({
        if (generationState.value != generation) return@postDelayed
        val path = runCatching { Uri.parse(view.url.orEmpty()).path.orEmpty().trimEnd('/').ifBlank { "/" } }.getOrDefault("/")
        if (!path.matches(Regex("^/shops/[^/]+/customers$"))) return@postDelayed
        val settled = isCurrentChoiceLocaleSettled(sessionReuseKey, desiredState, settledState, syncingState, reloadingState)
        // Both conditions must hold; a settled locale on a page that is still loading keeps
        // polling.
        if (settled && view.progress >= 100) {
            view.alpha = 1f
            view.visibility = View.VISIBLE
            revealedState.value = true
            customerFormBackToListInFlight.value = false
            completeLocaleReloadIfCurrentDocument(forceReload, documentUrl, view, documentUrlState, reloadingState)
            perfLog(perfTimes, "CUSTOMER_LIST_LOCALE_FIRST_PAINT_READY_V1", view.url, SystemClock.elapsedRealtime() - startedAt)
            return@postDelayed
        }
        // ackPinned carries forward whether an earlier tick saw a sync or reload in flight. Once
        // those locks clear, this tick still treats the page as needing a resync.
        val pendingLock = syncingState.value || reloadingState.value
        var needsResync = ackPinned || pendingLock
        // First kick: the page has finished, nothing is pending and nothing was observed earlier,
        // yet the locale is not settled. One sync is started and needsResync is forced so the
        // recovery check below can act on it.
        if (view.progress >= 100 && !pendingLock && !settled && !needsResync) {
            syncWebLocale(
                sessionReuseKey, lastNativeLocaleHeaderLanguage, desiredState,
                syncingState, reloadingState, settledState,
                generationState, localeStatusCheckedGeneration, localeStatusCheckedLanguage,
                documentUrlState, webViewState, revealedState,
                localeStatusFallbackGeneration, localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage, view
            )
            needsResync = true
        }
        // Re-read, because syncWebLocale just above may have changed the shared states.
        val settledAtStability = isCurrentChoiceLocaleSettled(
            sessionReuseKey,
            desiredState,
            settledState,
            syncingState,
            reloadingState
        )
        // Recovery runs only while no sync or reload is active, so it never stacks a second sync
        // on a pending one. The cap of 3 is checked against the counter shared by the whole chain.
        if (attempts.element < 3 &&
            needsResync && !syncingState.value && !reloadingState.value &&
            !settledAtStability
        ) {
            attempts.element += 1
            // Resetting the checked generation and language discards the values pinned at
            // acknowledgement time before the new sync is requested.
            localeStatusCheckedGeneration.value = -1
            localeStatusCheckedLanguage.value = null
            Log.w(
                "MYSHOP_LOCALE_SYNC",
                "customerListLocaleRecovery=${attempts.element} url=${view.url.orEmpty()}"
            )
            syncWebLocale(
                sessionReuseKey, lastNativeLocaleHeaderLanguage, desiredState,
                syncingState, reloadingState, settledState,
                generationState, localeStatusCheckedGeneration, localeStatusCheckedLanguage,
                documentUrlState, webViewState, revealedState,
                localeStatusFallbackGeneration, localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage, view
            )
            waitForCustomerListLocaleFirstPaint(
                view, generation, client, startedAt, attempts,
                generationState, sessionReuseKey, desiredState, settledState,
                syncingState, reloadingState, revealedState, customerFormBackToListInFlight,
                forceReload, documentUrl, documentUrlState, perfTimes,
                lastNativeLocaleHeaderLanguage, localeStatusCheckedGeneration, localeStatusCheckedLanguage,
                webViewState, localeStatusFallbackGeneration, localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage,
                attempt + 1, ackPinned = true
            )
            return@postDelayed
        }
        // Reached only when attempts is already 3 or more, so the page is revealed through the
        // fallback instead of being polled indefinitely.
        if (needsResync && !syncingState.value && !reloadingState.value &&
            !settledAtStability
        ) {
            revealCustomerListLocaleFallback(generation, client, view, startedAt, generationState, sessionReuseKey, desiredState, settledState, syncingState, reloadingState, revealedState, perfTimes, customerFormBackToListInFlight, forceReload, documentUrl, documentUrlState)
            return@postDelayed
        }
        // Hard limit: at 50 ms per tick, 120 ticks is about 6 seconds after the hand-off. If a
        // sync or reload is still active at that point, this branch is skipped and the chain keeps
        // polling past 120.
        if (attempt >= 120 && !syncingState.value && !reloadingState.value) {
            // A settled locale here means the page never reached full progress; either way it is
            // revealed through the fallback.
            if (isCurrentChoiceLocaleSettled(sessionReuseKey, desiredState, settledState, syncingState, reloadingState) ||
                attempts.element >= 3
            ) {
                revealCustomerListLocaleFallback(generation, client, view, startedAt, generationState, sessionReuseKey, desiredState, settledState, syncingState, reloadingState, revealedState, perfTimes, customerFormBackToListInFlight, forceReload, documentUrl, documentUrlState)
                return@postDelayed
            }
            // Below the recovery cap, one more round is spent exactly as in the branch above.
            attempts.element += 1
            localeStatusCheckedGeneration.value = -1
            localeStatusCheckedLanguage.value = null
            syncWebLocale(
                sessionReuseKey, lastNativeLocaleHeaderLanguage, desiredState,
                syncingState, reloadingState, settledState,
                generationState, localeStatusCheckedGeneration, localeStatusCheckedLanguage,
                documentUrlState, webViewState, revealedState,
                localeStatusFallbackGeneration, localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage, view
            )
            waitForCustomerListLocaleFirstPaint(
                view, generation, client, startedAt, attempts,
                generationState, sessionReuseKey, desiredState, settledState,
                syncingState, reloadingState, revealedState, customerFormBackToListInFlight,
                forceReload, documentUrl, documentUrlState, perfTimes,
                lastNativeLocaleHeaderLanguage, localeStatusCheckedGeneration, localeStatusCheckedLanguage,
                webViewState, localeStatusFallbackGeneration, localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage,
                attempt + 1, ackPinned = true
            )
            return@postDelayed
        }
        // Plain wait; this tick's needsResync becomes the next tick's ackPinned.
        waitForCustomerListLocaleFirstPaint(
            view, generation, client, startedAt, attempts,
            generationState, sessionReuseKey, desiredState, settledState,
            syncingState, reloadingState, revealedState, customerFormBackToListInFlight,
            forceReload, documentUrl, documentUrlState, perfTimes,
            lastNativeLocaleHeaderLanguage, localeStatusCheckedGeneration, localeStatusCheckedLanguage,
            webViewState, localeStatusFallbackGeneration, localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage,
            attempt + 1, needsResync
        )
    }, delayMs)
}

/**
 * Called when a customer-list load reaches the reveal stage. acked makes the forced-reload
 * acknowledgement run only once for that shared Ref, and attempts is passed through so recovery
 * rounds stay capped across the poller chain.
 */
internal fun revealCustomerListIfStillCurrent(
    generation: Int,
    client: WebViewClient,
    forceReload: Boolean,
    acked: Ref.BooleanRef,
    view: WebView,
    startedAt: Long,
    generationState: MutableState<Int>,
    documentUrl: String?,
    documentUrlState: MutableState<String?>,
    reloadingState: MutableState<Boolean>,
    localeStatusCheckedGeneration: MutableState<Int>,
    desiredState: State<Boolean>,
    localeStatusCheckedLanguage: MutableState<Boolean?>,
    sessionReuseKey: String,
    settledState: MutableState<Boolean?>,
    syncingState: MutableState<Boolean>,
    revealedState: MutableState<Boolean>,
    perfTimes: LongArray,
    attempts: Ref.IntRef,
    customerFormBackToListInFlight: MutableState<Boolean>,
    lastNativeLocaleHeaderLanguage: AtomicReference<Boolean?>,
    webViewState: MutableState<WebView?>,
    localeStatusFallbackGeneration: MutableState<Int>,
    localeStatusFallbackLanguage: MutableState<Boolean?>,
    localePostRetryGeneration: MutableState<Int>,
    localePostRetryLanguage: MutableState<Boolean?>
) {
    if (generationState.value != generation) return
    val path = runCatching { Uri.parse(view.url.orEmpty()).path.orEmpty().trimEnd('/').ifBlank { "/" } }.getOrDefault("/")
    if (path.matches(Regex("^/shops/[^/]+/customers$"))) {
        if (forceReload && !acked.element) {
            acked.element = true
            completeLocaleReloadIfCurrentDocument(forceReload, documentUrl, view, documentUrlState, reloadingState)
            // Pin the generation and desired locale that were current when the ack fired.
            localeStatusCheckedGeneration.value = generationState.value
            localeStatusCheckedLanguage.value = desiredState.value
            Log.d("MYSHOP_LOCALE_SYNC", "customerListPostReloadAckPinned=true desired=${if (desiredState.value) "bn" else "en"} generation=${generationState.value} url=${view.url.orEmpty()}")
        }
        // An unsettled locale keeps the view hidden and starts the poller at attempt 0; a settled
        // one reveals immediately below.
        if (!isCurrentChoiceLocaleSettled(sessionReuseKey, desiredState, settledState, syncingState, reloadingState)) {
            view.alpha = 0f
            view.visibility = View.INVISIBLE
            revealedState.value = false
            perfLog(perfTimes, "CUSTOMER_LIST_LOCALE_FIRST_PAINT_HELD_V1", view.url, SystemClock.elapsedRealtime() - startedAt)
            // A sync or reload already in flight at hand-off is recorded as pinned, so the
            // poller's first tick treats the page as needing a resync.
            val pinned = syncingState.value || reloadingState.value
            waitForCustomerListLocaleFirstPaint(
                view, generation, client, startedAt, attempts,
                generationState, sessionReuseKey, desiredState, settledState,
                syncingState, reloadingState, revealedState, customerFormBackToListInFlight,
                forceReload, documentUrl, documentUrlState, perfTimes,
                lastNativeLocaleHeaderLanguage, localeStatusCheckedGeneration, localeStatusCheckedLanguage,
                webViewState, localeStatusFallbackGeneration, localeStatusFallbackLanguage, localePostRetryGeneration, localePostRetryLanguage,
                ackPinned = pinned
            )
            return
        }
        view.alpha = 1f
        view.visibility = View.VISIBLE
        revealedState.value = true
        customerFormBackToListInFlight.value = false
        completeLocaleReloadIfCurrentDocument(forceReload, documentUrl, view, documentUrlState, reloadingState)
        perfLog(perfTimes, "CUSTOMER_LIST_NATIVE_WEBREADY_V20", view.url, SystemClock.elapsedRealtime() - startedAt)
    } else {
        // Any other page is only marked unrevealed, leaving its alpha and visibility unchanged,
        // and the pending locale reload is still completed.
        revealedState.value = false
        completeLocaleReloadIfCurrentDocument(forceReload, documentUrl, view, documentUrlState, reloadingState)
    }
}
