package com.dallevio.app

/**
 * Null means the screen has no web path. Because this when has no else branch, a new Screen
 * subtype fails to compile until it is mapped here. Some screens share a path: both notification
 * screens map to /notifications.
 */
private fun customerWebPath(screen: Screen): String? = when (screen) {
    Screen.Home -> null
    is Screen.BusinessDashboard -> null
    is Screen.BusinessShops -> "/shops"
    is Screen.BusinessShop -> "/shops/${screen.shopId}"
    is Screen.BusinessCustomers -> "/shops/${screen.shopId}/customers"
    is Screen.BusinessReports -> null
    Screen.BusinessNotifications -> "/notifications"
    Screen.BusinessHelp -> "/help"
    Screen.BusinessProfile -> "/profile"
    is Screen.BusinessUnavailable -> null
    Screen.CustomerDashboard -> null
    Screen.CustomerShops -> "/customer/shops"
    is Screen.CustomerShop -> "/customer/shops/${screen.shopId}"
    is Screen.CustomerPurchases -> "/customer/shops/${screen.shopId}/purchases"
    is Screen.CustomerTransactions -> "/customer/shops/${screen.shopId}/transactions"
    Screen.CustomerNotifications -> "/notifications"
    Screen.CustomerOrderRequest -> "/customer/order-request"
    Screen.CustomerQr -> "/customer/qr"
    Screen.CustomerDue -> "/customer/due"
    Screen.CustomerReferralProgram -> "/customer/referral-program"
    Screen.CustomerAffiliate -> "/customer/affiliate"
    Screen.CustomerAffiliateShops -> "/customer/affiliate/shops"
    Screen.CustomerAffiliateHistory -> "/customer/affiliate/commission-history"
    Screen.CustomerWithdrawal -> "/customer/commission/withdraw"
    Screen.CustomerWithdrawalHistory -> "/customer/commission/withdraw/history"
    Screen.CustomerProfileEdit -> "/profile"
    is Screen.CustomerShopEdit -> "/customer/shops/${screen.shopId}/edit"
    is Screen.CustomerShopStatus -> "/customer/shops"
    is Screen.CustomerHelp -> "/help"
    is Screen.CustomerProfile -> "/profile"
}

/**
 * Returns the first non-null shopId, checking featured shops, then campaigns, then products, then
 * offers. Returns null for a null dashboard or when no entry has a shopId.
 */
private fun firstShopId(dashboard: ShopsDashboardDto?): String? {
    dashboard ?: return null

    return (dashboard.featuredShops + dashboard.campaigns)
        .firstNotNullOfOrNull { it.shopId }
        ?: dashboard.products.firstNotNullOfOrNull { it.shopId }
        ?: dashboard.offers.firstNotNullOfOrNull { it.shopId }
}
