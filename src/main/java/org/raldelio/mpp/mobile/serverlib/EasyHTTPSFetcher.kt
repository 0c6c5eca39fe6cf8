package org.raldelio.mpp.mobile.serverlib

import java.io.IOException
import java.io.InputStream
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** System property naming a local stand-in (e.g. http://127.0.0.1:8080) for every outside server. */
const val STANDIN_SETTING = "rejsekort.standin"

/**
 * When the system property rejsekort.standin is set, url with its scheme and host (and port) replaced by
 * the property's value, keeping path and query; otherwise url unchanged.
 */
fun standInUrl(url: String): String {
    val base = System.getProperty(STANDIN_SETTING)?.trim()?.trimEnd('/')
    if (base.isNullOrEmpty()) return url
    val schemeEnd = url.indexOf("://")
    if (schemeEnd < 0) return url
    val rest = url.indexOfAny(charArrayOf('/', '?', '#'), schemeEnd + 3)
    return base + if (rest < 0) "" else url.substring(rest)
}

/**
 * One HTTP(S) client per account task: it keeps its own cookies, so a session lasts across the steps of a
 * login and sync, and it never follows redirects (the login and the switches answer 302).
 */
class EasyHTTPSFetcher {
    private var appversion = ""
    private var clientid = ""
    private var updatemethod = ""

    /** This instance's cookies, per host: name to value. */
    private val cookies = HashMap<String, LinkedHashMap<String, String>>()

    fun setAppversion(appversion: String) {
        this.appversion = appversion
    }

    fun setClientid(clientid: String) {
        this.clientid = clientid
    }

    fun setUpdatemethod(updatemethod: String) {
        this.updatemethod = updatemethod
    }

    /**
     * Fetches url (through [standInUrl]): a GET when params is null, otherwise a form POST of params
     * (UTF-8). Returns the body, decoded with the response's charset or UTF-8. For a redirect with an
     * empty body the result is "Location: <target>". When the status is not expectedResponseCode,
     * onUnexpectedResponse is called with the status and the body first; the body is returned if it
     * doesn't throw. Network failures propagate as IOException.
     */
    @Throws(IOException::class)
    fun fetchAndClose(
        url: String,
        params: Map<String, String>? = null,
        expectedResponseCode: Int = 200,
        onUnexpectedResponse: ((responseCode: Int, result: String) -> Unit)? = null
    ): String {
        val target = URL(standInUrl(url))
        val connection = target.openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("X-App-Version", appversion)
            connection.setRequestProperty("X-Client-Id", clientid)
            connection.setRequestProperty("X-Update-Method", updatemethod)
            connection.setRequestProperty("Accept-Charset", "utf-8")
            cookieHeader(target.host)?.let { connection.setRequestProperty("Cookie", it) }
            if (params == null) {
                connection.requestMethod = "GET"
            } else {
                val body = params.entries.joinToString("&") { (k, v) -> encode(k) + "=" + encode(v) }
                    .toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val responseCode = connection.responseCode
            keepCookies(target.host, connection.headerFields)
            var result = readBody(connection, responseCode)
            if (responseCode in 300..399 && result.isBlank()) {
                connection.getHeaderField("Location")?.let { result = "Location: $it" }
            }
            if (responseCode != expectedResponseCode) {
                onUnexpectedResponse?.invoke(responseCode, result)
            }
            return result
        } finally {
            connection.disconnect()
        }
    }

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    @Synchronized
    private fun cookieHeader(host: String): String? =
        cookies[host]?.takeIf { it.isNotEmpty() }?.entries?.joinToString("; ") { (k, v) -> "$k=$v" }

    @Synchronized
    private fun keepCookies(host: String, headers: Map<String?, List<String>>) {
        headers.filterKeys { it != null && it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
            .forEach { header ->
                val parsed = try {
                    HttpCookie.parse(header)
                } catch (e: IllegalArgumentException) {
                    emptyList()
                }
                parsed.forEach { cookie ->
                    val jar = cookies.getOrPut(host) { LinkedHashMap() }
                    if (cookie.hasExpired() || cookie.maxAge == 0L) jar.remove(cookie.name)
                    else jar[cookie.name] = cookie.value
                }
            }
    }

    private fun readBody(connection: HttpURLConnection, responseCode: Int): String {
        val stream: InputStream? = try {
            if (responseCode >= 400) connection.errorStream else connection.inputStream
        } catch (e: IOException) {
            connection.errorStream
        }
        val charset = connection.contentType
            ?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
            ?.substringAfter("=")?.trim('"', ' ')
            ?.let { runCatching { charset(it) }.getOrNull() }
            ?: Charsets.UTF_8
        return stream?.use { it.readBytes().toString(charset) } ?: ""
    }

    companion object {
        const val TIMEOUT_MILLIS = 30_000
    }
}
