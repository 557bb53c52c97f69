/*
 * Turns each emitted notification route into a BusinessTarget written to shared Compose state.
 * Checks run in order and the first match wins: routes for another user are dropped, then
 * support-conversation routes, then order requests, then everything else. Each branch that handles
 * a non-null route calls MyShopNotificationRouteStore.clear().
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.notifications.MyShopNotificationRoute
import com.dallevio.app.notifications.MyShopNotificationRouteStore
import kotlinx.coroutines.flow.FlowCollector

internal class BusinessRouteCollector(
    private val session: AuthSession,
    private val target: MutableState<BusinessTarget>,
) : FlowCollector<MyShopNotificationRoute?> {
    override suspend fun emit(route: MyShopNotificationRoute?) {
        // A null emission changes nothing and does not touch the store.
        val resolved = route ?: return
        val routedRecipient = resolved.recipientUserId?.trim().orEmpty()
        // Routes addressed to a different user are discarded.
        if (routedRecipient.isNotBlank() && routedRecipient != session.user.userId) {
            MyShopNotificationRouteStore.clear()
            return
        }
        val routedShopId = resolved.shopId?.trim().orEmpty()
        // A missing order id becomes 0, which the order-request check below rejects.
        val routedOrderId = resolved.orderId ?: 0
        if (
            resolved.type.equals("support_message", ignoreCase = true) &&
            resolved.resourceType.equals("support_conversation", ignoreCase = true)
        ) {
            // Missing or non-numeric ids give 0. For example, " 12a" trims to "12a", fails to
            // parse and leads to the shop's notifications list.
            val conversationId = resolved.resourceId?.trim()?.toIntOrNull() ?: 0
            if (conversationId > 0) {
                target.value = BusinessTarget.SupportConversation(
                    conversationId = conversationId,
                    shopId = routedShopId.takeIf { it.isNotBlank() },
                )
            } else {
                target.value = BusinessTarget.Notifications(shopId = routedShopId.takeIf { it.isNotBlank() })
            }
            MyShopNotificationRouteStore.clear()
            return
        }
        // The resource type may be blank or "order", and both a shop id and a positive order id
        // are required.
        if (
            resolved.type.equals("order_request", ignoreCase = true) &&
            (resolved.resourceType.isNullOrBlank() || resolved.resourceType.equals("order", ignoreCase = true)) &&
            routedShopId.isNotBlank() &&
            routedOrderId > 0
        ) {
            target.value = BusinessTarget.OrderDetail(
                shopId = routedShopId,
                orderId = routedOrderId,
                reportType = "pending",
            )
            MyShopNotificationRouteStore.clear()
            return
        }
        // Any unmatched route opens notifications with no shop filter. This includes an order
        // request lacking a shop or order id.
        target.value = BusinessTarget.Notifications(shopId = null)
        MyShopNotificationRouteStore.clear()
    }
}
