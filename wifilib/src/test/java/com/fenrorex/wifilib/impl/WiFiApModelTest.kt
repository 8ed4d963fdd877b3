/*
 * Checks WiFiApModel's hotspot control under Robolectric at several sdk levels, with HotspotDevice
 * installed on the application in the constructor of each test instance. Each callback is recorded
 * as a string in events, so one assertion checks the whole order of open and close. Each action is
 * followed by idle() before its results are checked, since work posted to the main looper only
 * runs then.
 */
package com.fenrorex.wifilib.impl

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import com.fenrorex.stubs.HotspotDevice
import com.fenrorex.wifilib.contract.IWiFiAp
import com.fenrorex.wifilib.contract.IWiFiApCallback
import com.fenrorex.wifilib.contract.WiFiConstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * WiFiApModel on Android 7's hidden hotspot calls, with HotspotDevice standing in for the device.
 */
@RunWith(RobolectricTestRunner::class)
class WiFiApModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val events = mutableListOf<String>()
    private val model: IWiFiAp = WiFiApModel(app)

    init {
        HotspotDevice.install(app)
        // The callback turns onWiFiApOpen and onWiFiApClose into "open" and "close" entries, which
        // is all the tests compare.
        model.setCallback(object : IWiFiApCallback {
            override fun onWiFiApOpen() { events += "open" }
            override fun onWiFiApClose() { events += "close" }
        })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Plays the system's hotspot broadcast by its literal action and extra names, then idles so
     * the receiver has run before the next line.
     */
    private fun apState(state: Int) {
        app.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state))
        idle()
    }

    // Tethering from sdk 25, setWifiApEnabled at sdk 24
    @Test
    @Config(sdk = [24, 25, 26])
    fun openWiFiApStartsAWpaHotspotAndCloseWiFiApStopsIt() {
        model.onStart()
        assertEquals(WiFiConstant.WIFI_AP_STATUS_DISABLED, model.getApStatus())
        // WPA with a password: the stored hotspot configuration keeps the key exactly as given,
        // without quotes.
        assertTrue(model.openWiFiAp("MyAp", "secret123", WiFiConstant.WIFI_ENCRIPT_WPA))
        idle()
        val conf = wifiManager.wifiApConfiguration!!
        assertEquals("MyAp", conf.SSID)
        assertTrue(conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
        assertEquals("secret123", conf.preSharedKey)
        assertEquals(listOf("open"), events)
        assertEquals(WiFiConstant.WIFI_AP_STATUS_ENABLED, model.getApStatus())

        // Closing reports close and sets the status back to disabled.
        model.closeWiFiAp()
        idle()
        assertEquals(listOf("open", "close"), events)
        assertEquals(WiFiConstant.WIFI_AP_STATUS_DISABLED, model.getApStatus())
    }

    @Test
    @Config(sdk = [25])
    fun anOpenHotspotHasNoKey() {
        model.onStart()
        // An empty password with WIFI_ENCRIPT_NONE gives KeyMgmt.NONE and no preSharedKey at all.
        assertTrue(model.openWiFiAp("OpenAp", "", WiFiConstant.WIFI_ENCRIPT_NONE))
        idle()
        val conf = wifiManager.wifiApConfiguration!!
        assertEquals("OpenAp", conf.SSID)
        assertTrue(conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
        assertNull(conf.preSharedKey)
        assertEquals(listOf("open"), events)
    }

    @Test
    @Config(sdk = [25])
    fun closeWiFiApWhileNotEnabledChangesNothing() {
        model.onStart()
        // Closing before any open raises no callback and leaves wifiApConfiguration null.
        model.closeWiFiAp()
        idle()
        assertEquals(emptyList<String>(), events)
        assertEquals(WiFiConstant.WIFI_AP_STATUS_DISABLED, model.getApStatus())
        assertNull(wifiManager.wifiApConfiguration)
    }

    @Test
    fun apStateBroadcastsReachTheCallbackOnlyBetweenOnStartAndOnStop() {
        // Sent before onStart, so nothing is recorded; afterwards FAILED counts as a close just
        // like DISABLED, and the broadcast after onStop is dropped.
        apState(WiFiConstant.WIFI_AP_STATUS_ENABLED)
        model.onStart()
        apState(WiFiConstant.WIFI_AP_STATUS_ENABLED)
        apState(WiFiConstant.WIFI_AP_STATUS_FAILED)
        apState(WiFiConstant.WIFI_AP_STATUS_DISABLED)
        model.onStop()
        apState(WiFiConstant.WIFI_AP_STATUS_ENABLED)
        assertEquals(listOf("open", "close", "close"), events)
    }

    @Test
    fun openWiFiApIsRefusedWhereTheHiddenCallsAreGone() {
        // Without an @Config sdk this runs at the default level, where openWiFiAp returns false
        // and no callback follows.
        model.onStart()
        assertFalse(model.openWiFiAp("MyAp", "secret123", WiFiConstant.WIFI_ENCRIPT_WPA))
        idle()
        assertEquals(emptyList<String>(), events)
    }
}
