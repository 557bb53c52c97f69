/*
 * Compose disposal result that tears down a QR scanning setup. It sets the shared AtomicBoolean
 * first, so code holding the same flag can tell teardown has begun. It then schedules the camera
 * unbind on the main executor, and finally closes the barcode scanner and stops the analysis
 * executor.
 */
package com.dallevio.app.ui.business

import android.content.Context

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.content.ContextCompat

import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class QrScannerDisposeEffect(
    private val disposed: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val context: Context,
    private val scanner: BarcodeScanner,
    private val executor: ExecutorService,
) : DisposableEffectResult {

    // Releases the camera, the barcode scanner and the analysis executor; failures are ignored.
    override fun dispose() {
        disposed.set(true)
        scope.runCatching {
            // addListener runs the unbind only after the provider future completes, so get()
            // inside it does not block the dispose call.
            cameraProviderFuture.addListener(
                { runCatching { cameraProviderFuture.get().unbindAll() } },
                ContextCompat.getMainExecutor(context),
            )
        }
        // Each release is wrapped on its own, so a failure in one still lets the others run.
        runCatching { scanner.close() }
        runCatching { executor.shutdownNow() }
    }
}
