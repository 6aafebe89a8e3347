/*
 * Writes the six profile fields in one batch, each under its own string key. DoctorActivity's
 * sign-out removes the same six keys by name, so a new key here also needs a removal there.
 */
package prefs

import android.content.Context
import app.callbacks.UserProfile

/**
 * Caches the signed-in user's profile in "nomad_auth_cache", under the keys that the portals and the
 * deletion screen read.
 */
class PreferenceHolder(context: Context) {
    private val prefs = context.getSharedPreferences("nomad_auth_cache", Context.MODE_PRIVATE)

    fun save(profile: UserProfile) {
        prefs.edit()
            .putString("current_uid", profile.uid)
            .putString("current_role", profile.role)
            .putString("current_username", profile.username)
            .putString("current_first_name", profile.firstName)
            .putString("current_last_name", profile.lastName)
            .putString("current_email", profile.email)
            .apply()
    }
}
