/*
 * Lists every destination the app can show as a closed set of values. Fixed pages are singleton
 * data objects, while pages tied to one shop or one report carry their arguments as data class
 * fields. Because the interface is sealed, a when over a Screen can be exhaustive. Data class
 * equality means two values with equal fields count as the same screen.
 */
package com.dallevio.app

sealed interface Screen {
    data object Home : Screen

    data object CustomerDashboard : Screen

    data object CustomerShops : Screen

    data object CustomerQr : Screen

    data object CustomerDue : Screen

    data object CustomerNotifications : Screen

    data object CustomerProfile : Screen

    data object CustomerProfileEdit : Screen

    data object CustomerOrderRequest : Screen

    data object CustomerAffiliate : Screen

    data object CustomerAffiliateShops : Screen

    data object CustomerWithdrawal : Screen

    data object CustomerWithdrawalHistory : Screen

    data object CustomerAffiliateHistory : Screen

    data object CustomerReferralProgram : Screen

    data object CustomerHelp : Screen

    data object BusinessDashboard : Screen

    data object BusinessShops : Screen

    data object BusinessNotifications : Screen

    data object BusinessProfile : Screen

    data object BusinessHelp : Screen

    data class BusinessShop(val shopId: String) : Screen

    data class BusinessCustomers(val shopId: String) : Screen

    /**
     * The path may be null, but a title is always required, so a report screen can be built
     * without a path.
     */
    data class BusinessReports(
        val shopId: String,
        val path: String?,
        val title: String,
    ) : Screen

    /**
     * This screen carries only display text and no shopId, so it is not tied to any shop.
     */
    data class BusinessUnavailable(
        val title: String,
        val reason: String,
    ) : Screen

    data class CustomerShop(val shopId: String) : Screen

    data class CustomerShopStatus(val shopId: String) : Screen

    data class CustomerPurchases(val shopId: String) : Screen

    data class CustomerTransactions(val shopId: String) : Screen

    data class CustomerShopEdit(val shopId: String) : Screen
}
