package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dallevio.app.R
import java.util.Locale

private fun openCustomerEditMobile(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    // Each handler casts the target to the one subtype it serves and throws ClassCastException for
    // any other. Callers must pass the target that is currently shown.
    val detail = target as BusinessTarget.CustomerDetail
    setTarget(state, BusinessTarget.CustomerEditMobile(detail.shopId, detail.customerId))
}

private fun openCustomerPurchases(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.CustomerDetail
    setTarget(state, BusinessTarget.CustomerHistory(detail.shopId, detail.customerId, "purchases"))
}

private fun openCustomerTransactions(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.CustomerDetail
    setTarget(state, BusinessTarget.CustomerHistory(detail.shopId, detail.customerId, "transactions"))
}

private fun backFromCustomerDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.Customers((target as BusinessTarget.CustomerDetail).shopId))
}

private fun backFromCustomerEditDisplay(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val display = target as BusinessTarget.CustomerEditDisplay
    setTarget(state, BusinessTarget.CustomerDetail(display.shopId, display.customerId))
}

private fun backFromCustomerEditMobile(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val mobile = target as BusinessTarget.CustomerEditMobile
    setTarget(state, BusinessTarget.CustomerDetail(mobile.shopId, mobile.customerId))
}

private fun backFromCustomerHistory(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val history = target as BusinessTarget.CustomerHistory
    setTarget(state, BusinessTarget.CustomerDetail(history.shopId, history.customerId))
}

// Returns to the shop dashboard when the create screen was opened from there, otherwise to the customer list.
private fun backFromCustomerCreate(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val create = target as BusinessTarget.CustomerCreate
    // Locale.ROOT keeps the lowercasing independent of the device language, so "DASHBOARD" still
    // matches. Surrounding blanks are ignored. Any other value, including an empty one, leads to
    // the customer list.
    val returnMode = create.returnMode.trim().lowercase(Locale.ROOT)
    setTarget(
        state,
        if (returnMode == "dashboard") BusinessTarget.ShopDashboard(create.shopId)
        else BusinessTarget.Customers(create.shopId)
    )
}

private fun finishCustomerCreate(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val create = target as BusinessTarget.CustomerCreate
    // Uses the same routing as backFromCustomerCreate, so saving and cancelling land on the same
    // screen.
    val returnMode = create.returnMode.trim().lowercase(Locale.ROOT)
    setTarget(
        state,
        if (returnMode == "dashboard") BusinessTarget.ShopDashboard(create.shopId)
        else BusinessTarget.Customers(create.shopId)
    )
}

private fun backFromCustomerConnect(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.Customers((target as BusinessTarget.CustomerConnect).shopId))
}

private fun finishCustomerConnect(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.Customers((target as BusinessTarget.CustomerConnect).shopId))
}

private fun backFromTools(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val tools = target as BusinessTarget.Tools
    // Without a recorded returnTarget, this falls back to the dashboard of the shop that owns the
    // tools.
    setTarget(state, tools.returnTarget ?: BusinessTarget.ShopDashboard(tools.shopId))
}

private fun closeTools(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val tools = target as BusinessTarget.Tools
    setTarget(state, tools.returnTarget ?: BusinessTarget.ShopDashboard(tools.shopId))
}

private fun openOrderDetail(
    target: BusinessTarget,
    state: MutableState<BusinessTarget>,
    orderId: Int,
    reportType: String
) {
    setTarget(state, BusinessTarget.OrderDetail((target as BusinessTarget.Orders).shopId, orderId, reportType))
}

private fun backFromOrders(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    // Leaving the order list always resets to the "hub" report type rather than keeping the
    // current one.
    setTarget(state, BusinessTarget.Orders((target as BusinessTarget.Orders).shopId, "hub"))
}

private fun openOrderEdit(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    setTarget(state, BusinessTarget.OrderEdit(detail.shopId, detail.orderId, detail.reportType))
}

private fun backFromOrderDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    // Keeps the report type, so returning from a detail reopens the same filtered order list it
    // was opened from.
    setTarget(state, BusinessTarget.Orders(detail.shopId, detail.reportType))
}

