/*
 * Unit tests of the business shell's navigation rules, run without any UI: goBack,
 * handleBusinessDeepLink, BusinessSelectNavCallback and BusinessRouteCollector are called directly
 * on MutableState holders. The holders live for a whole test, so order matters. A pending value
 * set before a call is used by that call, and the asserts after it show where it was cleared. Each
 * assert sets the current target and then reads the target the rule chose.
 */
package com.dallevio.app.ui.business

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.AuthUser
import com.dallevio.app.notifications.MyShopNotificationRouteStore
import com.dallevio.app.ui.business.BusinessTarget.*
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BusinessShellRulesTest {
    /**
     * The current screen; every helper sets it before the call and reads it afterwards.
     */
    private val target = mutableStateOf<BusinessTarget>(Dashboard)
    private val pendingReturn = mutableStateOf<BusinessTarget?>(null)
    /**
     * The screens held while More or the shop-create screen is open, so that back or a second
     * press can return to them.
     */
    private val pendingMore = mutableStateOf<BusinessTarget?>(null)
    private val pendingShopCreate = mutableStateOf<BusinessTarget?>(null)
    private val qrOverlay = mutableStateOf(false)

    @After
    fun applyWrites() = ShadowLooper.idleMainLooper() // see BusinessToolsNotificationsSupportTest.stop

    private fun back(from: BusinessTarget): BusinessTarget {
        target.value = from
        // Runs the back rule on the shared holders, which may also clear a pending value.
        goBack(target, pendingReturn, pendingMore, pendingShopCreate)
        return target.value
    }

    private fun web(from: BusinessTarget, command: String): Boolean {
        target.value = from
        // "s1" is the shop the shell is in; the result tells whether the command was handled
        // natively rather than left to the page.
        return handleBusinessDeepLink("s1", target, pendingReturn, pendingMore, pendingShopCreate, qrOverlay, command)
    }

    @Test
    fun backTable() {
        assertEquals(Dashboard, back(Dashboard))
        assertEquals(Dashboard, back(Shops))
        // The pending screen is used once: the first back from More returns Customers, and the
        // second falls to the shop dashboard. The shop-create pair below works the same way.
        pendingMore.value = Customers("s1")
        assertEquals(Customers("s1"), back(More("s1")))
        assertEquals(ShopDashboard("s1"), back(More("s1")))
        pendingShopCreate.value = Dashboard
        assertEquals(Dashboard, back(ShopCreate))
        assertEquals(Shops, back(ShopCreate))
        assertEquals(Dashboard, back(Support))
        pendingReturn.value = More("s1")
        assertEquals(More("s1"), back(Subscription("s1")))
        // A target that carries its own returnTarget goes back there, without reading the pending
        // holders.
        assertEquals(Customers("s1"), back(ShopSales("s1", returnTarget = Customers("s1"))))
        assertEquals(ShopDashboard("s1"), back(ReceiveDue("s1")))
        assertEquals(ShopDashboard("s1"), back(CustomerCreate("s1", "dashboard")))
        // An order list other than the hub goes back to the hub, and the hub goes back to the shop
        // dashboard.
        assertEquals(Orders("s1", "hub"), back(Orders("s1", "pending")))
        assertEquals(ShopDashboard("s1"), back(Orders("s1", "hub")))
        // A single report with a path goes back to the reports menu, which has a null path and the
        // title "Reports".
        assertEquals(Reports("s1", null, "Reports"), back(Reports("s1", "/x", "X")))
        assertEquals(Corrections("s1", "c1"), back(PaymentCorrection("s1", 3, "c1")))
        // A conversation goes back to the shop's support screen when it has a shop id, and to the
        // global Support screen otherwise.
        assertEquals(ShopSupport("s1"), back(SupportConversation(5, "s1")))
        assertEquals(Support, back(SupportConversation(5)))
    }

    @Test
    fun bottomNavWithAndWithoutShop() {
        fun nav(shopId: String?, from: BusinessTarget, key: String): BusinessTarget {
            target.value = from
            BusinessSelectNavCallback(shopId != null, shopId, pendingMore, pendingShopCreate, target).invoke(key)
            return target.value
        }
        assertEquals(Customers("s1"), nav("s1", ShopDashboard("s1"), "customers"))
        assertEquals(Orders("s1", "hub"), nav("s1", ShopDashboard("s1"), "order_request"))
        assertEquals(Tools("s1"), nav("s1", ShopDashboard("s1"), "tools"))
        assertEquals(ShopDashboard("s1"), nav("s1", Customers("s1"), "home"))
        assertEquals(More("s1"), nav("s1", Customers("s1"), "more"))
        // On More, pressing "more" again returns to the screen More was opened from, which was
        // stored at the step before. The stored value is then cleared.
        assertEquals(Customers("s1"), nav("s1", More("s1"), "more"))
        assertNull(pendingMore.value)
        assertEquals(Shops, nav(null, Dashboard, "shops"))
        assertEquals(Support, nav(null, Dashboard, "support"))
        // Without a shop, "sales" opens shop creation and stores Dashboard as the screen to go
        // back to, though the press came from Support.
        assertEquals(ShopCreate, nav(null, Support, "sales"))
        assertEquals(Dashboard, pendingShopCreate.value)
        assertEquals(Dashboard, nav(null, Shops, "home"))
    }

    @Test
    fun webCommandsReachTheirTargets() {
        assertTrue(web(Shops, "__ANDROID_BACK__"))
        assertEquals(Dashboard, target.value)
        // The page's scroll offset of 120 is kept as the Help target's restoreScrollY, so coming
        // back from Tools restores it.
        assertTrue(web(Help("s1"), "/__ANDROID_HELP_TOOLS__:s1:120"))
        assertEquals(Tools("s1", returnTarget = Help("s1", restoreScrollY = 120)), target.value)
        assertTrue(web(Customers("s1"), "__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:dashboard:s1"))
        assertEquals(ShopDashboard("s1"), target.value)
        assertTrue(web(ShopDashboard("s1"), "__ANDROID_CUSTOMER_CREATE_BACK_TO_LIST__:s1"))
        assertEquals(Customers("s1"), target.value)
        // On the customers list, the scan opens the overlay over the page and leaves the target
        // alone. From anywhere else it opens Tools with only the customer QR shown, returning to
        // the list.
        assertTrue(web(Customers("s1"), "__ANDROID_CUSTOMER_QR_SCAN__:s1"))
        assertTrue(qrOverlay.value)
        assertEquals(Customers("s1"), target.value)
        assertTrue(web(CustomerDetail("s1", "c1"), "__ANDROID_CUSTOMER_QR_SCAN__:s1"))
        assertEquals(Tools("s1", customerQrOnly = true, returnTarget = Customers("s1")), target.value)
        assertTrue(web(Customers("s1"), "__ANDROID_CUSTOMER_CREATE__:s1"))
        assertEquals(CustomerCreate("s1"), target.value)
        assertTrue(web(Customers("s1"), "__ANDROID_SUPPORT_CONVERSATION__:7"))
        assertEquals(SupportConversation(7, "s1"), target.value)
        // The trailing field is empty here. In the payments command below the customer id is also
        // empty, and it is taken from the CustomerDetail screen that sent it.
        assertTrue(web(Customers("s1"), "__ANDROID_TRANSACTION_OPEN__:sales:c7:"))
        assertEquals(ShopSales("s1", walkIn = false, customerId = "c7", returnTarget = Customers("s1")), target.value)
        assertTrue(web(CustomerDetail("s1", "c7"), "__ANDROID_TRANSACTION_OPEN__:payments::"))
        assertEquals(ReceiveDue("s1", "c7", CustomerDetail("s1", "c7")), target.value)
        // Plain app paths map to native screens, but a deeper shop path such as /shops/s2/sales
        // returns false and stays in the WebView.
        assertTrue(web(Customers("s1"), "/dashboard"))
        assertEquals(Dashboard, target.value)
        assertTrue(web(Dashboard, "/shops/s2"))
        assertEquals(ShopDashboard("s2"), target.value)
        assertFalse(web(Dashboard, "/shops/s2/sales"))
    }

    @Test
    fun notificationRoutes() = runBlocking {
        // The collector's session user is "u1", so notices meant for other users are ignored.
        val collector = BusinessRouteCollector(AuthSession("t", user = AuthUser("u1", "017", "business")), target)
        // Each route goes through the store as a tapped notification would. Afterwards the store
        // must have nothing pending, so the same route is never applied twice.
        fun route(type: String, vararg extras: Pair<String, String>): Unit = runBlocking {
            val intent = Intent().putExtra("type", type)
            extras.forEach { (key, value) -> intent.putExtra(key, value) }
            MyShopNotificationRouteStore.accept(intent)
            collector.emit(MyShopNotificationRouteStore.pending.value)
            assertNull(MyShopNotificationRouteStore.pending.value)
        }
        // A null route leaves the target unchanged.
        collector.emit(null)
        // The recipient "u2" is not the session user, so the target stays on Dashboard.
        route("support_message", "recipient_user_id" to "u2", "resource_type" to "support_conversation", "resource_id" to "9")
        assertEquals(Dashboard, target.value)
        route("support_message", "recipient_user_id" to "u1", "resource_type" to "support_conversation", "resource_id" to "9", "shop_id" to "s1")
        assertEquals(SupportConversation(9, "s1"), target.value)
        route("order_request", "shop_id" to "s1", "order_id" to "12")
        assertEquals(OrderDetail("s1", 12, "pending"), target.value)
        // A notice type with no screen of its own opens the notification list.
        route("subscription_expiring", "shop_id" to "s1")
        assertEquals(Notifications(null), target.value)
    }
}
