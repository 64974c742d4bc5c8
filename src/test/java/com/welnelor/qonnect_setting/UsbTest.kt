/*
 * Tests the USB path: the USB button without tethering, and WebViewActivity in USB mode, which
 * loads hosts of an address range on port 7000 and moves on as loads fail. usbWebScreen launches
 * the app, then builds the web screen from the intent its companion asked Android to start.
 */
package com.welnelor.qonnect_setting

import android.net.wifi.WifiManager
import android.view.View
import android.webkit.WebView
import com.welnelor.qonnect_setting.utils.ConnectType
import com.welnelor.qonnect_setting.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UsbTest {
    private val app = RuntimeEnvironment.getApplication()

    /** WebViewActivity in USB mode with a loopback address, as the USB button starts it. */
    private fun usbWebScreen(): Pair<WebViewActivity, WebView> {
        Phone.launch()
        WebViewActivity.startActivity(app, ConnectType.USB, "127.0.0.9")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, Phone.nextStarted()).setup().get()
        return activity to activity.findViewById(R.id.webView)
    }

    @Test
    fun usbButtonWithoutTetheringShowsPopupThatOpensTetherSettings() {
        val wifi = app.getSystemService(WifiManager::class.java)
        wifi.isWifiEnabled = true
        Phone.launch().get().findViewById<View>(R.id.usbButton).performClick()
        Phone.idle()
        // The tap turns Wi-Fi off before the popup shows.
        assertFalse(wifi.isWifiEnabled)
        Phone.confirmPopup(R.string.title_usb_tethering_error_popup)
        assertEquals("com.android.settings.TetherSettings", Phone.nextStarted()!!.component!!.className)
    }

    @Test
    fun usbWebScreenLoadsFirstReachableHostOfTheRange() {
        val (_, webView) = usbWebScreen()
        assertEquals("http://127.0.0.0:7000", Phone.awaitLoad(webView, null))
    }

    @Test
    fun usbLoadErrorsRetryOverHttpsThenTryNextHostThenGiveUp() {
        val (activity, webView) = usbWebScreen()
        var url = Phone.awaitLoad(webView, null)
        // A failed part of the page (an image, a script) leaves the host's page as it is.
        for (code in listOf(-1, -2)) Phone.failLoad(webView, code, mainFrame = false)
        // Half a second of idling lets any reload that a subframe error posted run before the URL
        // is compared.
        repeat(50) { Phone.idle().also { Thread.sleep(10) } }
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        Phone.failLoad(webView, -1)
        url = Phone.awaitLoad(webView, url)
        assertEquals("https://127.0.0.0:7000", url)
        Phone.failLoad(webView, -2)
        assertEquals("https://127.0.0.1:7000", Phone.awaitLoad(webView, url))

        // The last host of the range fails too: nothing is left to try.
        activity.loadUrl("127.0.0", 254)
        // loadUrl with 254 jumps to the last host; passing host 1's URL as previous makes only a
        // new load count.
        assertEquals("https://127.0.0.254:7000", Phone.awaitLoad(webView, "https://127.0.0.1:7000"))
        Phone.failLoad(webView, -2)
        // Idles in 10 ms steps, up to 500 times, until a popup exists.
        repeat(500) { if (ShadowDialog.getLatestDialog() == null) Phone.idle().also { Thread.sleep(10) } }
        Phone.confirmPopup(R.string.title_usb_tethering_error_popup)
    }
}
