/*
 * Runs the whole main screen under Robolectric for a shop registered before each test, then drives
 * it through text-based clicks and simulated card scans. The tests check what is drawn, what is
 * written to KhataDatabase, and the last text and language given to the shadow text-to-speech
 * engine. Customers are added straight to the database before launch, so the first load shows
 * them.
 */
package com.brabenia.app

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brabenia.app.sync.SyncManager
import com.brabenia.app.sync.SyncService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * An empty rule sets no content, so the screen comes from the launched activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = KhataDatabase(ctx)
    private lateinit var shop: String

    /**
     * Registration gives the shop an id; every customer in these tests is added under it.
     */
    @Before fun registerShop() {
        ShopPrefs.saveRegistration(ctx, "ramu", "9000000000", "Ramu Kirana", "en", "")
        shop = ShopPrefs.getShopId(ctx)
    }

    /**
     * Every card has the same button labels, so row picks which card's button is clicked, counting
     * from the top.
     */
    private fun click(text: String, row: Int = 0) = compose.onAllNodesWithText(text)[row].performClick()
    /**
     * Substring matching lets checks such as "Balance: ₹250" find text inside longer lines.
     */
    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()

    private fun transaction(row: Int, amount: String, type: String) {
        click("Udhaar / Jama", row)
        compose.onNodeWithText("Amount").performTextInput(amount)
        click(type)
        click("Save")
    }

    @Test fun startShowsShopAndCustomers() {
        val asha = db.addCustomer(shop, "Asha", "9000000001", "card1")
        db.addCustomer(shop, "Bharat", "9000000002", "")
        db.updateBalance(asha, "Udhaar", 250)
        val app = launchMain()
        // Launch also starts the sync service; only the class of the first started service is
        // checked.
        assertEquals(SyncService::class.java.name, shadowOf(app.get()).nextStartedService.component!!.className)
        shows("Ramu Kirana"); shows("Asha"); shows("Balance: ₹250"); shows("RFID: CARD1")
        shows("Bharat"); shows("Balance: ₹0")
    }

    @Test fun transactionSavedFromDialogAndBlockedUdhaarRefused() {
        val asha = db.addCustomer(shop, "Asha", "9000000001", "card1")
        launchMain()
        click("Udhaar / Jama")
        assertEquals("Red for Credit, Green for Payment, Blue to Save", tts().lastSpokenText)
        compose.onNodeWithText("Amount").performTextInput("120")
        compose.onNodeWithText("Note").performTextInput("rice")
        click("Udhaar"); click("Save")
        shows("Balance: ₹120")
        assertEquals(120L, db.getCustomerById(asha)!!.balance)
        assertEquals("rice", db.getTransactions(asha).single().note)
        assertEquals("₹120 Credit saved. Balance ₹120", tts().lastSpokenText)

        db.setCustomerBlockStatus(asha, true)
        transaction(0, "50", "Udhaar")
        // A blocked Udhaar is refused inside the open dialog, so no entry is stored and the
        // balance stays at 120.
        shows("खाता ब्लॉक है")
        assertEquals(1, db.getTransactions(asha).size)
        assertEquals(120L, db.getCustomerById(asha)!!.balance)
        // The dialog still holds the typed 50, so switching to Jama and saving gives 120 - 50 =
        // 70.
        click("Jama"); click("Save")
        assertEquals(70L, db.getCustomerById(asha)!!.balance)
    }

    @Test fun historyShowsRowsAndTotals() {
        val asha = db.addCustomer(shop, "Asha", "9000000001", "card1")
        db.updateBalance(asha, "Udhaar", 300, "atta")
        db.updateBalance(asha, "Jama", 100)
        launchMain()
        click("History")
        shows("Total Udhaar: ₹300"); shows("Total Jama: ₹100"); shows("Current balance: ₹200")
        shows("Udhaar ₹300 → ₹300 · atta"); shows("Jama ₹100 → ₹200")
    }

    @Test fun replacedCardFindsCustomerByNewUid() {
        val asha = db.addCustomer(shop, "Asha", "9000000001", "old1")
        val app = launchMain()
        click("Replace Card")
        shows("Scan the new card")
        app.scan("new7")
        shows("New card: new7")
        click("Save")
        assertEquals(asha, db.getCustomerByRfid(shop, "NEW7")?.id)
        shows("RFID: NEW7")
    }

    @Test fun savedLimitsRefuseUdhaarOverThem() {
        val asha = db.addCustomer(shop, "Asha", "9000000001", "card1")
        launchMain()
        click("Limits")
        compose.onNodeWithText("Daily limit").performTextReplacement("500")
        compose.onNodeWithText("Monthly limit").performTextReplacement("2000")
        click("Save")
        assertEquals(500L to 2000L, db.getCustomerById(asha)!!.let { it.dailyLimit to it.monthlyLimit })
        // The saved daily limit of 500 refuses 600, and no transaction is written.
        transaction(0, "600", "Udhaar")
        shows("दैनिक सीमा (₹500)")
        assertEquals(0, db.getTransactions(asha).size)
    }

    @Test fun blockToggledAndSpoken() {
        val asha = db.addCustomer(shop, "Asha", "9000000001", "card1")
        launchMain()
        click("Block")
        assertEquals(1, db.getCustomerById(asha)!!.isBlocked)
        shows("Blocked")
        assertEquals("Asha's account has been blocked.", tts().lastSpokenText)
        assertEquals(Locale.ENGLISH, tts().currentLanguage)
        click("Unblock")
        assertEquals(0, db.getCustomerById(asha)!!.isBlocked)
    }

    /**
     * The text follows the shop language, Hindi here. The speech language stays English until the
     * shadow reports hi-IN available; after that the next announcement uses hi-IN.
     */
    @Test fun speechIsHindiWithEnglishFallback() {
        ShopPrefs.setLanguage(ctx, "hi")
        db.addCustomer(shop, "Asha", "9000000001", "card1")
        launchMain()
        click("Block")
        assertEquals("Asha जी का खाता ब्लॉक कर दिया गया है।", tts().lastSpokenText)
        assertEquals(Locale.ENGLISH, tts().currentLanguage)
        ShadowTextToSpeech.addLanguageAvailability(Locale("hi", "IN"))
        click("Unblock")
        assertEquals(Locale("hi", "IN"), tts().currentLanguage)
    }

    /**
     * Launching with card1 opens its dialog. A rescan of "CARD1" right after shows no second
     * dialog. card2 opens Bharat's dialog and speaks his balance of 70. An unmatched uid shows the
     * unknown-card line.
     */
    @Test fun rfidScanOpensCustomerAndRepeatWithinMinuteIsIgnored() {
        db.addCustomer(shop, "Asha", "9000000001", "card1")
        val bharat = db.addCustomer(shop, "Bharat", "9000000002", "card2")
        db.updateBalance(bharat, "Udhaar", 70)
        val app = launchMain(uid = "card1")
        shows("Card: card1")
        click("Cancel")
        app.scan("CARD1")
        compose.onAllNodesWithText("Card: CARD1").assertCountEquals(0)
        app.scan("card2")
        shows("Card: card2")
        assertEquals("Bharat, balance ₹70", tts().lastSpokenText)
        click("Cancel")
        app.scan("zz9")
        shows("Unknown card: zz9")
    }

    /**
     * A customer added after the screen settles stays hidden until pingUi's broadcast triggers a
     * reload.
     */
    @Test fun syncDoneRefreshesList() {
        launchMain()
        compose.waitForIdle()
        db.addCustomer(shop, "Chetan", "9000000003", "")
        compose.onAllNodesWithText("Chetan").assertCountEquals(0)
        SyncManager.pingUi(ctx)
        shows("Chetan")
    }
}
