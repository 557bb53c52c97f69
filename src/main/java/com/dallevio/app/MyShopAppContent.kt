/*
 * Renders the signed-in body of the app from one MutableState<Screen>, so moving between pages
 * only means a page callback assigning a new Screen value. If customerWebPath maps the current
 * screen to a path and the account is not a business account, an embedded web page is shown
 * instead of a native one. Otherwise a when over the screen picks the native page. Detail screens
 * carry their ids inside the Screen value, so their back targets can be rebuilt from it.
 * reloadState goes only to the web and logout actions, while many pages read flagState as a
 * loading flag and the dashboard context actions also receive it.
 */
package com.dallevio.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.app.ui.business.BusinessCustomerListScreen
import com.dallevio.app.ui.business.BusinessDashboardScreen
import com.dallevio.app.ui.business.BusinessHelpScreen
import com.dallevio.app.ui.business.BusinessNotificationsScreen
import com.dallevio.app.ui.business.BusinessProfileScreen
import com.dallevio.app.ui.business.BusinessReportsScreen
import com.dallevio.app.ui.business.BusinessShopDetailScreen
import com.dallevio.app.ui.business.BusinessShopListScreen
import com.dallevio.app.ui.business.BusinessUnavailableFeatureScreen
import com.dallevio.app.ui.customer.CustomerAffiliateCommissionHistoryScreen
import com.dallevio.app.ui.customer.CustomerAffiliateScreen
import com.dallevio.app.ui.customer.CustomerAffiliateShopsScreen
import com.dallevio.app.ui.customer.CustomerDashboardScreen
import com.dallevio.app.ui.customer.CustomerDataListScreen
import com.dallevio.app.ui.customer.CustomerDueScreen
import com.dallevio.app.ui.customer.CustomerHelpScreen
import com.dallevio.app.ui.customer.CustomerNotificationsScreen
import com.dallevio.app.ui.customer.CustomerOrderRequestScreen
import com.dallevio.app.ui.customer.CustomerProfileEditScreen
import com.dallevio.app.ui.customer.CustomerProfileScreen
import com.dallevio.app.ui.customer.CustomerQrScreen
import com.dallevio.app.ui.customer.CustomerReferralProgramScreen
import com.dallevio.app.ui.customer.CustomerShopDetailScreen
import com.dallevio.app.ui.customer.CustomerShopEditDisplayScreen
import com.dallevio.app.ui.customer.CustomerShopItem
import com.dallevio.app.ui.customer.CustomerShopListScreen
import com.dallevio.app.ui.customer.CustomerShopStatusScreen
import com.dallevio.app.ui.customer.CustomerWithdrawalHistoryScreen
import com.dallevio.app.ui.customer.CustomerWithdrawalScreen
import com.dallevio.app.ui.web.MyShopWebPage

