/*
 * Draws the shop's main screen: a header with the shop photo or initial and the shop name, a lazy
 * list of customer cards, and dialogs for entries, history, card replacement and limits.
 * BrabeNiaApp creates every piece of screen state as a MutableState holder. The row content and
 * the dialogs read and write those same holders, and each dialog shows only while its holder is
 * set. Each database write made here is followed by refresh, which rereads the customers and the
 * shop prefs; a sync-done broadcast triggers the same reload. RFID uids arrive as a parameter and
 * are matched to a customer of the current shop. A match opens the entry dialog and, when the
 * alert is on, speaks the balance.
 */
package com.brabenia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brabenia.app.sync.SyncManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Used for the Udhaar button, error text, the unknown-card line, the Blocked status and Udhaar
 * rows in history.
 */
private val Udhaar = Color(0xFFC62828)
private val Jama = Color(0xFF2E7D32)
private val SaveBlue = Color(0xFF1565C0)
/**
 * Replaces the pastel for any customer whose isBlocked is 1.
 */
private val BlockedPastel = Color(0xFFFFCDD2)
/**
 * A card's pastel is chosen from this list by the hash of the customer's name. String.hashCode is
 * fixed for a given string, so a name keeps the same pastel across refreshes and runs.
 */
private val Pastels = listOf(Color(0xFFE3F2FD), Color(0xFFE8F5E9), Color(0xFFFFF8E1), Color(0xFFF3E5F5), Color(0xFFE0F7FA))

/** Reloads the shop's customers, name and photo into the screen's states. */
fun refreshShopData(
    db: KhataDatabase,
    context: Context,
    customers: MutableState<List<DbCustomer>>,
    shopName: MutableState<String>,
    shopPhoto: MutableState<String>
) {
    // The shop id is read on every call, so a refresh always lists the customers of the shop
    // currently stored in prefs.
    customers.value = db.customers(ShopPrefs.getShopId(context))
    shopName.value = ShopPrefs.getShopName(context)
    shopPhoto.value = ShopPrefs.getShopPhoto(context)
}

/** Picks the spoken text for the shop's language: "bho", "en", else Hindi. */
private fun say(lang: String, bho: String, en: String, hi: String) = when (lang) {
    "bho" -> bho
    "en" -> en
    else -> hi
}

/**
 * Hosts all screen state. speak receives the text and the language code from the say helper.
 * shouldIgnoreDuplicate is asked before any scan is handled.
 */
