package io.rentatia.sdk.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import uniffi.cr_android.CrNetworkType
import uniffi.cr_android.CrShare

/**
 * Reports the device's network type to the core.
 *
 * Seeds the current network from the active network's capabilities on init, then registers a
 * callback that forwards every subsequent capabilities change of the default network. Requires
 * `ACCESS_NETWORK_STATE`.
 */
internal class NetworkBridge(context: Context, private val cr: CrShare) {
    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            report(caps)
        }

        // Loss is not reported; only capability changes are.
        override fun onLost(network: Network) {}
    }

    init {
        runCatching {
            // Without a ConnectivityManager nothing is reported or registered.
            cm?.let { connectivity ->
                connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.let { report(it) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) connectivity.registerDefaultNetworkCallback(callback)
                else connectivity.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
                // This is set only if registration did not throw, so close() never unregisters a
                // callback that was not added.
                registered = true
            }
        }
    }

    fun close() {
        if (registered) {
            runCatching { cm?.unregisterNetworkCallback(callback) }
            registered = false
        }
    }

    private fun report(caps: NetworkCapabilities) {
        val type = when {
            // Order matters: a network with both cellular and Wi-Fi transports reports MOBILE.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CrNetworkType.MOBILE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> CrNetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> CrNetworkType.ETHERNET
            // Any other metered transport is treated as mobile.
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> CrNetworkType.MOBILE
            else -> CrNetworkType.UNKNOWN
        }
        cr.reportNetwork(type)
    }
}
