/*
 * Carries the badge count and an optional title and message for the strategies.
 */
package app.badge

data class BadgeRequest(
    val number: Int,
    val title: String? = null,
    val message: String? = null
)
