/*
 * Extension helpers for activities that gate work on GPS and runtime permissions, join a Wi-Fi
 * network by SSID, switch screens, show alert popups and look for a USB tethering interface.
 * checkPermission runs TedPermission only once the GPS provider is on; otherwise it shows the GPS
 * popup instead. connectWiFi takes one of two paths by OS level, and both report back through
 * onSuccess or onFail. Each popup helper builds a CommonAlert, shows it, then sets its
 * closeAction.
 */
package com.welnelor.qonnect_setting.utils

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity

import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import com.welnelor.qonnect_setting.R
import com.welnelor.qonnect_setting.common.BaseActivity
import com.welnelor.qonnect_setting.webview.WebViewActivity
import com.thanosfisherman.wifiutils.WifiUtils

import java.net.NetworkInterface

import kotlin.system.exitProcess

fun AppCompatActivity.checkPermission(
    permissions: List<String>,
    onGranted: () -> Unit,
    onDenied: (List<String>) -> Unit
) {
    val locationManager: LocationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // When GPS is off, the function returns after the popup, and neither onGranted nor onDenied is
    // called.
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        showGPSErrorPopup()
        return
    }

    TedPermission.create()
        .setPermissionListener(object : PermissionListener {
            override fun onPermissionGranted() {
                onGranted.invoke()
            }

            override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
                // A null denied list is turned into an empty list, so onDenied always receives a
                // non-null list.
                onDenied.invoke(deniedPermissions ?: listOf())

            }
        })
        .setPermissions(*permissions.toTypedArray())
        .check()
}

fun BaseActivity.openWifiSettings(){
    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
    startActivity(intent)
}
@Suppress("UNUSED")
fun BaseActivity.connectWiFi(
    ssid: String,
    onSuccess: () -> Unit,
    onFail: () -> Unit
) {

    // On Q and later, the request uses a WifiNetworkSpecifier with a WPA2 passphrase; older
    // releases add a saved WifiConfiguration instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(Q_PASSWORD)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // Binding routes this whole process's traffic over the new network; onSuccess runs
                // only if the bind returns true.
                val isSuccess = connectivityManager.bindProcessToNetwork(network)
                if (isSuccess) {
                    onSuccess.invoke()
                } else {
                    onFail.invoke()
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                onFail.invoke()
            }

            // onLost also calls onFail, so a caller can get onSuccess and later onFail for the
            // same request.
            override fun onLost(network: Network) {
                super.onLost(network)
                onFail.invoke()
            }
        })
    } else {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiConfig = WifiConfiguration()
        // The legacy config API expects the SSID and key wrapped in double quotes; for example,
        // Home is stored as "Home" with the quotes included.
        wifiConfig.SSID = "\"$ssid\""
        wifiConfig.preSharedKey = "\"$Q_PASSWORD\""

        wifiManager.addNetwork(wifiConfig)
        try {
            val list: List<WifiConfiguration> = wifiManager.configuredNetworks
            for (i in list) {
                // The match uses the same quoted form; the first matching entry is enabled and
                // reconnected, and onSuccess fires without waiting for the link to come up.
                if (i.SSID != null && i.SSID == "\"" + ssid + "\"") {
                    wifiManager.disconnect()
                    wifiManager.enableNetwork(i.networkId, true)
                    wifiManager.reconnect()
                    onSuccess.invoke()
                    return
                }
            }
            // onFail runs when no saved network matches; the catch below also sends any exception
            // from this block to onFail.
            onFail.invoke()
        } catch (e: Exception) {
            onFail.invoke()
        }
    }
}

fun AppCompatActivity.openWebView(){
    WebViewActivity.startActivity(this, ConnectType.WIFI)
    // finish closes the current activity once WebViewActivity has been launched.
    finish()
}

fun AppCompatActivity.closedApp(){
    val alert = CloseNoticeAlert(this)
    alert.show()
    // closeAction is set after show and ends the whole process with exit status 0.
    alert.closeAction = {
        exitProcess(0)
    }
}
fun AppCompatActivity.showUSBTetheringErrorPopup(){
    val alert = CommonAlert(this)
    alert.show(
        title = resources.getString(R.string.title_usb_tethering_error_popup),
        message = resources.getString(R.string.description_usb_tethering_error_popup),
        actionText = resources.getString(R.string.button_usb_tethering_error_popup),
    )
    // The close action opens the system tethering settings screen by its explicit package and
    // class name.
    alert.closeAction = {
        val intent = Intent().apply { setClassName("com.android.settings", "com.android.settings.TetherSettings") }
        startActivity(intent)
    }
}
fun AppCompatActivity.showWifiErrorPopup(){
    val alert = CommonAlert(this)
    alert.show(
        title = resources.getString(R.string.title_wifi_error_popup),
        message = resources.getString(R.string.description_wifi_error_popup),
        actionText = resources.getString(R.string.button_wifi_error_popup),
    )
    // Closing this popup takes no further action.
    alert.closeAction = {
        null
    }
}

/**
 * This popup reuses the Wi-Fi popup's title, message and button strings; closeAction is optional,
 * and when it is null, closing does nothing.
 */
fun AppCompatActivity.showCellularErrorPopup(closeAction: (() -> Unit)? = null){
    val alert = CommonAlert(this)
    alert.show(
        title = resources.getString(R.string.title_wifi_error_popup),
        message = resources.getString(R.string.description_wifi_error_popup),
        actionText = resources.getString(R.string.button_wifi_error_popup),
    )
    alert.closeAction = {
        closeAction?.invoke()
    }
}

fun AppCompatActivity.showGPSErrorPopup(){
    val alert = CommonAlert(this)
    alert.show(
        title = resources.getString(R.string.title_gps_error_popup),
        message = resources.getString(R.string.description_gps_error_popup),
        actionText = resources.getString(R.string.button_gps_error_popup),
    )
    // Closing the GPS popup opens the location settings screen so the user can turn GPS on.
    alert.closeAction = {
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}

// Turns Wi-Fi off and returns the first active USB/RNDIS interface, if any
fun AppCompatActivity.getUSBTetheringState(): NetworkInterface? {
    val wifiUtils = WifiUtils.withContext(this)
    wifiUtils.disableWifi()


    val interfaces = NetworkInterface.getNetworkInterfaces()
    while (interfaces.hasMoreElements()) {
        val networkInterface = interfaces.nextElement()
        // Only interfaces that are up and not loopback are considered; a name such as rndis0
        // matches, while wlan0 does not.
        if (networkInterface.isUp && !networkInterface.isLoopback) {
            if (networkInterface.name.contains("usb") || networkInterface.name.contains("rndis")) {
                return networkInterface
            }
        }
    }
    // Null means no matching interface was found; otherwise the first match in enumeration order
    // is returned.
    return null
}