// Builds the main content box and picks the page shown for the current screen,
// wiring each page to its actions.
@Composable
private fun MyShopAppContent(
    session: AuthSession,
    appTitle: String,
    client: MyShopApiClient,
    repository: AuthRepository,
    role: String,
    context: Context,
    screenState: MutableState<Screen>,
    reloadState: MutableState<Boolean>,
    flagState: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // innerPadding comes from the caller and is applied before any page is placed, so every page,
    // web or native, sits inside the same inset area.
    Box(modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding)) {
        // The screen is read once here only to decide on the web branch; the native when below
        // does its own read.
        val screen = readScreen(screenState)
        // A null result means the screen has no web path, so the native pages below handle it.
        val webPath = customerWebPath(screen)
        // This gate checks session.user.accountType, while the Home branch below checks the role
        // parameter. A business account therefore never gets the web page, even for a screen that
        // has a web path.
        if (webPath != null && session.user.accountType != "business") {
            // Keyed on session, client and repository, so the action is rebuilt after a new
            // sign-in or client. A change in reloadState or screenState alone keeps the lambda
            // built at first composition.
            val webPageAction = remember(session, client, repository) {
                // The action gets both reloadState and screenState, so a web action can ask for a
                // reload or move the native navigation.
                webPageAction(session, client, repository, reloadState, screenState)
            }
            // Navigation requested from inside the web page goes through openFromWeb, which writes
            // the target into the same screenState that the native pages use.
            MyShopWebPage(
                session = session,
                appTitle = appTitle,
                path = webPath,
                onAction = webPageAction,
                onNavigate = { target -> openFromWeb(screenState, target) },
            )
            // Leaves the Box content lambda early. Without it, the when below would also compose a
            // native page on top of the web page in the same Box.
            return@Box
        }
        // Each branch below writes a new Screen into screenState, and that recomposes this when
        // with the new page. `current` is smart-cast in the `is` branches so their ids can be
        // read.
        when (val current = readScreen(screenState)) {
            // Home is the one screen whose page depends on the role parameter: the value
            // "business" gives the business dashboard and any other value gives the customer
            // dashboard.
            Screen.Home -> if (role == "business") {
                // As the root page it hides its back button and gets a no-op onBack, since no
                // screen sits beneath Home.
                BusinessDashboardScreen(
                    client = client,
                    token = session.token,
                    onBack = {},
                    onShops = { screenState.value = Screen.BusinessShops },
                    onNotifications = { screenState.value = Screen.BusinessNotifications },
                    onHelp = { screenState.value = Screen.BusinessHelp },
                    onProfile = { screenState.value = Screen.BusinessProfile },
                    showBack = false,
                )
            } else {
                // The customer Home dashboard reaches more pages than the CustomerDashboard screen
                // below: due, referral program and affiliate. It uses contextAction, whereas
                // CustomerDashboard uses customerContextAction. The action is remembered per
                // Context and receives flagState, the same flag this page reads as
                // notificationLoading.
                CustomerDashboardScreen(
                    client = client,
                    token = session.token,
                    onBack = {},
                    onShops = { screenState.value = Screen.CustomerShops },
                    onProfile = { screenState.value = Screen.CustomerProfile },
                    onNotifications = { screenState.value = Screen.CustomerNotifications },
                    onHelp = { screenState.value = Screen.CustomerHelp },
                    onDue = { screenState.value = Screen.CustomerDue },
                    onQr = { screenState.value = Screen.CustomerQr },
                    onOrderRequest = { screenState.value = Screen.CustomerOrderRequest },
                    onReferralProgram = { screenState.value = Screen.CustomerReferralProgram },
                    onAffiliate = { screenState.value = Screen.CustomerAffiliate },
                    showBack = false,
                    notificationLoading = readFlag(flagState),
                    onContextAction = remember(context) { contextAction(context, flagState) },
                )
            }
            // Same page as the business Home, but opened as a screen of its own, so back is shown
            // and returns to Home.
            Screen.BusinessDashboard -> BusinessDashboardScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.Home },
                onShops = { screenState.value = Screen.BusinessShops },
                onNotifications = { screenState.value = Screen.BusinessNotifications },
                onHelp = { screenState.value = Screen.BusinessHelp },
                onProfile = { screenState.value = Screen.BusinessProfile },
            )
            // Picking a shop pushes Screen.BusinessShop with that id; the detail page's back
            // always returns to this list.
            Screen.BusinessShops -> BusinessShopListScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.Home },
                onOpenShop = { shopId -> screenState.value = Screen.BusinessShop(shopId) },
            )
            is Screen.BusinessShop -> BusinessShopDetailScreen(
                client = client,
                token = session.token,
                shopId = current.shopId,
                onBack = { screenState.value = Screen.BusinessShops },
                onCustomers = remember(current) { { screenState.value = Screen.BusinessCustomers(current.shopId) } },
                onReports = remember(current) { { screenState.value = Screen.BusinessReports(current.shopId) } },
                onUnavailableFeature = {
                    screenState.value = Screen.BusinessUnavailable(
                        title = "Feature unavailable",
                        reason = "This feature is not available in the app yet.",
                    )
                },
            )
            is Screen.BusinessCustomers -> BusinessCustomerListScreen(
                client = client,
                token = session.token,
                businessId = session.user.userId,
                shopId = current.shopId,
                onBack = remember(current) { { screenState.value = current.shopId?.let { Screen.BusinessShop(it) } ?: Screen.BusinessShops } },
            )
            is Screen.BusinessReports -> if (current.path == null) {
                // Report index (path is null): opening a report pushes a new BusinessReports that
                // keeps the shop id. Note that the callback receives (title, path, template) but
                // the Screen is built as (shopId, path, title, template). Back goes to the shop
                // detail when shopId is set, else to the shop list; for example, shopId 7 leads to
                // BusinessShop(7).
                BusinessReportsScreen(
                    client = client,
                    token = session.token,
                    shopId = current.shopId,
                    loading = readFlag(flagState),
                    path = null,
                    title = "Reports",
                    onBack = remember(current) { { screenState.value = current.shopId?.let { Screen.BusinessShop(it) } ?: Screen.BusinessShops } },
                    onOpenReport = remember(current) { { title, path, template -> screenState.value = Screen.BusinessReports(current.shopId, path, title, template) } },
                )
            } else {
                // A single report (path set): back returns to the index for the same shop by
                // building BusinessReports(shopId), which leaves path null and selects the branch
                // above. Opening another report from here replaces the current one rather than
                // stacking.
                BusinessReportsScreen(
                    client = client,
                    token = session.token,
                    shopId = current.shopId,
                    loading = readFlag(flagState),
                    path = current.path,
                    title = current.title,
                    onBack = remember(current) { { screenState.value = Screen.BusinessReports(current.shopId) } },
                    onOpenReport = remember(current) { { title, path, template -> screenState.value = Screen.BusinessReports(current.shopId, path, title, template) } },
                )
            }
            // Business notifications, help and profile all go back to Home, not to
            // BusinessDashboard, even when opened from that screen.
            Screen.BusinessNotifications -> BusinessNotificationsScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.Home },
                loading = readFlag(flagState),
            )
            // Help needs only the client and token, and it takes no loading flag.
            Screen.BusinessHelp -> BusinessHelpScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.Home },
            )
            // Logout is built by businessProfileAction with reloadState and screenState and
            // remembered per session, client and repository, like the web action above.
            Screen.BusinessProfile -> BusinessProfileScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.Home },
                onLogout = remember(session, client, repository) { businessProfileAction(session, client, repository, reloadState, screenState) },
            )
            is Screen.BusinessUnavailable -> BusinessUnavailableFeatureScreen(
                title = current.title,
                reason = current.reason,
                onBack = { screenState.value = Screen.Home },
            )
            // Reached only by assigning Screen.CustomerDashboard, which the customer sub-pages
            // below do for back. Its own back goes to Home, so the path from a sub-page to the
            // root is sub-page, then this dashboard, then Home.
            Screen.CustomerDashboard -> CustomerDashboardScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.Home },
                onShops = { screenState.value = Screen.CustomerShops },
                onProfile = { screenState.value = Screen.CustomerProfile },
                onNotifications = { screenState.value = Screen.CustomerNotifications },
                onHelp = { screenState.value = Screen.CustomerHelp },
                onQr = { screenState.value = Screen.CustomerQr },
                onOrderRequest = { screenState.value = Screen.CustomerOrderRequest },
                notificationLoading = readFlag(flagState),
                onContextAction = remember(context) { customerContextAction(context, flagState) },
            )
            // Three ways out of the list: open the detail, jump straight to edit, or open the
            // status page using the item's shopId. From the detail, purchases and transactions
            // reuse CustomerDataListScreen with a path built from the id; for example, shop 42
            // gives "/api/v1/customer/shops/42/purchases". Their back returns to CustomerShop(42).
            Screen.CustomerShops -> CustomerShopListScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.Home },
                onOpenShop = { shopId -> screenState.value = Screen.CustomerShop(shopId) },
                onEditShop = { shopId -> screenState.value = Screen.CustomerShopEdit(shopId) },
                onShopStatus = { item: CustomerShopItem -> screenState.value = Screen.CustomerShopStatus(item.shopId) },
            )
            is Screen.CustomerShop -> CustomerShopDetailScreen(
                client = client,
                token = session.token,
                shopId = current.shopId,
                onBack = { screenState.value = Screen.CustomerShops },
                onPurchases = remember(current) { { screenState.value = Screen.CustomerPurchases(current.shopId) } },
                onTransactions = remember(current) { { screenState.value = Screen.CustomerTransactions(current.shopId) } },
                onEdit = remember(current) { { screenState.value = Screen.CustomerShopEdit(current.shopId) } },
                onOrderRequest = { screenState.value = Screen.CustomerOrderRequest },
            )
            is Screen.CustomerPurchases -> CustomerDataListScreen(
                client = client,
                token = session.token,
                path = "/api/v1/customer/shops/${current.shopId}/purchases",
                title = "Purchases",
                onBack = remember(current) { { screenState.value = Screen.CustomerShop(current.shopId) } },
            )
            is Screen.CustomerTransactions -> CustomerDataListScreen(
                client = client,
                token = session.token,
                path = "/api/v1/customer/shops/${current.shopId}/transactions",
                title = "Transactions",
                onBack = remember(current) { { screenState.value = Screen.CustomerShop(current.shopId) } },
            )
            // Customer notifications, order request, QR, due, referral program and affiliate all
            // go back to CustomerDashboard, not Home.
            Screen.CustomerNotifications -> CustomerNotificationsScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.CustomerDashboard },
                loading = readFlag(flagState),
            )
            // The order request can also be opened from a shop's detail page, but back still goes
            // to the dashboard, not to that shop.
            Screen.CustomerOrderRequest -> CustomerOrderRequestScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.CustomerDashboard },
                loading = readFlag(flagState),
            )
            // The QR page can also be reached from the referral program; back goes to the
            // dashboard in either case.
            Screen.CustomerQr -> CustomerQrScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.CustomerDashboard },
                loading = readFlag(flagState),
            )
            is Screen.CustomerShopEdit -> CustomerShopEditDisplayScreen(
                client = client,
                token = session.token,
                shopId = current.shopId,
                onBack = remember(current) { { screenState.value = Screen.CustomerShop(current.shopId) } },
                loading = readFlag(flagState),
            )
            is Screen.CustomerShopStatus -> CustomerShopStatusScreen(
                client = client,
                token = session.token,
                shopId = current.shopId,
                onBack = { screenState.value = Screen.CustomerShops },
                loading = readFlag(flagState),
            )
            // Opening a shop from the due list pushes CustomerShop, whose back goes to the shop
            // list, not back to this page.
            Screen.CustomerDue -> CustomerDueScreen(
                client = client,
                token = session.token,
                loading = readFlag(flagState),
                onOpenShop = { shopId -> screenState.value = Screen.CustomerShop(shopId) },
                onBack = { screenState.value = Screen.CustomerDashboard },
            )
            // Referral links to affiliate and QR, and neither of those pages returns here: both go
            // back to the dashboard.
            Screen.CustomerReferralProgram -> CustomerReferralProgramScreen(
                client = client,
                token = session.token,
                loading = readFlag(flagState),
                onBack = { screenState.value = Screen.CustomerDashboard },
                onAffiliate = { screenState.value = Screen.CustomerAffiliate },
                onQr = { screenState.value = Screen.CustomerQr },
            )
            // The affiliate page is the parent of shops, commission history and withdrawal, and
            // each of those comes back to it.
            Screen.CustomerAffiliate -> CustomerAffiliateScreen(
                client = client,
                token = session.token,
                loading = readFlag(flagState),
                onBack = { screenState.value = Screen.CustomerDashboard },
                onShops = { screenState.value = Screen.CustomerAffiliateShops },
                onHistory = { screenState.value = Screen.CustomerAffiliateHistory },
                onWithdrawal = { screenState.value = Screen.CustomerWithdrawal },
            )
            // Called with positional arguments in the order client, token, loading flag. The
            // trailing lambda is the last parameter and returns to the affiliate page.
            Screen.CustomerAffiliateShops -> CustomerAffiliateShopsScreen(client, session.token, readFlag(flagState)) { screenState.value = Screen.CustomerAffiliate }
            // Same call shape as the affiliate shops page: the trailing lambda is the only
            // navigation and returns to the affiliate page.
            Screen.CustomerAffiliateHistory -> CustomerAffiliateCommissionHistoryScreen(client, session.token, readFlag(flagState)) { screenState.value = Screen.CustomerAffiliate }
            // Withdrawal sits one level below affiliate, and its history sits one level below it.
            Screen.CustomerWithdrawal -> CustomerWithdrawalScreen(
                client = client,
                token = session.token,
                loading = readFlag(flagState),
                onBack = { screenState.value = Screen.CustomerAffiliate },
                onHistory = { screenState.value = Screen.CustomerWithdrawalHistory },
            )
            // Back returns to the withdrawal page, which in turn goes back to affiliate.
            Screen.CustomerWithdrawalHistory -> CustomerWithdrawalHistoryScreen(
                client = client,
                token = session.token,
                loading = readFlag(flagState),
                onBack = { screenState.value = Screen.CustomerWithdrawal },
            )
            // Reached only from the profile page's onEditProfile, so back returns to the profile.
            Screen.CustomerProfileEdit -> CustomerProfileEditScreen(
                client = client,
                token = session.token,
                loading = readFlag(flagState),
                onBack = { screenState.value = Screen.CustomerProfile },
            )
            // Unlike the other customer sub-pages, help goes back to Home rather than to
            // CustomerDashboard.
            Screen.CustomerHelp -> CustomerHelpScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.Home },
            )
            // Logout is built by customerProfileAction with the same arguments and remember keys
            // as the business logout, and it receives reloadState and screenState. Editing pushes
            // CustomerProfileEdit, whose back returns here.
            Screen.CustomerProfile -> CustomerProfileScreen(
                client = client,
                token = session.token,
                onBack = { screenState.value = Screen.Home },
                onLogout = remember(session, client, repository) { customerProfileAction(session, client, repository, reloadState, screenState) },
                onEditProfile = { screenState.value = Screen.CustomerProfileEdit },
            )
        }
    }
}