@Composable
fun BrabeNiaApp(
    db: KhataDatabase,
    speak: (String, String, Boolean) -> Unit,
    rfidUid: String?,
    onRfidHandled: () -> Unit,
    shouldIgnoreDuplicate: (String) -> Boolean
) {
    val context = LocalContext.current
    val customers = remember { mutableStateOf<List<DbCustomer>>(emptyList()) }
    val shopName = remember { mutableStateOf("") }
    val shopPhoto = remember { mutableStateOf("") }
    // Shared by the entry dialog and the history dialog; both show only while this is non-null.
    val selected = remember { mutableStateOf<DbCustomer?>(null) }
    // Together with activeRfidTagForTx, decides whether the entry dialog shows the scanned card.
    // Both are reset in closeTransaction.
    val isTriggeredByRfidScan = remember { mutableStateOf(false) }
    val activeRfidTagForTx = remember { mutableStateOf("") }
    val transactionDialog = remember { mutableStateOf(false) }
    val currentLang = remember { mutableStateOf(ShopPrefs.getLanguage(context)) }
    val historyDialog = remember { mutableStateOf(false) }
    // Written only while the replace-card dialog is open; otherwise scans go to customer lookup
    // instead.
    val lastScannedUid = remember { mutableStateOf<String?>(null) }
    val replaceCardCustomer = remember { mutableStateOf<DbCustomer?>(null) }
    val manageLimitsCustomer = remember { mutableStateOf<DbCustomer?>(null) }
    var unknownCard by remember { mutableStateOf<String?>(null) }
    // One lambda reused by the initial load, the sync broadcast, and every save in the dialogs
    // below.
    val refresh = { refreshShopData(db, context, customers, shopName, shopPhoto) }

    // Keyed on Unit, so it loads once on first composition. Later reloads come only from refresh
    // calls.
    LaunchedEffect(Unit) { refresh() }

    // Registered again if the context changes. The value returned at the end of this block runs
    // when the effect is disposed, on leaving composition or on a context change.
    DisposableEffect(context) {
        val liveReceiver = object : BroadcastReceiver() {
            // onReceive runs on the main thread, so refresh writes the states there.
            override fun onReceive(c: Context, intent: Intent) = refresh()
        }
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach the receiver.
        // MainScreenTest drives it through SyncManager.pingUi.
        ContextCompat.registerReceiver(
            context, liveReceiver, IntentFilter(SyncManager.ACTION_SYNC_DONE), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        LiveReceiverDisposable(context, liveReceiver)
    }

    // The effect restarts only when rfidUid changes. A second identical value therefore triggers
    // nothing unless the caller changes rfidUid in between.
    LaunchedEffect(rfidUid) {
        // A null or blank uid ends the effect here, before onRfidHandled, so the caller is not
        // told about it.
        val uid = rfidUid?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        // A uid that the caller reports as a repeat skips all handling but still reaches
        // onRfidHandled. MainScreenTest shows a rescan of "CARD1" right after "card1" being
        // ignored.
        if (!shouldIgnoreDuplicate(uid)) {
            // While the replace-card dialog is open, a scan only fills that dialog and no customer
            // lookup happens.
            if (replaceCardCustomer.value != null) {
                lastScannedUid.value = uid
            } else {
                val c = db.getCustomerByRfid(ShopPrefs.getShopId(context), uid)
                // A match clears any earlier "Unknown card" line; a miss shows the new uid.
                unknownCard = if (c == null) uid else null
                if (c != null) {
                    selected.value = c
                    isTriggeredByRfidScan.value = true
                    activeRfidTagForTx.value = uid
                    transactionDialog.value = true
                    // The balance is spoken only when this voice setting is on; the dialog opens
                    // either way.
                    if (VoiceSettings.isCustomerBalAlertEnabled(context)) {
                        val msg = say(
                            currentLang.value,
                            "${c.name} जी के बकाया ₹${c.balance} बा",
                            "${c.name}, balance ₹${c.balance}",
                            "${c.name} जी का बकाया ₹${c.balance} है"
                        )
                        speak(msg, currentLang.value, true)
                    }
                }
            }
        }
        // Reported for every non-blank uid, including ignored repeats and scans captured for card
        // replacement.
        onRfidHandled()
    }

    Column(Modifier.fillMaxSize().systemBarsPadding().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Decoding is redone only when the stored photo path changes. A blank path, or a file
            // BitmapFactory cannot decode, gives null and falls back to the initial circle.
            val photo = remember(shopPhoto.value) {
                shopPhoto.value.takeIf { it.isNotBlank() }?.let { BitmapFactory.decodeFile(it) }
            }
            if (photo != null) {
                Image(photo.asImageBitmap(), "Shop photo", Modifier.size(56.dp).clip(CircleShape))
            } else {
                Box(Modifier.size(56.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary), Alignment.Center) {
                    // Shows the first letter of the name in upper case, for example "Ramu Kirana"
                    // gives "R"; a blank name shows "?".
                    Text(shopName.value.take(1).uppercase().ifBlank { "?" }, color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            Text(
                shopName.value.ifBlank { "BrabeNia Khata" },
                Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.headlineSmall
            )
        }
        // Stays visible until a later scan matches a customer.
        unknownCard?.let { Text("Unknown card: $it", Modifier.padding(top = 8.dp), color = Udhaar) }
        val items = customers.value
        // Receives the same state holders the dialogs below read, so buttons on a row can open
        // them for that customer.
        val listItem = CustomerListItem(
            items, context, speak, db, selected, isTriggeredByRfidScan, activeRfidTagForTx, transactionDialog,
            currentLang, historyDialog, lastScannedUid, replaceCardCustomer, manageLimitsCustomer, customers,
            shopName, shopPhoto
        )
        LazyColumn(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by customer id, so each row's composition state moves with its
            // customer when a refresh changes the list.
            @Suppress("UNCHECKED_CAST")
            items(
                items.size,
                key = ItemKeyLookup({ (it as DbCustomer).id }, items) as (Int) -> Any,
                contentType = ItemContentTypeLookup(NullItemKey, items)
            ) { i -> listItem.invoke(this, i, currentComposer, 0) }
        }
    }

    // Captured once per composition; both the entry dialog and the history dialog work on this
    // customer.
    val customer = selected.value
    if (transactionDialog.value && customer != null) {
        // Clearing the scan flag and tag here means a dialog later opened from a row button does
        // not show an old card.
        val closeTransaction = {
            transactionDialog.value = false
            isTriggeredByRfidScan.value = false
            activeRfidTagForTx.value = ""
        }
        TransactionDialog(
            db, customer, activeRfidTagForTx.value.takeIf { isTriggeredByRfidScan.value },
            onSaved = { type, amount, newBalance ->
                refresh()
                closeTransaction()
                if (VoiceSettings.isTxSuccessEnabled(context)) {
                    val msg = say(
                        currentLang.value,
                        "₹$amount ${if (type == "Udhaar") "उधार" else "जमा"} हो गईल। बकाया ₹$newBalance",
                        "₹$amount ${if (type == "Udhaar") "Credit" else "Payment"} saved. Balance ₹$newBalance",
                        "₹$amount ${if (type == "Udhaar") "उधार" else "जमा"} सुरक्षित हो गया। बकाया ₹$newBalance"
                    )
                    speak(msg, currentLang.value, true)
                }
            },
            onDismiss = closeTransaction
        )
    }
    // Independent of transactionDialog; it uses the same selected customer.
    if (historyDialog.value && customer != null) {
        HistoryDialog(db, customer) { historyDialog.value = false }
    }
    replaceCardCustomer.value?.let { c ->
        val uid = lastScannedUid.value
        // Save stays disabled until a card is scanned while this dialog is open. Saving writes
        // that uid to the customer, reloads the list, and clears both the customer and the scanned
        // uid.
        AlertDialog(
            onDismissRequest = { replaceCardCustomer.value = null },
            title = { Text("Replace card: ${c.name}") },
            text = { Text(if (uid == null) "Scan the new card" else "New card: $uid") },
            confirmButton = {
                Button(
                    onClick = {
                        db.updateRfid(c.id, uid ?: "")
                        refresh()
                        replaceCardCustomer.value = null
                        lastScannedUid.value = null
                    },
                    enabled = uid != null
                ) { Text("Save") }
            },
            dismissButton = { TextButton({ replaceCardCustomer.value = null }) { Text("Cancel") } }
        )
    }
    manageLimitsCustomer.value?.let { c ->
        var daily by remember(c) { mutableStateOf(c.dailyLimit.toString()) }
        var monthly by remember(c) { mutableStateOf(c.monthlyLimit.toString()) }
        AlertDialog(
            onDismissRequest = { manageLimitsCustomer.value = null },
            title = { Text("Limits: ${c.name}") },
            text = {
                Column {
                    // Only digits are kept, so the text is always empty or a non-negative number.
                    OutlinedTextField(daily, { daily = it.filter(Char::isDigit) }, label = { Text("Daily limit") })
                    OutlinedTextField(monthly, { monthly = it.filter(Char::isDigit) }, label = { Text("Monthly limit") })
                    Text("0 = no limit", style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                Button({
                    // An empty field saves as 0, which the hint below shows as no limit. For
                    // example, daily "" and monthly "2000" save 0 and 2000.
                    db.updateCustomerLimits(c.id, daily.toLongOrNull() ?: 0L, monthly.toLongOrNull() ?: 0L)
                    refresh()
                    manageLimitsCustomer.value = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton({ manageLimitsCustomer.value = null }) { Text("Cancel") } }
        )
    }
}

@Composable
private fun TransactionDialog(
    db: KhataDatabase,
    customer: DbCustomer,
    scannedTag: String?,
    onSaved: (type: String, amount: Long, newBalance: Long) -> Unit,
    onDismiss: () -> Unit
) {
    // These fields are keyed on the customer id. If a scan selects another customer while the
    // dialog is open, the amount, note, type and error start empty again.
    var amount by remember(customer.id) { mutableStateOf("") }
    var note by remember(customer.id) { mutableStateOf("") }
    // Stays empty until Udhaar or Jama is pressed; the save button sends whatever is here.
    var type by remember(customer.id) { mutableStateOf("") }
    var error by remember(customer.id) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(customer.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Balance: ₹${customer.balance}")
                scannedTag?.let { Text("Card: $it") }
                // Non-digits are dropped, so the amount is empty or a plain number.
                OutlinedTextField(amount, { amount = it.filter(Char::isDigit) }, label = { Text("Amount") })
                OutlinedTextField(note, { note = it }, label = { Text("Note") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ type = "Udhaar" }, colors = ButtonDefaults.buttonColors(containerColor = Udhaar)) {
                        Text(if (type == "Udhaar") "✓ Udhaar" else "Udhaar")
                    }
                    Button({ type = "Jama" }, colors = ButtonDefaults.buttonColors(containerColor = Jama)) {
                        Text(if (type == "Jama") "✓ Jama" else "Jama")
                    }
                }
                error?.let { Text(it, color = Udhaar) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    try {
                        // An empty amount becomes 0, which updateBalance refuses in LedgerTest, so
                        // the refusal text lands in error instead of a save.
                        val value = amount.toLongOrNull() ?: 0L
                        // The second element of the returned pair is the balance after the entry.
                        // In LedgerTest, an Udhaar of 800 on a zero balance returns 0 to 800.
                        val (_, newBalance) = db.updateBalance(customer.id, type, value, note)
                        onSaved(type, value, newBalance)
                    } catch (e: Exception) {
                        // Refusals such as a blocked account or a limit keep the dialog open with
                        // the typed values, so the user can switch type and save again.
                        error = e.message ?: e.toString()
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = SaveBlue)
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun HistoryDialog(db: KhataDatabase, customer: DbCustomer, onClose: () -> Unit) {
    // Summary and rows load once per customer value. The dialog leaves composition when closed, so
    // reopening it reads them again.
    val summary = remember(customer) { db.getCustomerSummary(customer.id) }
    val rows = remember(customer) { db.getTransactions(customer.id) }
    val format = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("History: ${customer.name}") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text("Total Udhaar: ₹${summary.totalUdhaar}", color = Udhaar)
                Text("Total Jama: ₹${summary.totalJama}", color = Jama)
                Text("Current balance: ₹${summary.currentBalance}", fontWeight = FontWeight.Bold)
                if (rows.isEmpty()) Text("No transactions", Modifier.padding(top = 8.dp))
                for (t in rows) {
                    // A numeric time is read as epoch milliseconds and formatted; any other text
                    // is shown unchanged.
                    val time = t.time.toLongOrNull()?.let { format.format(Date(it)) } ?: t.time
                    // The arrow shows the balance after that entry. For example, "Jama ₹100 →
                    // ₹200" follows an Udhaar of 300.
                    Text(
                        "${t.type} ₹${t.amount} → ₹${t.balanceAfter}" + (if (t.note.isNotBlank()) " · ${t.note}" else "") + " · $time",
                        Modifier.padding(top = 6.dp),
                        color = if (t.type == "Udhaar") Udhaar else Jama
                    )
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Close") } }
    )
}

/**
 * Draws one customer's pastel card. CustomerListItem calls it from plain code with its own
 * composer, so the composable content is invoked with that composer and the given change flags.
 */
fun PastelCustomerCardView(
    customer: DbCustomer,
    onTransaction: () -> Unit,
    onHistory: () -> Unit,
    onReplaceCard: () -> Unit,
    onManageLimits: () -> Unit,
    onToggleBlock: () -> Unit,
    composer: Composer,
    changed: Int
) {
    // floorMod keeps the index in range for negative hashes. For example, a hash of -7 with 5
    // pastels gives 3, where -7 % 5 would give -2.
    val card: @Composable () -> Unit = {
        val blocked = customer.isBlocked == 1
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (blocked) BlockedPastel else Pastels[Math.floorMod(customer.name.hashCode(), Pastels.size)]
            )
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(customer.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("Mobile: ${customer.mobile}")
                Text("RFID: ${customer.rfid.ifBlank { "-" }}")
                Text("Balance: ₹${customer.balance}", fontWeight = FontWeight.Bold)
                Text(if (blocked) "Blocked" else "Active", color = if (blocked) Udhaar else Jama)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onTransaction) { Text("Udhaar / Jama") }
                    OutlinedButton(onHistory) { Text("History") }
                    OutlinedButton(onReplaceCard) { Text("Replace Card") }
                    OutlinedButton(onManageLimits) { Text("Limits") }
                    OutlinedButton(onToggleBlock) { Text(if (blocked) "Unblock" else "Block") }
                }
            }
        }
    }
    @Suppress("UNCHECKED_CAST")
    (card as (Composer, Int) -> Unit).invoke(composer, changed)
}
