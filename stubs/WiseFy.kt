// Stand-in for the WiseFy library (not served by the registries); it disconnects through
// Android's WifiManager.
package com.isupatches.wisefy

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

class WiseFy private constructor(private val context: Context, private val logging: Boolean) {

    fun disconnectFromCurrentNetwork(): Boolean {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val disconnected = wifiManager.disconnect()
        if (logging) Log.d("WiseFy", "disconnectFromCurrentNetwork: $disconnected")
        return disconnected
    }

    class Brains(private val context: Context) {
        private var logging = false

        fun logging(enabled: Boolean) = apply { logging = enabled }

        fun getSmarts() = WiseFy(context, logging)
    }
}
