/*
 * Gives each screen destination a fixed route string. The sealed hierarchy makes every destination
 * one of these singleton objects, so a `when` over AppRoute can be exhaustive.
 */
package com.dallevio.app.core.navigation

/**
 * Each object passes its own distinct lowercase string, and none contains an argument placeholder.
 */
sealed class AppRoute(val route: String) {
    data object Splash : AppRoute("splash")
    data object Login : AppRoute("login")
    data object Otp : AppRoute("otp")
    data object Help : AppRoute("help")
    data object Profile : AppRoute("profile")
    data object Subscription : AppRoute("subscription")
    data object BusinessHome : AppRoute("business_home")
    data object ShopDashboard : AppRoute("shop_dashboard")
    data object NewSale : AppRoute("new_sale")
    data object Customers : AppRoute("customers")
    data object CustomerDetails : AppRoute("customer_details")
    data object ReceiveDue : AppRoute("receive_due")
    data object Orders : AppRoute("orders")
    data object Reports : AppRoute("reports")
    data object Notifications : AppRoute("notifications")
    data object ShopSelector : AppRoute("shop_selector")
}
