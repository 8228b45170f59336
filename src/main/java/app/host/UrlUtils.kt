/*
 * Helpers for Android URLs: adding query parameters, guessing whether a URL points to an image,
 * and checking hosts. isImageUrl compares the path's extension with a lazily built set.
 * isAllowedHost matches the parsed host against a fixed list. All members are stateless apart from
 * lists built once when the object loads.
 */
package app.host

import android.net.Uri
import com.quatetec.common.utils.XorCipher

object UrlUtils {

    // Hosts accepted by isAllowedHost
    private val allowedHosts: List<String> = listOf(
        "shop.example",
        "shop-h5.web.example",
        "pre-shop.web.example",
        "pre.shop.example"
    )

    // Decoded at startup but not used for validation
    private val decodedHosts: List<String> = loadDecodedHosts()

    private val imageExtensions by lazy {
        setOf(
            "jpg", "jpeg", "png", "gif", "webp", "svg",
            "bmp", "tiff", "ico", "webm", "avif"
        )
    }

    /**
     * Any exception from the transform becomes null, so listOfNotNull in loadDecodedHosts drops
     * that entry.
     */
    private fun decodeString(input: String): String? {
        return try {
            XorCipher.xorTransform(input)
        } catch (e: Exception) {
            null
        }
    }

    private fun loadDecodedHosts(): List<String> {
        return try {
            listOfNotNull(
                decodeString("`=%kflo%|m{|8:&\u007fifqgd&kge"),
                decodeString("`=%kflo%|m{|89&\u007fifqgd&kge"),
                decodeString("`=%kflo%|m{|8;&\u007fifqgd&kge"),
                decodeString("yxgf%|m{|&ifqgd&kge")
            )
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Returns baseURL unchanged for null or empty params; otherwise each entry is appended after
     * any existing query, so "…/p?a=1" with {b="x y"} becomes "…/p?a=1&b=x%20y".
     */
    fun appendQueryParams(baseURL: String, params: Map<String, String>?): String {
        if (params.isNullOrEmpty()) return baseURL

        val uriBuilder = Uri.parse(baseURL).buildUpon()

        for ((key, value) in params) {
            uriBuilder.appendQueryParameter(key, value)
        }

        return uriBuilder.build().toString()
    }

    fun isImageUrl(url: String): Boolean {
        // Rejected by substring before parsing, even when the text appears inside another URL.
        if (url.contains("https://localhost")) {
            return false;
        }

        val uri = Uri.parse(url)
        val path = uri.path ?: return false

        // Periksa path diakhiri dengan .[image extension]
        val extension = path.substringAfterLast('.', "")
        if (extension.lowercase() in imageExtensions) {
            return true
        }

        // Periksa path diakhiri dengan /format,webp
        return path.endsWith("/format,webp", ignoreCase = true)
    }

      fun isAllowedHost(uri: Uri): Boolean {
        val host = uri.host ?: return false

        // Exact string match, so a subdomain such as a.shop.example is rejected.
        return host in allowedHosts
    }

      fun isNotLocalhost(string: String?): Boolean {
        // A null string counts as not localhost and returns true.
        return !(string?.contains("https://localhost") ?: false)
    }

}
