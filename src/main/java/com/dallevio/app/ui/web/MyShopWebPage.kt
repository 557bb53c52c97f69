/*
 * Wraps AuthenticatedMyShopWebView so that it fills the available space, passing the session, URL
 * parts, callbacks and display options through unchanged.
 */
package com.dallevio.app.ui.web

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.ui.business.BusinessHybridOfflineSubmitBridge

/**
 * Shows the authenticated hosted web view filling the available space.
 */
@Composable
fun MyShopWebPage(
    session: AuthSession,
    baseUrl: String,
    path: String,
    onSessionExpired: () -> Unit,
    onNativeDashboardRequested: ((String) -> Boolean)? = null,
    customerListResetRequest: Int = 0,
    startAtTop: Boolean = false,
    languageBangla: Boolean = false,
    modifier: Modifier = Modifier,
    offlineTransactionBridge: BusinessHybridOfflineSubmitBridge? = null,
) {
    // Only the modifier is altered: fillMaxSize is appended to the caller's chain rather than
    // replacing it, so modifiers the caller set still take effect. Defaults such as a null offline
    // bridge or a reset request of 0 are forwarded as they are.
    AuthenticatedMyShopWebView(
        session = session,
        baseUrl = baseUrl,
        path = path,
        onSessionExpired = onSessionExpired,
        onNativeDashboardRequested = onNativeDashboardRequested,
        customerListResetRequest = customerListResetRequest,
        startAtTop = startAtTop,
        languageBangla = languageBangla,
        modifier = modifier.fillMaxSize(),
        offlineTransactionBridge = offlineTransactionBridge,
    )
}
