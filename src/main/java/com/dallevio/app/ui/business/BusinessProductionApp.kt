package com.dallevio.app.ui.business

// Helpers that build web paths for business screens, from a shop id, report type or screen target.

private fun businessOrderWebPath(shopId: String, reportType: String): String {
    // Matching ignores case, and both spellings of cancelled are accepted. Any unknown report type
    // falls back to the pending list.
    return when (reportType.lowercase()) {
        "hub" -> "/shops/$shopId/order-requests"
        "fulfillment" -> "/shops/$shopId/order-requests/fulfillment"
        "cancelled", "canceled" -> "/shops/$shopId/order-requests/cancelled"
        else -> "/shops/$shopId/order-requests/pending"
    }
}

private fun businessOrderDetailWebPath(shopId: String, orderId: Int, reportType: String): String {
    // Any report type other than fulfillment or cancelled opens the order's edit page.
    return when (reportType.lowercase()) {
        "fulfillment" -> "/shops/$shopId/order-requests/$orderId/fulfillment"
        "cancelled", "canceled" -> "/shops/$shopId/order-requests/cancelled"
        else -> "/shops/$shopId/order-requests/$orderId/edit"
    }
}

/**
 * Matching is exact, including this shopId, so a path for another shop, with a trailing slash or
 * null returns null.
 */
private fun businessReportWebPath(shopId: String, path: String?): String? = when (path) {
    "/api/v1/business/shops/$shopId/reports/today-sales" -> "/shops/$shopId/reports/sales/today"
    "/api/v1/business/shops/$shopId/reports/today-received" -> "/shops/$shopId/reports/received/today"
    "/api/v1/business/shops/$shopId/reports/sales" -> "/shops/$shopId/reports/sales"
    "/api/v1/business/shops/$shopId/reports/received" -> "/shops/$shopId/reports/received"
    "/api/v1/business/shops/$shopId/reports/due" -> "/shops/$shopId/reports/due"
    else -> null
}

/**
 * A null result means the target has no web path.
 */
private fun businessWebPath(target: BusinessTarget): String? = when (target) {
    BusinessTarget.Dashboard,
    BusinessTarget.Shops,
    BusinessTarget.SalesEntry -> null
    BusinessTarget.Support -> "/help/chat"
    is BusinessTarget.ShopSupport -> "/help/chat?shop_id=${target.shopId}"
    is BusinessTarget.ShopLiveChat -> "/help/chat/create?shop_id=${target.shopId}"
    is BusinessTarget.More,
    is BusinessTarget.ShopDashboard,
    is BusinessTarget.ShopSales -> null
    is BusinessTarget.ReceiveDue -> null
    is BusinessTarget.Customers -> "/shops/${target.shopId}/customers"
    is BusinessTarget.CustomerDetail -> "/shops/${target.shopId}/customers/${target.customerId}"
    is BusinessTarget.CustomerEditDisplay -> "/shops/${target.shopId}/customers/${target.customerId}/edit-display"
    is BusinessTarget.CustomerEditMobile -> "/shops/${target.shopId}/customers/${target.customerId}/manual-mobile/edit"
    is BusinessTarget.CustomerHistory -> "/shops/${target.shopId}/customers/${target.customerId}?view=${target.historyType}"
    is BusinessTarget.CustomerCreate -> "/shops/${target.shopId}/customers/create?_android_customer_return=${target.returnMode}"
    is BusinessTarget.CustomerConnect -> null
    is BusinessTarget.Tools -> null
    is BusinessTarget.Orders -> businessOrderWebPath(target.shopId, target.reportType)
    is BusinessTarget.OrderDetail -> if (
        target.reportType.equals("cancelled", ignoreCase = true) ||
        target.reportType.equals("canceled", ignoreCase = true)
    ) null else businessOrderDetailWebPath(target.shopId, target.orderId, target.reportType)
    is BusinessTarget.OrderEdit -> "/shops/${target.shopId}/order-requests/${target.orderId}/edit"
    is BusinessTarget.Reports -> businessReportWebPath(target.shopId, target.path)
    is BusinessTarget.Subscription -> "/shops/${target.shopId}/subscription/renew"
    is BusinessTarget.Corrections -> "/shops/${target.shopId}/customers/${target.customerId}/correction"
    is BusinessTarget.PaymentCorrection -> "/shops/${target.shopId}/payment-corrections/${target.paymentId}/create"
    is BusinessTarget.Notifications -> null
    is BusinessTarget.Help -> target.shopId?.let { shopId ->
        val safeScroll = target.restoreScrollY?.coerceAtLeast(0)
        // Scroll restore wins over freshOpen, so both flags are never sent together. A negative
        // restoreScrollY is clamped first, so -40 gives "&_android_help_restore_y=0".
        val helpUrl = "/help?shop_id=$shopId" + when {
            safeScroll != null -> "&_android_help_restore_y=$safeScroll"
            target.freshOpen -> "&_android_help_fresh=1"
            else -> ""
        }
        // Without a shopId the result is plain "/help", and the scroll and fresh flags are
        // dropped.
        helpUrl
    } ?: "/help"
    is BusinessTarget.HowToUse,
    is BusinessTarget.Profile,
    is BusinessTarget.SupportConversation,
    BusinessTarget.ShopCreate -> null
}
