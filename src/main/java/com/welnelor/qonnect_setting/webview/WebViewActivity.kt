/*
 * Shows a device's web page in a WebView, reached either over USB tethering or over Wi-Fi, chosen
 * by the type extra that startActivity puts on the intent. For USB, rangeWebViewLoad keeps the
 * first three octets of the given IP, and checkIpAddress scans the last octet on a background
 * coroutine. Each reachable address goes to loadUrl, whose WebViewClient either keeps the page or
 * resumes the scan after a load error. For Wi-Fi, checkWifiConnection makes sure the phone is on
 * one of the known SSIDs, then loadWifiMainPage binds the process to a Wi-Fi network and loads the
 * page once that network is available. Both paths share the isHttp flag: the first main-frame
 * ERROR_UNKNOWN turns it off, and nothing turns it back on.
 */
package com.welnelor.qonnect_setting.webview

import android.Manifest.permission
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.http.SslError
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.welnelor.qonnect_setting.R
import com.welnelor.qonnect_setting.common.BaseActivity
import com.welnelor.qonnect_setting.utils.ConnectType
import com.welnelor.qonnect_setting.utils.DIRECT_Q_SSID
import com.welnelor.qonnect_setting.utils.EXTRA_IP
import com.welnelor.qonnect_setting.utils.EXTRA_TYPE
import com.welnelor.qonnect_setting.utils.Q_SSID
import com.welnelor.qonnect_setting.utils.checkPermission
import com.welnelor.qonnect_setting.utils.closedApp
import com.welnelor.qonnect_setting.utils.connectWiFi
import com.welnelor.qonnect_setting.utils.getIpAddress
import com.welnelor.qonnect_setting.utils.getUSBIpAddress
import com.welnelor.qonnect_setting.utils.openWifiSettings
import com.welnelor.qonnect_setting.utils.showUSBTetheringErrorPopup
import com.welnelor.qonnect_setting.utils.showWifiErrorPopup

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WebViewActivity : BaseActivity() {
    /**
     * Set once in onCreate from the intent extra; onRestart uses it to re-check Wi-Fi only for
     * Wi-Fi sessions.
     */
    var connectType: ConnectType? = null
    /**
     * Passed to getUSBIpAddress and getIpAddress to build the address; it only ever changes from
     * true to false.
     */
    var isHttp = true
    /**
     * Kept so that a later loadWifiMainPage call and onDestroy can unregister the callback
     * registered last.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.webView).settings.textZoom = 100

        // Any type other than USB, including a missing extra, is treated as Wi-Fi.
        if (intent.getStringExtra(EXTRA_TYPE) == ConnectType.USB.name) {
            connectType = ConnectType.USB
            rangeWebViewLoad(intent.getStringExtra(EXTRA_IP).orEmpty())
        } else {
            connectType = ConnectType.WIFI
            checkWifiConnection()
        }
    }

    /// USB 테더링 연결 시 범위를 찾는 함수
    private fun rangeWebViewLoad(endPoint: String) {
        val optIp = endPoint.split(".")
        val thirdUrl = optIp[0] + "." + optIp[1] + "." + optIp[2]

        checkIpAddress(thirdUrl, 0) { url: String, start: Int ->
            loadUrl(url, start)
        }

    }

    /// USB 연결 시 웹뷰에 접근하는 함수
    fun loadUrl(ipAddress: String, endPosition: Int) {
        // post runs the work on the WebView's thread, which is needed because this method is
        // called from the scan's IO coroutine.
        findViewById<WebView>(R.id.webView).post {
            // Local to this call, so each new client from a later loadUrl starts with it false.
            var isErrorView = false
            findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?,
                ) {
                    showSslErrorPopup(handler)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    when (isErrorView) {
                        // Once this client has seen a main-frame error other than ERROR_UNKNOWN,
                        // each page finish it reports clears history, keeping failed addresses out
                        // of the back stack that onBackPressed consults.
                        true -> findViewById<WebView>(R.id.webView).clearHistory()
                        else -> {}
                    }
                    super.onPageFinished(view, url)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    // 페이지 일부(이미지, 스크립트)의 에러는 호스트 에러가 아님
                    if (request?.isForMainFrame == false) return super.onReceivedError(view, request, error)
                    // Only main-frame errors reach this point.
                    when (error?.errorCode) {
                        WebViewClient.ERROR_UNKNOWN -> {
                            // The first ERROR_UNKNOWN rescans from the same octet with isHttp off;
                            // after that, a further ERROR_UNKNOWN starts no new scan and the error
                            // stays shown.
                            if (isHttp) {
                                isHttp = false
                                checkIpAddress(ipAddress, endPosition) { url: String, start: Int ->
                                    loadUrl(url, start)
                                }
                            }
                        }
                        else -> {
                            // Any other main-frame error moves past the failing host: a failure at
                            // .5 rescans from .6.
                            isErrorView = true
                            checkIpAddress(
                                ipAddress,
                                endPosition + 1
                            ) { url: String, start: Int ->
                                loadUrl(url, start)
                            }
                        }
                    }

                    super.onReceivedError(view, request, error)
                }

            }

            // A new client is set before each load, so its callbacks see the ipAddress and
            // endPosition of the current attempt.
            findViewById<WebView>(R.id.webView).loadUrl(
                getUSBIpAddress(
                    ipAddress,
                    endPosition,
                    isHttp
                )
            )
        }
    }

    /// USB 연결 시 IP를 하나씩 찾는 함수
    fun checkIpAddress(thirdUrl: String, endPosition: Int, onFind: (String, Int) -> Unit) {
        // Runs on GlobalScope, so the scan is not tied to this activity's lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            // An endPosition above 255 gives an empty range, so neither onFind nor the error popup
            // fires.
            for (i in endPosition..255) {
                val url = "$thirdUrl.$i"
                // Reaching 255 means no probed octet from endPosition up to 254 answered; .255
                // itself is never probed.
                if (i == 255) {
                    runOnUiThread {
                        // 범위 안에서 연결된 IP가 없을 시 에러 화면 보여주기
                        showUSBTetheringErrorPopup()
                    }
                } else {
                    try {
                        // 현재 IP 주소로 연결 시도 (현재 위치가 129, 223이면 연결 확인을 건너뜀)
                        val inetAddress = InetAddress.getByName(url)
                        if (i != 129 && i != 223 && inetAddress.isReachable(
                                10
                            )
                        ) {
                            // IP를 찾으면 콜백 함수 호출
                            onFind(thirdUrl, i)
                            // Stops after the first hit, so onFind is called at most once per
                            // scan, and it runs on the IO thread.
                            break
                        }
                    } catch (e: Exception) {
                        // IP가 없는 경우(예외 발생) 처리
                        // 다음 IP로 계속 진행
                    }
                }
            }
        }
    }

    /// WIFI가 켜져있는지 확인 후 연결
    private fun checkWifiConnection() {
        showLoadingBar()
        val manager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // The SSID comes back wrapped in double quotes, which are stripped before comparing it
        // with DIRECT_Q_SSID and Q_SSID.
        val ssid = manager.connectionInfo.ssid
        val ssidFormat = ssid.replace("\"", "")

        val isHotspot =
            ssidFormat == DIRECT_Q_SSID || ssidFormat == Q_SSID

        if (manager.isWifiEnabled) { // wifi ON
            if (!isHotspot) { // 핫스팟에 접속해있는 것이 아니라면
                // Fine location must be granted before connectWiFi is tried with the current SSID;
                // on success the page loads, and on failure the Wi-Fi error popup appears.
                checkPermission(
                    listOf(permission.ACCESS_FINE_LOCATION),
                    onGranted = {
                        connectWiFi(ssidFormat, onSuccess = {
                            hideLoadingBar()
                            loadWifiMainPage()
                        }, onFail = {
                            // WIFI 에러 발생 시 에러 화면 보여주기
                            hideLoadingBar()

                            showWifiErrorPopup()
                        })
                    },
                    onDenied = { _ ->
                        startActivity(Intent(ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            // A denied permission sends the user to this app's details screen in
                            // system settings; returning from there triggers onRestart and a new
                            // check.
                            data = Uri.fromParts("package", packageName, null)
                        })
                    })
            } else {
                // 핫스팟에 이미 접속해있는 경우
                hideLoadingBar()
                // Already on a known SSID, so no connect attempt is needed.
                loadWifiMainPage()
            }

        } else {
            // WIFI가 꺼져있으면 WIFI 설정 화면 열기
            openWifiSettings()
        }

    }

    /// WIFI 연결 시 접속 웹페이지를 로드하는 함수
    fun loadWifiMainPage() {
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                showSslErrorPopup(handler)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Mirrors the USB handler, but the retry reloads the same page with isHttp off
                // instead of rescanning; sub-resource errors and other codes only reach the
                // default handling.
                if (error?.errorCode == WebViewClient.ERROR_UNKNOWN && request?.isForMainFrame == true) {
                    if (isHttp) {
                        isHttp = false
                        // Calling itself again installs a new client and replaces the network
                        // callback, so the reload also happens through onAvailable.
                        loadWifiMainPage()
                    }
                }
                super.onReceivedError(view, request, error)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

        }

        // The page is never loaded directly here; it loads only when a Wi-Fi network is reported
        // available.
        val mConnectivityManager =
            application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // 이전 호출의 콜백은 새 콜백으로 교체
        networkCallback?.let { mConnectivityManager?.unregisterNetworkCallback(it) }
        mConnectivityManager?.registerNetworkCallback(
            builder.build(), object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // bindProcessToNetwork routes all of this process's sockets through that
                    // network, and the URL is loaded only if binding succeeded.
                    val isBound = mConnectivityManager.bindProcessToNetwork(network)

                    if (isBound) {
                        findViewById<WebView>(R.id.webView).apply {
                            // onAvailable runs on the ConnectivityManager's callback thread, so
                            // the load is posted to the WebView.
                            post {
                                findViewById<WebView>(R.id.webView).loadUrl(getIpAddress(isHttp))
                            }
                        }
                    }
                    super.onAvailable(network)
                }
            }.also { networkCallback = it })

    }

    /// 뒤로가기 버튼 클릭 시
    override fun onBackPressed() {
        // Back first walks the WebView history; closedApp runs only when there is none.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            closedApp()
        }
    }

    /// 액티비티 재시작 시
    override fun onRestart() {
        super.onRestart()
        if (connectType == ConnectType.WIFI) {
            // This is also how returning from Wi-Fi or app settings retries the connection.
            checkWifiConnection() // WIFI Type 이면 WIFI 활성화 되어있나 다시 확인
        }
    }

    override fun onDestroy() {
        // Unregisters the last Wi-Fi callback so it stops receiving onAvailable once the activity
        // is gone.
        networkCallback?.let {
            (application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.unregisterNetworkCallback(it)
        }
        super.onDestroy()
    }

    /**
     * The pending load waits on the handler until the user picks a button: proceed continues
     * despite the certificate error, and cancel stops the load.
     */
    fun showSslErrorPopup(handler: SslErrorHandler?) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.ssl_popup_title))
        builder.setPositiveButton(getString(R.string.ssl_popup_title_ok)) { _, _ ->
            handler?.proceed()
        }
        builder.setNegativeButton(getString(R.string.ssl_popup_title_cancel)) { _, _ ->
            handler?.cancel()
        }
        // Not cancelable, so back or an outside tap cannot close the dialog without answering the
        // handler.
        builder.setCancelable(false)

        val dialog = builder.create()
        dialog.show()
    }

    companion object {
        /**
         * ipAddress is needed only for USB; onCreate reads a missing value as an empty string.
         */
        fun startActivity(context: Context, type: ConnectType, ipAddress: String? = null) {
            val intent = Intent(context, WebViewActivity::class.java)
            // NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP removes
            // activities above an existing instance in the task.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(EXTRA_TYPE, type.name)
            intent.putExtra(EXTRA_IP, ipAddress)
            context.startActivity(intent)
        }
    }
}
