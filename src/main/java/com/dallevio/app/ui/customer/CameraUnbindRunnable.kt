/*
 * Releases all camera use cases bound to the provider once its future yields it, on whatever
 * executor the listener uses.
 */
package com.dallevio.app.ui.customer

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectScope

import com.google.common.util.concurrent.ListenableFuture

class CameraUnbindRunnable(
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        // Failures from get() or unbindAll() are swallowed, so teardown never throws.
        runCatching { future.get().unbindAll() }
    }
}
