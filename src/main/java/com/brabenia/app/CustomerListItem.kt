/*
 * Renders one customer row of a lazy list: it takes the item at the given index as a DbCustomer
 * and draws it with PastelCustomerCardView. It first works out from the composer whether the scope
 * and index changed, and it skips the whole body when shouldExecute says so. It builds five click
 * callbacks, each kept in a remember slot, and hands them to the card. The callbacks only write
 * the shared MutableState fields, the database and the speak function. Dialogs and selection live
 * in that shared state, outside this row.
 */
package com.brabenia.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CustomerListItem(
    private val items: List<Any?>,
    private val context: Context,
    private val speak: (String, String, Boolean) -> Unit,
    private val db: KhataDatabase,
    private val selected: MutableState<DbCustomer?>,
    private val isTriggeredByRfidScan: MutableState<Boolean>,
    private val activeRfidTagForTx: MutableState<String>,
    private val transactionDialog: MutableState<Boolean>,
    private val currentLang: MutableState<String>,
    private val historyDialog: MutableState<Boolean>,
    private val lastScannedUid: MutableState<String?>,
    private val replaceCardCustomer: MutableState<DbCustomer?>,
    private val manageLimitsCustomer: MutableState<DbCustomer?>,
    private val customers: MutableState<List<DbCustomer>>,
    private val shopName: MutableState<String>,
    private val shopPhoto: MutableState<String>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Bits 1–2 of changed carry the scope's state and bits 4–5 carry the index's state; a zero
     * field means the caller did not know, so it is asked of the composer here.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changedFlags = changed
        if (changed and 6 == 0) {
            // For example, when changed is 0 and the scope is unchanged, the flags become 2; an
            // index that is also unchanged adds 16, giving 18.
            changedFlags = changed or if (composer.changed(scope)) 4 else 2
        }
        var newFlags = changedFlags
        if (changed and 0x30 == 0) {
            newFlags = changedFlags or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when flags and 0x93 equal 146, which is 2 + 16 + 128 with bit 1
        // clear. With the 18 from above, 18 and 0x93 is 18, so the body runs.
        if (!composer.shouldExecute(newFlags and 0x93 != 146, newFlags and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(802480018, newFlags, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException if the item at index is not a DbCustomer, so the list
            // passed in must hold only customers.
            val customer = items[index] as DbCustomer
            composer.startReplaceGroup(1174142089)
            sourceInformation(composer, "CN(c)*905@39030L815,919@39883L117,923@40042L129,927@40214L80,930@40336L811,903@38935L2234:MainActivity.kt#8n2wbs")

            // Each callback is remembered so it is only recreated when its inputs change.
            sourceInformationMarkerStart(composer, -1209048817, "CC(remember):MainActivity.kt#9igjgp")
            // The remember slots are read in a fixed order, so these blocks must not be reordered
            // or made conditional, or a callback would pick up another slot's value.
            val transactionChanged = composer.changed(customer) or composer.changedInstance(context) or composer.changed(speak)
            var rememberedTransaction = composer.rememberedValue()
            if (transactionChanged || rememberedTransaction === Composer.Empty) {
                rememberedTransaction = {
                    selected.value = customer
                    isTriggeredByRfidScan.value = false
                    activeRfidTagForTx.value = ""
                    transactionDialog.value = true
                    if (VoiceSettings.isColorGuidanceEnabled(context)) {
                        // The language is read when the click happens, not when the row is
                        // composed, so a language change needs no new callback.
                        val currLang = currentLang.value
                        val msg = when (currLang) {
                            "bho" -> "लाल बटन से उधार, हरा बटन से जमा, आ नीला बटन दबाके सेव करीं"
                            "en" -> "Red for Credit, Green for Payment, Blue to Save"
                            else -> "लाल बटन से उधार, हरा बटन से जमा और नीला बटन दबाकर सुरक्षित करें"
                        }
                        speak(msg, currentLang.value, true)
                    }
                }
                composer.updateRememberedValue(rememberedTransaction)
            }
            val onTransaction = rememberedTransaction as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1209022219, "CC(remember):MainActivity.kt#9igjgp")
            // Only customer is a key here because the lambda otherwise touches only MutableState
            // fields captured by this object.
            val historyChanged = composer.changed(customer)
            var rememberedHistory = composer.rememberedValue()
            if (historyChanged || rememberedHistory === Composer.Empty) {
                rememberedHistory = {
                    selected.value = customer
                    historyDialog.value = true
                }
                composer.updateRememberedValue(rememberedHistory)
            }
            val onHistory = rememberedHistory as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1209017119, "CC(remember):MainActivity.kt#9igjgp")
            val replaceCardChanged = composer.changed(customer)
            var rememberedReplaceCard = composer.rememberedValue()
            if (replaceCardChanged || rememberedReplaceCard === Composer.Empty) {
                // lastScannedUid is set to null before replaceCardCustomer is assigned.
                rememberedReplaceCard = {
                    lastScannedUid.value = null
                    replaceCardCustomer.value = customer
                }
                composer.updateRememberedValue(rememberedReplaceCard)
            }
            val onReplaceCard = rememberedReplaceCard as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1209011664, "CC(remember):MainActivity.kt#9igjgp")
            val manageLimitsChanged = composer.changed(customer)
            var rememberedManageLimits = composer.rememberedValue()
            if (manageLimitsChanged || rememberedManageLimits === Composer.Empty) {
                rememberedManageLimits = {
                    manageLimitsCustomer.value = customer
                }
                composer.updateRememberedValue(rememberedManageLimits)
            }
            val onManageLimits = rememberedManageLimits as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1209007029, "CC(remember):MainActivity.kt#9igjgp")
            // db and context are compared by instance, while customer and speak use equality-based
            // changed.
            val toggleBlockChanged = composer.changed(customer) or composer.changedInstance(db) or
                composer.changedInstance(context) or composer.changed(speak)
            var rememberedToggleBlock = composer.rememberedValue()
            if (toggleBlockChanged || rememberedToggleBlock === Composer.Empty) {
                // An isBlocked of 1 becomes false (unblock), and any other value such as 0 becomes
                // true (block). refreshShopData runs after the write so that it is handed the
                // shared customers, shopName and shopPhoto states after the change.
                rememberedToggleBlock = {
                    val newStatus = customer.isBlocked != 1
                    db.setCustomerBlockStatus(customer.id, newStatus)
                    refreshShopData(db, context, customers, shopName, shopPhoto)
                    val currLang = currentLang.value
                    val msg = when (currLang) {
                        "bho" -> if (newStatus) "${customer.name} जी के खाता ब्लॉक क दिहल गईल बा।" else "${customer.name} जी के खाता चालू क दिहल गईल बा।"
                        "en" -> if (newStatus) "${customer.name}'s account has been blocked." else "${customer.name}'s account has been unblocked."
                        else -> if (newStatus) "${customer.name} जी का खाता ब्लॉक कर दिया गया है।" else "${customer.name} जी का खाता अनब्लॉक कर दिया गया है।"
                    }
                    speak(msg, currentLang.value, true)
                }
                composer.updateRememberedValue(rememberedToggleBlock)
            }
            val onToggleBlock = rememberedToggleBlock as () -> Unit
            sourceInformationMarkerEnd(composer)

            // The trailing 0 passes no change information, so the card must work out for itself
            // what changed.
            PastelCustomerCardView(
                customer,
                onTransaction,
                onHistory,
                onReplaceCard,
                onManageLimits,
                onToggleBlock,
                composer,
                0
            )
            // Closes the group opened with startReplaceGroup above; the two calls must stay paired
            // on this branch.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
