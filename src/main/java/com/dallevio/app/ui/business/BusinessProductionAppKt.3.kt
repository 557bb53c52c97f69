package com.dallevio.app.ui.business

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dallevio.app.ui.core.MyShopBottomNavigation
import com.dallevio.app.ui.core.MyShopTopBar
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.localizedUiText

@Composable
private fun BusinessTopBarContent(
    isBangla: Boolean,
    isShopContext: Boolean,
    activeShopName: String?,
    onLanguageChange: (Boolean) -> Unit,
    currentTarget: MutableState<BusinessTarget>,
    showProfile: MutableState<Boolean>,
) {
    // The dashboards draw their own header, so the top bar is left out there.
    if (currentTarget.value != BusinessTarget.Dashboard && currentTarget.value !is BusinessTarget.ShopDashboard) {
        // Read once into a local so the branches below can smart-cast it for historyType and
        // title. The value of a MutableState cannot be smart-cast.
        val target = currentTarget.value
        // Used as an expression with no else, so every BusinessTarget needs a branch. This is why
        // Dashboard and ShopDashboard appear here even though the check above excludes them.
        val title = when (target) {
            BusinessTarget.Dashboard -> localizedUiPair(isBangla, "Business Dashboard", "Business Dashboard")
            BusinessTarget.Shops -> localizedUiPair(
                isBangla,
                "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ae\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00be\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0 Shops",
                "My Shops",
            )
            // These fixed strings ignore isBangla. Only the branches that go through
            // localizedUiPair or localizedUiText change with the language.
            BusinessTarget.SalesEntry -> "Sales"
            BusinessTarget.Support -> localizedUiPair(isBangla, "Chat Support", "Chat Support")
            is BusinessTarget.More -> localizedUiPair(
                isBangla,
                "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00e2\u20ac\u0153",
                "More",
            )
            is BusinessTarget.ShopDashboard -> "Shop"
            is BusinessTarget.ShopSales -> "New Sale"
            is BusinessTarget.ReceiveDue -> "Receive Due"
            is BusinessTarget.Customers -> "Customers"
            is BusinessTarget.CustomerDetail -> "Customer"
            is BusinessTarget.CustomerEditDisplay -> "Customer Display"
            is BusinessTarget.CustomerEditMobile -> "Customer Mobile"
            is BusinessTarget.CustomerHistory -> if (target.historyType == "purchases") "Purchases" else "Transactions"
            is BusinessTarget.CustomerCreate -> "Add Customer"
            is BusinessTarget.CustomerConnect -> "Connect Customer"
            is BusinessTarget.Tools -> "Tools"
            is BusinessTarget.Orders -> "Orders"
            is BusinessTarget.OrderDetail -> "Order"
            is BusinessTarget.OrderEdit -> "Edit Order Details"
            is BusinessTarget.Reports -> target.title
            is BusinessTarget.Subscription -> localizedUiText(isBangla, "Subscription")
            is BusinessTarget.Corrections -> "Financial Corrections"
            is BusinessTarget.PaymentCorrection -> "Correct Payment Amount"
            is BusinessTarget.Notifications -> localizedUiText(isBangla, "Notifications")
            is BusinessTarget.Help -> "Help"
            is BusinessTarget.Profile -> "Profile & Security"
            is BusinessTarget.HowToUse -> "How to Use MyShop"
            is BusinessTarget.SupportConversation -> "Support Conversation"
            is BusinessTarget.ShopSupport -> "Support"
            is BusinessTarget.ShopLiveChat -> "Live Chat"
            BusinessTarget.ShopCreate -> "New Shop"
        }
        // Tools gets an empty subtitle string rather than none at all.
        val hasSubtitle = currentTarget.value !is BusinessTarget.Tools
        // In a shop context with a null activeShopName this reads "Shop: " with nothing after it.
        val subtitle = if (!hasSubtitle) "" else if (isShopContext) "Shop: ${activeShopName.orEmpty()}" else "Business Management"
        // Keyed on shop context and name, so the top bar gets the same lambda across
        // recompositions until either changes.
        val onProfile = remember(isShopContext, activeShopName) {
            {
                if (isShopContext && activeShopName != null) {
                    showProfile.value = true
                } else {
                    showProfile.value = true
                }
            }
        }
        MyShopTopBar(
            title = title,
            accountSubtitle = subtitle,
            languageBangla = isBangla,
            onLanguageChange = onLanguageChange,
            onMenu = onProfile,
        )
    }
}

/**
 * Bottom navigation for business screens. The active route and the taps are handled by
 * businessBottomNavHandler.
 */
@Composable
private fun BusinessBottomBarContent(
    hideSystemRibbon: Boolean,
    bottomItems: List<com.dallevio.app.ui.core.MyShopNavItem>,
    currentNav: String?,
    isShopContext: Boolean,
    activeShopName: String?,
    shopContext: MutableState<Boolean>,
    currentTarget: MutableState<BusinessTarget>,
    showCreateShop: MutableState<Boolean>,
) {
    // With the ribbon hidden, no bottom bar is composed and no handler is built.
    if (hideSystemRibbon) return

    // Rebuilt only when isShopContext or activeShopName changes. The MutableState holders are not
    // keys, so the handler keeps the ones it captured when it was built.
    val onNavigate = remember(isShopContext, activeShopName) {
        businessBottomNavHandler(
            isShopContext,
            activeShopName,
            shopContext,
            currentTarget,
            showCreateShop,
        )
    }
    MyShopBottomNavigation(
        items = bottomItems,
        selectedKey = currentNav.orEmpty(),
        onSelected = onNavigate,
    )
}
