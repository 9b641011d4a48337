/*
 * Keeps the local ledger database and the server in step, and handles sign-up, login, OTP and
 * profile calls. A connectivity callback calls trySyncQuietly, which starts one background thread
 * running pushAndPull: it sends every local customer plus each pending transaction to /sync and
 * merges whatever the server returns. A full restore (pullAllFromServer) instead empties the
 * ledger and reloads all customers and transactions. Both are synchronized on this object, so they
 * never interleave. The shared state is quietUntil, the running flag and the last-pull time kept
 * in ShopConfig, and each finished pass broadcasts ACTION_SYNC_DONE.
 */
package com.brabenia.app.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.core.app.NotificationCompat
import com.brabenia.app.KhataDatabase
import com.brabenia.app.ShopPrefs
import com.brabenia.app.net.ApiClient
import com.brabenia.app.net.ShopConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Local DB ka data server tak pahunchao aur server ka data wapas lao.
 *
 * - Jaise hi internet aaye, auto sync ho jaata (ConnectivityManager callback)
 * - Login (token) ek BAAR; uske baad saara kaam background me
 */
object SyncManager {

    /** Sync ke baad bheja jaane wala broadcast — UI turant refresh kar le. */
    const val ACTION_SYNC_DONE = "com.brabenia.app.SYNC_DONE"

    /**
     * Epoch milliseconds before which trySyncQuietly does nothing. A full pull sets it to now plus
     * 8000, so a network callback arriving just after a restore or login does not start a push
     * straight away. It is volatile because the background thread writes it and other threads read
     * it.
     */
    @Volatile private var quietUntil: Long = 0L
    /**
     * True while a trySyncQuietly thread exists. The thread's finally block clears it, including
     * when the sync throws.
     */
    private val running = AtomicBoolean(false)

    /**
     * Broadcast errors are swallowed here, so a failed ping never sends the sync thread into its
     * "Sync pending" catch.
     */
    fun pingUi(ctx: Context) {
        try {
            ctx.sendBroadcast(Intent(ACTION_SYNC_DONE))
        } catch (_: Exception) {
        }
    }

    // ---------- Internet + auto sync ----------

    fun hasInternet(ctx: Context): Boolean {
        // Returns false when there is no active network or its capabilities are unknown. The
        // network only has to declare internet capability, because reachability of the server is
        // not tested here.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(net) ?: return false
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The callback uses the application context, so it holds no Activity, and it stays registered
     * for the life of the process. Each call registers one more callback, and any extra triggers
     * are stopped by the running flag. If registration throws, the error is swallowed and no
     * automatic sync happens.
     */
    fun startAutoSync(ctx: Context) {
        val appCtx = ctx.applicationContext
        val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        try {
            cm.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {
                // Android also calls this soon after registration when a matching network is
                // already up, so starting auto sync normally triggers a sync at once.
                override fun onAvailable(network: Network) { trySyncQuietly(appCtx) }
            })
        } catch (_: Exception) { }
    }

