/*
 * On dispose, takes the WebView from the shared state, removes one JavaScript interface, stops
 * loading, destroys the view, then clears the state so later readers see null.
 */
package com.dallevio.app.ui.web

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MyShopWebViewDisposable(
    private val webViewState: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.removeJavascriptInterface("MyShopAndroidOfflineTransactionsV1")
        webViewState.value?.stopLoading()
        webViewState.value?.destroy()
        webViewState.value = null
    }
}
