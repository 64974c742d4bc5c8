/*
 * Checks that the launched app disconnects from its current Wi-Fi network when its screen is
 * paused and stopped, and not before. A shadow of WifiManager counts disconnect() calls in a
 * companion field, which the test reads after idling the main looper.
 */
package com.welnelor.qonnect_setting

import android.net.wifi.WifiManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LeavingAppTest.DisconnectingWifiManager::class])
class LeavingAppTest {
    /** The phone's side of WifiManager.disconnect(), which Robolectric does not shadow. */
    @Implements(WifiManager::class)
    class DisconnectingWifiManager : ShadowWifiManager() {
        @Implementation
        protected fun disconnect(): Boolean {
            disconnects++
            return true
        }
    }

    @Test
    fun leavingTheForegroundDisconnectsCurrentWifiNetwork() {
        val main = Phone.launch()
        // Runs two seconds of delayed main-thread work, so a disconnect posted at launch would
        // already be counted here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, disconnects)
        main.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, disconnects)
    }

    companion object {
        var disconnects = 0
    }
}