private fun closeOrderDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    setTarget(state, BusinessTarget.Orders(detail.shopId, detail.reportType))
}

private fun finishOrderDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    setTarget(state, BusinessTarget.Orders(detail.shopId, detail.reportType))
}

private fun leaveOrderDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    setTarget(state, BusinessTarget.Orders(detail.shopId, detail.reportType))
}

private fun backFromOrderEdit(target: BusinessTarget, state: MutableState<BusinessTarget>, reportType: String) {
    // The report type comes from the caller rather than from the edit target, so the caller
    // decides which list is shown after editing.
    setTarget(state, BusinessTarget.Orders((target as BusinessTarget.OrderEdit).shopId, reportType))
}

private fun finishOrderEdit(target: BusinessTarget, state: MutableState<BusinessTarget>, reportType: String) {
    setTarget(state, BusinessTarget.Orders((target as BusinessTarget.OrderEdit).shopId, reportType))
}

// A "close" action leaves the reports for the shop dashboard; any other action opens the given report.
private fun openReport(
    target: BusinessTarget,
    state: MutableState<BusinessTarget>,
    title: String,
    path: String,
    action: String
) {
    // The match is exact and case-sensitive, so "Close" opens a report. Both branches require a
    // Reports target.
    setTarget(
        state,
        if (action == "close") BusinessTarget.ShopDashboard((target as BusinessTarget.Reports).shopId)
        else BusinessTarget.Reports((target as BusinessTarget.Reports).shopId, path, title)
    )
}

private fun closeReports(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.ShopDashboard((target as BusinessTarget.Reports).shopId))
}

private fun resetReports(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    // A null path with the "Reports" title returns to the top-level reports screen of the same
    // shop.
    setTarget(state, BusinessTarget.Reports((target as BusinessTarget.Reports).shopId, null, "Reports"))
}

private fun backFromSubscription(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.ShopDashboard((target as BusinessTarget.Subscription).shopId))
}

private fun openPaymentCorrection(target: BusinessTarget, state: MutableState<BusinessTarget>, paymentId: Int) {
    val corrections = target as BusinessTarget.Corrections
    // The customer id is carried along so the back steps return to this customer's corrections and
    // then to their detail screen.
    setTarget(state, BusinessTarget.PaymentCorrection(corrections.shopId, paymentId, corrections.customerId))
}

private fun backFromCorrections(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val corrections = target as BusinessTarget.Corrections
    setTarget(state, BusinessTarget.CustomerDetail(corrections.shopId, corrections.customerId))
}

private fun backFromPaymentCorrection(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val correction = target as BusinessTarget.PaymentCorrection
    setTarget(state, BusinessTarget.Corrections(correction.shopId, correction.customerId))
}

private fun openPaymentTransactions(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val correction = target as BusinessTarget.PaymentCorrection
    // Opens the transaction history of the customer the payment belongs to, using the same
    // "transactions" kind as openCustomerTransactions.
    setTarget(state, BusinessTarget.CustomerHistory(correction.shopId, correction.customerId, "transactions"))
}

private fun backFromSupport(
    stateA: MutableState<BusinessTarget>,
    stateB: MutableState<BusinessTarget>,
    stateC: MutableState<BusinessTarget>,
    stateD: MutableState<BusinessTarget>
) {
    goBack(stateA, stateB, stateC, stateD)
}

private fun openSupportConversation(state: MutableState<BusinessTarget>, conversationId: Int, shopId: String?) {
    setTarget(state, BusinessTarget.SupportConversation(conversationId, shopId))
}

private fun backFromShopSupport(
    stateA: MutableState<BusinessTarget>,
    stateB: MutableState<BusinessTarget>,
    stateC: MutableState<BusinessTarget>,
    stateD: MutableState<BusinessTarget>
) {
    goBack(stateA, stateB, stateC, stateD)
}

