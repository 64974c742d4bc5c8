/*
 * Drives the start screen, where two buttons choose Wi-Fi or USB access. A remote flag may
 * redirect to a preparation page; otherwise the chosen path checks connectivity before the web
 * view opens. The Wi-Fi path asks for fine location, shows the loading dialog, registers a
 * one-shot scan receiver and starts a scan. The receiver connects to the first matching SSID and
 * hides the dialog on either outcome. The USB path reads the tethering interface and hands its
 * address to WebViewActivity.
 */
package com.welnelor.qonnect_setting.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.welnelor.qonnect_setting.R
import com.welnelor.qonnect_setting.common.BaseActivity
import com.welnelor.qonnect_setting.utils.ConnectType
import com.welnelor.qonnect_setting.utils.DIRECT_Q_SSID
import com.welnelor.qonnect_setting.utils.Q_SSID
import com.welnelor.qonnect_setting.utils.checkPermission
import com.welnelor.qonnect_setting.utils.closedApp
import com.welnelor.qonnect_setting.utils.connectWiFi
import com.welnelor.qonnect_setting.utils.getUSBTetheringState
import com.welnelor.qonnect_setting.utils.openWebView
import com.welnelor.qonnect_setting.utils.openWifiSettings
import com.welnelor.qonnect_setting.utils.showCellularErrorPopup
import com.welnelor.qonnect_setting.utils.showUSBTetheringErrorPopup
import com.welnelor.qonnect_setting.utils.showWifiErrorPopup
import com.welnelor.qonnect_setting.webview.PrepareWebViewActivity
import com.welnelor.qonnect_setting.webview.WebViewActivity

class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initLayer()

        findViewById<MaterialButton>(R.id.wifiButton).setOnClickListener {
            checkPrepareState(true)
        }

        findViewById<MaterialButton>(R.id.usbButton).setOnClickListener {
            checkPrepareState(false)
        }
    }

    /**
     * Builds one description from two string resources, each tinted across its full length;
     * setting the first and then appending the second keeps their order and separate colors.
     */
    private fun initLayer() {
        val firstDescription = SpannableString(resources.getString(R.string.first_description))
        firstDescription.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.secondary_text_color)), 0,
            firstDescription.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.descriptionTextView).text = firstDescription

        val secondDescription = SpannableString(resources.getString(R.string.second_description))
        secondDescription.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.primary)), 0,
            secondDescription.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.descriptionTextView).append(secondDescription)
    }

    private fun checkPrepareState(isWifi: Boolean) {
        val remoteConfig = Firebase.remoteConfig
        // A zero fetch interval makes every tap request fresh values from the server instead of
        // reusing cached ones.
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 0
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val isPrepare = remoteConfig.getBoolean("is_prepare_android")
                    // A true flag opens the preparation page no matter which button was tapped; a
                    // failed fetch falls through to the chosen path as if the flag were false.
                    if (isPrepare) {
                        PrepareWebViewActivity.startActivity(this)
                    } else {
                        if (isWifi) {
                            goToWifiAction()
                        } else {
                            goToUSBAction()
                        }
                    }
                } else {
                    if (isWifi) {
                        goToWifiAction()
                    } else {
                        goToUSBAction()
                    }
                }
            }
    }

    private fun goToWifiAction() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // With Wi-Fi on, it is switched off and the active network is checked, and only a
        // connected or connecting network leads on to the scan. With Wi-Fi off, the cellular popup
        // is shown and its close action opens Wi-Fi settings.
        if (wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = false
            val connectManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mobileNwInfo = connectManager.activeNetworkInfo
            if (mobileNwInfo?.isConnectedOrConnecting == true) {
                // The first callback shows the loading dialog and starts the scan; the second
                // opens this app's system details page.
                checkPermission(
                    listOf(Manifest.permission.ACCESS_FINE_LOCATION), {
                        showLoadingBar()
                        scanWifi()
                    }, {
                        val intent = Intent()
                        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri = Uri.fromParts("package", this.packageName, null)
                        intent.data = uri
                        this.startActivity(intent)
                    })
            } else {
                showCellularErrorPopup()
            }
        } else {
            showCellularErrorPopup(closeAction = {
                openWifiSettings()
            })
        }
    }

    private fun goToUSBAction() {
        val usbInterface = getUSBTetheringState()
        if (usbInterface != null) {
            // Addresses containing "::" are skipped, and WebViewActivity is started once for each
            // remaining address of the interface.
            for (linkAddress in usbInterface.interfaceAddresses) {
                val address = linkAddress.address.hostAddress
                if (address.contains("::")) {
                    continue
                }
                WebViewActivity.startActivity(this, ConnectType.USB, address)
            }
        } else {
            showUSBTetheringErrorPopup()
        }
    }

    /**
     * Back press calls closedApp instead of the default activity finish.
     */
    override fun onBackPressed() {
        closedApp()
    }

    /**
     * One-shot: it unregisters itself on the first scan-results broadcast, so scanWifi registers
     * it again before each scan.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            unregisterReceiver(this)
            val wifiManager =
                applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val results: List<ScanResult> = wifiManager.scanResults
            // Picks the first result whose SSID equals either constant; with no match, the dialog
            // is hidden and the Wi-Fi error popup is shown.
            val scanedWifi = results.firstOrNull { it.SSID == DIRECT_Q_SSID || it.SSID == Q_SSID }
            scanedWifi?.let {
                // Each callback hides the loading dialog before opening the web view or showing
                // the error popup.
                connectWiFi(it.SSID, onSuccess = {
                    hideLoadingBar()
                    openWebView()
                }, {
                    hideLoadingBar()
                    showWifiErrorPopup()
                })
            } ?: run {
                hideLoadingBar()
                showWifiErrorPopup()
            }
        }
    }

    private fun scanWifi() {
        // Registering before startScan ensures a results broadcast sent soon after the scan is not
        // missed.
        registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.startScan()
    }
}
