/*
 * Sets up the app when it starts. The launch intent goes to the notification route store, the
 * notification channels are created if missing, and on Android 13 and later the notification
 * permission is requested. Then one AuthRepository is built from the backend address, and the
 * Compose content is set inside the app's theme and responsive root. Intents that reach the
 * running activity later pass through the same route store.
 */
package com.dallevio.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.AuthApiClient
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.app.notifications.MyShopNotificationChannels
import com.dallevio.app.notifications.MyShopNotificationRouteStore
import com.dallevio.app.ui.core.MyShopResponsiveRoot
import com.dallevio.app.ui.theme.ColorTokens
import com.dallevio.app.ui.theme.MyShopBackground
import com.dallevio.app.ui.theme.MyShopNavy

/** The backend's address: the string resource, unless the host sets `myshop.baseUrl`. */
internal fun Context.myShopBaseUrl(): String = System.getProperty("myshop.baseUrl") ?: getString(R.string.myshop_api_base_url).trim()

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyShopNotificationRouteStore.accept(intent)
        MyShopNotificationChannels.ensure(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so below that
        // the check and request are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        val baseUrl = myShopBaseUrl()
        // Each onCreate builds a new repository, so a recreated activity gets a fresh one;
        // MyShopApp receives this instance together with the same baseUrl.
        val authRepository = AuthRepository(AuthApiClient(baseUrl), SecureSessionStore(this))
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = MyShopNavy,
                    secondaryContainer = ColorTokens.secondaryContainer,
                    background = MyShopBackground,
                ),
            ) {
                MyShopResponsiveRoot { MyShopApp(authRepository, baseUrl) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one instead of the launch intent.
        setIntent(intent)
        MyShopNotificationRouteStore.accept(intent)
    }
}
