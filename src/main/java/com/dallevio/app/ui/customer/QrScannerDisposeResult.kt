/*
 * Tears down the QR scanner when its Compose effect leaves. It sets disposed, schedules camera
 * unbinding on the main executor once the provider future completes, closes the barcode scanner,
 * and stops the executor with shutdownNow.
 */
package com.dallevio.app.ui.customer

import android.content.Context

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.content.ContextCompat

import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class QrScannerDisposeResult(
    private val disposed: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val context: Context,
    private val scanner: BarcodeScanner,
    private val executor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so that code sharing this flag stops writing state during teardown.
        disposed.set(true)
        // addListener runs at once if the future is already done, and each step is wrapped so one
        // failure doesn't skip the rest.
        runCatching {
            cameraProviderFuture.addListener(
                CameraUnbindRunnable(scope, cameraProviderFuture),
                ContextCompat.getMainExecutor(context)
            )
        }
        runCatching { scanner.close() }
        runCatching { executor.shutdownNow() }
    }
}
