package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

// selectNav picks the next BusinessTarget from a nav key and the shop context.
// Members used here but declared elsewhere:
// private fun readTarget(state: MutableState<BusinessTarget>): BusinessTarget
// private fun readPending(state: MutableState<BusinessTarget?>): BusinessTarget?
// private fun openShopCreate(state: MutableState<BusinessTarget>, state1: MutableState<BusinessTarget>, target: BusinessTarget)
// fun writeTarget(state: MutableState<BusinessTarget>, target: BusinessTarget)
// private fun writePending(state: MutableState<BusinessTarget?>, target: BusinessTarget?)
internal fun selectNav(
    shopScoped: Boolean,
    shopId: String?,
    target: MutableState<BusinessTarget>,
    pending: MutableState<BusinessTarget?>,
    shopPickerTarget: MutableState<BusinessTarget>,
    key: String,
) {
    // The "more" and "home" keys are handled before any shop-scope check, so they work even when
    // shopScoped is true and shopId is null.
    if (key == "more") {
        if (readTarget(target) is BusinessTarget.More) {
            val more = readTarget(target) as BusinessTarget.More
            // Leaving "more" returns to the screen that was open before it, if one was remembered.
            val pendingTarget = readPending(pending)
            // Pending is cleared once used, so a later exit from "more" does not jump back to an
            // old screen.
            if (pendingTarget != null) {
                writePending(pending, null)
            }
            // Without a saved screen, exit goes to the shop dashboard of the shop More was opened
            // from, or to the general Dashboard when More has no shopId. For example, More("s1")
            // with nothing pending leads to ShopDashboard("s1").
            writeTarget(
                target,
                pendingTarget ?: more.shopId?.let { id -> BusinessTarget.ShopDashboard(id) } ?: BusinessTarget.Dashboard,
            )
        } else {
            // The current screen must be saved as pending before writeTarget, because after that
            // readTarget returns the More target. Pressing "more" again then returns to this saved
            // screen.
            writePending(pending, readTarget(target))
            // Shop screens keep their shop in More. Notifications, Help, Profile and HowToUse
            // carry a nullable shopId and fall back to a shopless More(). Any other target opens
            // More() without a shop.
            writeTarget(
                target,
                when (val current = readTarget(target)) {
                    is BusinessTarget.ShopDashboard -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.ShopSales -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.ReceiveDue -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Customers -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerDetail -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerEditDisplay -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerEditMobile -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerHistory -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerCreate -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerConnect -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Tools -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Orders -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.OrderDetail -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.OrderEdit -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Reports -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Subscription -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Corrections -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.PaymentCorrection -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.ShopSupport -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.ShopLiveChat -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Notifications -> current.shopId?.let { BusinessTarget.More(it) } ?: BusinessTarget.More()
                    is BusinessTarget.Help -> current.shopId?.let { BusinessTarget.More(it) } ?: BusinessTarget.More()
                    is BusinessTarget.Profile -> current.shopId?.let { BusinessTarget.More(it) } ?: BusinessTarget.More()
                    is BusinessTarget.HowToUse -> current.shopId?.let { BusinessTarget.More(it) } ?: BusinessTarget.More()
                    is BusinessTarget.More -> current
                    else -> BusinessTarget.More()
                },
            )
        }
        return
    }
    if (key == "home") {
        // Home goes to the dashboard of the shop the current screen belongs to, or to Dashboard
        // when the screen has no shop.
        writeTarget(
            target,
            when (val current = readTarget(target)) {
                is BusinessTarget.ShopDashboard -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.ShopSales -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.ReceiveDue -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Customers -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerDetail -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerEditDisplay -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerEditMobile -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerHistory -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerCreate -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerConnect -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Tools -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Orders -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.OrderDetail -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.OrderEdit -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Reports -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Subscription -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Corrections -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.PaymentCorrection -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.ShopSupport -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.ShopLiveChat -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.More -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                is BusinessTarget.Notifications -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                is BusinessTarget.Help -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                is BusinessTarget.Profile -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                is BusinessTarget.HowToUse -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                else -> BusinessTarget.Dashboard
            },
        )
        return
    }
    if (shopScoped) {
        // A shop-scoped call with no shopId changes nothing.
        val scopedShopId = shopId ?: return
        // Keys other than "customers", "order_request" and "tools" rewrite the current target
        // unchanged.
        writeTarget(
            target,
            when (key) {
                "customers" -> BusinessTarget.Customers(scopedShopId)
                "order_request" -> BusinessTarget.Orders(scopedShopId, "hub")
                "tools" -> BusinessTarget.Tools(scopedShopId)
                else -> readTarget(target)
            },
        )
        return
    }
    writeTarget(
        target,
        when (key) {
            "shops" -> BusinessTarget.Shops
            "sales" -> {
                // The target is read after openShopCreate, so whatever that call stored is written
                // back instead of being replaced by the earlier value.
                openShopCreate(shopPickerTarget, target, BusinessTarget.Dashboard)
                readTarget(target)
            }
            "support" -> BusinessTarget.Support
            "more" -> BusinessTarget.More()
            "home" -> BusinessTarget.Dashboard
            else -> readTarget(target)
        },
    )
}
