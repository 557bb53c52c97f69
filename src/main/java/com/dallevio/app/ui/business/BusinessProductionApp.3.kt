package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import java.util.Locale

// Handles a navigation request from the embedded web content: either an "__ANDROID_...__" command
// or a plain app route. Returns true when the request was consumed.
internal fun handleBusinessDeepLink(
    activeShopId: String?,
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget>,
    shellState: MutableState<BusinessTarget>,
    returnState: MutableState<BusinessTarget>,
    showQrScanner: MutableState<Boolean>,
    path: String,
): Boolean =
    if (path == "__ANDROID_BACK__") {
        goBack(state, originState, shellState, returnState)
        true
    } else if (path.startsWith("__ANDROID_HELP_TOOLS__:")) {
        // With limit = 2, any further colons stay in the second part, so "s1:2:x" fails the
        // integer parse and the command is refused.
        val parts = path.removePrefix("__ANDROID_HELP_TOOLS__:").trim().split(":", limit = 2)
        val shopId = parts.getOrNull(0)?.trim().orEmpty()
        val restoreScrollY = parts.getOrNull(1)?.trim()?.toIntOrNull()?.coerceAtLeast(0)
        val originalHelp = state.value as? BusinessTarget.Help
        // Accepted only while the Help screen for the same shop is showing and the scroll Y
        // parses. A negative Y is clamped to 0, so "__ANDROID_HELP_TOOLS__:s1:-3" opens Tools
        // for "s1" with a return to Help at the top.
        if (shopId.isNotBlank() && restoreScrollY != null && originalHelp?.shopId?.trim() == shopId) {
            state.value = BusinessTarget.Tools(
                shopId,
                customerQrOnly = false,
                returnTarget = BusinessTarget.Help(shopId = shopId, restoreScrollY = restoreScrollY)
            )
            true
        } else {
            false
        }
    } else if (path.startsWith("__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:")) {
        val parts = path.removePrefix("__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:").trim().split(":", limit = 2)
        val rawOriginTab = parts.getOrNull(0)?.trim()?.lowercase(Locale.ROOT)
        val rawShopId = parts.getOrNull(1)?.trim()
        val currentTarget = state.value as? BusinessTarget.CustomerCreate
        // A "customers" or "dashboard" return mode on the current create screen overrides the tab
        // named in the path. Any other mode falls back to the path's tab.
        val returnPreference = currentTarget?.returnMode?.trim()?.lowercase(Locale.ROOT).takeIf { it == "customers" || it == "dashboard" }
        val originTab = returnPreference ?: rawOriginTab
        // The open create screen's shop id wins over the one in the path. The path value is used
        // only when that id is missing or blank.
        val shopId = currentTarget?.shopId?.trim()?.takeIf { it.isNotBlank() } ?: rawShopId
        // && binds tighter than ||, so this rejects a blank shop or any tab other than the two
        // known ones.
        if (shopId.isNullOrBlank() || originTab != "customers" && originTab != "dashboard") {
            false
        } else {
            val originTarget = if (originTab == "dashboard") {
                BusinessTarget.ShopDashboard(shopId)
            } else {
                BusinessTarget.Customers(shopId)
            }
            state.value = originTarget
            true
        }
    } else if (path.startsWith("__ANDROID_CUSTOMER_CREATE_BACK_TO_LIST__:")) {
        val shopId = path.removePrefix("__ANDROID_CUSTOMER_CREATE_BACK_TO_LIST__:").trim()
        val currentTarget = state.value as? BusinessTarget.CustomerCreate
        // While a create screen is open, the shop id in the path is ignored and the screen's own
        // shop and return mode decide the list.
        if (currentTarget != null) {
            val listTarget = if (currentTarget.returnMode.trim().lowercase(Locale.ROOT) == "dashboard") {
                BusinessTarget.ShopDashboard(currentTarget.shopId)
            } else {
                BusinessTarget.Customers(currentTarget.shopId)
            }
            state.value = listTarget
            true
        } else if (shopId.isBlank()) {
            false
        } else {
            state.value = BusinessTarget.Customers(shopId)
            true
        }
    } else if (path.startsWith("__ANDROID_CUSTOMER_QR_SCAN__:")) {
        val shopId = path.removePrefix("__ANDROID_CUSTOMER_QR_SCAN__:").trim()
        val currentTarget = state.value
        if (shopId.isBlank()) {
            false
        } else if (currentTarget is BusinessTarget.Customers && currentTarget.shopId == shopId) {
            showQrScanner.value = true
            true
        } else {
            state.value = BusinessTarget.Tools(shopId, customerQrOnly = true, returnTarget = BusinessTarget.Customers(shopId))
            true
        }
    } else if (path.startsWith("__ANDROID_CUSTOMER_CREATE__:")) {
        val shopId = path.removePrefix("__ANDROID_CUSTOMER_CREATE__:").trim()
        if (shopId.isBlank()) {
            false
        } else {
            state.value = BusinessTarget.CustomerCreate(shopId)
            true
        }
    } else if (path.startsWith("__ANDROID_SUPPORT_CONVERSATION__:")) {
        // The id is not trimmed, so " 5" fails to parse. Zero and negative ids are refused.
        val conversationId = path.removePrefix("__ANDROID_SUPPORT_CONVERSATION__:").toIntOrNull()
        if (conversationId != null && conversationId > 0) {
            state.value = BusinessTarget.SupportConversation(conversationId, activeShopId)
            true
        } else {
            false
        }
    } else if (path.startsWith("__ANDROID_TRANSACTION_OPEN__:")) {
        // No limit is given, so segments after the third are ignored. The kind is not trimmed, so
        // " sales" is refused.
        val parts = path.removePrefix("__ANDROID_TRANSACTION_OPEN__:").split(":")
        val kind = parts.getOrNull(0).orEmpty()
        val transactionId = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        val currentTarget = state.value
        val direction = parts.getOrNull(2)?.trim().orEmpty()
        if (kind !in listOf("sales", "payments")) {
            false
        } else {
            // An id from the path wins. Without one, the customer of an open detail screen is
            // used, and from the list the id stays null.
            val customerId = transactionId
                ?: if (currentTarget is BusinessTarget.CustomerDetail) {
                    currentTarget.customerId
                } else {
                    null
                }
            val customerListToken = when (currentTarget) {
                is BusinessTarget.Customers -> currentTarget.shopId
                else -> null
            }
            val shouldReceivePayment = kind == "payments"
            // This is non-null only when the current screen is a customer list or a customer
            // detail. That is why the error() branches below are never reached after the check at
            // 132.
            val returnTarget = when {
                // From the list, "sales:c7:customer_detail" returns to customer c7's detail
                // instead of the list.
                customerListToken != null && direction == "customer_detail" && !transactionId.isNullOrBlank() -> BusinessTarget.CustomerDetail(
                    shopId = customerListToken,
                    customerId = transactionId
                )
                customerListToken != null -> BusinessTarget.Customers(customerListToken)
                currentTarget is BusinessTarget.CustomerDetail -> BusinessTarget.CustomerDetail(
                    shopId = currentTarget.shopId,
                    customerId = currentTarget.customerId
                )
                else -> null
            }
            if (returnTarget == null) {
                false
            } else {
                val openTarget = if (shouldReceivePayment) {
                    BusinessTarget.ReceiveDue(
                        shopId = when (currentTarget) {
                            is BusinessTarget.Customers -> currentTarget.shopId
                            is BusinessTarget.CustomerDetail -> currentTarget.shopId
                            else -> error("Unexpected transaction origin")
                        },
                        customerId = customerId,
                        returnTarget = returnTarget
                    )
                } else {
                    BusinessTarget.ShopSales(
                        shopId = when (currentTarget) {
                            is BusinessTarget.Customers -> currentTarget.shopId
                            is BusinessTarget.CustomerDetail -> currentTarget.shopId
                            else -> error("Unexpected transaction origin")
                        },
                        isRegisterLocked = false,
                        customerId = customerId,
                        returnTarget = returnTarget
                    )
                }
                state.value = openTarget
                true
            }
        }
    } else if (path == "/dashboard") {
        state.value = BusinessTarget.Dashboard
        true
    } else if (path.startsWith("/shops/")) {
        // Surrounding slashes are stripped, so "/shops/abc/" gives "abc". Deeper paths such as
        // "/shops/abc/sales" are refused, and "create" is excluded as a shop id.
        val shopId = path.removePrefix("/shops/").trim('/')
        if (shopId.isNotBlank() && shopId != "create" && "/" !in shopId) {
            state.value = BusinessTarget.ShopDashboard(shopId)
            true
        } else {
            false
        }
    } else {
        false
    }

