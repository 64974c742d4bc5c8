package com.welnelor.qonnect_setting

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.gun0912.tedpermission.TedPermissionActivity
import com.welnelor.qonnect_setting.utils.LottieDialogAlert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Plays the phone's part in starting the app, as Android does at process start and launch. */
object Phone {
    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<Activity> {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        // Starts each manifest provider before any activity, as Android does at process start, so
        // their setup runs.
        info.providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        // Uses the manifest's launcher activity, so the tests follow whichever screen the app
        // declares as its entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activity, intent).setup()
    }

    /** Wi-Fi on, location on and the app allowed to use it. */
    fun ready() {
        val app = RuntimeEnvironment.getApplication()
        app.getSystemService(WifiManager::class.java).isWifiEnabled = true
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    }

    /** Android's part: TedPermissionActivity, which the permission check starts, runs. */
    fun runPermissionScreen(): TedPermissionActivity {
        // Fails if nothing was started; the intent is taken from the queue, so later calls see
        // what follows.
        val intent = nextStarted()!!
        assertEquals(TedPermissionActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(TedPermissionActivity::class.java, intent).setup().get().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The next activity the app asked Android to start, if any. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Counts a loading dialog only while it is showing, not a fragment that is merely still
     * attached.
     */
    fun loadingShown(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.fragments
        .any { it is LottieDialogAlert && it.dialog?.isShowing == true }

    /** Checks that the latest popup shows the given title, then taps its button. */
    fun confirmPopup(title: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(dialog.context.getString(title), dialog.findViewById<TextView>(R.id.titleTextView).text)
        dialog.findViewById<Button>(R.id.confirmButton).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    /** Waits for the page load that the app starts from its own threads, then returns its URL. */
    fun awaitLoad(webView: WebView, previous: String?): String {
        // Up to 500 rounds of 10 ms, about 5 s, because the load starts from other threads.
        repeat(500) {
            idle()
            // A URL equal to previous is the old load, so only a new one ends the wait.
            shadowOf(webView).lastLoadedUrl?.takeIf { it != previous }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no page load after $previous")
    }

    /** The WebView's part of a failed load with the given error code, of the page or of one of its parts. */
    fun failLoad(webView: WebView, code: Int, mainFrame: Boolean = true) {
        val request = object : WebResourceRequest {
            // Reports the last loaded URL as the one that failed.
            override fun getUrl() = Uri.parse(shadowOf(webView).lastLoadedUrl)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "error $code"
        }
        // Calls the client directly, because Robolectric's WebView never loads pages itself.
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
    }
}
