/*
 * Builds each request from the configured base URL plus a path, with fixed timeouts and a JSON
 * Accept header. When auth is requested, it adds a bearer token from ShopConfig. getText returns
 * the raw body of an authorised GET, and postJson sends a JSON body and parses the reply as a
 * JSONObject. Both go through one request routine. That routine reads the body from the input or
 * error stream depending on the status and always disconnects afterwards.
 */
package com.brabenia.app.net

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** HTTP to ShopConfig.baseUrl; a non-2xx answer throws with the server's "error" text. */
object ApiClient {

    fun getText(ctx: Context, path: String): String = request(ctx, "GET", path, null, auth = true)

    fun postJson(ctx: Context, path: String, body: JSONObject, auth: Boolean): JSONObject =
        JSONObject(request(ctx, "POST", path, body.toString(), auth))

    private fun request(ctx: Context, method: String, path: String, body: String?, auth: Boolean): String {
        val conn = URL(ShopConfig.baseUrl(ctx).trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            if (auth) conn.setRequestProperty("Authorization", "Bearer " + ShopConfig.token(ctx))
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // A missing stream, for example an error with no body, reads as an empty string.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                // A body that is not JSON, or has no "error" field, falls back to "HTTP 500"-style
                // text built from the status code.
                val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
                throw IllegalStateException(msg.ifBlank { "HTTP $code" })
            }
            return text
        } finally {
            conn.disconnect()
        }
    }
}