internal fun dismissQrScanner(showQrScanner: MutableState<Boolean>) {
    showQrScanner.value = false
}

internal fun closeQrScanner(showQrScanner: MutableState<Boolean>) {
    showQrScanner.value = false
}

internal fun onBusinessBack(
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget>,
    shellState: MutableState<BusinessTarget>,
    returnState: MutableState<BusinessTarget>,
) {
    goBack(state, originState, shellState, returnState)
}

// Leaves a sales or receive-due screen: its own return target first, then the customer, then the shop.
internal fun returnFromHybridTarget(state: MutableState<BusinessTarget>, customerId: String?) {
    val target = state.value
    if (target is BusinessTarget.ShopSales || target is BusinessTarget.ReceiveDue) {
        // The fallback order is the screen's stored return target, then the given customer's
        // detail, then the shop dashboard.
        val returnTarget: BusinessTarget = when (target) {
            is BusinessTarget.ShopSales -> target.returnTarget
            is BusinessTarget.ReceiveDue -> target.returnTarget
            else -> null
        } ?: if (!customerId.isNullOrBlank()) {
            BusinessTarget.CustomerDetail(
                shopId = when (target) {
                    is BusinessTarget.ShopSales -> target.shopId
                    is BusinessTarget.ReceiveDue -> target.shopId
                    else -> error("Unexpected hybrid target")
                },
                customerId = customerId
            )
        } else when (target) {
            is BusinessTarget.ShopSales -> BusinessTarget.ShopDashboard(target.shopId)
            is BusinessTarget.ReceiveDue -> BusinessTarget.ShopDashboard(target.shopId)
            else -> BusinessTarget.Dashboard
        }
        state.value = returnTarget
    }
}

