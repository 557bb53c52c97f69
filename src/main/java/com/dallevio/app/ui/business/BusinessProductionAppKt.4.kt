package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.MyShopResponsiveMetrics
import com.dallevio.app.ui.web.AuthenticatedMyShopWebView
import com.dallevio.app.ui.web.MyShopWebPage

// Body of the business content column, which picks the screen
// for the current target and wires its callbacks.
@Composable
private fun businessProductionContent(
    metrics: MyShopResponsiveMetrics,
    shopContext: String?,
    session: AuthSession,
    webRoot: String,
    onLogout: () -> Unit,
    isCompact: Boolean,
    client: MyShopApiClient,
    accountId: String,
    accountName: String,
    onOpenUrl: (String) -> Unit,
    showAdvanced: Boolean,
    customersListState: LazyListState,
    helpListState: LazyListState,
    targetState: MutableState<BusinessTarget>,
    panelState: MutableState<Any?>,
    dialogState: MutableState<Any?>,
    menuState: MutableState<Any?>,
    toolsOpenState: MutableState<Boolean>,
    customerWebPageState: MutableState<Int>,
    refreshState: MutableState<Any?>,
    shopState: MutableState<Any?>,
    dashboardWebReloadToken: String,
    dashboardIntentReady: State<Boolean>,
    dashboardFirstLoadToken: MutableState<String?>,
    dashboardPendingIntent: MutableState<String?>,
    customerScrollRestore: MutableState<Boolean>,
    customerTopScrolled: MutableState<Boolean>,
    customerScrollIndex: MutableState<Int>,
    customerScrollOffset: MutableState<Int>,
    padding: PaddingValues
) {
    // The passed padding is applied first, then the horizontal page padding inside it.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = metrics.pageHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(metrics.sectionSpacing)
    ) {
        // A non-null path means the target is rendered as a web page. A null path falls through to
        // the hybrid and native screens.
        val processingWebPath = businessWebPath(targetState.value)
        // Targets in this group share one remembered request path, so moving among them feeds new
        // paths to the same web page call instead of composing a fresh page per path. They reach
        // the native screens below only when businessWebPath returns null for them.
        val isCustomerWebKeepAlive = targetState.value is BusinessTarget.Customers ||
            targetState.value is BusinessTarget.CustomerDetail ||
            targetState.value is BusinessTarget.CustomerEditDisplay ||
            targetState.value is BusinessTarget.CustomerEditMobile ||
            targetState.value is BusinessTarget.CustomerHistory ||
            targetState.value is BusinessTarget.CustomerCreate ||
            targetState.value is BusinessTarget.CustomerConnect ||
            targetState.value is BusinessTarget.Corrections ||
            targetState.value is BusinessTarget.PaymentCorrection
        // The order targets keep their own page the same way. Switching between the customer and
        // order groups swaps which page call is composed.
        val isOrderWebKeepAlive = targetState.value is BusinessTarget.Orders ||
            targetState.value is BusinessTarget.OrderDetail ||
            targetState.value is BusinessTarget.OrderEdit
        // Keyed on shopContext because the lambda captures its current string. The state holders
        // it also captures are passed as holders, not values, so they need no key.
        val onWebBridge = remember(shopContext) {
            { path: String ->
                handleBusinessWebBridge(shopContext, targetState, panelState, dialogState, menuState, path)
            }
        }

        if (processingWebPath != null) {
            // Targets outside both groups get a plain page that follows processingWebPath
            // directly, with no held path.
            if (!isCustomerWebKeepAlive && !isOrderWebKeepAlive) {
                MyShopWebPage(
                    session,
                    webRoot,
                    processingWebPath,
                    onLogout,
                    onWebBridge,
                    languageBangla = isCompact
                )
            } else {
                // Both keep-alive groups build their fallback list paths from shopContext, so a
                // keep-alive target without a shop context fails here rather than building a path
                // such as "/shops/null/customers".
                if (shopContext == null) {
                    throw IllegalStateException("Persistent Customer/Order WebView requires a shop context")
                }
                // Keyed only on shopContext, so the held path survives moves between keep-alive
                // targets. It resets only when the shop changes or this branch leaves composition.
                // It starts at the current path when a customer target opened the branch, and
                // otherwise at the shop's customer list, e.g. "/shops/42/customers" for shop
                // context "42".
                val customerRequestPath = remember(shopContext) {
                    mutableStateOf(
                        if (isCustomerWebKeepAlive) {
                            // processingWebPath was checked non-null above and is a local val, so
                            // it is smart-cast to String here.
                            processingWebPath
                        } else {
                            "/shops/$shopContext/customers"
                        }
                    )
                }
                // The order path follows the same rule, with the shop's order-requests list as its
                // fallback.
                val orderRequestPath = remember(shopContext) {
                    mutableStateOf(
                        if (isOrderWebKeepAlive) {
                            processingWebPath
                        } else {
                            "/shops/$shopContext/order-requests"
                        }
                    )
                }
                // Copies the new path in only while a customer target is shown, so switching to an
                // order target keeps the last customer path. The copy runs after composition, so
                // the page receives the new path on the following recomposition.
                LaunchedEffect(isCustomerWebKeepAlive, processingWebPath) {
                    if (isCustomerWebKeepAlive) customerRequestPath.value = processingWebPath
                }
                // The order-side counterpart. It is keyed on both values, so a change of group
                // alone also relaunches it.
                LaunchedEffect(isOrderWebKeepAlive, processingWebPath) {
                    if (isOrderWebKeepAlive) orderRequestPath.value = processingWebPath
                }
                if (isCustomerWebKeepAlive) {
                    Box(Modifier.fillMaxSize()) {
                        // Only a Customers target can ask to start at the top; every other
                        // customer-group target passes false.
                        MyShopWebPage(
                            session,
                            webRoot,
                            customerRequestPath.value,
                            onLogout,
                            onWebBridge,
                            customerWebPageState.value,
                            (targetState.value as? BusinessTarget.Customers)?.startAtTop == true,
                            isCompact,
                            Modifier.fillMaxSize()
                        )
                    }
                    // The tools screen is composed after the web page while toolsOpenState is
                    // true. The web page stays in composition while the tools are open.
                    if (toolsOpenState.value) {
                        Box(Modifier.fillMaxSize()) {
                            // An unkeyed remember keeps the first lambda. That is correct only
                            // while the same toolsOpenState object is passed on every
                            // recomposition.
                            val toolsBack = remember { { customerToolsBack(toolsOpenState) } }
                            val toolsDone = remember { { customerToolsDone(toolsOpenState) } }
                            // The true goes in the slot that the Tools target fills from
                            // customerQrOnly, and the done callback takes the slot of its connect
                            // callback.
                            BusinessToolsScreen(
                                client,
                                accountId,
                                accountName,
                                shopContext,
                                isCompact,
                                toolsBack,
                                true,
                                toolsDone
                            )
                        }
                    }
                } else if (isOrderWebKeepAlive) {
                    MyShopWebPage(
                        session,
                        webRoot,
                        orderRequestPath.value,
                        onLogout,
                        onWebBridge,
                        languageBangla = isCompact,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        } else if (targetState.value is BusinessTarget.ShopSales || targetState.value is BusinessTarget.ReceiveDue) {
            // The outer condition already limits the target to these two types. The else branch
            // only makes the when total, so shopId is never null.
            val shopId = when (val target = targetState.value) {
                is BusinessTarget.ShopSales -> target.shopId
                is BusinessTarget.ReceiveDue -> target.shopId
                else -> error("Unexpected hybrid target")
            }
            // A ReceiveDue target is never walk-in.
            val walkIn = (targetState.value as? BusinessTarget.ShopSales)?.walkIn == true
            val isReceiveDue = targetState.value is BusinessTarget.ReceiveDue
            // Both types carry customerId, and the else branch is unreachable for the same reason
            // as above.
            val customerId = when (val target = targetState.value) {
                is BusinessTarget.ShopSales -> target.customerId
                is BusinessTarget.ReceiveDue -> target.customerId
                else -> null
            }
            // This is an unkeyed remember, like the other home callbacks below. It captures only
            // state holders, so the first lambda stays valid as long as the same holders are
            // passed in.
            val hybridHome = remember { { goBusinessHome(targetState, panelState, dialogState, menuState) } }
            val hybridDone = remember { { value: String -> hybridTransactionDone(targetState, value) } }
            BusinessHybridTransactionScreen(
                session,
                webRoot,
                client,
                accountId,
                accountName,
                shopId,
                walkIn,
                isReceiveDue,
                customerId,
                isCompact,
                hybridHome,
                hybridDone,
                onLogout
            )
        } else {
            when (val target = targetState.value) {
                BusinessTarget.Dashboard -> {
                    // A callback that does nothing, remembered so the dashboard screen receives
                    // the same instance on every recomposition.
                    val dashboardNoop = remember { {} }
                    val openShops = remember { { openShopsFromDashboard(targetState) } }
                    // Keyed on shopContext, as are the customer and tools openers, because each
                    // captures the shop string. Without the key it would keep the old shop after a
                    // switch.
                    val openSales = remember(shopContext) {
                        { dashboardOpenSales(shopContext, panelState, targetState) }
                    }
                    val openCustomers = remember(shopContext) {
                        { dashboardOpenCustomers(shopContext, panelState, refreshState, targetState) }
                    }
                    val openTools = remember(shopContext) {
                        { dashboardOpenTools(shopContext, panelState, targetState) }
                    }
                    // Captures only holders, so it needs no key.
                    val createShop = remember { { dashboardCreateShop(menuState, targetState) } }
                    val switchShop = remember { { dashboardSwitchShop(shopState) } }
                    BusinessDashboardScreen(
                        client,
                        accountId,
                        dashboardNoop,
                        openShops,
                        openSales,
                        openCustomers,
                        openTools,
                        createShop,
                        false,
                        isCompact,
                        onOpenUrl,
                        switchShop
                    )
                }
                BusinessTarget.Shops -> {
                    val shopsBack = remember { { shopsBack(targetState) } }
                    val openDashboard = remember { { shopId: String -> shopsOpenDashboard(targetState, shopId) } }
                    val openShopSale = remember { { shopId: String -> shopsOpenSales(targetState, shopId) } }
                    val openAddShop = remember { { shopsCreateShop(menuState, targetState) } }
                    BusinessShopListScreen(
                        client,
                        accountId,
                        isCompact,
                        shopsBack,
                        openDashboard,
                        openShopSale,
                        openAddShop
                    )
                }
                BusinessTarget.SalesEntry -> {
                    val openShop = remember { { shopId: String -> salesEntryOpenShop(targetState, shopId) } }
                    val salesEntryBack = remember { { salesEntryBack(targetState) } }
                    BusinessSalesEntryScreen(
                        client,
                        accountId,
                        isCompact,
                        openShop,
                        salesEntryBack
                    )
                }
                BusinessTarget.Support -> {
                    val openConversation = remember {
                        { conversationId: Int -> supportOpenConversation(targetState, conversationId) }
                    }
                    val supportHome = remember { { goBusinessHome(targetState, panelState, dialogState, menuState) } }
                    // The conversation opener goes in the onOpenDashboard slot and the home
                    // callback in onOpenSupport. The shop-scoped cases below use the same pairing.
                    BusinessSupportListScreen(
                        client,
                        accountId,
                        isCompact,
                        onOpenDashboard = openConversation,
                        onOpenSupport = supportHome
                    )
                }
                is BusinessTarget.ShopSupport -> {
                    // Keyed on target because the lambda captures this target instance, so a new
                    // target with a different shopId gets a new lambda. Every remember(target)
                    // below follows this rule.
                    val chatConversation = remember(target) {
                        { conversationId: Int -> shopSupportOpenConversation(target, targetState, conversationId) }
                    }
                    val chatBack = remember(target) { { shopSupportBack(target, targetState) } }
                    BusinessSupportListScreen(
                        client,
                        accountId,
                        isCompact,
                        target.shopId,
                        onOpenDashboard = chatConversation,
                        onOpenSupport = chatBack
                    )
                }
                is BusinessTarget.ShopLiveChat -> {
                    val liveConversation = remember(target) {
                        { conversationId: Int -> liveChatOpenConversation(target, targetState, conversationId) }
                    }
                    val liveBack = remember(target) { { liveChatBack(target, targetState) } }
                    // Same screen as the shop support case, with true passed in the positional
                    // slot after shopId.
                    BusinessSupportListScreen(
                        client,
                        accountId,
                        isCompact,
                        target.shopId,
                        true,
                        liveConversation,
                        liveBack
                    )
                }
                is BusinessTarget.More -> {
                    val moreSubscription = remember(target) { { moreOpenSubscription(target, panelState, targetState) } }
                    val moreOrdersHistory = remember(target) {
                        { moreOpenOrders(target, panelState, refreshState, targetState) }
                    }
                    val moreNotifications = remember(target) { { moreOpenNotifications(target, panelState, targetState) } }
                    val moreProfile = remember(target) { { moreOpenProfile(target, panelState, targetState) } }
                    // Help and how-to-use are offered only with showAdvanced, and null hides the
                    // entry. The remember sits inside the branch, so turning showAdvanced off
                    // drops it and turning it on again builds a fresh lambda.
                    val moreHelp: (() -> Unit)? = if (showAdvanced) {
                        remember(target) { { moreOpenHelp(target, panelState, targetState) } }
                    } else {
                        null
                    }
                    val moreHowToUse: (() -> Unit)? = if (showAdvanced) {
                        remember(target) { { moreOpenHowToUse(target, panelState, targetState) } }
                    } else {
                        null
                    }
                    // Creating a shop and opening live chat also require a shop that is not
                    // read-only.
                    val moreCreateShop: (() -> Unit)? = if (showAdvanced && !target.readOnlyShop) {
                        // Keyed on shopContext rather than target, because it captures the shop
                        // context string and not the target.
                        remember(shopContext) { { moreCreateShop(shopContext, targetState) } }
                    } else {
                        null
                    }
                    val moreLiveChat: (() -> Unit)? = if (showAdvanced && !target.readOnlyShop) {
                        remember(target) { { moreOpenLiveChat(target, panelState, targetState) } }
                    } else {
                        null
                    }
                    val moreHome = remember { { goBusinessHome(targetState, panelState, dialogState, menuState) } }
                    BusinessMoreHubScreen(
                        isCompact,
                        target.shopId,
                        target.readOnlyShop,
                        target.accountMenu,
                        moreSubscription,
                        moreOrdersHistory,
                        moreNotifications,
                        moreProfile,
                        onLogout,
                        moreHelp,
                        moreHowToUse,
                        null,
                        moreCreateShop,
                        moreLiveChat,
                        moreHome
                    )
                }
                BusinessTarget.ShopCreate -> {
                    val shopCreated = remember { { shopId: String -> shopCreated(targetState, shopId) } }
                    val shopCreateHome = remember { { goBusinessHome(targetState, panelState, dialogState, menuState) } }
                    BusinessShopCreateServerDrivenScreen(
                        client,
                        accountId,
                        isCompact,
                        shopCreated,
                        shopCreateHome
                    )
                }
                is BusinessTarget.ShopDashboard -> {
                    // The Box stacks the hidden dashboard web view over the dashboard screen
                    // instead of giving it a row in the column.
                    Box(Modifier.fillMaxSize()) {
                        // Keyed on the reload token as well as target. It captures the current
                        // token string alongside the load-token and pending-intent holders, and
                        // without the token key a reload would leave it holding the previous
                        // token.
                        val openSale = remember(dashboardWebReloadToken, target) {
                            {
                                shopDashboardOpenSale(
                                    target,
                                    dashboardWebReloadToken,
                                    dashboardFirstLoadToken,
                                    dashboardPendingIntent,
                                    targetState
                                )
                            }
                        }
                        // Same token keying as openSale.
                        val createOrder = remember(dashboardWebReloadToken, target) {
                            {
                                shopDashboardCreateOrder(
                                    target,
                                    dashboardWebReloadToken,
                                    dashboardFirstLoadToken,
                                    dashboardPendingIntent,
                                    targetState
                                )
                            }
                        }
                        val openDue = remember(target) { { shopDashboardOpenDue(target, targetState) } }
                        val openAddCustomer = remember(target) { { shopDashboardAddCustomer(target, targetState) } }
                        // Same token keying as openSale.
                        val openCustomers = remember(dashboardWebReloadToken, target) {
                            {
                                shopDashboardOpenCustomers(
                                    target,
                                    dashboardWebReloadToken,
                                    dashboardFirstLoadToken,
                                    dashboardPendingIntent,
                                    targetState
                                )
                            }
                        }
                        // Not keyed on the token, because it only touches the customer scroll and
                        // page holders.
                        val openCustomerList = remember(target) {
                            {
                                shopDashboardOpenCustomerList(
                                    target,
                                    customerScrollRestore,
                                    customerTopScrolled,
                                    customerWebPageState,
                                    targetState
                                )
                            }
                        }
                        val openTools = remember(target) { { shopDashboardOpenTools(target, targetState) } }
                        val openMore = remember(target) { { shopDashboardOpenMore(target, targetState) } }
                        val openReport = remember(target) {
                            { path: String, title: String -> shopDashboardOpenReport(target, targetState, path, title) }
                        }
                        // The dashboard screen reports whether shop access has expired, and the
                        // callback forwards that with dialogState.
                        val openBillingSubscription = remember(target) {
                            { shopAccessExpired: Boolean ->
                                shopDashboardOpenSubscription(target, dialogState, targetState, shopAccessExpired)
                            }
                        }
                        val openSupport = remember { { shopDashboardOpenSupport(targetState) } }
                        val openProfile = remember(target) { { shopDashboardOpenProfile(target, panelState, targetState) } }
                        val switchShop = remember { { shopDashboardSwitchShop(shopState) } }
                        BusinessShopDashboardScreen(
                            client,
                            accountId,
                            accountName,
                            target.shopId,
                            isCompact,
                            openSale,
                            createOrder,
                            openDue,
                            openAddCustomer,
                            openCustomers,
                            openCustomerList,
                            openTools,
                            openMore,
                            openReport,
                            openBillingSubscription,
                            openSupport,
                            onOpenUrl,
                            openProfile,
                            switchShop
                        )
                        // Hidden 1dp web view that loads /dashboard while the loaded token differs from the current one.
                        if (dashboardFirstLoadToken.value != dashboardWebReloadToken) {
                            // The keys are the token string and the dashboardIntentReady holder.
                            // The holder's identity, not its value, is the key, so a change in
                            // readiness does not rebuild the lambda; the holder is handed over as
                            // is.
                            val dashboardReloadWeb = remember(dashboardWebReloadToken, dashboardIntentReady) {
                                {
                                    dashboardWebLoaded(
                                        dashboardWebReloadToken,
                                        dashboardIntentReady,
                                        dashboardFirstLoadToken,
                                        dashboardPendingIntent,
                                        targetState
                                    )
                                }
                            }
                            // This view stays composed only while dashboardFirstLoadToken differs
                            // from the current token, and it leaves composition once the two
                            // match. It measures 1dp and draws fully transparent, so it loads
                            // /dashboard without showing anything.
                            AuthenticatedMyShopWebView(
                                session,
                                webRoot,
                                "/dashboard",
                                onLogout,
                                null,
                                languageBangla = isCompact,
                                modifier = Modifier.size(1.dp).alpha(0f),
                                onPageLoaded = dashboardReloadWeb
                            )
                        }
                    }
                }
                is BusinessTarget.ShopSales -> {
                    val salesBack = remember(target) { { shopSalesBack(target, targetState) } }
                    val salesDone = remember(target) { { value: String -> shopSalesDone(target, targetState, value) } }
                    BusinessSaleScreen(
                        client,
                        accountId,
                        accountName,
                        target.shopId,
                        isCompact,
                        target.walkIn,
                        target.customerId,
                        salesBack,
                        salesDone
                    )
                }
                is BusinessTarget.ReceiveDue -> {
                    val receiveDueBack = remember(target) { { receiveDueBack(target, targetState) } }
                    val receiveDueDone = remember(target) { { value: String -> receiveDueDone(target, targetState, value) } }
                    BusinessReceiveDueScreen(
                        client,
                        accountId,
                        accountName,
                        target.shopId,
                        isCompact,
                        target.customerId,
                        receiveDueBack,
                        receiveDueDone
                    )
                }
                is BusinessTarget.Customers -> {
                    // Scroll is restored only when the target asks for it and the shared
                    // customerScrollRestore flag is also set.
                    val restoreScroll = target.restoreScroll && customerScrollRestore.value
                    // Index and offset are read from the shared holders during composition and
                    // handed to the list screen as plain values.
                    val restoreIndex = customerScrollIndex.value
                    val restoreOffset = customerScrollOffset.value
                    // Once customerTopScrolled is true, the scroll to top is not requested again.
                    // requestTop hands that flag holder to customersTopScrolled.
                    val needsTop = target.startAtTop && !customerTopScrolled.value
                    val requestTop = remember { { customersTopScrolled(customerTopScrolled) } }
                    val openDashboard = remember(target) { { customersBack(target, targetState) } }
                    val openCustomerSale = remember(target) {
                        { customerId: String -> customersOpenSales(target, targetState, customerId) }
                    }
                    // Keyed on the list state and the target. It passes customersListState along
                    // with the scroll holders and the restore flag, so opening a customer can
                    // record the list position.
                    val openCustomer = remember(customersListState, target) {
                        { customerId: String ->
                            customersOpenCustomer(
                                customersListState,
                                target,
                                customerWebPageState,
                                customerScrollIndex,
                                customerScrollOffset,
                                customerScrollRestore,
                                targetState,
                                customerId
                            )
                        }
                    }
                    val openCustomerDue = remember(customersListState, target) {
                        { customerId: String ->
                            customersOpenDue(
                                customersListState,
                                target,
                                customerWebPageState,
                                customerScrollIndex,
                                customerScrollOffset,
                                customerScrollRestore,
                                targetState,
                                customerId
                            )
                        }
                    }
                    val openCustomerConnect = remember(target) { { customersConnect(target, targetState) } }
                    // Adding a customer passes the same list state and scroll holders, but not
                    // customerWebPageState.
                    val openAddCustomer = remember(customersListState, target) {
                        {
                            customersAdd(
                                customersListState,
                                target,
                                customerScrollIndex,
                                customerScrollOffset,
                                customerScrollRestore,
                                targetState
                            )
                        }
                    }
                    val openCustomerCorrections = remember(target) { { customersCorrections(target, targetState) } }
                    BusinessCustomerListScreen(
                        client,
                        accountId,
                        accountName,
                        target.shopId,
                        isCompact,
                        customersListState,
                        restoreScroll,
                        restoreIndex,
                        restoreOffset,
                        needsTop,
                        requestTop,
                        onOpenDashboard = openDashboard,
                        onCustomerSale = openCustomerSale,
                        onOpenCustomer = openCustomer,
                        onCustomerDue = openCustomerDue,
                        onConnectCustomer = openCustomerConnect,
                        onAddCustomer = openAddCustomer,
                        onCustomerCorrections = openCustomerCorrections
                    )
                }
                is BusinessTarget.CustomerDetail -> {
                    val detailDashboard = remember(target) { { customerDetailDashboard(target, targetState) } }
                    val detailBack = remember(target) { { customerDetailBack(target, targetState) } }
                    val detailSale = remember(target) { { customerDetailSale(target, targetState) } }
                    val detailDue = remember(target) { { customerDetailDue(target, targetState) } }
                    val detailEditDisplay = remember(target) { { customerDetailEditDisplay(target, targetState) } }
                    val detailEditMobile = remember(target) { { customerDetailEditMobile(target, targetState) } }
                    val detailCorrections = remember(target) { { customerDetailCorrections(target, targetState) } }
                    BusinessCustomerDetailScreen(
                        client,
                        accountId,
                        target.shopId,
                        target.customerId,
                        isCompact,
                        detailDashboard,
                        detailBack,
                        detailSale,
                        detailDue,
                        detailEditDisplay,
                        detailEditMobile,
                        detailCorrections
                    )
                }
                is BusinessTarget.CustomerEditDisplay -> {
                    val editDisplayBack = remember(target) { { customerEditDisplayBack(target, targetState) } }
                    BusinessCustomerEditDisplayScreen(
                        client,
                        accountId,
                        target.shopId,
                        target.customerId,
                        isCompact,
                        editDisplayBack
                    )
                }
                is BusinessTarget.CustomerEditMobile -> {
                    val editMobileBack = remember(target) { { customerEditMobileBack(target, targetState) } }
                    BusinessCustomerMobileEditScreen(
                        client,
                        accountId,
                        target.shopId,
                        target.customerId,
                        isCompact,
                        editMobileBack
                    )
                }
                is BusinessTarget.CustomerHistory -> {
                    val historyBack = remember(target) { { customerHistoryBack(target, targetState) } }
                    BusinessCustomerHistoryScreen(
                        client,
                        accountId,
                        target.shopId,
                        target.customerId,
                        target.historyType,
                        isCompact,
                        historyBack
                    )
                }
                is BusinessTarget.CustomerCreate -> {
                    val customerCreateBack = remember(target) { { customerCreateBack(target, targetState) } }
                    val customerCreateDone = remember(target) { { customerCreateDone(target, targetState) } }
                    BusinessCustomerCreateScreen(
                        client,
                        accountId,
                        target.shopId,
                        isCompact,
                        customerCreateBack,
                        customerCreateDone
                    )
                }
                is BusinessTarget.CustomerConnect -> {
                    val connectBack = remember(target) { { customerConnectBack(target, targetState) } }
                    val connectManual = remember(target) { { customerConnectManual(target, targetState) } }
                    BusinessCustomerConnectScreen(
                        client,
                        accountId,
                        target.shopId,
                        isCompact,
                        connectBack,
                        connectManual
                    )
                }
                is BusinessTarget.Tools -> {
                    // Here the QR-only mode comes from the target itself.
                    val toolsBack = remember(target) { { toolsBack(target, targetState) } }
                    val toolsConnect = remember(target) { { toolsOpenConnect(target, targetState) } }
                    BusinessToolsScreen(
                        client,
                        accountId,
                        accountName,
                        target.shopId,
                        isCompact,
                        toolsBack,
                        target.customerQrOnly,
                        toolsConnect
                    )
                }
                is BusinessTarget.Orders -> {
                    val ordersOpenDetail = remember(target) {
                        { orderId: Int, reportType: String -> ordersOpenDetail(target, targetState, orderId, reportType) }
                    }
                    val ordersBack = remember(target) { { ordersBack(target, targetState) } }
                    BusinessOrderListScreen(
                        client,
                        accountId,
                        target.shopId,
                        isCompact,
                        target.reportType,
                        ordersOpenDetail,
                        ordersBack
                    )
                }
                is BusinessTarget.OrderDetail -> {
                    val detailToOrders = remember(target) { { orderDetailBack(target, targetState) } }
                    val detailToDashboard = remember(target) { { orderDetailDashboard(target, targetState) } }
                    val detailToEditOrder = remember(target) { { orderDetailEdit(target, targetState) } }
                    val detailToSale = remember(target) { { orderDetailSale(target, targetState) } }
                    val detailToCustomerDue = remember(target) { { orderDetailDue(target, targetState) } }
                    BusinessOrderDetailScreen(
                        client,
                        accountId,
                        target.shopId,
                        target.orderId,
                        target.reportType,
                        isCompact,
                        detailToOrders,
                        detailToDashboard,
                        detailToEditOrder,
                        detailToSale,
                        detailToCustomerDue
                    )
                }
                is BusinessTarget.OrderEdit -> {
                    val orderEditBack = remember(target) { { value: String -> orderEditBack(target, targetState, value) } }
                    val orderEditSaved = remember(target) { { value: String -> orderEditSaved(target, targetState, value) } }
                    BusinessOrderEditScreen(
                        client,
                        accountId,
                        target.shopId,
                        target.orderId,
                        isCompact,
                        orderEditBack,
                        orderEditSaved
                    )
                }
                is BusinessTarget.Reports -> {
                    // A null path shows the report menu, where choosing a report opens it with its
                    // path, kind and title. A set path shows that server report directly.
                    if (target.path == null) {
                        val openReport = remember(target) {
                            { path: String, kind: String, title: String ->
                                reportsOpenReport(target, targetState, path, kind, title)
                            }
                        }
                        val reportsBack = remember(target) { { reportsBack(target, targetState) } }
                        BusinessReportsScreen(
                            client,
                            accountId,
                            target.shopId,
                            isCompact,
                            null,
                            target.title,
                            openReport,
                            reportsBack
                        )
                    } else {
                        val reportBack = remember(target) { { serverReportBack(target, targetState) } }
                        BusinessServerDrivenReportScreen(
                            client,
                            accountId,
                            target.shopId,
                            target.path,
                            target.title,
                            isCompact,
                            reportBack
                        )
                    }
                }
                is BusinessTarget.Subscription -> {
                    val subscriptionBack = remember(target) { { subscriptionBack(target, targetState) } }
                    BusinessSubscriptionScreen(
                        client,
                        accountId,
                        target.shopId,
                        isCompact,
                        subscriptionBack
                    )
                }
                is BusinessTarget.Corrections -> {
                    val correctionsOpenPayment = remember(target) {
                        { paymentId: Int -> correctionsOpenPayment(target, targetState, paymentId) }
                    }
                    val correctionsBack = remember(target) { { correctionsBack(target, targetState) } }
                    BusinessFinancialCorrectionScreen(
                        client,
                        accountId,
                        target.shopId,
                        target.customerId,
                        isCompact,
                        correctionsOpenPayment,
                        correctionsBack
                    )
                }
                is BusinessTarget.PaymentCorrection -> {
                    val paymentCorrectionBack = remember(target) { { paymentCorrectionBack(target, targetState) } }
                    val paymentCorrectionSaved = remember(target) { { paymentCorrectionSaved(target, targetState) } }
                    BusinessPaymentCorrectionScreen(
                        client,
                        accountId,
                        target.shopId,
                        target.paymentId,
                        isCompact,
                        paymentCorrectionBack,
                        paymentCorrectionSaved
                    )
                }
                is BusinessTarget.Notifications -> {
                    val notificationsHome = remember { { goBusinessHome(targetState, panelState, dialogState, menuState) } }
                    val notificationsOpen = remember {
                        { id: Int, kind: String -> notificationsOpen(targetState, id, kind) }
                    }
                    BusinessNotificationsScreen(
                        client,
                        accountId,
                        target.shopId,
                        isCompact,
                        notificationsHome,
                        notificationsOpen
                    )
                }
                is BusinessTarget.Help -> {
                    val helpBack = remember { { goBusinessHome(targetState, panelState, dialogState, menuState) } }
                    BusinessHelpScreen(
                        client,
                        accountId,
                        helpListState,
                        helpBack
                    )
                }
                is BusinessTarget.HowToUse -> {
                    val howToUseBack = remember { { goBusinessHome(targetState, panelState, dialogState, menuState) } }
                    BusinessHowToUseScreen(
                        isCompact,
                        howToUseBack
                    )
                }
                is BusinessTarget.Profile -> {
                    // With a shopId the shop profile is shown. Without one the account profile and
                    // security screen is shown, which also receives onOpenUrl and onLogout.
                    if (target.shopId != null) {
                        val profileBack = remember { { goBusinessHome(targetState, panelState, dialogState, menuState) } }
                        BusinessShopProfileScreen(
                            client,
                            accountId,
                            target.shopId,
                            isCompact,
                            profileBack
                        )
                    } else {
                        val accountBack = remember { { goBusinessHome(targetState, panelState, dialogState, menuState) } }
                        BusinessProfileSecurityScreen(
                            client,
                            accountId,
                            isCompact,
                            onOpenUrl,
                            accountBack,
                            onLogout
                        )
                    }
                }
                is BusinessTarget.SupportConversation -> {
                    val conversationBack = remember(target) { { conversationBack(target, targetState) } }
                    BusinessSupportConversationScreen(
                        client,
                        accountId,
                        target.conversationId,
                        target.shopId,
                        isCompact,
                        conversationBack
                    )
                }
            }
        }
    }
}
