package app.badge

import android.content.Context

/** One launcher vendor's way of setting the app icon badge (BadgeManager picks by manufacturer). */
internal interface BadgeStrategy {
    fun setBadge(context: Context, request: BadgeRequest): Boolean

    fun matchesManufacturer(manufacturer: String): Boolean
}
