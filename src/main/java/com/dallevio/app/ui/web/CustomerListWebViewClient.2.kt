package com.dallevio.app.ui.web

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * Reacts to main-frame HTTP errors by writing shared Compose state owned by the caller.
 */
internal class CustomerListWebViewClient(
    private val webReadyDelegate: MutableState<Boolean>,
    private val sessionReuseKey: String,
    private val onSessionExpired: () -> Unit,
    private val sessionExpiredNotifiedDelegate: MutableState<Boolean>,
    private val customerFormBackToListInFlightDelegate: MutableState<Boolean>
) : WebViewClient() {

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        // Only main-frame responses count here, so a 401 or 422 on an image, script or XHR neither
        // ends the session nor reveals the page.
        if (request.isForMainFrame) {
            // 401 ends the session; 422 is a validation error page that has to be shown.
            if (errorResponse.statusCode == 401) {
                // Passes this client's reuse key and notified flag along with the callback rather
                // than calling onSessionExpired directly.
                notifySessionExpiredOnce(
                    sessionReuseKey,
                    onSessionExpired,
                    sessionExpiredNotifiedDelegate
                )
            } else if (errorResponse.statusCode == 422) {
                // Clearing this first keeps a 422 form page from being treated as a navigation
                // still heading back to the list.
                customerFormBackToListInFlightDelegate.value = false
                // The view is also forced opaque and visible directly, not only through state,
                // because it may still be hidden or at zero alpha from a pending list reveal,
                // which would leave the validation page invisible.
                webReadyDelegate.value = true
                view.alpha = 1f
                view.visibility = android.view.View.VISIBLE
                // url can be null, so orEmpty logs an empty value instead of "null".
                Log.d(
                    "MYSHOP_ADD_FLOW",
                    "MAIN_FRAME_VALIDATION_HTTP_422 url=${view.url.orEmpty()}"
                )
            }
        }
        // The default handling still runs for every error, including non-main-frame ones and
        // statuses other than 401 and 422.
        super.onReceivedHttpError(view, request, errorResponse)
    }

    companion object {
        /**
         * Defers the reveal to the next animation frame through postOnAnimation, so it runs on the
         * view's UI thread after the current frame instead of synchronously.
         */
        private fun scheduleRevealFrame(
            view: WebView,
            attempt: Int,
            owner: CustomerListWebViewClient,
            revealed: Boolean,
            revealedRef: Ref.BooleanRef,
            frameTimestamp: Long,
            listReadyState: MutableState<Boolean>,
            expectedUrl: String,
            sessionState: MutableState<Boolean>,
            formReadyState: MutableState<Boolean>,
            loadingState: MutableState<Boolean>,
            stateFlow: State<Boolean>,
            draftState: MutableState<Boolean>,
            listUrl: String,
            reuseState: MutableState<String?>,
            notifiedState: MutableState<Boolean>,
            submitState: MutableState<Int>,
            timestamps: LongArray,
            retryCount: Ref.IntRef,
            webReadyState: MutableState<Boolean>,
            pendingCallback: AtomicReference<RecoveryEscalationCallback?>,
            errorState: MutableState<String?>,
            backToListState: MutableState<Boolean>,
            hintState: MutableState<String?>,
            saveState: MutableState<Boolean>,
            tabState: MutableState<Int>
        ) {
            view.postOnAnimation {
                revealFrame(
                    attempt, owner, revealed, revealedRef, view, frameTimestamp, listReadyState,
                    expectedUrl, sessionState,
                    formReadyState, loadingState, stateFlow, draftState, listUrl, reuseState,
                    notifiedState, submitState, timestamps, retryCount,
                    webReadyState, pendingCallback, errorState, backToListState, hintState,
                    saveState, tabState
                )
            }
        }

        /**
         * Argument order differs between these helpers (here view comes fifth, in
         * waitForCustomerListReady attempt comes last), so match arguments by name when editing.
         */
        private fun revealFrame(
            attempt: Int,
            owner: CustomerListWebViewClient,
            revealed: Boolean,
            revealedRef: Ref.BooleanRef,
            view: WebView,
            frameTimestamp: Long,
            listReadyState: MutableState<Boolean>,
            expectedUrl: String,
            sessionState: MutableState<Boolean>,
            formReadyState: MutableState<Boolean>,
            loadingState: MutableState<Boolean>,
            stateFlow: State<Boolean>,
            draftState: MutableState<Boolean>,
            listUrl: String,
            reuseState: MutableState<String?>,
            notifiedState: MutableState<Boolean>,
            submitState: MutableState<Int>,
            timestamps: LongArray,
            retryCount: Ref.IntRef,
            webReadyState: MutableState<Boolean>,
            pendingCallback: AtomicReference<RecoveryEscalationCallback?>,
            errorState: MutableState<String?>,
            backToListState: MutableState<Boolean>,
            hintState: MutableState<String?>,
            saveState: MutableState<Boolean>,
            tabState: MutableState<Int>
        ) {
            revealCustomerListIfStillCurrent(
                attempt,
                owner,
                revealed,
                revealedRef,
                view,
                frameTimestamp,
                listReadyState,
                expectedUrl,
                sessionState,
                formReadyState,
                loadingState,
                stateFlow,
                draftState,
                listUrl,
                reuseState,
                notifiedState,
                submitState,
                timestamps,
                retryCount,
                webReadyState,
                pendingCallback,
                errorState,
                backToListState,
                hintState,
                saveState,
                tabState
            )
        }

        /**
         * Retries with attempt + 1 and everything else unchanged, e.g. attempt 2 calls
         * waitForCustomerListReady with 3 and the same attemptLimit.
         */
        private fun retryWaitForCustomerListReady(
            attempt: Int,
            attemptLimit: Int,
            view: WebView,
            listReadyState: MutableState<Boolean>,
            frameTimestamp: Long,
            sessionState: MutableState<Boolean>,
            revealed: Boolean,
            expectedUrl: String,
            formReadyState: MutableState<Boolean>,
            loadingState: MutableState<Boolean>,
            owner: CustomerListWebViewClient,
            revealedRef: Ref.BooleanRef,
            draftState: MutableState<Boolean>,
            stateFlow: State<Boolean>,
            saveState: MutableState<Boolean>,
            listUrl: String,
            notifiedState: MutableState<Boolean>,
            submitState: MutableState<Int>,
            timestamps: LongArray,
            retryCount: Ref.IntRef,
            webReadyState: MutableState<Boolean>,
            pendingCallback: AtomicReference<RecoveryEscalationCallback?>,
            reuseState: MutableState<String?>,
            errorState: MutableState<String?>,
            backToListState: MutableState<Boolean>,
            hintState: MutableState<String?>,
            tabState: MutableState<Int>
        ) {
            waitForCustomerListReady(
                attemptLimit,
                view,
                listReadyState,
                frameTimestamp,
                sessionState,
                revealed,
                expectedUrl,
                formReadyState,
                loadingState,
                owner,
                revealedRef,
                draftState,
                stateFlow,
                saveState,
                listUrl,
                notifiedState,
                submitState,
                timestamps,
                retryCount,
                webReadyState,
                pendingCallback,
                reuseState,
                errorState,
                backToListState,
                hintState,
                tabState,
                attempt + 1
            )
        }
    }
}
