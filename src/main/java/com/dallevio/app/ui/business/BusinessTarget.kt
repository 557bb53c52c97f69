/*
 * Names every destination in the business section as a sealed set of values, each carrying the
 * arguments its screen needs. Because every variant is a data object or data class, targets built
 * with the same arguments compare equal. Some variants hold another target in returnTarget, so one
 * target can nest the place to go back to. Being sealed, a when over it can be exhaustive within
 * its module.
 */
package com.dallevio.app.ui.business

internal sealed interface BusinessTarget {
    data object Shops : BusinessTarget
    data object Dashboard : BusinessTarget
    data object SalesEntry : BusinessTarget
    /**
     * reportType defaults to "pending" here and in OrderDetail and OrderEdit, so a caller that
     * omits it gets that value in all three.
     */
    data class Orders(val shopId: String, val reportType: String = "pending") : BusinessTarget
    data class OrderDetail(val shopId: String, val orderId: Int, val reportType: String = "pending") : BusinessTarget
    data class OrderEdit(val shopId: String, val orderId: Int, val reportType: String = "pending") : BusinessTarget
    /**
     * Both flags default to false and are independent; nothing here stops both being true at once.
     */
    data class Customers(val shopId: String, val restoreScroll: Boolean = false, val startAtTop: Boolean = false) : BusinessTarget
    data class CustomerDetail(val shopId: String, val customerId: String) : BusinessTarget
    data class CustomerHistory(val shopId: String, val customerId: String, val historyType: String) : BusinessTarget
    data class CustomerCreate(
        val shopId: String,
        val returnMode: String = "customers",
    ) : BusinessTarget
    data class CustomerEditMobile(val shopId: String, val customerId: String) : BusinessTarget
    data class CustomerEditDisplay(val shopId: String, val customerId: String) : BusinessTarget
    /**
     * returnTarget is itself a BusinessTarget, so equality and hashing include the whole nested
     * chain of targets.
     */
    data class ReceiveDue(
        val shopId: String,
        val customerId: String? = null,
        val returnTarget: BusinessTarget? = null,
    ) : BusinessTarget
    data class CustomerConnect(val shopId: String) : BusinessTarget
    /**
     * Every argument is optional, so More() alone is valid and has a null shopId.
     */
    data class More(
        val shopId: String? = null,
        val readOnlyShop: Boolean = false,
        val accountMenu: Boolean = false,
    ) : BusinessTarget
    data class Tools(
        val shopId: String,
        val customerQrOnly: Boolean = false,
        val returnTarget: BusinessTarget? = null,
    ) : BusinessTarget
    data class Notifications(val shopId: String? = null) : BusinessTarget
    data object Support : BusinessTarget
    data class SupportConversation(val conversationId: Int, val shopId: String? = null) : BusinessTarget
    /**
     * restoreScrollY has no default scroll value; null means no position is carried.
     */
    data class Help(
        val shopId: String? = null,
        val restoreScrollY: Int? = null,
        val freshOpen: Boolean = false,
    ) : BusinessTarget
    data class HowToUse(val shopId: String? = null) : BusinessTarget
    data class Profile(val shopId: String? = null) : BusinessTarget
    data class Subscription(val shopId: String) : BusinessTarget
    data class ShopLiveChat(val shopId: String) : BusinessTarget
    data class ShopSupport(val shopId: String) : BusinessTarget
    data class ShopDashboard(val shopId: String) : BusinessTarget
    data object ShopCreate : BusinessTarget
    data class ShopSales(
        val shopId: String,
        val walkIn: Boolean = false,
        val customerId: String? = null,
        val returnTarget: BusinessTarget? = null,
    ) : BusinessTarget
    data class Corrections(val shopId: String, val customerId: String) : BusinessTarget
    data class PaymentCorrection(
        val shopId: String,
        val paymentId: Int,
        val customerId: String,
    ) : BusinessTarget
    /**
     * path is nullable but has no default, so callers must pass null explicitly.
     */
    data class Reports(val shopId: String, val path: String?, val title: String) : BusinessTarget
}
