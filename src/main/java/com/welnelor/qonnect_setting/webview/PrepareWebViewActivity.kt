/*
 * Opens a screen whose WebView shows a notice page packaged with the app; callers start it through
 * the companion's startActivity, which passes no extras.
 */
package com.welnelor.qonnect_setting.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.welnelor.qonnect_setting.R
import com.welnelor.qonnect_setting.common.BaseActivity

/**
 * Shows the maintenance ("prepare") notice while Remote Config reports the service as prepared.
 */
class PrepareWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        findViewById<WebView>(R.id.webView).loadUrl(PREPARE_URL)
    }

    companion object {
        const val PREPARE_URL = "file:///android_asset/prepare.html"

        fun startActivity(context: Context) {
            context.startActivity(Intent(context, PrepareWebViewActivity::class.java))
        }
    }
}
