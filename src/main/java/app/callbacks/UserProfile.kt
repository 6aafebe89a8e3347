package app.callbacks

/**
 * The signed-in user's profile as the app caches it.
 */
class UserProfile(
    @JvmField val uid: String,
    @JvmField val role: String,
    @JvmField val username: String,
    @JvmField val firstName: String,
    @JvmField val lastName: String,
    @JvmField val email: String
) {
    /** First and last name, blank when both are. */
    fun displayName() = "$firstName $lastName".trim()
}
