/*
 * Carries a notification type plus optional event, recipient, resource, order, shop and customer
 * identifiers.
 */
package com.dallevio.app.notifications

data class MyShopNotificationRoute(
    val type: String,
    val event: String?,
    val recipientUserId: String?,
    val resourceType: String?,
    val resourceId: String?,
    val orderId: Int?,
    val orderReference: String?,
    val shopId: String?,
    val customerId: String?,
)
