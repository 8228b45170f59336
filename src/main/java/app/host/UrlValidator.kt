package app.host

import android.net.Uri
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Matches a URL only if its scheme is allowed, its host is loopback, and its path resolves under
 * /_capacitor_.
 */
object UrlValidator {
    private val allowedSchemes = setOf("http", "https", "capacitor")
    private val localHosts = setOf("localhost", "127", "::1", "0:0:0:0:0:0:0:1")

    fun isCapacitorReservedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }

        // Any parse failure counts as not reserved. The encoded path is kept so that isSafePath can
        // undo each layer of encoding itself.
        return runCatching {
            val uri = Uri.parse(url)
            val path = uri.encodedPath ?: uri.path.orEmpty()
            isReservedTarget(uri.scheme, uri.host, path)
        }.getOrDefault(false)
    }

    fun isReservedTarget(scheme: String?, host: String?, path: String?): Boolean {
        val normalizedScheme = scheme?.lowercase(Locale.ROOT) ?: return false
        return normalizedScheme in allowedSchemes && isLocalHost(host) && isSafePath(path.orEmpty())
    }

    private fun isLocalHost(host: String?): Boolean {
        val normalizedHost = host?.lowercase(Locale.ROOT) ?: return false
        // Strip IPv6 brackets and a trailing dot before matching
        val ipv6Host = normalizedHost.removePrefix("[").removeSuffix("]")
        val bareHost = ipv6Host.trimEnd('.')
        // Any 127.x.y.z address is accepted as loopback, as well as the exact names in localHosts;
        // a DNS name such as 127.example.com is not.
        return bareHost in localHosts || (bareHost.startsWith("127.") && bareHost.all { it.isDigit() || it == '.' })
    }

    /**
     * Decodes at most six times and normalizes after each pass, so encoded dot segments such as
     * %2E%2E are removed before the prefix check. A path that never reaches /_capacitor_ is
     * rejected.
     */
    private fun isSafePath(path: String): Boolean {
        var currentPath = normalizePath(path)
        repeat(6) {
            if (currentPath.lowercase(Locale.ROOT).startsWith("/_capacitor_")) {
                return true
            }

            val decodedPath = runCatching {
                // Literal plus signs are kept as plus, because URLDecoder would otherwise turn
                // them into spaces.
                URLDecoder.decode(currentPath.replace("+", "%2B"), StandardCharsets.UTF_8.name())
            }.getOrNull() ?: return false

            val normalizedDecodedPath = normalizePath(decodedPath)
            // Decoding changed nothing, so further rounds cannot reach the prefix either.
            if (normalizedDecodedPath == currentPath) {
                return false
            }
            currentPath = normalizedDecodedPath
        }
        return false
    }

    /**
     * Backslashes count as separators, and empty and "." segments are dropped. A ".." above the
     * root is discarded. For example, "a\\.\\..\\..\\_capacitor_/x" becomes "/_capacitor_/x".
     */
    private fun normalizePath(path: String): String {
        val segments = mutableListOf<String>()
        for (segment in path.replace('\\', '/').split('/')) {
            when {
                segment.isEmpty() || segment == "." -> continue
                segment == ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.lastIndex)
                else -> segments.add(segment)
            }
        }
        return segments.joinToString(prefix = "/", separator = "/")
    }
}
