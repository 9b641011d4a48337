/*
 * Unregisters the given receiver from the context when the disposable effect is disposed. Any
 * exception from unregistering, such as the receiver not being registered, is swallowed so that
 * disposal never throws.
 */
package com.brabenia.app

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class LiveReceiverDisposable(
    private val context: Context,
    private val liveReceiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try {
            context.unregisterReceiver(liveReceiver)
        } catch (e: Exception) {
            // Failures while unregistering are ignored.
        }
    }
}
