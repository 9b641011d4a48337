/*
 * Checks KhataDatabase and ShopPrefs directly under Robolectric, with no UI. The tests cover how
 * customers are stored and found by card or fingerprint, how updateBalance applies blocks and
 * limits, how server rows merge with local ones, and how wiping and logout clear data. Each test
 * builds its own rows through the public calls, then asserts on what the lookups return.
 */
package com.brabenia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brabenia.app.net.ShopConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = KhataDatabase(ctx)

    /**
     * Names and cards are trimmed, and cards are stored in upper case, so " ab12 " becomes "AB12".
     * A blank shop id is refused. Card lookup ignores case and finds Ravi of S2 even when asked
     * with S1. Fingerprint lookup ignores case but only matches within the customer's own shop.
     */
    @Test fun customersAreStoredAndFoundByCardAndFingerprint() {
        assertThrows(IllegalArgumentException::class.java) { db.addCustomer(" ", "X", "1", "c") }
        val asha = db.addCustomer("S1", " Asha ", "9000000001", " ab12 ")
        val ravi = db.addCustomer("S2", "Ravi", "9000000002", "cd34", fingerprintId = "fp9")
        assertEquals("Asha" to "AB12", db.getCustomerById(asha)!!.let { it.name to it.rfid })
        assertEquals(asha, db.getCustomerByRfid("S1", "Ab12")?.id)
        assertEquals(ravi, db.getCustomerByRfid("S1", "cd34")?.id)
        assertEquals(ravi, db.getCustomerByRfidAny("CD34")?.id)
        assertNull(db.getCustomerByFingerprint("S1", "fp9"))
        assertEquals(ravi, db.getCustomerByFingerprint("S2", "FP9")?.id)
        db.updateFingerprint(asha, "fp1")
        assertEquals(asha, db.getCustomerByFingerprint("S1", "fp1")?.id)

        // Adding another customer with card AB12 in S1 leaves one row for that card, still named
        // Asha.
        db.addCustomer("S1", "Asha copy", "9000000001", "AB12")
        db.addCustomer("S1", "Bharat", "9000000003", "")
        db.addCustomer("S1", "Chetan", "9000000004", "")
        assertEquals(listOf("Asha", "Bharat", "Chetan"), db.customers("S1").map { it.name })
        assertEquals(listOf("Ravi"), db.customers("S2").map { it.name })
    }

    /**
     * With a daily limit of 1000: an Udhaar of 800 passes, then 300 is refused because 1100 is
     * over the limit, and 200 passes because 1000 equals it. With the daily limit set to 0 and a
     * monthly limit of 1500, 501 would reach 1501 and is refused, while 500 passes. A block
     * refuses Udhaar but not Jama, and the balance may go negative: 1500 - 1600 = -100. Only the
     * four accepted entries are stored.
     */
    @Test fun updateBalanceRulesRollBackOnRefusal() {
        val c = db.addCustomer("S1", "Asha", "1", "card1", dailyLimit = 1000, monthlyLimit = 1500)
        assertThrows(IllegalArgumentException::class.java) { db.updateBalance(c, "Udhaar", 0) }
        assertThrows(IllegalArgumentException::class.java) { db.updateBalance(c, "Loan", 10) }
        assertThrows(IllegalArgumentException::class.java) { db.updateBalance("missing", "Jama", 10) }
        assertEquals(0L to 800L, db.updateBalance(c, "Udhaar", 800))
        assertThrows(IllegalStateException::class.java) { db.updateBalance(c, "Udhaar", 300) }
        assertEquals(800L to 1000L, db.updateBalance(c, "Udhaar", 200))
        db.updateCustomerLimits(c, 0, 1500)
        assertThrows(IllegalStateException::class.java) { db.updateBalance(c, "Udhaar", 501) }
        assertEquals(1000L to 1500L, db.updateBalance(c, "Udhaar", 500))
        db.setCustomerBlockStatus(c, true)
        assertThrows(IllegalStateException::class.java) { db.updateBalance(c, "Udhaar", 1) }
        assertEquals(1500L to -100L, db.updateBalance(c, "Jama", 1600))
        assertEquals(-100L, db.getCustomerById(c)!!.balance)
        assertEquals(4, db.getTransactions(c).size)
        assertEquals(1500L to 1600L, db.getOverallTotals("S1"))
    }

    /**
     * The server customer "TAG1" has no card, and the later local customer with card "tag1" is
     * stored as TAG1. Both histories therefore hold the server row and the new local one. The
     * summary totals both rows (40 Udhaar, 10 Jama), but its balance is the local customer's own,
     * 0 - 10 = -10.
     */
    @Test fun historyAndSummaryIncludeRowsKeyedByCard() {
        db.upsertCustomerFromServer("TAG1", "S0", "Old card", "1", "", "", "", 40, 0, 0, 0)
        db.upsertTransactionFromServer("t-old", "TAG1", "S0", "Udhaar", 40, 40, "old", "1000")
        val asha = db.addCustomer("S1", "Asha", "1", "tag1")
        db.updateBalance(asha, "Jama", 10, "cash")
        assertEquals(listOf("cash", "old"), db.getTransactions(asha).map { it.note })
        assertEquals(listOf("cash", "old"), db.getTransactions("TAG1").map { it.note })
        assertEquals(CustomerSummary(40, 10, -10), db.getCustomerSummary(asha))
    }

    /**
     * A server customer with the same card replaces the local row, and the local id stops
     * resolving. Later upserts match by id, update the balance and mark the row SYNCED. A server
     * transaction with an existing uuid leaves the local row unchanged. Marking an unknown uuid as
     * synced raises no error.
     */
    @Test fun serverRowsMatchByIdThenCardAndKeepLocalTransactions() {
        val local = db.addCustomer("S1", "Asha", "1", "card1")
        db.upsertCustomerFromServer("srv-1", "S1", "Asha K", "1", "card1", "", "", 50, 0, 0, 0)
        assertNull(db.getCustomerById(local))
        db.upsertCustomerFromServer("srv-1", "S1", "Asha Kumari", "1", "card1", "", "", 70, 0, 0, 0)
        assertEquals(70L to "SYNCED", db.getCustomerById("srv-1")!!.let { it.balance to it.syncStatus })
        db.upsertCustomerFromServer("srv-2", "S1", "Bharat", "2", "", "", "", 0, 0, 0, 0)
        db.upsertCustomerFromServer("srv-3", "S1", "Chetan", "3", "", "", "", 0, 0, 0, 0)
        assertEquals(listOf("Asha Kumari", "Bharat", "Chetan"), db.customers("S1").map { it.name })

        db.updateBalance("srv-2", "Udhaar", 5, "local")
        val tx = db.getTransactions("srv-2").single()
        db.upsertTransactionFromServer(tx.transactionUuid, "srv-2", "S1", "Jama", 999, 0, "server", "1")
        assertEquals(tx, db.getTransactions("srv-2").single())
        db.markTransactionsSynced(listOf(tx.transactionUuid, "unknown"))
        assertEquals("SYNCED", db.getTransactions("srv-2").single().syncStatus)
    }

    /**
     * Wiping S1 removes its customers and their transactions, while S2's customer and entry
     * remain. clearLocalLedger then empties everything, so totals are 0 to 0.
     */
    @Test fun wipeShopAndClearLedger() {
        val a = db.addCustomer("S1", "Asha", "1", "c1")
        db.updateBalance(a, "Udhaar", 5)
        val b = db.addCustomer("S2", "Ravi", "2", "c2")
        db.updateBalance(b, "Udhaar", 7)
        assertEquals(5L to 0L, db.getOverallTotals("S1"))
        db.wipeShopCustomers("S1")
        assertNull(db.getCustomerById(a))
        assertEquals(0 to 1, db.getTransactions(a).size to db.getTransactions(b).size)
        db.clearLocalLedger()
        assertEquals(0, db.customers("S2").size)
        assertEquals(0L to 0L, db.getOverallTotals(""))
    }

    /**
     * Registration creates a shop id when the stored id is blank and keeps an id that is already
     * set, such as "S9". Logout clears the shop prefs, the token, the last pull time and that
     * shop's customers. The next registration then creates a new id.
     */
    @Test fun shopIdMintedUnlessLockedAndLogoutClearsShop() {
        ShopPrefs.saveRegistration(ctx, "ramu", "9", "Ramu Kirana", "en", "")
        val first = ShopPrefs.getShopId(ctx)
        ShopPrefs.setShopId(ctx, " ")
        ShopPrefs.saveRegistration(ctx, "ramu", "9", "Ramu Kirana", "en", "")
        assertNotEquals(first, ShopPrefs.getShopId(ctx))
        ShopPrefs.setShopId(ctx, "S9")
        ShopPrefs.saveRegistration(ctx, "ramu", "9", "Ramu Kirana", "bho", "", "r@shop.test", "Main road", "pw")
        assertEquals("S9" to "bho", ShopPrefs.getShopId(ctx) to ShopPrefs.getLanguage(ctx))

        ShopConfig.setToken(ctx, "tok")
        ShopConfig.setLastPullMs(ctx, 99L)
        db.addCustomer("S9", "Asha", "1", "c1")
        ShopPrefs.logoutShop(ctx)
        assertFalse(ShopPrefs.isLoggedIn(ctx))
        assertEquals(listOf("", "", "", ""), listOf(ShopPrefs.getShopId(ctx), ShopPrefs.getShopName(ctx), ShopPrefs.getEmail(ctx), ShopConfig.token(ctx)))
        assertEquals(0L, ShopConfig.lastPullMs(ctx))
        assertEquals(0, db.customers("S9").size)
        ShopPrefs.saveRegistration(ctx, "ramu", "9", "Ramu Kirana", "en", "")
        assertNotEquals("S9", ShopPrefs.getShopId(ctx))
    }
}
