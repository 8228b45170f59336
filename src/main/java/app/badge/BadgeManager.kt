package app.badge

import android.content.Context
import android.os.Build
import com.quatetec.common.log.AppLog

object BadgeManager {
    /**
     * Order matters: the first strategy whose substring matches wins.
     */
    private val strategies: List<BadgeStrategy> =
        listOf(
            HuaweiBadgeStrategy,
            VivoBadgeStrategy,
            OppoBadgeStrategy,
            XiaomiBadgeStrategy,
            SamsungBadgeStrategy
        )

    /**
     * Clears the launcher icon badge by applying a badge number of 0.
     * @param context Context used to reach the launcher
     * @return true if the badge was cleared successfully, false otherwise.
     */
    fun clearBadge(context: Context): Boolean {
        // A count of 0 makes the Xiaomi strategy cancel its notification instead of posting one.
        return applyBadge(
            context = context,
            request = BadgeRequest(number = 0)
        )
    }

    /**
     * Applies [request] through the first strategy matching the device manufacturer.
     * @return false if no strategy matches or applying the badge fails.
     */
    fun applyBadge(
        context: Context,
        request: BadgeRequest
    ): Boolean {
        // Matching uses lowercase substrings; if reading the manufacturer fails, "" matches no
        // strategy and the call returns false.
        val manufacturer = runCatching { Build.MANUFACTURER.orEmpty().lowercase() }.getOrDefault("")
        val strategy = strategies.firstOrNull { it.matchesManufacturer(manufacturer) }
        if (strategy == null) {
            AppLog.instance.info(TAG, "No vendor badge strategy for manufacturer=$manufacturer")
            return false
        }

        // Exceptions from a strategy are logged and reported as false, never rethrown to the
        // caller.
        return runCatching {
            strategy.setBadge(context.applicationContext, request)
        }.onFailure { error ->
            AppLog.instance.error(TAG, "Failed to set vendor badge number")
            AppLog.instance.errorWithThrowable(TAG, error)
        }.getOrDefault(false)
    }

    private const val TAG = "AndroidBadgeManager"
}
