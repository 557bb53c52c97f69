/*
 * Keeps at most one pending notification route, built from an Intent's string extras and published
 * as a read-only StateFlow; accept overwrites it and clear resets it to null.
 */
package com.dallevio.app.notifications

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MyShopNotificationRouteStore {

    private val _pending: MutableStateFlow<MyShopNotificationRoute?> = MutableStateFlow(null)
    val pending: StateFlow<MyShopNotificationRoute?> = _pending.asStateFlow()

    fun accept(intent: Intent?) {
        if (intent == null) return
        val type = intent.getStringExtra("type")?.trim().orEmpty()
        // A missing or blank type leaves any existing pending route untouched.
        if (type.isBlank()) return

        _pending.value = MyShopNotificationRoute(
            type = type,
            event = intent.getStringExtra("event")?.trim(),
            recipientUserId = intent.getStringExtra("recipient_user_id")?.trim(),
            resourceType = intent.getStringExtra("resource_type")?.trim(),
            resourceId = intent.getStringExtra("resource_id")?.trim(),
            orderId = intent.getStringExtra("order_id")?.trim()?.toIntOrNull(),
            orderReference = intent.getStringExtra("order_reference")?.trim(),
            shopId = intent.getStringExtra("shop_id")?.trim(),
            customerId = intent.getStringExtra("customer_id")?.trim()
        )
    }

    fun clear() {
        // Collectors then see null until the next accepted intent.
        _pending.value = null
    }
}
