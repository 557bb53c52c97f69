/*
 * Lists every customer target as a sealed interface: objects for cases without data, and data
 * classes for cases that carry a shop, conversation or web path, so any `when` over it must cover
 * all cases.
 */
package com.dallevio.app.ui.customer

sealed interface CustomerTarget {
    data object Dashboard : CustomerTarget
    data object Shops : CustomerTarget
    data object Notifications : CustomerTarget
    data object Due : CustomerTarget
    data object More : CustomerTarget
    data object Help : CustomerTarget
    data object HowToUse : CustomerTarget
    data object QrScanner : CustomerTarget
    data object Affiliate : CustomerTarget
    data object Referral : CustomerTarget
    /**
     * shopId defaults to null, so Support() is valid, and two Support values are equal only when
     * their shopId matches.
     */
    data class Support(val shopId: String? = null) : CustomerTarget
    data class SupportConversation(val conversationId: Int, val shopId: String? = null) : CustomerTarget
    data object Tools : CustomerTarget
    data object Withdrawal : CustomerTarget
    data object WithdrawalHistory : CustomerTarget
    data object AffiliateShops : CustomerTarget
    data object AffiliateHistory : CustomerTarget
    data object OrderRequest : CustomerTarget
    data class Transactions(val shopId: String) : CustomerTarget
    data class Purchases(val shopId: String) : CustomerTarget
    data class ShopStatus(val shopId: String) : CustomerTarget
    data class ShopDetail(val shopId: String) : CustomerTarget
    data class ShopEdit(val shopId: String) : CustomerTarget
    /**
     * All three strings are required; equal path, title and navKey give equal values.
     */
    data class Web(val path: String, val title: String, val navKey: String) : CustomerTarget
}
