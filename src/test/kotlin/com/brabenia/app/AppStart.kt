package com.brabenia.app

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import com.brabenia.app.net.ShopConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SyncStubServer

/**
 * The app's start here (not a test; surefire runs it only by name):
 * `mvn -B test -Dtest=AppStart [-Duid=CARD]` launches MainActivity under Robolectric as a fresh
 * install, with the sync stub up on loopback and the app pointed at it, and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val stub = SyncStubServer().start()
        try {
            val app = launchMain(System.getProperty("uid")?.takeIf { it.isNotBlank() })
            ShopConfig.setBaseUrl(app.get(), stub.url)
            println("sync stub: ${ShopConfig.baseUrl(app.get())}")
            println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        } finally {
            stub.stop()
        }
    }
}
