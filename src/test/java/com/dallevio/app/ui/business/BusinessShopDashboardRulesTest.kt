/*
 * Tests two shop dashboard helpers against a BackendStub with a real login and the offline
 * service's cache. makeActive is checked for the shop status it stores and the snapshot it caches.
 * loadBusinessDashboard is checked for falling back to the cached dashboard when the backend
 * cannot be reached. Both take the screen's MutableState holders as arguments, and the tests read
 * their results from those holders.
 */
package com.dallevio.app.ui.business

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.offline.BusinessOfflineOperationalService
import com.dallevio.app.data.remote.AuthApiClient
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.stubs.BackendStub
import com.dallevio.stubs.FakeAndroidKeyStore
import com.dallevio.stubs.addShop
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BusinessShopDashboardRulesTest {
    private val backend = BackendStub().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = MyShopApiClient(backend.baseUrl)

    init {
        FakeAndroidKeyStore.install()
    }

    @After
    fun tearDown() {
        backend.stop()
        ShadowLooper.idleMainLooper() // see BusinessToolsNotificationsSupportTest.stop
    }

    /**
     * Logs in for real, so the session's token and user id match what the stub and the cache
     * expect.
     */
    private suspend fun signIn() = AuthRepository(AuthApiClient(backend.baseUrl), SecureSessionStore(context))
        .login("01711111111", "business", "secret1").getOrThrow()

    @Test
    fun makeActive_reloadsTheShopAndRefreshesItsOfflineSnapshot() = runBlocking {
        // The shop starts inactive, so the status that makeActive stores must come from reloading
        // it.
        val shop = backend.addShop(backend.addAccount("business", "01711111111", "secret1"), "Rahim Store").apply { status = "inactive" }
        val session = signIn()
        val service = BusinessOfflineOperationalService(context, client)
        val shopState = mutableStateOf(JSONObject())
        val activating = mutableStateOf(false)
        val notice = mutableStateOf("")
        val error = mutableStateOf("")
        // coroutineScope returns only after the work makeActive launched in it has finished. The
        // assert inside runs before that work starts on runBlocking's single thread, so activating
        // is already true.
        coroutineScope {
            makeActive(
                true, this, activating, mutableStateOf(false), notice, client, session.token, shop.shopId, false, context, service,
                session.user.userId, mutableStateOf(true), error, shopState, mutableStateOf(JSONObject()), mutableStateOf(JSONObject()),
                mutableStateOf(emptyList()), mutableStateOf(0)
            )
            assertTrue(activating.value)
        }
        assertEquals("", error.value)
        assertEquals("The shop is active now.", notice.value)
        assertEquals("active", shopState.value.getString("status"))
        assertFalse(activating.value)
        // The service's offline snapshot for this user and shop holds the reloaded shop.
        assertEquals(shop.shopId, service.cachedSnapshot(session.user.userId, shop.shopId)!!.getJSONObject("shop").getString("shop_id"))
    }

    @Test
    fun dashboard_fallsBackToTheCachedOneWhenTheBackendCannotBeReached() = runBlocking {
        backend.addShop(backend.addAccount("business", "01711111111", "secret1"), "Rahim Store")
        val session = signIn()
        val loading = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val dashboard = mutableStateOf<JSONObject?>(null)
        val offline = mutableStateOf(false)
        // A client pointed at a stub that has already stopped, so every request fails to connect.
        val gone = MyShopApiClient(BackendStub().start().apply { stop() }.baseUrl)

        // The first failing load has no cached dashboard to fall back on, so the error is set and
        // no dashboard is shown.
        loadBusinessDashboard(gone, session.token, BusinessOfflineOperationalService(context, gone), loading, error, dashboard, offline)
        assertNull(dashboard.value)
        assertNotNull(error.value)

        // A refresh through the reachable client fills the cache for this user, and the same
        // failing load then shows it. In that case offline is set and the error stays clear.
        BusinessOfflineOperationalService(context, client).refreshBusinessDashboard(session.token, session.user.userId).getOrThrow()
        loadBusinessDashboard(gone, session.token, BusinessOfflineOperationalService(context, gone), loading, error, dashboard, offline)
        assertNull(error.value)
        assertTrue(offline.value)
        assertEquals(1, dashboard.value!!.getInt("shop_count"))
        assertFalse(loading.value)
    }
}
