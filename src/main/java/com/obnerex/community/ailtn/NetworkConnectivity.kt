/*
 * Classifies the device's current network through ConnectivityManager, returning a Connection
 * value instead of failing when the service, the active network or its capabilities are missing.
 */
package com.obnerex.community.ailtn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Tells what kind of network the device is on.
 */
class NetworkConnectivity(private val context: Context) {
    enum class Connection { Unknown, NoConnection, WiFi, Cellular, Ethernet }

    fun getConnection(): Connection {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return Connection.Unknown
        val network = connectivityManager.activeNetwork ?: return Connection.NoConnection
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return Connection.NoConnection
        // Transports are tested in this order, so a network reporting both Wi-Fi and cellular
        // counts as WiFi; one with none of the three falls to Unknown.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Connection.WiFi
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Connection.Cellular
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Connection.Ethernet
            else -> Connection.Unknown
        }
    }
}
