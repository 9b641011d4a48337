/*
 * Robolectric tests that drive SyncManager and SyncService against an in-process SyncStubServer
 * over loopback. Each test then checks the local KhataDatabase, ShopConfig and ShopPrefs, and
 * where it matters the Compose screen, broadcasts and notifications. JUnit builds a new instance
 * for each test, so every test gets its own empty stub on a free port and its own database handle.
 * freshProcess must run first: it points ShopConfig at that port and clears SyncManager's
 * quietUntil. Foreground calls are checked as soon as they return, while background syncs are
 * awaited by counting ACTION_SYNC_DONE broadcasts.
 */
package com.brabenia.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.brabenia.app.net.ApiClient
import com.brabenia.app.net.ShopConfig
import com.brabenia.app.sync.SyncManager
import com.brabenia.app.sync.SyncService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.SyncStubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * An empty rule launches no activity of its own; tests that need the screen start MainActivity
     * through launchMain, and the rule then waits on and finds that activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started while the test instance is built, on a port the system picks, so its url differs
     * between tests.
     */
    private val stub = SyncStubServer().start()
    private val db = KhataDatabase(ctx)
    /**
     * The same address is used to register and to receive the reset code, which the stub stores
     * per address and purpose.
     */
    private val email = "ramu@shop.test"

    @Before fun freshProcess() {
        // The base URL has to be set again before every test, because each test's stub listens on
        // a new port.
        ShopConfig.setBaseUrl(ctx, stub.url)
        // Robolectric keeps objects between tests; a new app process starts with no quiet window.
        SyncManager::class.java.getDeclaredField("quietUntil").apply { isAccessible = true }.setLong(SyncManager, 0L)
    }
    @After fun stopStub() = stub.stop()

    private fun register() = SyncManager.register(ctx, "Ramu Kirana", "Ramu", "ramu", "9000000000", email, "pw1", "Main road", "en")
    private fun shop() = ShopPrefs.getShopId(ctx)
    private fun statuses(customerId: String) = db.getTransactions(customerId).map { it.syncStatus }.toSet()
    /**
     * Robolectric keeps every broadcast sent, so this count only grows; awaitSync compares it
     * against a count taken before the sync was started.
     */
    private fun syncsDone() = shadowOf(ctx as Application).broadcastIntents.count { it.action == SyncManager.ACTION_SYNC_DONE }
    /**
     * Reads the text line of every posted notification, so a test can check exactly which sync
     * messages the user saw.
     */
    private fun notices() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /** Runs the main looper until a background sync has sent one more SYNC_DONE. */
    private fun awaitSync(before: Int) {
        // A 10-second deadline, so a sync that never finishes fails the test instead of hanging
        // it.
        val end = System.nanoTime() + 10_000_000_000L
        while (syncsDone() <= before) {
            check(System.nanoTime() < end) { "no sync finished" }
            // Running the queued main-looper work lets posted callbacks run, and the short sleep
            // gives the background sync thread time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        Thread.sleep(100)
    }

    /**
     * Checks that logout wipes the shop id, token, last-pull time and local rows, and that logging
     * in again restores Asha's 300 balance and note from the server.
     */
    @Test fun loginOnFreshInstallPullsShopIntoLedgerAndList() {
        register()
        val asha = db.addCustomer(shop(), "Asha", "9000000001", "card1")
        db.updateBalance(asha, "Udhaar", 300, "atta")
        assertTrue(SyncManager.pushAndPull(ctx))

        ShopPrefs.logoutShop(ctx)
        // Comparing a pair checks both values at once: after logout the shop id and the token are
        // both empty.
        assertEquals("" to "", shop() to ShopConfig.token(ctx))
        assertEquals(0L, ShopConfig.lastPullMs(ctx))
        assertNull(db.getCustomerById(asha))

        val app = launchMain()
        // The activity's context gets the stub URL too, so work started by the launched screen
        // reaches this test's stub.
        ShopConfig.setBaseUrl(app.get(), stub.url)
        compose.waitForIdle()
        SyncManager.login(ctx, "ramu", "pw1")
        // The screen must show the pulled balance, not just the database: 300 Udhaar gives
        // "Balance: ₹300".
        compose.onNodeWithText("Balance: ₹300").assertExists()
        assertEquals(300L, db.getCustomerById(asha)!!.balance)
        assertEquals("atta", db.getTransactions(asha).single().note)
    }

    @Test fun passwordResetByEmailCodeAndWrongSecretsRefused() {
        register()
        ShopPrefs.logoutShop(ctx)
        val wrong = assertThrows(Exception::class.java) { SyncManager.login(ctx, "ramu", "nope") }
        assertEquals("Wrong username or password", wrong.message)
        assertEquals("", ShopConfig.token(ctx))

        SyncManager.sendOtp(ctx, email, "reset")
        // Outbox entries read "to|purpose|code", so the text after the last '|' is the six-digit
        // code.
        val code = stub.outbox.last().substringAfterLast('|')
        // The stub makes codes from 100000 to 999999, so "000000" can never match and must be
        // refused.
        assertThrows(Exception::class.java) { SyncManager.verifyOtp(ctx, email, "000000", "reset") }
        assertTrue(SyncManager.verifyOtp(ctx, email, code, "reset").optBoolean("ok"))
        // A wrong code must not reset the password; only the code taken from the outbox may, after
        // which the new password logs in.
        assertThrows(Exception::class.java) { SyncManager.resetPassword(ctx, email, "000000", "pw2") }
        SyncManager.resetPassword(ctx, email, code, "pw2")
        SyncManager.login(ctx, "ramu", "pw2")
        assertTrue(ShopConfig.token(ctx).isNotBlank())
    }

    @Test fun updateProfileIsStoredOnServer() {
        val shopId = register().getString("shop_id")
        val r = SyncManager.updateProfile(ctx, "Ramu Stores", "New road", "9000000009", "shop.png")
        assertEquals(shopId, r.getString("shop_id"))
        ShopPrefs.logoutShop(ctx)
        // The stub's login accepts a username, mobile or email, so logging in with the new mobile
        // 9000000009 only works if the profile change was stored.
        assertEquals(shopId, SyncManager.login(ctx, "9000000009", "pw1").getString("shop_id"))
    }

    @Test fun pushAndPullMarksSyncedMergesOtherDeviceAndKeepsServerTime() {
        register()
        val asha = db.addCustomer(shop(), "Asha", "9000000001", "card1")
        db.updateBalance(asha, "Udhaar", 100)
        // The first sync must mark both the transaction and the customer SYNCED, and record a
        // last-pull time above zero.
        assertTrue(SyncManager.pushAndPull(ctx))
        assertEquals(setOf("SYNCED"), statuses(asha))
        assertEquals("SYNCED", db.getCustomerById(asha)!!.syncStatus)
        val firstPull = ShopConfig.lastPullMs(ctx)
        assertTrue(firstPull > 0)

        val other = JSONObject().put("transaction_uuid", "other-1").put("customer_client_uuid", asha).put("type", "Jama")
            .put("amount", 40).put("balance_after", 60).put("note", "cash").put("created_at_ms", 5)
        val ravi = JSONObject().put("client_uuid", "ravi-1").put("name", "Ravi").put("mobile", "9000000002").put("balance", 25)
        val raviTx = JSONObject(other.toString()).put("transaction_uuid", "other-2").put("customer_client_uuid", "ravi-1")
        // Acts as a second device by posting straight to /sync with last_pull_ms 0. It adds a Jama
        // of 40 for Asha, plus a new customer Ravi with his own transaction.
        ApiClient.postJson(ctx, "/sync", JSONObject().put("device_id", "other").put("customers", JSONArray().put(ravi))
            .put("transactions", JSONArray().put(other).put(raviTx)).put("last_pull_ms", 0), auth = true)
        assertTrue(SyncManager.pushAndPull(ctx))
        assertEquals("cash", db.getTransactions(asha).single { it.transactionUuid == "other-1" }.note)
        assertEquals(listOf("Asha", "Ravi"), db.customers(shop()).map { it.name })
        assertEquals(listOf("other-2"), db.getTransactions("ravi-1").map { it.transactionUuid })
        // The stub's clock rises on every sync, so the second pull must store a later server time
        // than the first.
        assertTrue(ShopConfig.lastPullMs(ctx) > firstPull)
    }

    @Test fun refusedSyncLeavesTransactionsPendingAndLastPull() {
        register()
        val asha = db.addCustomer(shop(), "Asha", "9000000001", "card1")
        db.updateBalance(asha, "Udhaar", 100)
        ShopConfig.setLastPullMs(ctx, 1234L)
        ShopConfig.setToken(ctx, "stale")
        // A stale token makes the stub answer 401, and the exception carries the server's error
        // text word for word.
        val e = assertThrows(Exception::class.java) { SyncManager.pushAndPull(ctx) }
        assertEquals("Invalid or missing token", e.message)
        // After a refused sync, Asha's transactions stay PENDING and the last-pull time keeps its
        // earlier value of 1234.
        assertEquals(setOf("PENDING"), statuses(asha))
        assertEquals(1234L, ShopConfig.lastPullMs(ctx))
    }

    @Test fun restoreFullRebuildsClearedLedger() {
        register()
        val asha = db.addCustomer(shop(), "Asha", "9000000001", "")
        val bharat = db.addCustomer(shop(), "Bharat", "9000000002", "")
        db.updateBalance(asha, "Udhaar", 30)
        db.updateBalance(bharat, "Udhaar", 45)
        assertTrue(SyncManager.pushAndPull(ctx))
        db.clearLocalLedger()

        val before = syncsDone()
        // restoreFull returns before its work is done, so the checks wait for the next SYNC_DONE
        // broadcast.
        SyncManager.restoreFull(ctx)
        awaitSync(before)
        assertEquals(listOf("Asha" to 30L, "Bharat" to 45L), db.customers(shop()).map { it.name to it.balance })
        // Bharat had a single Udhaar of 45, so the rebuilt ledger must hold exactly that one
        // transaction.
        assertEquals(1, db.getTransactions(bharat).size)
    }

    @Test fun backgroundSyncFromServiceTickAndNetworkCallback() {
        register()
        val asha = db.addCustomer(shop(), "Asha", "9000000001", "card1")
        db.updateBalance(asha, "Udhaar", 10)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the INTERNET capability, so that code reading its capabilities
        // sees the device as online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        var done = syncsDone()
        val service = Robolectric.buildService(SyncService::class.java).create()
        // Creating the service on its own must start a sync. That first sync posts no
        // notification, which the next assertion checks.
        awaitSync(done)
        assertEquals(setOf("SYNCED"), statuses(asha))
        assertEquals(emptyList<String>(), notices())

        db.updateBalance(asha, "Udhaar", 5)
        done = syncsDone()
        service.startCommand(0, 1)
        awaitSync(done)
        // The sync started by a command posts one notice, with the count of customers held in the
        // app, here 1.
        assertEquals(listOf("Sync ok · app mein 1 customers"), notices())
        assertEquals(setOf("SYNCED"), statuses(asha))

        db.updateBalance(asha, "Jama", 5)
        done = syncsDone()
        // Moving the looper clock on by 60 seconds must set off a timed sync without any command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        awaitSync(done)
        assertEquals(setOf("SYNCED"), statuses(asha))

        db.updateBalance(asha, "Jama", 5)
        done = syncsDone()
        // Calling every registered network callback as if the network came up must also start a
        // sync.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        awaitSync(done)
        assertEquals(setOf("SYNCED"), statuses(asha))
    }
}
