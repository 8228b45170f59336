package app.appsflyer

object SafeStringLoader {

    /**
     * Returns true when the trimmed string is not empty; null counts as empty.
     */
    @JvmStatic
    fun isNotBlank(value: String?): Boolean {
        return trimOrEmpty(value).isNotEmpty()
    }

    /**
     * Trims the provided string, returning an empty string if it is null.
     */
    @JvmStatic
    fun trimOrEmpty(value: String?): String = value?.trim().orEmpty()

    /**
     * Executes [loader] while swallowing any exceptions, returning an empty string
     * if the operation throws.
     */
    fun loadSafely(loader: () -> String): String {
        // runCatching catches every Throwable, including Errors, not just exceptions.
        return runCatching { trimOrEmpty(loader()) }
            .getOrElse { "" }
    }
}
