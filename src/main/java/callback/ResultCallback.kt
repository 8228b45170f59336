package callback

/**
 * Result of an AppsFlyer call: success, the data (a link, or the error code on failure) and the
 * error message.
 */
typealias ResultCallback = (Boolean, Any?, String?) -> Unit
