/*
 * Tests WebViewActivity in Wi-Fi mode, from network binding to the loaded page. Each test makes
 * the phone ready and launches the app, sets the current SSID, then builds the screen from the
 * intent its companion started. networkAvailable answers the one unanswered network callback and
 * checks that the process is bound to the given network; wifiAvailable then waits for the page
 * load that follows.
 */
package com.welnelor.qonnect_setting

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.Button
import com.welnelor.qonnect_setting.utils.ConnectType
import com.welnelor.qonnect_setting.utils.getIpAddress
import com.welnelor.qonnect_setting.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(WifiManager::class.java)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    @Before
    fun phoneReady() {
        Phone.ready()
        Phone.launch()
    }

    private fun onNetwork(ssid: String) =
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().apply { shadowOf(this).setSSID(ssid) })

    /** WebViewActivity in Wi-Fi mode, as the Wi-Fi join starts it. */
    private fun wifiWebScreen(): ActivityController<WebViewActivity> {
        WebViewActivity.startActivity(app, ConnectType.WIFI)
        return Robolectric.buildActivity(WebViewActivity::class.java, Phone.nextStarted()).setup()
    }

    private val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /** The Wi-Fi network becomes available to the network callback that the app registered last. */
    private fun networkAvailable(id: Int) {
        val network = ShadowNetwork.newInstance(id)
        (shadowOf(connectivity).networkCallbacks - answered).single().also { answered += it }.onAvailable(network)
        // The app must bind the process to the network it was given, so page loads go over Wi-Fi.
        assertEquals(network, connectivity.boundNetworkForProcess)
        Phone.idle()
    }

    private fun wifiAvailable(webView: WebView, previous: String?): String {
        networkAvailable(3)
        return Phone.awaitLoad(webView, previous)
    }

    @Test
    fun onAccessPointLoadsDevicePageAndRestartChecksAgain() {
        // On an access-point SSID the screen needs no join: the loading dialog stays hidden and
        // the page loads once the network is available.
        onNetwork("\"DIRECT-QHomeAP\"")
        val controller = wifiWebScreen()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        assertFalse(Phone.loadingShown(controller.get()))
        // getIpAddress(true) is the address of the first attempt; after a main-frame error the
        // retry uses getIpAddress(false).
        assertEquals(getIpAddress(true), wifiAvailable(webView, null))

        // Each check replaces the network callback of the one before; leaving the screen releases it.
        controller.pause().stop().restart().resume()
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)

        wifi.isWifiEnabled = false
        // With Wi-Fi off, the check on restart opens the Wi-Fi settings.
        controller.pause().stop().restart()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Phone.nextStarted()!!.action)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun offAccessPointAsksPermissionAndJoinsBeforeLoading() {
        onNetwork("\"Home\"")
        val activity = wifiWebScreen().get()
        // Off the access point, the screen starts TedPermissionActivity; location was already
        // granted by ready().
        Phone.runPermissionScreen()
        // The loading dialog shows from the permission grant until the join's callback reports the
        // network.
        assertTrue(Phone.loadingShown(activity))
        // Network 2 answers the join; loading the page then needs a second, newer callback, which
        // wifiAvailable answers with network 3.
        networkAvailable(2)
        assertFalse(Phone.loadingShown(activity))
        assertEquals(getIpAddress(true), wifiAvailable(activity.findViewById(R.id.webView), null))
    }

    @Test
    fun loadErrorRetriesOverHttpsAndSslErrorAsks() {
        onNetwork("\"QHomeAP\"")
        val webView = wifiWebScreen().get().findViewById<WebView>(R.id.webView)
        val url = wifiAvailable(webView, null)
        // A failed part of the page (an image, a script) leaves the page as it is.
        Phone.failLoad(webView, -1, mainFrame = false)
        assertEquals(answered, shadowOf(connectivity).networkCallbacks)
        Phone.failLoad(webView, -1)
        // The retry waits for the network again: wifiAvailable must find a newly registered
        // callback before the https address loads.
        assertEquals(getIpAddress(false), wifiAvailable(webView, url))

        // Each button is tried once: positive must call only proceed, and negative only cancel.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            val answers = mutableListOf<String>()
            val handler = object : SslErrorHandler() {
                override fun proceed() { answers += "proceed" }
                override fun cancel() { answers += "cancel" }
            }
            shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, null)
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            Phone.idle()
            assertEquals(listOf(if (button == DialogInterface.BUTTON_POSITIVE) "proceed" else "cancel"), answers)
        }
    }

    @Test
    fun backGoesBackInHistoryElseCloseNoticeShows() {
        onNetwork("\"QHomeAP\"")
        val activity = wifiWebScreen().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        // With history present, back goes back one page in the WebView.
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(false)
        // The web screen and the main screen both show a close notice on back when there is no
        // history; reset clears the latest dialog so the second pass cannot see the first notice.
        for (screen in listOf(activity, Phone.launch().get())) {
            screen.onBackPressed()
            val notice = ShadowDialog.getLatestDialog()
            assertTrue(notice.isShowing)
            notice.findViewById<Button>(R.id.cancelButton).performClick()
            assertFalse(notice.isShowing)
            ShadowDialog.reset()
        }
    }
}
