/*
 * STAND-IN for the app's cloud sync server, which can't be had here. Written from its callers
 * (SyncManager and net.ApiClient): shops, passwords, tokens, customers, transactions and one-time
 * codes are kept in memory, for real, on loopback, on the port given at its start (0 = any free
 * port). One-time codes go to `outbox` and standard output: the stand-in for mail.
 * Standalone: `main(arrayOf("8787"))`; tests and the start run it in-process.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID

class SyncStubServer(port: Int = 0) {

    private class Shop(
        val id: String, var name: String, val owner: String, val username: String, var mobile: String,
        val email: String, var password: String, var address: String, val language: String, var photoUrl: String = ""
    )

    private class ClientError(val code: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val shops = mutableListOf<Shop>()
    private val tokens = HashMap<String, Shop>()
    private val codes = HashMap<Pair<String, String>, String>()
    private val customers = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val transactions = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private var lastClock = 0L

    /** The mails sent: "to|purpose|code". */
    val outbox = mutableListOf<String>()
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start(): SyncStubServer = apply { server.start() }
    fun stop() = server.stop(0)

    /** A strictly rising server clock, so "changed after last pull" never loses a row. */
    private fun clock(): Long {
        lastClock = maxOf(System.currentTimeMillis(), lastClock + 1)
        return lastClock
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        var status = 200
        val answer = try {
            val body = ex.requestBody.bufferedReader().use { it.readText() }
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET") {
                when (path) {
                    "/shop/customers" -> JSONObject().put("customers", JSONArray(rows(customers, auth(ex))))
                    "/shop/transactions" -> JSONObject().put("transactions", JSONArray(rows(transactions, auth(ex))))
                    else -> throw ClientError(404, "Not found: $path")
                }
            } else {
                val json = try { JSONObject(body) } catch (_: Exception) { throw ClientError(400, "Body must be a JSON object") }
                when (path) {
                    "/auth/register" -> register(json)
                    "/auth/login" -> login(json)
                    "/auth/send-otp" -> sendOtp(json)
                    "/auth/verify-otp" -> verifyOtp(json)
                    "/auth/reset-password" -> resetPassword(json)
                    "/auth/profile" -> profile(auth(ex), json)
                    "/sync" -> sync(auth(ex), json)
                    else -> throw ClientError(404, "Not found: $path")
                }
            }
        } catch (e: ClientError) {
            status = e.code
            JSONObject().put("error", e.message)
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun need(json: JSONObject, key: String): String =
        json.optString(key).trim().ifBlank { throw ClientError(400, "$key is required") }

    private fun auth(ex: HttpExchange): Shop {
        val header = ex.requestHeaders.getFirst("Authorization") ?: ""
        return tokens[header.removePrefix("Bearer ").trim()] ?: throw ClientError(401, "Invalid or missing token")
    }

    private fun newToken(shop: Shop): String = UUID.randomUUID().toString().also { tokens[it] = shop }

    private fun register(json: JSONObject): JSONObject {
        val username = need(json, "username")
        val mobile = need(json, "mobile")
        val email = json.optString("email").trim()
        if (shops.any { it.username == username || it.mobile == mobile || (email.isNotBlank() && it.email == email) }) {
            throw ClientError(409, "Shop already registered")
        }
        val shop = Shop(
            UUID.randomUUID().toString(), need(json, "shop_name"), json.optString("owner_name"), username, mobile,
            email, need(json, "password"), json.optString("address"), json.optString("language")
        )
        shops += shop
        return JSONObject().put("access_token", newToken(shop)).put("shop_id", shop.id)
    }

    private fun login(json: JSONObject): JSONObject {
        val id = json.optString("identifier").ifBlank { json.optString("mobile") }.trim()
        val shop = shops.firstOrNull { id.isNotBlank() && (it.username == id || it.mobile == id || it.email == id) }
        if (shop == null || shop.password != json.optString("password")) throw ClientError(401, "Wrong username or password")
        return JSONObject().put("access_token", newToken(shop)).put("shop_id", shop.id)
            .put("email", shop.email).put("address", shop.address)
    }

    private fun sendOtp(json: JSONObject): JSONObject {
        val email = need(json, "email")
        val purpose = need(json, "purpose")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[email to purpose] = code
        outbox += "$email|$purpose|$code"
        println("[sync-stub outbox] to $email ($purpose): $code")
        return JSONObject().put("ok", true)
    }

    private fun verifyOtp(json: JSONObject): JSONObject {
        if (codes[need(json, "email") to need(json, "purpose")] != need(json, "code")) throw ClientError(400, "Invalid code")
        return JSONObject().put("ok", true)
    }

    private fun resetPassword(json: JSONObject): JSONObject {
        val email = need(json, "email")
        val code = need(json, "code")
        val newPassword = need(json, "new_password")
        val key = codes.entries.firstOrNull { it.key.first == email && it.value == code }?.key
            ?: throw ClientError(400, "Invalid code")
        val shop = shops.firstOrNull { it.email == email } ?: throw ClientError(404, "No shop for $email")
        codes.remove(key)
        shop.password = newPassword
        return JSONObject().put("ok", true)
    }

    private fun profile(shop: Shop, json: JSONObject): JSONObject {
        json.optString("shop_name").ifBlank { null }?.let { shop.name = it }
        json.optString("address").ifBlank { null }?.let { shop.address = it }
        json.optString("mobile").ifBlank { null }?.let { shop.mobile = it }
        json.optString("photo_url").ifBlank { null }?.let { shop.photoUrl = it }
        return JSONObject().put("ok", true).put("shop_id", shop.id)
    }

    /** Copies the named fields that are present and not null; a null field is left out. */
    private fun pick(from: JSONObject, keys: List<String>): JSONObject {
        val row = JSONObject()
        for (k in keys) if (from.has(k) && !from.isNull(k)) row.put(k, from.get(k))
        return row
    }

    /** A copy of a stored row as the app gets it, without the server's change stamp. */
    private fun answer(row: JSONObject) = JSONObject(row.toString()).apply { remove("changed_ms") }

    private fun rows(table: HashMap<String, LinkedHashMap<String, JSONObject>>, shop: Shop): List<JSONObject> =
        table[shop.id]?.values?.map(::answer) ?: emptyList()

    private fun sync(shop: Shop, json: JSONObject): JSONObject {
        val inCustomers = json.optJSONArray("customers") ?: throw ClientError(400, "customers[] is required")
        val inTransactions = json.optJSONArray("transactions") ?: throw ClientError(400, "transactions[] is required")
        val since = json.optLong("last_pull_ms", 0L)
        val now = clock()
        // Everything is checked before anything is stored, so a refused sync changes nothing.
        val newCustomers = (0 until inCustomers.length()).map { i ->
            val c = inCustomers.getJSONObject(i)
            need(c, "client_uuid")
            pick(c, listOf("client_uuid", "name", "mobile", "rfid", "fingerprint_id", "identity_no", "photo_path",
                "balance", "daily_limit", "monthly_limit", "is_blocked"))
        }
        val newTransactions = (0 until inTransactions.length()).map { i ->
            val t = inTransactions.getJSONObject(i)
            need(t, "transaction_uuid")
            need(t, "customer_client_uuid")
            if (t.optString("type") != "Udhaar" && t.optString("type") != "Jama") throw ClientError(400, "Bad transaction type")
            pick(t, listOf("transaction_uuid", "customer_client_uuid", "type", "amount", "balance_after", "note", "created_at_ms"))
        }
        val shopCustomers = customers.getOrPut(shop.id) { LinkedHashMap() }
        val shopTransactions = transactions.getOrPut(shop.id) { LinkedHashMap() }
        for (c in newCustomers) shopCustomers[c.getString("client_uuid")] = c.put("changed_ms", now)
        for (t in newTransactions) shopTransactions[t.getString("transaction_uuid")] = t.put("changed_ms", now)
        val changedCustomers = shopCustomers.values.filter { it.optLong("changed_ms") > since }.map(::answer)
        val changed = shopTransactions.values.filter { it.optLong("changed_ms") > since }.map(::answer)
        return JSONObject().put("ok", true).put("customers", JSONArray(changedCustomers))
            .put("transactions", JSONArray(changed)).put("server_time_ms", now)
    }
}

fun main(args: Array<String>) {
    val stub = SyncStubServer(args.firstOrNull()?.toIntOrNull() ?: 8787).start()
    println("sync stub listening on ${stub.url}")
}
