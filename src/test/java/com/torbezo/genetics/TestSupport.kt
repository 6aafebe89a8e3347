package com.torbezo.genetics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Robolectric's default network has no internet: this gives the device one, or takes it away. */
fun setInternet(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setDefaultNetworkActive(online)
    if (online) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val cacheKeys = listOf("current_uid", "current_role", "current_username", "current_first_name", "current_last_name", "current_email")

fun cache(context: Context) = context.getSharedPreferences("nomad_auth_cache", Context.MODE_PRIVATE)!!

fun cacheProfile(context: Context, vararg values: String) {
    val editor = cache(context).edit()
    cacheKeys.zip(values).forEach { (key, value) -> editor.putString(key, value) }
    editor.commit()
}