    /**
     * Creating a channel that already exists has no effect, so doing it on every call is harmless.
     * The fixed id 42 makes each status replace the previous one, so only the latest message stays
     * visible.
     */
    fun notify(ctx: Context, title: String, text: String) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel("sk_sync", "BrabeNia Sync", NotificationManager.IMPORTANCE_LOW))
            val n = NotificationCompat.Builder(ctx, "sk_sync")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title).setContentText(text)
                .setAutoCancel(true)
                .build()
            nm.notify(42, n)
        } catch (_: Exception) { }
    }

    /**
     * RESTORE: server ka full data wapas lao. lastPull=0 karke sab customers+transactions khich lo.
     * Background thread — network block nahi. Status notify se.
     */
    fun restoreFull(ctx: Context) {
        // This is reset before the thread starts. So even if the pull below fails, the next
        // pushAndPull asks the server for everything since 0.
        ShopConfig.setLastPullMs(ctx, 0L)
        // The pull runs off the caller's thread. Because it is synchronized, it waits here while a
        // pushAndPull holds the lock.
        Thread {
            try {
                pullAllFromServer(ctx)
            } catch (e: Exception) {
                notify(ctx, "BrabeNia", "Restore fail: ${e.message ?: "error"}")
            }
        }.start()
    }

    /**
     * SERVER KA POORA DATA KHICH LO: local ledger clear karke customers aur transactions
     * server se bharo. Return: kitne customers save hue.
     */
    // One ledger change at a time: a restore waits for a running sync, and a sync for a restore.
    @Synchronized
    fun pullAllFromServer(ctx: Context): Int {
        val shopId = ShopPrefs.getShopId(ctx)
        // Returns 0 without touching the local ledger when the shop id or the token is missing.
        if (shopId.isBlank() || ShopConfig.token(ctx).isBlank()) {
            notify(ctx, "BrabeNia", "Restore skip: login token/shop missing")
            return 0
        }
        val db = KhataDatabase(ctx)
        // The customer list is fetched and parsed before clearLocalLedger, so a network or JSON
        // error here leaves existing data intact. The transaction fetch happens after the clear,
        // so if it throws, the ledger keeps the reloaded customers with no history.
        val text = ApiClient.getText(ctx, "/shop/customers")
        // Accepts either a bare array or an object such as {"customers":[...]}. If that key is
        // missing, the result is an empty array, and the clear still runs.
        val customers = if (text.trim().startsWith("[")) JSONArray(text)
        else (JSONObject(text).optJSONArray("customers") ?: JSONArray())
        db.clearLocalLedger()
        val rfidToServerId = HashMap<String, String>()
        val serverIds = HashMap<String, String>()
        var added = 0
        for (i in 0 until customers.length()) {
            val j = customers.getJSONObject(i)
            val rfid = j.optString("rfid")
            // Chooses the key from client_uuid, then rfid, then mobile. For {client_uuid:"",
            // rfid:"ab12"} the key is "ab12". A record where all three are blank is dropped.
            val key = j.optString("client_uuid").ifBlank { rfid }.ifBlank { j.optString("mobile") }
            if (key.isBlank()) continue
            try {
                db.upsertCustomerFromServer(
                    clientUuid = key,
                    shopId = shopId,
                    name = j.optString("name"),
                    mobile = j.optString("mobile"),
                    rfid = rfid,
                    fingerprint = j.optString("fingerprint_id"),
                    identity = j.optString("identity_no"),
                    balance = j.optLong("balance"),
                    daily = j.optLong("daily_limit"),
                    monthly = j.optLong("monthly_limit"),
                    blocked = j.optInt("is_blocked"),
                )
                // RFIDs are stored upper-cased, so a transaction that refers to its customer by
                // RFID in any letter case still finds the key.
                if (rfid.isNotBlank()) rfidToServerId[rfid.uppercase()] = key
                serverIds[key] = key
                // Counts only upserts that succeeded; a failed row is skipped without notice.
                added++
            } catch (_: Exception) { }
        }
        val tText = ApiClient.getText(ctx, "/shop/transactions")
        val txs = if (tText.trim().startsWith("[")) JSONArray(tText)
        else (JSONObject(tText).optJSONArray("transactions") ?: JSONArray())
        var txAdded = 0
        for (i in 0 until txs.length()) {
            val t = txs.getJSONObject(i)
            // Transactions with no customer reference are skipped.
            val ref = t.optString("customer_client_uuid").ifBlank { continue }
            // Resolves the customer by exact key, then by RFID, then falls back to the raw
            // reference. For a customer keyed "c-1" with rfid "ab12", a reference "Ab12" misses
            // serverIds and maps through "AB12" to "c-1".
            val serverKey = serverIds[ref] ?: rfidToServerId[ref.uppercase()] ?: ref
            try {
                db.upsertTransactionFromServer(
                    txUuid = t.optString("transaction_uuid"),
                    customerUuid = serverKey,
                    shopId = shopId,
                    type = t.optString("type"),
                    amount = t.optLong("amount"),
                    balanceAfter = t.optLong("balance_after"),
                    note = t.optString("note"),
                    timeMs = t.optLong("created_at_ms").toString(),
                )
                txAdded++
            } catch (_: Exception) { }
        }
        // The notification shows how many customers the ledger now holds, their names and the
        // number of transactions stored.
        val names = db.customers(shopId).joinToString { it.name }
        notify(
            ctx, "BrabeNia",
            "DB ${db.customers(shopId).size}: $names · $txAdded history",
        )
        quietUntil = System.currentTimeMillis() + 8_000
        pingUi(ctx)
        // Returns the customer count only; the transaction count appears only in the notification.
        return added
    }

    fun trySyncQuietly(ctx: Context, showNotice: Boolean = true) {
        // The cheap guards come before running is claimed, so a call they reject never leaves the
        // flag set.
        if (!hasInternet(ctx)) return
        if (ShopConfig.token(ctx).isBlank()) return
        if (System.currentTimeMillis() < quietUntil) return
        // running is checked and set in one step, so of two callers racing here only one starts a
        // sync thread.
        if (!running.compareAndSet(false, true)) return
        val appCtx = ctx.applicationContext
        if (showNotice) notify(appCtx, "BrabeNia", "Internet mila — data sync ho raha hai")
        Thread {
            try {
                val ok = pushAndPull(appCtx)
                // If reading the database fails, the count becomes -1, and the message then shows
                // "-1 customers".
                val count = try {
                    KhataDatabase(appCtx).customers(ShopPrefs.getShopId(appCtx)).size
                } catch (_: Exception) { -1 }
                if (showNotice) {
                    notify(
                        appCtx, "BrabeNia",
                        if (ok) "Sync ok · app mein $count customers" else "Sync fail, phir try hoga",
                    )
                }
                // Runs whether pushAndPull returned true or false, but not when it threw.
                pingUi(appCtx)
            } catch (e: Exception) {
                if (showNotice) notify(appCtx, "BrabeNia", "Sync pending: ${e.message ?: "error"}")
            } finally { running.set(false) }
        }.start()
    }

    // ---------- REGISTER / LOGIN (ek baar token milega) ----------

    fun register(ctx: Context, shopName: String, owner: String, username: String, mobile: String, email: String,
                 password: String, address: String, lang: String): JSONObject {
        val body = JSONObject().put("shop_name", shopName).put("owner_name", owner)
            .put("username", username).put("mobile", mobile).put("email", email)
            .put("password", password).put("address", address).put("language", lang)
        val r = ApiClient.postJson(ctx, "/auth/register", body, auth = false)
        // optString gives an empty string when a field is absent. A reply without access_token
        // therefore stores a blank token, and trySyncQuietly then stays idle.
        ShopConfig.setToken(ctx, r.optString("access_token"))
        ShopPrefs.setShopId(ctx, r.optString("shop_id"))
        ShopPrefs.setEmail(ctx, email)
        ShopConfig.setLastPullMs(ctx, 0L)  // naya device/login => pehli baar poora data khich
        return r
    }

    fun login(ctx: Context, identifier: String, password: String): JSONObject {
        // The identifier is sent under both "identifier" and "mobile".
        val body = JSONObject().put("identifier", identifier).put("mobile", identifier)
            .put("password", password)
        val r = ApiClient.postJson(ctx, "/auth/login", body, auth = false)
        ShopConfig.setToken(ctx, r.optString("access_token"))
        ShopPrefs.setShopId(ctx, r.optString("shop_id"))
        // Email and address are overwritten only when the reply carries them.
        if (r.optString("email").isNotBlank()) ShopPrefs.setEmail(ctx, r.optString("email"))
        if (r.optString("address").isNotBlank()) ShopPrefs.setAddress(ctx, r.optString("address"))
        // sab purane customers/transactions turant khich lo
        ShopConfig.setLastPullMs(ctx, 0L)
        // The full pull runs on the caller's thread before login returns, and it waits for any
        // sync holding the lock. Its errors are swallowed, so the login reply is returned even
        // when the restore fails.
        try { pullAllFromServer(ctx) } catch (_: Exception) { }
        return r
    }

    // ---------- EMAIL OTP ----------

    fun sendOtp(ctx: Context, email: String, purpose: String): JSONObject =
        ApiClient.postJson(ctx, "/auth/send-otp", JSONObject().put("email", email).put("purpose", purpose), auth = false)

    /**
     * These OTP and reset calls are unauthenticated. They return the server's JSON unchanged and
     * store nothing locally.
     */
    fun verifyOtp(ctx: Context, email: String, code: String, purpose: String): JSONObject =
        ApiClient.postJson(ctx, "/auth/verify-otp", JSONObject().put("email", email).put("code", code).put("purpose", purpose), auth = false)

    fun resetPassword(ctx: Context, email: String, code: String, newPass: String): JSONObject =
        ApiClient.postJson(ctx, "/auth/reset-password", JSONObject().put("email", email).put("code", code).put("new_password", newPass), auth = false)

    // ---------- PROFILE (shop name / address / mobile / photo) ----------

    fun updateProfile(ctx: Context, shopName: String, address: String, mobile: String, photo: String): JSONObject {
        val body = JSONObject().put("shop_name", shopName).put("address", address)
            .put("mobile", mobile).put("photo_url", photo)
        val r = ApiClient.postJson(ctx, "/auth/profile", body, auth = true)
        // Only the shop id is kept locally from the reply, and only when the reply carries one.
        if (r.optString("shop_id").isNotBlank()) ShopPrefs.setShopId(ctx, r.optString("shop_id"))
        return r
    }

    // ---------- THE ACTUAL SYNC ----------

    @Synchronized
    fun pushAndPull(ctx: Context): Boolean {
        val db = KhataDatabase(ctx)
        val shopId = ShopPrefs.getShopId(ctx)
        // Returns false without contacting the server when no shop is stored.
        if (shopId.isBlank()) return false

        val customers = db.customers(shopId)
        val customersJson = JSONArray()
        val txsJson = JSONArray()
        val pendingTxUuids = mutableListOf<String>()

        for (c in customers) {
            customersJson.put(
                JSONObject()
                    .put("client_uuid", c.id).put("name", c.name).put("mobile", c.mobile)
                    .put("rfid", if (c.rfid.isBlank()) JSONObject.NULL else c.rfid)
                    .put("fingerprint_id", if (c.fingerprintId.isBlank()) JSONObject.NULL else c.fingerprintId)
                    .put("identity_no", c.identityNo).put("photo_path", c.photoPath)
                    .put("balance", c.balance)
                    .put("daily_limit", c.dailyLimit)
                    .put("monthly_limit", c.monthlyLimit)
                    .put("is_blocked", c.isBlocked)
            )
            for (t in db.getTransactions(c.id)) {
                // Every customer is sent on each pass, but only PENDING transactions are. Their
                // uuids are collected so that exactly these are marked synced afterwards.
                if (t.syncStatus != "PENDING") continue
                pendingTxUuids += t.transactionUuid
                txsJson.put(
                    JSONObject()
                        .put("transaction_uuid", t.transactionUuid).put("customer_client_uuid", c.id)
                        .put("type", t.type).put("amount", t.amount).put("balance_after", t.balanceAfter)
                        .put("note", t.note).put("created_at_ms", t.time.toLongOrNull() ?: 0L)
                )
            }
        }

        // since = last pull time; local customers na hon to since=0 = poora data khich
        val sinceMs = if (customers.isEmpty()) 0L else ShopConfig.lastPullMs(ctx)
        // The device is identified by its model name only.
        val body = JSONObject()
            .put("device_id", Build.MODEL)
            .put("customers", customersJson).put("transactions", txsJson)
            .put("last_pull_ms", sinceMs)

        val r = ApiClient.postJson(ctx, "/sync", body, auth = true)
        // Without "ok": true, nothing is marked synced and the last-pull time is unchanged. The
        // next pass then resends the same pending rows and asks for the same window.
        if (!r.optBoolean("ok", false)) return false

        db.markCustomersSynced(shopId)
        db.markTransactionsSynced(pendingTxUuids)

        // Server pe jo bhi change hua wo yahan merge karo: customers first, so that their
        // transactions find them.
        r.optJSONArray("customers")?.let { arr ->
            for (i in 0 until arr.length()) {
                val j = arr.getJSONObject(i)
                // A customer with a blank client_uuid is skipped. Unlike the full pull, there is
                // no fallback to rfid or mobile here.
                val key = j.optString("client_uuid").ifBlank { continue }
                try {
                    db.upsertCustomerFromServer(
                        clientUuid = key, shopId = shopId,
                        name = j.optString("name"), mobile = j.optString("mobile"),
                        rfid = j.optString("rfid"), fingerprint = j.optString("fingerprint_id"),
                        identity = j.optString("identity_no"), balance = j.optLong("balance"),
                        daily = j.optLong("daily_limit"), monthly = j.optLong("monthly_limit"),
                        blocked = j.optInt("is_blocked"),
                    )
                } catch (_: Exception) { }
            }
        }
        r.optJSONArray("transactions")?.let { arr ->
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                // The customer reference is used exactly as sent, with no RFID lookup.
                val cust = t.optString("customer_client_uuid").ifBlank { continue }
                try {
                    db.upsertTransactionFromServer(
                        txUuid = t.optString("transaction_uuid"),
                        customerUuid = cust, shopId = shopId,
                        type = t.optString("type"), amount = t.optLong("amount"),
                        balanceAfter = t.optLong("balance_after"),
                        note = t.optString("note"),
                        timeMs = t.optLong("created_at_ms").toString(),
                    )
                } catch (_: Exception) { }
            }
        }
        // The server's clock is preferred for the next "since" value, and the device clock is used
        // only when server_time_ms is absent.
        ShopConfig.setLastPullMs(ctx, r.optLong("server_time_ms", System.currentTimeMillis()))
        return true
    }
}
