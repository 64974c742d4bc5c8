// Stand-in for the WifiUtils library (not served by the registries); it does its work through
// Android's WifiManager.
package com.thanosfisherman.wifiutils

import android.content.Context
import android.net.wifi.WifiManager
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener

class WifiUtils private constructor(context: Context) {
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun disableWifi() {
        wifiManager.isWifiEnabled = false
    }

    /** Removes the saved network named [ssid]; fails when none is saved or Android refuses. */
    fun remove(ssid: String, listener: RemoveSuccessListener) {
        val saved = wifiManager.configuredNetworks.orEmpty().filter { it.SSID == "\"$ssid\"" }
        if (saved.isNotEmpty() && saved.all { wifiManager.removeNetwork(it.networkId) }) {
            listener.success()
        } else {
            listener.failed(RemoveErrorCode.COULD_NOT_REMOVE)
        }
    }

    companion object {
        fun withContext(context: Context) = WifiUtils(context)
    }
}
