/*
 * Posts JSON to the fleet backend through HttpURLConnection and turns every outcome into an
 * ApiResult instead of throwing. login sends a Google ID token without authorization and parses a
 * LoginResponse. uploadFixes sends fixes as a JSON array with the device token as a Bearer header
 * and ignores the reply body. All network work switches to Dispatchers.IO, so callers may suspend
 * from the main thread.
 */
package com.zenberel.tracker.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Fleet backend client; its base URL is the system property `marine.api`, else the production host. */
object MarineApi {
    /**
     * Unknown reply fields, such as "extra" in a vessel entry, are skipped instead of failing the
     * parse.
     */
    val json = Json { ignoreUnknownKeys = true }

    suspend fun login(idToken: String): ApiResult<LoginResponse> =
        post("/api/auth/google", null, buildJsonObject { put("idToken", idToken) }.toString()) {
            json.decodeFromString(LoginResponse.serializer(), it)
        }

    suspend fun uploadFixes(deviceToken: String, fixes: List<Fix>): ApiResult<Unit> =
        post("/api/fixes", deviceToken, json.encodeToString(ListSerializer(Fix.serializer()), fixes)) {}

    private suspend fun <T> post(path: String, token: String?, body: String, parse: (String) -> T): ApiResult<T> =
        withContext(Dispatchers.IO) {
            // The property is read on every call, so a test may set it after this object is
            // loaded.
            val c = URL(System.getProperty("marine.api", "https://fleetportal.example") + path).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 15_000
                c.readTimeout = 15_000
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                c.outputStream.use { it.write(body.toByteArray()) }
                val code = c.responseCode
                // A non-2xx status takes the error body text if it is not blank, else "HTTP
                // <code>"; a 401 with "bad audience" gives Err(401, "bad audience").
                if (code !in 200..299) ApiResult.Err(code, c.errorStream?.reader()?.readText()?.ifBlank { null } ?: "HTTP $code")
                else runCatching { ApiResult.Ok(parse(c.inputStream.reader().readText())) }
                    .getOrElse { ApiResult.Err(code, "Bad reply from server") }
            } catch (e: IOException) {
                // Connection failures and timeouts carry code 0 because no HTTP status was
                // received.
                ApiResult.Err(0, e.message ?: "No reply")
            } finally {
                c.disconnect()
            }
        }
}