// Intentionally does nothing.
internal fun onNoAction() = Unit

internal fun openShops(state: MutableState<BusinessTarget>) {
    state.value = BusinessTarget.Shops
}

internal fun openNotifications(
    shopId: String?,
    originState: MutableState<BusinessTarget>,
    state: MutableState<BusinessTarget>,
) {
    // The origin is recorded as Dashboard before the screen switches.
    originState.value = BusinessTarget.Dashboard
    state.value = BusinessTarget.Notifications(shopId)
}

internal fun openHelp(
    shopId: String?,
    originState: MutableState<BusinessTarget>,
    helpOpenedState: MutableState<Boolean>,
    state: MutableState<BusinessTarget>,
) {
    originState.value = BusinessTarget.Dashboard
    // The flag is set before the target changes.
    helpOpenedState.value = true
    state.value = BusinessTarget.Help(shopId, null, true)
}

internal fun openProfile(
    shopId: String?,
    originState: MutableState<BusinessTarget>,
    state: MutableState<BusinessTarget>,
) {
    originState.value = BusinessTarget.Dashboard
    state.value = BusinessTarget.Profile(shopId)
}

internal fun openShopCreateFromDashboard(
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget>,
) {
    openShopCreate(state, originState, BusinessTarget.Dashboard)
}

internal fun openShopChooser(showShopChooser: MutableState<Boolean>) {
    showShopChooser.value = true
}

internal fun openDashboard(state: MutableState<BusinessTarget>) {
    state.value = BusinessTarget.Dashboard
}

internal fun openShopDashboard(state: MutableState<BusinessTarget>, shopId: String) {
    state.value = BusinessTarget.ShopDashboard(shopId)
}

internal fun openCustomers(state: MutableState<BusinessTarget>, shopId: String) {
    state.value = BusinessTarget.Customers(shopId)
}

internal fun openShopCreateFromShops(
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget>,
) {
    openShopCreate(state, originState, BusinessTarget.Shops)
}

internal fun openShopSales(state: MutableState<BusinessTarget>, shopId: String) {
    state.value = BusinessTarget.ShopSales(shopId)
}

internal fun backToDashboard(state: MutableState<BusinessTarget>) {
    state.value = BusinessTarget.Dashboard
}

internal fun openSupportConversation(state: MutableState<BusinessTarget>, conversationId: Int) {
    state.value = BusinessTarget.SupportConversation(conversationId)
}

internal fun onSupportBack(
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget>,
    shellState: MutableState<BusinessTarget>,
    returnState: MutableState<BusinessTarget>,
) {
    goBack(state, originState, shellState, returnState)
}

internal fun openShopSupportConversation(
    target: BusinessTarget,
    state: MutableState<BusinessTarget>,
    conversationId: Int,
) {
    // Precondition: target must be ShopSupport. Any other type throws ClassCastException.
    state.value = BusinessTarget.SupportConversation(conversationId, (target as BusinessTarget.ShopSupport).shopId)
}

internal fun openShopMore(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    // Precondition: target must be ShopSupport. Any other type throws ClassCastException.
    state.value = BusinessTarget.More((target as BusinessTarget.ShopSupport).shopId)
}
