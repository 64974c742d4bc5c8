/*
 * Tests the main screen's Wi-Fi button from tap to WebViewActivity, plus the maintenance flag and
 * each error popup. Before each test the phone is made ready, scans list an unrelated network and
 * QHomeAP, and the app is launched; afterwards the remote config server's values are cleared. A
 * successful join runs: tap, Wi-Fi off, permission screen with the loading dialog shown, scan
 * results broadcast, then a network callback whose onAvailable closes the dialog, starts the web
 * screen and finishes the main one.
 */
package com.welnelor.qonnect_setting

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.provider.Settings
import android.webkit.WebView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.gun0912.tedpermission.TedPermissionActivity
import com.welnelor.qonnect_setting.utils.EXTRA_TYPE
import com.welnelor.qonnect_setting.webview.PrepareWebViewActivity
import com.welnelor.qonnect_setting.webview.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class WifiJoinTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(WifiManager::class.java)
    /**
     * Holds the shadow, as the tests need its callback list and active network info.
     */
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private lateinit var main: Activity

    @Before
    fun phoneReady() {
        Phone.ready()
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply { SSID = "Other" }, ScanResult().apply { SSID = "QHomeAP" }))
        main = Phone.launch().get()
    }

    /**
     * Clears the published values so a flag set in one test is not fetched in the next.
     */
    @After
    fun serverCleared() = Firebase.remoteConfig.server.clear()

    private fun tapWifi() {
        main.findViewById<android.view.View>(R.id.wifiButton).performClick()
        Phone.idle()
    }

    private fun scanAnswered() {
        // Sends the broadcast Android sends when a scan completes, so the app reads the results
        // set on the shadow.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        Phone.idle()
    }

    @Test
    fun prepareFlagOpensNoticePageFromEitherButton() {
        // With the prepare flag published, either button opens only the notice page.
        Firebase.remoteConfig.server["is_prepare_android"] = "true"
        for (button in listOf(R.id.wifiButton, R.id.usbButton)) {
            main.findViewById<android.view.View>(button).performClick()
            Phone.idle()
            val intent = Phone.nextStarted()!!
            assertEquals(PrepareWebViewActivity::class.java.name, intent.component!!.className)
            assertNull(Phone.nextStarted())
            val prepare = Robolectric.buildActivity(PrepareWebViewActivity::class.java, intent).setup().get()
            val url = shadowOf(prepare.findViewById<WebView>(R.id.webView)).lastLoadedUrl
            assertEquals("file:///android_asset/prepare.html", url)
            // Opens the asset the URL names and checks it mentions maintenance, so the page must
            // be packaged.
            assertTrue(app.assets.open(url.substringAfterLast('/')).reader().readText().contains("maintenance"))
        }
    }

    @Test
    fun wifiButtonJoinsAccessPointAndOpensWebScreen() {
        tapWifi()
        assertFalse(wifi.isWifiEnabled)
        Phone.runPermissionScreen()
        assertTrue(Phone.loadingShown(main))
        scanAnswered()

        // The join registers exactly one network callback; its onAvailable moves the app on.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        Phone.idle()
        assertFalse(Phone.loadingShown(main))
        val web = Phone.nextStarted()!!
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        // The mode travels as the EXTRA_TYPE string WIFI.
        assertEquals("WIFI", web.getStringExtra(EXTRA_TYPE))
        assertTrue(main.isFinishing)
    }

    @Test
    fun wifiButtonErrorPaths() {
        // Wi-Fi off: the cellular popup's button opens the Wi-Fi settings.
        wifi.isWifiEnabled = false
        tapWifi()
        Phone.confirmPopup(R.string.title_wifi_error_popup)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Phone.nextStarted()!!.action)

        // GPS off: the GPS popup's button opens the location settings.
        Phone.ready()
        // Each case starts with ready() to undo the last case's change, then breaks one thing.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        tapWifi()
        Phone.confirmPopup(R.string.title_gps_error_popup)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Phone.nextStarted()!!.action)

        // Permission denied: the app's details settings.
        Phone.ready()
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        tapWifi()
        // Delivers a denial to the permission screen, as Android's permission result would arrive.
        Phone.runPermissionScreen().onRequestPermissionsResult(
            TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST, arrayOf(ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        Phone.idle()
        val details = Phone.nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)
        // ACTION_REQUEST_PERMISSIONS is the system request that Activity.requestPermissions
        // starts, here from the permission screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Phone.nextStarted()!!.action)

        // No access point among the scan results: the Wi-Fi error popup.
        Phone.ready()
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply { SSID = "Other" }))
        tapWifi()
        Phone.runPermissionScreen()
        scanAnswered()
        // The loading dialog closes before the popup shows.
        assertFalse(Phone.loadingShown(main))
        Phone.confirmPopup(R.string.title_wifi_error_popup)

        // The requested network unavailable: the Wi-Fi error popup.
        Phone.ready()
        // DIRECT-QHomeAP in the results is accepted, so the join gets as far as a network request.
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply { SSID = "DIRECT-QHomeAP" }))
        tapWifi()
        Phone.runPermissionScreen()
        scanAnswered()
        // onUnavailable is how Android reports a network request it cannot meet.
        connectivity.networkCallbacks.single().onUnavailable()
        Phone.idle()
        assertFalse(Phone.loadingShown(main))
        Phone.confirmPopup(R.string.title_wifi_error_popup)
        // After the popup's button, nothing has been started.
        assertNull(Phone.nextStarted())

        // No mobile data link: the cellular popup, whose button does nothing more.
        Phone.ready()
        // Wi-Fi stays on from ready(), so only the missing active network causes the popup; its
        // title matches the Wi-Fi-off case.
        connectivity.setActiveNetworkInfo(null)
        tapWifi()
        Phone.confirmPopup(R.string.title_wifi_error_popup)
        assertNull(Phone.nextStarted())
    }
}
