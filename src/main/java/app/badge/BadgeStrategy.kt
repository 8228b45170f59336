/*
 * Pairs a manufacturer-name test with a badge setter that returns a Boolean outcome.
 */
package app.badge

import android.content.Context

/** One vendor's way of setting the launcher icon badge. */
internal interface BadgeStrategy {
    fun setBadge(context: Context, request: BadgeRequest): Boolean

    fun matchesManufacturer(manufacturer: String): Boolean
}
