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

private fun revealCustomerListLocaleFallback(
    generation: Int,
    client: WebViewClient,
    view: WebView,
    startedAt: Long,
    generationState: MutableState<Int>,
    localeTag: String,
    desiredState: State<Boolean>,
    settledState: MutableState<Boolean?>,
    syncingState: MutableState<Boolean>,
    reloadingState: MutableState<Boolean>,
    revealedState: MutableState<Boolean>,
    perfTimes: LongArray,
    pendingReloadState: MutableState<Boolean>,
    forceReload: Boolean,
    pendingLocale: String?,
    documentUrlState: MutableState<String?>
) {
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
    pendingReloadState.value = false
    completeLocaleReloadIfCurrentDocument(forceReload, pendingLocale, view, documentUrlState, reloadingState)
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
    localeTag: String,
    desiredState: State<Boolean>,
    settledState: MutableState<Boolean?>,
    syncingState: MutableState<Boolean>,
    reloadingState: MutableState<Boolean>,
    revealedState: MutableState<Boolean>,
    pendingReloadState: MutableState<Boolean>,
    forceReload: Boolean,
    pendingLocale: String?,
    documentUrlState: MutableState<String?>,
    perfTimes: LongArray,
    syncRequest: AtomicReference<Boolean?>,
    recoveryCountState: MutableState<Int>,
    recoveryPendingState: MutableState<Boolean?>,
    webViewState: MutableState<WebView?>,
    syncAttemptState: MutableState<Int>,
    readyState: MutableState<Boolean?>,
    lastSyncedState: MutableState<Int>,
    unlockedState: MutableState<Boolean?>,
    attempt: Int = 0,
    ackPinned: Boolean = false
) {
    val delayMs = 50L
    view.postDelayed({
        if (generationState.value != generation) return@postDelayed
        val path = runCatching { Uri.parse(view.url.orEmpty()).path.orEmpty().trimEnd('/').ifBlank { "/" } }.getOrDefault("/")
        if (!path.matches(Regex("^/shops/[^/]+/customers$"))) return@postDelayed
        val settled = isCurrentChoiceLocaleSettled(localeTag, desiredState, settledState, syncingState, reloadingState)
        if (settled && view.progress >= 100) {
            view.alpha = 1f
            view.visibility = View.VISIBLE
            revealedState.value = true
            pendingReloadState.value = false
            completeLocaleReloadIfCurrentDocument(forceReload, pendingLocale, view, documentUrlState, reloadingState)
            perfLog(perfTimes, "CUSTOMER_LIST_LOCALE_FIRST_PAINT_READY_V1", view.url, SystemClock.elapsedRealtime() - startedAt)
            return@postDelayed
        }
        val pendingLock = syncingState.value || reloadingState.value
        var needsResync = ackPinned || pendingLock
        if (view.progress >= 100 && !pendingLock && !settled && !needsResync) {
            syncWebLocale(
                localeTag, syncRequest, desiredState,
                syncingState, reloadingState, settledState,
                generationState, recoveryCountState, recoveryPendingState,
                documentUrlState, webViewState, revealedState,
                syncAttemptState, readyState, lastSyncedState, unlockedState, view
            )
            needsResync = true
        }
        val settledAtStability = isCurrentChoiceLocaleSettled(
            localeTag,
            desiredState,
            settledState,
            syncingState,
            reloadingState
        )
        if (attempts.element < 3 &&
            needsResync && !syncingState.value && !reloadingState.value &&
            !settledAtStability
        ) {
            attempts.element += 1
            recoveryCountState.value = -1
            recoveryPendingState.value = null
            Log.w(
                "MYSHOP_LOCALE_SYNC",
                "customerListLocaleRecovery=${attempts.element} url=${view.url.orEmpty()}"
            )
            syncWebLocale(
                localeTag, syncRequest, desiredState,
                syncingState, reloadingState, settledState,
                generationState, recoveryCountState, recoveryPendingState,
                documentUrlState, webViewState, revealedState,
                syncAttemptState, readyState, lastSyncedState, unlockedState, view
            )
            waitForCustomerListLocaleFirstPaint(
                view, generation, client, startedAt, attempts,
                generationState, localeTag, desiredState, settledState,
                syncingState, reloadingState, revealedState, pendingReloadState,
                forceReload, pendingLocale, documentUrlState, perfTimes,
                syncRequest, recoveryCountState, recoveryPendingState,
                webViewState, syncAttemptState, readyState, lastSyncedState, unlockedState,
                attempt + 1, ackPinned = true
            )
            return@postDelayed
        }
        if (needsResync && !syncingState.value && !reloadingState.value &&
            !settledAtStability
        ) {
            revealCustomerListLocaleFallback(generation, client, view, startedAt, generationState, localeTag, desiredState, settledState, syncingState, reloadingState, revealedState, perfTimes, pendingReloadState, forceReload, pendingLocale, documentUrlState)
            return@postDelayed
        }
        if (attempt >= 120 && !syncingState.value && !reloadingState.value) {
            if (isCurrentChoiceLocaleSettled(localeTag, desiredState, settledState, syncingState, reloadingState) ||
                attempts.element >= 3
            ) {
                revealCustomerListLocaleFallback(generation, client, view, startedAt, generationState, localeTag, desiredState, settledState, syncingState, reloadingState, revealedState, perfTimes, pendingReloadState, forceReload, pendingLocale, documentUrlState)
                return@postDelayed
            }
            attempts.element += 1
            recoveryCountState.value = -1
            recoveryPendingState.value = null
            syncWebLocale(
                localeTag, syncRequest, desiredState,
                syncingState, reloadingState, settledState,
                generationState, recoveryCountState, recoveryPendingState,
                documentUrlState, webViewState, revealedState,
                syncAttemptState, readyState, lastSyncedState, unlockedState, view
            )
            waitForCustomerListLocaleFirstPaint(
                view, generation, client, startedAt, attempts,
                generationState, localeTag, desiredState, settledState,
                syncingState, reloadingState, revealedState, pendingReloadState,
                forceReload, pendingLocale, documentUrlState, perfTimes,
                syncRequest, recoveryCountState, recoveryPendingState,
                webViewState, syncAttemptState, readyState, lastSyncedState, unlockedState,
                attempt + 1, ackPinned = true
            )
            return@postDelayed
        }
        waitForCustomerListLocaleFirstPaint(
            view, generation, client, startedAt, attempts,
            generationState, localeTag, desiredState, settledState,
            syncingState, reloadingState, revealedState, pendingReloadState,
            forceReload, pendingLocale, documentUrlState, perfTimes,
            syncRequest, recoveryCountState, recoveryPendingState,
            webViewState, syncAttemptState, readyState, lastSyncedState, unlockedState,
            attempt + 1, needsResync
        )
    }, delayMs)
}

