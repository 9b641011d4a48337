/*
 * Stores each shop's customers and their Udhaar/Jama ledger in a local SQLite database and keeps
 * the two tables in step with a server. Local edits set sync_status to PENDING, and rows pulled
 * from the server are written as SYNCED. updateBalance is the main write path: inside one database
 * transaction it reads the customer, checks the block flag and the daily and monthly limits,
 * writes the new balance and appends a ledger row. RFID and fingerprint values are stored
 * upper-cased and looked up case-insensitively. The sync helpers upsert server rows, mark rows
 * synced and wipe a shop's data.
 */
package com.brabenia.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Calendar
import java.util.UUID

/**
 * The file is smart_khata.db at schema version 11; an installed database with a lower stored
 * version goes through onUpgrade the next time it is opened.
 */
class KhataDatabase(context: Context) 
    : SQLiteOpenHelper(context, "smart_khata.db", null, 11) {

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign keys off per connection, so they are enabled here for every
        // connection. Without this, ON DELETE CASCADE on transactions.customer_id would not run,
        // and deleting customers would leave their ledger rows behind.
        db.setForeignKeyConstraintsEnabled(true) // SQLite Foreign Key Validation
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Money columns are INTEGER and are read with getLong. balance is not limited to zero or
        // above, because a Jama can take it below zero.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS customers(
                id TEXT PRIMARY KEY,
                shop_id TEXT NOT NULL,
                name TEXT NOT NULL,
                mobile TEXT NOT NULL,
                rfid TEXT,
                fingerprint_id TEXT,
                identity_no TEXT,
                photo_path TEXT,
                balance INTEGER NOT NULL DEFAULT 0,
                daily_limit INTEGER NOT NULL DEFAULT 0,
                monthly_limit INTEGER NOT NULL DEFAULT 0,
                is_blocked INTEGER NOT NULL DEFAULT 0,
                sync_status TEXT DEFAULT 'PENDING'
            )
            """.trimIndent()
        )
        // created_at holds epoch milliseconds as TEXT, so every date filter and sort casts it to
        // INTEGER; comparing it as text would order the values by character instead of by number.
        // shop_id is nullable, so ledger rows with no shop are left out of the per-shop queries.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS transactions(
                transaction_uuid TEXT PRIMARY KEY,
                customer_id TEXT NOT NULL,
                shop_id TEXT,
                type TEXT NOT NULL,
                amount INTEGER NOT NULL,
                balance_after INTEGER NOT NULL,
                note TEXT DEFAULT '',
                created_at TEXT NOT NULL,
                sync_status TEXT DEFAULT 'PENDING',
                FOREIGN KEY(customer_id) REFERENCES customers(id) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // The same index routine runs again from onUpgrade, so fresh and upgraded databases end up
        // with the same index set.
        createIndexes(db)
    }

    /**
     * Every statement is IF NOT EXISTS or IF EXISTS, so this can run any number of times. With the
     * unique indexes dropped, two customers in one shop may share an RFID or a fingerprint ID.
     */
    private fun createIndexes(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_cust_shop ON customers(shop_id)")
        // Non-unique lookup indexes; the older unique per-shop indexes are dropped below
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_cust_rfid ON customers(shop_id, rfid)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_cust_fp ON customers(shop_id, fingerprint_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_sync ON transactions(sync_status)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_shop ON transactions(shop_id)")
        db.execSQL("DROP INDEX IF EXISTS idx_unique_rfid_per_shop")
        db.execSQL("DROP INDEX IF EXISTS idx_unique_fp_per_shop")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // On tables that already have these columns, ADD COLUMN fails and the error is swallowed,
        // so the step can safely run again. Existing ledger rows get a NULL shop_id. An upgrade
        // from version 10 to 11 only refreshes the indexes.
        if (oldVersion < 10) {
            try { db.execSQL("ALTER TABLE customers ADD COLUMN fingerprint_id TEXT") } catch (e: Exception) {}
            try { db.execSQL("ALTER TABLE transactions ADD COLUMN shop_id TEXT") } catch (e: Exception) {}
        }
        db.execSQL("DROP INDEX IF EXISTS idx_unique_rfid_per_shop")
        db.execSQL("DROP INDEX IF EXISTS idx_unique_fp_per_shop")
        createIndexes(db)
    }

    /**
     * The column order here must match the positions read in cursorToCustomer. The IFNULL wrappers
     * turn NULL optional columns into empty strings, so DbCustomer receives "" instead of null.
     */
    private val customerSelect =
        "SELECT id, shop_id, name, mobile, IFNULL(rfid,''), IFNULL(fingerprint_id,''), IFNULL(identity_no,''), IFNULL(photo_path,''), balance, daily_limit, monthly_limit, is_blocked, sync_status FROM customers"

    /**
     * Reads are positional (0 to 12), so reordering customerSelect without changing these indexes
     * would put values into the wrong fields.
     */
    private fun cursorToCustomer(c: Cursor) = DbCustomer(
        id          = c.getString(0),
        shopId      = c.getString(1),
        name        = c.getString(2),
        mobile      = c.getString(3),
        rfid        = c.getString(4),
        fingerprintId = c.getString(5),
        identityNo  = c.getString(6),
        photoPath   = c.getString(7),
        balance     = c.getLong(8),
        dailyLimit  = c.getLong(9),
        monthlyLimit= c.getLong(10),
        isBlocked   = c.getInt(11),
        syncStatus  = c.getString(12)
    )

    /**
     * sql is placed between the SELECT and ORDER BY name, so it must be empty or a WHERE clause.
     * args binds its "?" placeholders.
     */
    private fun loadCustomers(db: KhataDatabase, sql: String, args: Array<String>?): List<DbCustomer> {
        val out = mutableListOf<DbCustomer>()
        db.readableDatabase.rawQuery("$customerSelect $sql ORDER BY name ASC", args).use { c ->
            while (c.moveToNext()) out.add(cursorToCustomer(c))
        }
        return out
    }

    /**
     * Only the given shop's customers. Sorting by id length first matters because distinctBy keeps
     * the first row per key, so among the shop's rows sharing an RFID (any case) the one with the
     * longest id survives. Rows with a blank RFID are keyed by their own id and are never merged.
     */
    fun customers(shopId: String): List<DbCustomer> = 
        loadCustomers(this, "WHERE shop_id=?", arrayOf(shopId))
            .sortedByDescending { it.id.length }
            .distinctBy { it.rfid.uppercase().ifBlank { it.id } }

    /**
     * This runs as two separate deletes with no enclosing transaction.
     */
    fun clearLocalLedger() {
        writableDatabase.delete("transactions", null, null)
        writableDatabase.delete("customers", null, null)
    }

    /**
     * A blank id returns null without querying. Otherwise the result is the first row with exactly
     * that id, or null if none exists.
     */
    fun getCustomerById(id: String): DbCustomer? = 
        if (id.isBlank()) null else readableDatabase.rawQuery("$customerSelect WHERE id=?", arrayOf(id)).use { c -> if (c.moveToFirst()) cursorToCustomer(c) else null }

    // Case-insensitive RFID lookup across all shops
    fun getCustomerByRfidAny(rfid: String): DbCustomer? {
        // A blank card value returns null instead of matching nothing.
        if (rfid.isBlank()) return null
        // Wrapping the column in UPPER stops SQLite from using the rfid part of idx_cust_rfid.
        // With no ORDER BY, when several shops hold the same card, which row comes first is not
        // fixed.
        val sql = "$customerSelect WHERE UPPER(rfid)=?"
        return readableDatabase.rawQuery(sql, arrayOf(rfid.trim().uppercase())).use { c ->
            if (c.moveToFirst()) cursorToCustomer(c) else null
        }
    }

    fun getCustomerByRfid(shopId: String, rfid: String): DbCustomer? {
        if (rfid.isBlank() || shopId.isBlank()) return null
        val sql = "$customerSelect WHERE shop_id=? AND UPPER(rfid)=?"
        val cust = readableDatabase.rawQuery(sql, arrayOf(shopId, rfid.trim().uppercase())).use { c -> if (c.moveToFirst()) cursorToCustomer(c) else null }
        // If the shop has no match, the search widens to every shop. For example, card "ab12"
        // missing in shop A is then looked up as "AB12" everywhere, so the result can belong to
        // another shop.
        return cust ?: getCustomerByRfidAny(rfid)
    }

    fun getCustomerByFingerprint(shopId: String, fingerprintId: String): DbCustomer? {
        // Unlike the RFID lookup, there is no fallback to other shops; no match in this shop
        // returns null.
        if (fingerprintId.isBlank() || shopId.isBlank()) return null
        val sql = "$customerSelect WHERE shop_id=? AND UPPER(fingerprint_id)=?"
        return readableDatabase.rawQuery(sql, arrayOf(shopId, fingerprintId.trim().uppercase())).use { c -> if (c.moveToFirst()) cursorToCustomer(c) else null }
    }

    /**
     * A blank shopId throws before any insert. The return value is a new random UUID that becomes
     * the primary key. Blank RFID and fingerprint values are stored as NULL, and the balance
     * starts at 0.
     */
    fun addCustomer(shopId: String, name: String, mobile: String, rfid: String, identityNo: String = "", photoPath: String = "", dailyLimit: Long = 0, monthlyLimit: Long = 0, fingerprintId: String = ""): String {
        if (shopId.isBlank()) throw IllegalArgumentException("Shop ID missing")
        val id = UUID.randomUUID().toString()
        val values = ContentValues().apply {
            put("id", id)
            put("shop_id", shopId)
            put("name", name.trim())
            put("mobile", mobile.trim())
            if (rfid.isNotBlank()) put("rfid", rfid.trim().uppercase()) else putNull("rfid")
            if (fingerprintId.isNotBlank()) put("fingerprint_id", fingerprintId.trim().uppercase()) else putNull("fingerprint_id")
            put("identity_no", identityNo.trim())
            put("photo_path", photoPath)
            put("balance", 0L)
            put("daily_limit", dailyLimit)
            put("monthly_limit", monthlyLimit)
            put("is_blocked", 0)
            put("sync_status", "PENDING")
        }
        // insertOrThrow raises an exception on a constraint failure instead of returning -1.
        writableDatabase.insertOrThrow("customers", null, values)
        return id
    }

    /**
     * The update's row count is ignored, so an unknown customerId silently changes nothing. A
     * limit of 0 turns off that check in updateBalance.
     */
    fun updateCustomerLimits(customerId: String, daily: Long, monthly: Long) {
        val values = ContentValues().apply {
            put("daily_limit", daily)
            put("monthly_limit", monthly)
            put("sync_status", "PENDING")
        }
        writableDatabase.update("customers", values, "id=?", arrayOf(customerId))
    }

    fun setCustomerBlockStatus(customerId: String, isBlocked: Boolean) {
        val values = ContentValues().apply {
            put("is_blocked", if (isBlocked) 1 else 0)
            put("sync_status", "PENDING")
        }
        writableDatabase.update("customers", values, "id=?", arrayOf(customerId))
    }

    fun updateRfid(customerId: String, newRfid: String) {
        val values = ContentValues().apply {
            // Passing a blank value clears the card by storing NULL, and the customer is marked
            // PENDING again.
            if (newRfid.isNotBlank()) put("rfid", newRfid.trim().uppercase()) else putNull("rfid")
            put("sync_status", "PENDING")
        }
        writableDatabase.update("customers", values, "id=?", arrayOf(customerId))
    }

    fun updateFingerprint(customerId: String, fingerprintId: String) {
        val values = ContentValues().apply {
            if (fingerprintId.isNotBlank()) put("fingerprint_id", fingerprintId.trim().uppercase()) else putNull("fingerprint_id")
            put("sync_status", "PENDING")
        }
        writableDatabase.update("customers", values, "id=?", arrayOf(customerId))
    }

    fun getTodayUdhaarTotal(customerId: String): Long {
        // Midnight is taken in the device's default time zone. If entries of 200 and 300 were made
        // after midnight and 500 yesterday, the result is 500. Only rows whose customer_id equals
        // this id are counted.
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        return readableDatabase.rawQuery("SELECT IFNULL(SUM(amount),0) FROM transactions WHERE customer_id=? AND type='Udhaar' AND CAST(created_at AS INTEGER) >= ?", arrayOf(customerId, cal.timeInMillis.toString())).use { if (it.moveToFirst()) it.getLong(0) else 0L }
    }

    fun getMonthUdhaarTotal(customerId: String): Long {
        // This starts at 00:00 on day 1 of the current month in local time, and sums the same way
        // as the daily total.
        val cal = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        return readableDatabase.rawQuery("SELECT IFNULL(SUM(amount),0) FROM transactions WHERE customer_id=? AND type='Udhaar' AND CAST(created_at AS INTEGER) >= ?", arrayOf(customerId, cal.timeInMillis.toString())).use { if (it.moveToFirst()) it.getLong(0) else 0L }
    }

    fun updateBalance(customerId: String, type: String, amount: Long, note: String = ""): Pair<Long, Long> {
        // amount must be positive and type must be Udhaar or Jama; otherwise the method throws
        // before opening a transaction.
        if (amount <= 0L) throw IllegalArgumentException("Amount must be greater than 0")
        if (type != "Udhaar" && type != "Jama") throw IllegalArgumentException("Invalid transaction type")
        val db = writableDatabase
        // Any exception before setTransactionSuccessful makes endTransaction roll back both the
        // balance change and the ledger insert. The return inside try still passes through
        // finally.
        db.beginTransaction()
        try {
            var oldBalance = 0L; var isBlocked = 0; var dailyLimit = 0L; var monthlyLimit = 0L; var shopId = ""
            db.rawQuery("SELECT balance, is_blocked, daily_limit, monthly_limit, shop_id FROM customers WHERE id=?", arrayOf(customerId)).use { c -> if(c.moveToFirst()){ oldBalance=c.getLong(0); isBlocked=c.getInt(1); dailyLimit=c.getLong(2); monthlyLimit=c.getLong(3); shopId=c.getString(4) ?: "" } else throw IllegalArgumentException("Customer Not Found") }

            // A block stops only Udhaar. A Jama payment on a blocked account still goes through.
            if (isBlocked == 1 && type == "Udhaar") throw IllegalStateException("खाता ब्लॉक है! उधार नहीं दिया जा सकता।")
            if (type == "Udhaar") {
                // The check uses strict greater-than. With a daily limit of 1000 and 800 already
                // taken today, an amount of 300 (total 1100) throws, while 200 (total 1000) is
                // allowed.
                if (dailyLimit > 0 && (getTodayUdhaarTotal(customerId) + amount) > dailyLimit) throw IllegalStateException("दैनिक सीमा (₹$dailyLimit) समाप्त हो गई है!")
                if (monthlyLimit > 0 && (getMonthUdhaarTotal(customerId) + amount) > monthlyLimit) throw IllegalStateException("मासिक सीमा (₹$monthlyLimit) समाप्त हो गई है!")
            }

            // Udhaar raises the amount owed and Jama lowers it. A balance of 500 with a Jama of
            // 700 becomes -200. The result is returned as (old, new).
            val newBalance = if (type == "Udhaar") oldBalance + amount else oldBalance - amount
            db.update("customers", ContentValues().apply { put("balance", newBalance); put("sync_status", "PENDING") }, "id=?", arrayOf(customerId))
            db.insertOrThrow("transactions", null, ContentValues().apply { put("transaction_uuid", UUID.randomUUID().toString()); put("customer_id", customerId); put("shop_id", shopId); put("type", type); put("amount", amount); put("balance_after", newBalance); put("note", note.trim()); put("created_at", System.currentTimeMillis().toString()); put("sync_status","PENDING") })
            db.setTransactionSuccessful()
            return Pair(oldBalance, newBalance)
        } finally { db.endTransaction() }
    }

    fun getCustomerSummary(customerId: String): CustomerSummary {
        var udhaar = 0L; var jama = 0L
        // The sums include ledger rows keyed by the customer's id or by their RFID value. Every
        // type that is not Udhaar is added to jama.
        readableDatabase.rawQuery("SELECT type, SUM(amount) FROM transactions WHERE customer_id=? OR customer_id=(SELECT IFNULL(rfid,'') FROM customers WHERE id=?) GROUP BY type".trimIndent(), arrayOf(customerId, customerId)).use { c -> while(c.moveToNext()){ if(c.getString(0)=="Udhaar") udhaar=c.getLong(1) else jama=c.getLong(1)}}
        // If no customer matches, the reported balance is 0.
        return CustomerSummary(udhaar, jama, readableDatabase.rawQuery("SELECT balance FROM customers WHERE id=?".trimIndent(), arrayOf(customerId)).use { c->if(c.moveToFirst())c.getLong(0) else 0L })
    }

    fun getOverallTotals(shopId: String): Pair<Long, Long> {
        var u = 0L; var j = 0L
        // Only rows whose shop_id matches are summed, so rows with a NULL shop_id are left out.
        // The result is (Udhaar total, other total).
        readableDatabase.rawQuery("SELECT type, SUM(amount) FROM transactions WHERE shop_id=? GROUP BY type", arrayOf(shopId)).use { c -> while(c.moveToNext()){ if(c.getString(0) == "Udhaar") u = c.getLong(1) else j = c.getLong(1) } }
        return Pair(u, j)
    }

    fun getTransactions(customerId: String): List<DbTransaction> {
        val out = mutableListOf<DbTransaction>()
        // The argument matches three ways: as a customer_id, through that customer's RFID, or as
        // an RFID value whose owning customers' ids are collected. Rows come back newest first by
        // numeric timestamp.
        val sql = "SELECT transaction_uuid, customer_id, type, amount, balance_after, IFNULL(note,''), created_at, sync_status FROM transactions WHERE customer_id=? OR customer_id IN (SELECT IFNULL(rfid,'') FROM customers WHERE id=?) OR customer_id IN (SELECT id FROM customers WHERE UPPER(IFNULL(rfid,''))=UPPER(?)) ORDER BY CAST(created_at AS INTEGER) DESC"
        readableDatabase.rawQuery(sql, arrayOf(customerId, customerId, customerId)).use { c -> while (c.moveToNext()) out.add(DbTransaction(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4), c.getString(5), c.getString(6), c.getString(7))) }
        return out
    }

    fun upsertCustomerFromServer(clientUuid: String, shopId: String, name: String, mobile: String, rfid: String, fingerprint: String, identity: String, balance: Long, daily: Long, monthly: Long, blocked: Int) {
        // Unlike addCustomer, text is upper-cased but not trimmed. photo_path is absent, so an
        // update keeps the stored path and an insert leaves it NULL.
        val values = ContentValues().apply { put("id", clientUuid); put("shop_id", shopId); put("name", name); put("mobile", mobile); if (rfid.isNotBlank()) put("rfid", rfid.uppercase()) else putNull("rfid"); if(fingerprint.isNotBlank()) put("fingerprint_id", fingerprint.uppercase()) else putNull("fingerprint_id"); put("identity_no", identity); put("balance", balance); put("daily_limit", daily); put("monthly_limit", monthly); put("is_blocked", blocked); put("sync_status", "SYNCED") }
        // A blank clientUuid means nothing is written.
        if (clientUuid.isNotBlank()) {
            val db = writableDatabase
            // Match by id first, then by shop and a non-blank RFID, and insert only if neither
            // update touched a row. Because values carry "id", a match on RFID also rewrites that
            // row's id to clientUuid.
            if (db.update("customers", values, "id=?", arrayOf(clientUuid)) == 0) {
                if (rfid.isBlank() || db.update("customers", values, "shop_id=? AND UPPER(IFNULL(rfid,''))=?", arrayOf(shopId, rfid.uppercase())) == 0) db.insert("customers", null, values)
            }
        }
    }

    fun upsertTransactionFromServer(txUuid: String, customerUuid: String, shopId: String, type: String, amount: Long, balanceAfter: Long, note: String, timeMs: String) {
        // An existing uuid returns early, so a server copy never overwrites a local ledger row.
        if (readableDatabase.rawQuery("SELECT transaction_uuid FROM transactions WHERE transaction_uuid=?", arrayOf(txUuid)).use { it.moveToFirst() }) return
        if (txUuid.isNotBlank() && customerUuid.isNotBlank()) {
            writableDatabase.insertWithOnConflict("transactions", null, ContentValues().apply { put("transaction_uuid", txUuid); put("customer_id", customerUuid); put("shop_id", shopId); put("type", type); put("amount", amount); put("balance_after", balanceAfter); put("note", note); put("created_at", timeMs); put("sync_status", "SYNCED") }, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /**
     * Each uuid is sent as its own UPDATE with no shared transaction. Unknown uuids are skipped
     * without error.
     */
    fun markTransactionsSynced(uuids: List<String>) { if (uuids.isNotEmpty()) { val values = ContentValues().apply {put("sync_status","SYNCED")}; for (u in uuids) writableDatabase.update("transactions", values, "transaction_uuid=?", arrayOf(u)) } }
    /**
     * The shop's ledger rows are removed by shop_id, and then its customers. The cascade also
     * removes those customers' rows that carry a different or NULL shop_id.
     */
    fun wipeShopCustomers(shopId: String) { if (shopId.isBlank()) return; writableDatabase.delete("transactions", "shop_id=?", arrayOf(shopId)); writableDatabase.delete("customers", "shop_id=?", arrayOf(shopId)) }
    /**
     * Every customer of the shop is marked SYNCED, whichever rows were actually uploaded.
     */
    fun markCustomersSynced(shopId: String) { if (shopId.isBlank()) return; writableDatabase.update("customers", ContentValues().apply {put("sync_status","SYNCED")}, "shop_id=?" , arrayOf(shopId)) }
}