private fun backFromProfile(
    stateA: MutableState<BusinessTarget>,
    stateB: MutableState<BusinessTarget>,
    stateC: MutableState<BusinessTarget>,
    stateD: MutableState<BusinessTarget>
) {
    goBack(stateA, stateB, stateC, stateD)
}

private fun backFromInventory(
    stateA: MutableState<BusinessTarget>,
    stateB: MutableState<BusinessTarget>,
    stateC: MutableState<BusinessTarget>,
    stateD: MutableState<BusinessTarget>
) {
    goBack(stateA, stateB, stateC, stateD)
}

private fun backFromOtherTarget(
    stateA: MutableState<BusinessTarget>,
    stateB: MutableState<BusinessTarget>,
    stateC: MutableState<BusinessTarget>,
    stateD: MutableState<BusinessTarget>
) {
    goBack(stateA, stateB, stateC, stateD)
}

// Conversations opened from a shop return to that shop's support screen, others to general support.
private fun backFromSupportConversation(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val conversation = target as BusinessTarget.SupportConversation
    setTarget(
        state,
        if (conversation.shopId != null) BusinessTarget.ShopSupport(conversation.shopId)
        else BusinessTarget.Support
    )
}

private fun dismissAccountMenu(menuState: MutableState<Boolean>) {
    setMenuVisible(menuState, false)
}

private fun openProfile(
    fromShop: Boolean,
    shopId: String?,
    menuState: MutableState<Boolean>,
    targetState: MutableState<BusinessTarget>,
    previousTargetState: MutableState<BusinessTarget>
) {
    // The menu is hidden before navigating so it does not stay open over the profile screen.
    setMenuVisible(menuState, false)
    // A shop profile needs both flags. When fromShop is true but shopId is null, this falls
    // through to the general profile, which returns to Dashboard.
    if (fromShop && shopId != null) {
        // Record the previous target before replacing it. Reversing these two calls would store
        // the Profile target itself, so leaving the profile would go nowhere useful.
        setPreviousTarget(previousTargetState, currentTarget(targetState))
        setTarget(targetState, BusinessTarget.Profile(shopId))
    } else {
        setPreviousTarget(previousTargetState, BusinessTarget.Dashboard)
        setTarget(targetState, BusinessTarget.Profile(null))
    }
}

private fun closeMenuAndRun(action: () -> Unit, menuState: MutableState<Boolean>) {
    // The menu is hidden before the action runs, so it stays hidden even if the action throws or
    // opens another screen.
    setMenuVisible(menuState, false)
    action()
}

@Composable
private fun PlaceholderText(message: String) {
    Text(message)
}

@Composable
private fun BusinessAccountMenuPopup(
    languageBangla: Boolean,
    onDismiss: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit
) {
    Popup(
        alignment = Alignment.TopEnd,
        onDismissRequest = onDismiss,
        offset = with(LocalDensity.current) {
            // The dp offsets are converted with the current density. From the top-end anchor, the
            // menu sits 12dp in from the right edge and 72dp down.
            IntOffset(x = (-12).dp.roundToPx(), y = 72.dp.roundToPx())
        },
        properties = PopupProperties(focusable = true)
    ) {
        val colors = LocalBusinessPalette.current
        val popupBorder = rememberAppBorderStroke()
        Surface(
            shape = authControlShape,
            color = colors.surface,
            contentColor = colors.ink,
            border = popupBorder,
            shadowElevation = 10.dp,
            modifier = Modifier.width(236.dp)
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                BusinessAccountMenuRow(
                    icon = Icons.Outlined.Settings,
                    label = stringResource(R.string.settings, preferBangla = languageBangla),
                    onClick = onProfile
                )

                // Separates the destructive logout row, which is tinted red, from settings.
                Divider(
                    color = colors.line,
                    thickness = 1.dp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)
                )

                BusinessAccountMenuRow(
                    icon = Icons.Outlined.ExitToApp,
                    label = stringResource(R.string.authentication_logout, preferBangla = languageBangla),
                    iconTint = colors.red,
                    onClick = onLogout
                )
            }
        }
    }
}
