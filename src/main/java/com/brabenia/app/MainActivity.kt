/*
 * Hosts the Compose app BrabeNiaApp and gives it a KhataDatabase, a text-to-speech callback and
 * RFID uid handling. onCreate starts TextToSpeech, reads any uid from the launch intent, sets the
 * base URL, starts SyncService and then sets the content. Later intents replace the pending uid,
 * which reaches the UI through Compose state until onRfidHandled clears it. Speech is dropped
 * until onInit reports success, and shouldIgnoreDuplicate keeps the last accepted uid and time
 * across scans.
 */
package com.brabenia.app

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brabenia.app.net.ShopConfig
import com.brabenia.app.sync.SyncService
import com.brabenia.app.ui.theme.BrabeNiaTheme
import java.util.Locale

class MainActivity : ComponentActivity(), TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null
    /**
     * Set only by a successful onInit; until then speakText returns without speaking.
     */
    private var ttsReady = false
    // Compose state, so a uid stored by onNewIntent while the screen shows reaches BrabeNiaApp.
    private var pendingUid by mutableStateOf<String?>(null)
    /**
     * Written only when shouldIgnoreDuplicate accepts a scan, so ignored repeats never extend the
     * window.
     */
    private var lastScannedUid: String? = null
    private var lastScannedTime: Long = 0L
    private val SCAN_COOLDOWN_MS = 60000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        tts = TextToSpeech(this, this)
        pendingUid = intent?.getStringExtra("uid")

        // Default cloud server URL.
        ShopConfig.setBaseUrl(this, "https://khata.example/api")

        val db = KhataDatabase(this)
        startService(Intent(this, SyncService::class.java))

        setContent {
            BrabeNiaTheme {
                BrabeNiaApp(
                    db = db,
                    speak = { text, lang, interrupt ->
                        speakText(text, lang, interrupt)
                    },
                    rfidUid = pendingUid,
                    onRfidHandled = { pendingUid = null },
                    shouldIgnoreDuplicate = { uid ->
                        shouldIgnoreDuplicate(uid)
                    }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A missing or blank uid leaves any pending uid in place.
        intent.getStringExtra("uid")?.takeIf { it.isNotBlank() }?.let { pendingUid = it }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.setSpeechRate(0.9f)
            tts?.setPitch(1.0f)
            ttsReady = true
        }
    }

    private fun speakText(text: String, lang: String, interrupt: Boolean = true) {
        if (!ttsReady || text.isBlank()) return
        // Any lang other than "en" uses Hindi (India), and English is used if that voice is
        // missing or unsupported.
        val locale = if (lang == "en") Locale.ENGLISH else Locale("hi", "IN")
        val result = tts?.setLanguage(locale)
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts?.setLanguage(Locale.ENGLISH)
        }
        // When interrupt is true, queued speech is flushed; otherwise the text waits its turn.
        val queueMode = if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        tts?.speak(text, queueMode, null, "BrabeNiaTTS_${System.currentTimeMillis()}")
    }

    private fun shouldIgnoreDuplicate(uid: String): Boolean {
        val now = System.currentTimeMillis()
        val same = uid.equals(lastScannedUid, ignoreCase = true)
        // Example: AB12 accepted at 0 ms; AB12 at 30000 ms is ignored; ab12 at 61000 ms is
        // accepted and restarts the window.
        if (same && now - lastScannedTime < SCAN_COOLDOWN_MS) {
            return true
        }
        lastScannedUid = uid
        lastScannedTime = now
        return false
    }

    override fun onDestroy() {
        // Stop speech and release the engine before the activity is torn down.
        tts?.stop(); tts?.shutdown()
        super.onDestroy()
    }
}
