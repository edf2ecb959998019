package app.mdm.mobile.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** The phone's connection as the engine needs it: online at all, and whether it is metered. */
object NetworkMonitor {
    data class Net(val online: Boolean, val metered: Boolean)

    fun now(context: Context): Net {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return Net(true, false)
        // Online while there is a default network at all; the engine finds out itself whether it answers.
        return Net(cm.getNetworkCapabilities(cm.activeNetwork) != null, cm.isActiveNetworkMetered)
    }

    /** Reports the connection on every change of the default network. */
    fun watch(context: Context, onChange: (Net) -> Unit) {
        val app = context.applicationContext
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onChange(now(app))
            // Inside a callback the manager may still answer for the network just lost or changed.
            override fun onLost(network: Network) = onChange(Net(online = false, metered = false))
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                onChange(Net(online = true, metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)))
        })
    }
}
