package com.brabenia.app.sync

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** Service: auto-sync start karta hai aur har minute quietly sync try karta hai. */
class SyncService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // The periodic tick runs quietly (showNotice = false); onStartCommand shows notices.
            SyncManager.trySyncQuietly(applicationContext, showNotice = false)
            // The tick re-posts itself every 60 s on the main looper until onDestroy removes it.
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        SyncManager.startAutoSync(this)
        handler.post(tick)
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SyncManager.trySyncQuietly(this, showNotice = true)
        // START_STICKY asks the system to restart the service after it is killed, so the tick loop
        // resumes.
        return START_STICKY
    }
    override fun onDestroy() { handler.removeCallbacks(tick); super.onDestroy() }
}