internal fun revealCustomerListIfStillCurrent(
    generation: Int,
    client: WebViewClient,
    forceReload: Boolean,
    acked: Ref.BooleanRef,
    view: WebView,
    startedAt: Long,
    generationState: MutableState<Int>,
    pendingLocale: String?,
    documentUrlState: MutableState<String?>,
    reloadingState: MutableState<Boolean>,
    pinnedGeneration: MutableState<Int>,
    desiredState: State<Boolean>,
    pinnedDesired: MutableState<Boolean?>,
    localeTag: String,
    settledState: MutableState<Boolean?>,
    syncingState: MutableState<Boolean>,
    revealedState: MutableState<Boolean>,
    perfTimes: LongArray,
    attempts: Ref.IntRef,
    pendingReloadState: MutableState<Boolean>,
    syncRequest: AtomicReference<Boolean?>,
    webViewState: MutableState<WebView?>,
    syncAttemptState: MutableState<Int>,
    readyState: MutableState<Boolean?>,
    lastSyncedState: MutableState<Int>,
    unlockedState: MutableState<Boolean?>
) {
    if (generationState.value != generation) return
    val path = runCatching { Uri.parse(view.url.orEmpty()).path.orEmpty().trimEnd('/').ifBlank { "/" } }.getOrDefault("/")
    if (path.matches(Regex("^/shops/[^/]+/customers$"))) {
        if (forceReload && !acked.element) {
            acked.element = true
            completeLocaleReloadIfCurrentDocument(forceReload, pendingLocale, view, documentUrlState, reloadingState)
            // Pin the generation and desired locale that were current when the ack fired.
            pinnedGeneration.value = generationState.value
            pinnedDesired.value = desiredState.value
            Log.d("MYSHOP_LOCALE_SYNC", "customerListPostReloadAckPinned=true desired=${if (desiredState.value) "bn" else "en"} generation=${generationState.value} url=${view.url.orEmpty()}")
        }
        if (!isCurrentChoiceLocaleSettled(localeTag, desiredState, settledState, syncingState, reloadingState)) {
            view.alpha = 0f
            view.visibility = View.INVISIBLE
            revealedState.value = false
            perfLog(perfTimes, "CUSTOMER_LIST_LOCALE_FIRST_PAINT_HELD_V1", view.url, SystemClock.elapsedRealtime() - startedAt)
            val pinned = syncingState.value || reloadingState.value
            waitForCustomerListLocaleFirstPaint(
                view, generation, client, startedAt, attempts,
                generationState, localeTag, desiredState, settledState,
                syncingState, reloadingState, revealedState, pendingReloadState,
                forceReload, pendingLocale, documentUrlState, perfTimes,
                syncRequest, pinnedGeneration, pinnedDesired,
                webViewState, syncAttemptState, readyState, lastSyncedState, unlockedState,
                ackPinned = pinned
            )
            return
        }
        view.alpha = 1f
        view.visibility = View.VISIBLE
        revealedState.value = true
        pendingReloadState.value = false
        completeLocaleReloadIfCurrentDocument(forceReload, pendingLocale, view, documentUrlState, reloadingState)
        perfLog(perfTimes, "CUSTOMER_LIST_NATIVE_WEBREADY_V20", view.url, SystemClock.elapsedRealtime() - startedAt)
    } else {
        revealedState.value = false
        completeLocaleReloadIfCurrentDocument(forceReload, pendingLocale, view, documentUrlState, reloadingState)
    }
}
