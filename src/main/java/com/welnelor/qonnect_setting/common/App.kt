/*
 * Ties Wi-Fi handling to the app's process lifecycle and exposes a static application context. The
 * instance is stored when the object is constructed. onCreate registers it as a process lifecycle
 * observer. Each time the whole process stops, it disconnects from the current network.
 */
package com.welnelor.qonnect_setting.common

import android.app.Application
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.isupatches.wisefy.WiseFy
import com.thanosfisherman.wifiutils.WifiUtils
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener
import com.welnelor.qonnect_setting.utils.DIRECT_Q_SSID

class App : Application(), LifecycleObserver {

    override fun onCreate() {
        super.onCreate()

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    init {
        instance = this
    }

    companion object {
        /**
         * Set in init, so context() throws NullPointerException if called before the Application
         * object has been constructed.
         */
        private var instance: App? = null

        fun context(): Context {
            return instance!!.applicationContext
        }
    }

    private fun remove(context: Context) {
        WifiUtils.withContext(context).remove(DIRECT_Q_SSID, object : RemoveSuccessListener {
            override fun success() {
            }

            override fun failed(errorCode: RemoveErrorCode) {
            }
        })
    }

    /**
     * Process-level ON_STOP fires when no activity of the app is visible anymore, not on each
     * activity stop.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        WiseFy.Brains(context()).logging(true).getSmarts().disconnectFromCurrentNetwork()
    }
}
