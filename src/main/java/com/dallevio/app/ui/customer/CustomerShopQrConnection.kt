/*
 * Adapts a session and base URL into the suspend validator type, forwarding each scanned value to
 * connectCustomerShopQrUsingWebSession.
 */
package com.dallevio.app.ui.customer

import com.dallevio.app.core.model.AuthSession

class CustomerShopQrConnection(
    private val session: AuthSession,
    private val baseUrl: String
) : suspend (String) -> CustomerQrScanResult {
    override suspend fun invoke(qrValue: String): CustomerQrScanResult =
        connectCustomerShopQrUsingWebSession(session, baseUrl, qrValue)
}
