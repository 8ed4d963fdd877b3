/*
 * Drives WiFiModel through IWiFi while the test plays the platform: scan results and connection
 * info go into the shadowed WifiManager, network state into ConnectivityManager, and system events
 * arrive as broadcasts from send(). Every callback becomes a string in events, a scan list as
 * "name/wifiType/intensity" per entry with "*" on the connected one, so one assertion checks order
 * and content. Broadcast callbacks come only between onStart and onStop, while link callbacks also
 * come without onStart. Work linkWiFi hands to the common thread is awaited with drainCommonThread
 * before saved networks are checked.
 */
package com.fenrorex.wifilib.impl

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import android.os.Looper
import android.os.SystemClock
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.wifilib.bean.WiFiBean
import com.fenrorex.wifilib.contract.IWiFi
import com.fenrorex.wifilib.contract.IWiFiCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * WiFiModel as an app uses it; the test plays the system: its broadcasts, scan results, connection
 * info and network state. The impl module runs these same tests against its own WiFiModel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SignalLevelShadow::class])
open class WiFiModelTest {

    protected val app = RuntimeEnvironment.getApplication()
    protected val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    protected val shadowWifi: ShadowWifiManager = Shadow.extract(wifiManager)
    protected val events = mutableListOf<String>()
    protected val model: IWiFi = WiFiModel(app)

    init {
        model.setCallback(object : IWiFiCallback {
            override fun onOpen() { events += "open" }
            override fun onClose() { events += "close" }
            // Entries are joined in the order the model sends them, so the string checks sorting
            // as well as content.
            override fun onScanResult(results: List<WiFiBean>) {
                events += "scan " + results.joinToString(" ") {
                    "${it.name}/${it.wifiType}/${it.intensity}" + if (it.isConnected) "*" else ""
                }
            }
            override fun onLinkStart(ssid: String) { events += "start $ssid" }
            override fun onLinkSuccess(ssid: String) { events += "success $ssid" }
            override fun onLinkFailed(ssid: String) { events += "failed $ssid" }
        })
    }

    /**
     * Idling the main looper after sending lets the registered receiver run before the caller
     * asserts.
     */
    protected fun send(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun wifiState(state: Int) =
        send(WifiManager.WIFI_STATE_CHANGED_ACTION) { putExtra(WifiManager.EXTRA_WIFI_STATE, state) }

    /**
     * Connection info is set first, with network id -1 and the given state, so it already names
     * ssid when the broadcast lands; the error extra is added only when error is given.
     */
    private fun supplicant(state: SupplicantState, ssid: String, error: Int? = null) {
        connectTo(ssid, -1, state)
        send(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) {
            error?.let { putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, it) }
        }
    }

    /**
     * Each Triple is SSID, capabilities and level in dBm; calling with none sets an empty list.
     */
    private fun scan(vararg results: Triple<String, String, Int>) =
        shadowWifi.setScanResults(results.map { (ssid, capabilities, level) ->
            ScanResult().apply { SSID = ssid; this.capabilities = capabilities; this.level = level }
        })

    /**
     * The defaults give no network id (-1) and a finished handshake; disconnectWiFi() tests pass a
     * real id so a saved network can be matched.
     */
    protected fun connectTo(ssid: String, networkId: Int = -1, state: SupplicantState = SupplicantState.COMPLETED) =
        shadowWifi.setConnectionInfo(WifiInfo().apply {
            setSSID(WifiSsid.fromUtf8Text(ssid))
            setNetworkId(networkId)
            setSupplicantState(state)
        })

    /** Wi-Fi is the active network; with [next], the link moves to that SSID at the second poll. */
    private fun wifiUp(next: String? = null) {
        var polls = 0
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        // A copy of the shadow's NetworkInfo with getType and isConnected overridden, so each poll
        // of the active network can be counted.
        shadowOf(connectivity).setActiveNetworkInfo(object : NetworkInfo(wifi) {
            override fun getType() = ConnectivityManager.TYPE_WIFI
            // For example, connectTo("Home") then wifiUp("Office"): poll 1 still sees Home, and
            // from poll 2 on the connection info names Office.
            override fun isConnected() = true.also { if (++polls == 2 && next != null) connectTo(next) }
        })
    }

    /**
     * The SSID is stored in quotes, as WifiConfiguration holds it; the result is the network id
     * from addNetwork.
     */
    protected fun save(ssid: String): Int = wifiManager.addNetwork(WifiConfiguration().apply { SSID = "\"$ssid\"" })

    /**
     * Quotes are stripped and the names sorted, so assertions do not depend on the order the
     * manager lists them.
     */
    protected fun saved(): List<String> = wifiManager.configuredNetworks.map { it.SSID.trim('"') }.sorted()

    /**
     * single fails the test when the SSID is saved zero times or more than once.
     */
    protected fun savedConfig(ssid: String): WifiConfiguration =
        wifiManager.configuredNetworks.single { it.SSID == "\"$ssid\"" }

    /** Waits until the common thread has run what waitConnect gave it. */
    private fun drainCommonThread() {
        // The countdown is submitted after linkWiFi's work; await is bounded at 30 seconds and a
        // timeout fails the assertion instead of hanging.
        val done = CountDownLatch(1)
        ExecutorManager.build().commonThread.execute { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
    }

    @Test
    fun callbacksArriveOnlyBetweenOnStartAndOnStop() {
        scan(Triple("Home", "[WPA2-PSK-CCMP][ESS]", -50), Triple("Office", "[ESS]", -60))
        // Before onStart this broadcast gives no callback.
        wifiState(WifiManager.WIFI_STATE_DISABLED)
        assertEquals(emptyList<String>(), events)

        model.onStart()
        // Exactly one WiFiReceiver must be registered, listening for exactly these six actions.
        val filter = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is WiFiModel.WiFiReceiver }.intentFilter
        assertEquals(setOf(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION,
            WifiManager.SUPPLICANT_STATE_CHANGED_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION,
            WifiManager.RSSI_CHANGED_ACTION, ConnectivityManager.CONNECTIVITY_ACTION),
            filter.actionsIterator().asSequence().toSet())
        wifiState(WifiManager.WIFI_STATE_DISABLED)
        send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // WPA2 maps to type 2 and open to 0; with SignalLevelShadow, -50 dBm gives intensity 4 and
        // -60 gives 3.
        assertEquals(listOf("close", "scan Home/2/4 Office/0/3"), events)

        model.onStop()
        // After onStop the same two broadcasts add nothing.
        wifiState(WifiManager.WIFI_STATE_DISABLED)
        send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        assertEquals(2, events.size)
    }

    @Test
    fun openSwitchesWiFiOnAndEnabledGivesOnOpenAndANewScan() {
        model.onStart()
        wifiManager.isWifiEnabled = false
        // open() enables Wi-Fi at once, but the callbacks wait for the ENABLED broadcast.
        model.open()
        assertTrue(wifiManager.isWifiEnabled)

        scan(Triple("Home", "[WPA2-PSK-CCMP][ESS]", -60), Triple("Office", "[WEP][ESS]", -50))
        wifiState(WifiManager.WIFI_STATE_ENABLED)
        // Office is WEP (type 1) and stronger at -50, so it comes before Home at -60.
        assertEquals(listOf("open", "scan Office/1/4 Home/2/3"), events)
    }

    @Test
    fun closeSwitchesWiFiOffAndDisabledGivesOnClose() {
        model.onStart()
        model.close()
        // close() switches Wi-Fi off immediately; onClose only follows the DISABLED broadcast.
        assertFalse(wifiManager.isWifiEnabled)
        wifiState(WifiManager.WIFI_STATE_DISABLED)
        assertEquals(listOf("close"), events)
    }

    @Test
    fun isOpenFollowsTheWiFiState() {
        // No onStart is needed; isOpen follows the manager's enabled flag.
        wifiManager.isWifiEnabled = true
        assertTrue(model.isOpen())
        wifiManager.isWifiEnabled = false
        assertFalse(model.isOpen())
    }

    @Test
    fun startScanSendsTheListStrongestFirstWithTheConnectedNetworkOnTop() {
        model.onStart()
        connectTo("Cafe")
        scan(Triple("Home", "[WPA2-PSK-CCMP][ESS]", -60), Triple("Office", "[WEP][ESS]", -50),
            Triple("Guest", "[ESS]", -80), Triple("Cafe", "[WPA-PSK-TKIP][ESS]", -85))
        model.startScan()
        // Cafe is weakest at -85 (intensity 1) but connected, so it leads; the rest follow by
        // strength, -50, -60, -80.
        assertEquals(listOf("scan Cafe/2/1* Office/1/4 Home/2/3 Guest/0/1"), events)

        // An empty scan gives no callback at all, not an empty list.
        scan()
        model.startScan()
        assertEquals(1, events.size)
    }

    @Test
    fun linkWiFiAddsANewNetworkAndCompletedGivesOnLinkSuccess() {
        save("Office")
        model.onStart()
        model.linkWiFi("Home", "secret123", 2, false)
        val home = savedConfig("Home")
        assertEquals("\"secret123\"", home.preSharedKey)
        assertEquals(listOf("Home", "Office"), saved())
        assertTrue(shadowWifi.wasConfigurationSaved())
        // linkWiFi added Home with its key quoted, saved the configuration and enabled Home's own
        // network id.
        assertEquals(home.networkId, shadowWifi.lastEnabledNetwork.first)

        // COMPLETED on Home while linking gives success after the start event from linkWiFi.
        supplicant(SupplicantState.COMPLETED, "Home")
        assertEquals(listOf("start Home", "success Home"), events)
    }

    @Test
    fun isConfiguredFindsEachSavedNetwork() {
        save("Home")
        save("Office")
        assertTrue(model.isConfigured("Home"))
        assertTrue(model.isConfigured("Office"))
    }

    @Test
    fun disconnectWiFiBySsidForgetsThatNetwork() {
        save("Home")
        save("Office")
        model.disconnectWiFi("Home")
        assertEquals(listOf("Office"), saved())
    }

    @Test
    fun disconnectWiFiForgetsTheNetworkInUse() {
        save("Home")
        // Office's network id goes into the connection info, and disconnectWiFi() forgets the
        // saved network with that id.
        connectTo("Office", save("Office"))
        model.disconnectWiFi()
        assertEquals(listOf("Home"), saved())
    }

    @Test
    fun theSixthRssiChangeWhileIdleRescans() {
        model.onStart()
        scan(Triple("Home", "[WPA2-PSK-CCMP][ESS]", -60), Triple("Office", "[ESS]", -50))
        // Five RSSI changes give nothing; the sixth brings a scan list.
        repeat(5) { send(WifiManager.RSSI_CHANGED_ACTION) }
        assertEquals(emptyList<String>(), events)
        send(WifiManager.RSSI_CHANGED_ACTION)
        assertEquals(listOf("scan Office/0/4 Home/2/3"), events)
    }

    @Test
    fun theScanListKeepsOneEntryPerNameAndTypeAndTellsWepBeforeWpa() {
        model.onStart()
        // Home WPA2 at -50 and -70 collapse to one entry with intensity 4, open Home stays
        // separate, the empty SSID is dropped, and Old with both WEP and WPA tags counts as WEP
        // (type 1).
        scan(Triple("Home", "[WPA2-PSK-CCMP][ESS]", -50), Triple("Home", "[WPA2-PSK-CCMP][ESS]", -70),
            Triple("Home", "[ESS]", -60), Triple("", "[ESS]", -40), Triple("Old", "[WEP][WPA-PSK-TKIP]", -80))
        model.startScan()
        assertEquals(listOf("scan Home/2/4 Home/0/3 Old/1/1"), events)
    }

    @Test
    fun scanResultsAreHeldBackWhileLinkingAndAfterOnStop() {
        model.onStart()
        scan(Triple("Home", "[WPA2-PSK-CCMP][ESS]", -50), Triple("Office", "[ESS]", -60))
        model.linkWiFi("Home", "secret123", 2, false)
        // While linking, the scan broadcast gives no callback; after success the next one does,
        // with Home marked connected.
        send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        supplicant(SupplicantState.COMPLETED, "Home")
        send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        assertEquals(listOf("start Home", "success Home", "scan Home/2/4* Office/0/3"), events)

        model.onStop()
        // After onStop even an explicit startScan gives no list.
        model.startScan()
        assertEquals(3, events.size)
    }

    @Test
    fun eachTypeGetsItsConfiguration() {
        // Type 0 ignores the password: KeyMgmt.NONE, no WEP key and no PSK.
        model.linkWiFi("Open", "ignored", 0, false)
        val open = savedConfig("Open")
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
        assertEquals(null, open.wepKeys[0])
        assertEquals(null, open.preSharedKey)

        val hex = "0123456789abcdefABCDEF0123456789abcdefABCDEF0123456789abcd"
        // Hex keys of 10, 26 and 58 digits are stored as given; anything else is quoted, both a
        // 10-character non-hex key and a 12-digit hex key.
        for ((key, stored) in listOf(hex.take(10) to hex.take(10), hex.take(26) to hex.take(26), hex to hex,
                "ghijklmnop" to "\"ghijklmnop\"", "0123456789AB" to "\"0123456789AB\"")) {
            // isAddWiFi true replaces the earlier Wep entry each round, so savedConfig finds
            // exactly one.
            model.linkWiFi("Wep", key, 1, true)
            val wep = savedConfig("Wep")
            assertEquals(stored, wep.wepKeys[0])
            assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
        }

        // Type 2 quotes the passphrase and sets WPA_PSK.
        model.linkWiFi("Wpa", "secret123", 2, false)
        val wpa = savedConfig("Wpa")
        assertEquals("\"secret123\"", wpa.preSharedKey)
        assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
    }

    @Test
    fun aSavedNetworkIsEnabledAgainAndKeptOnlyWhenWiFiComesUpOnItsSsid() {
        val home = save("Home")
        save("Office")
        wifiUp()
        connectTo("Home")
        // Home is already saved and Wi-Fi is up on Home, so both networks are kept and Home's id
        // is enabled again.
        model.linkWiFi("Home", "", 2, false)
        drainCommonThread()
        assertEquals(listOf("Home", "Office"), saved())
        assertEquals(home, shadowWifi.lastEnabledNetwork.first)

        // From Home to Office: Home still holds the link at the first poll.
        wifiUp(next = "Office")
        model.linkWiFi("Office", "", 2, false)
        drainCommonThread()
        assertEquals(listOf("Home", "Office"), saved())

        // The connection info now stays at Office, so Wi-Fi is up but never on Home, and Home is
        // forgotten.
        model.linkWiFi("Home", "", 2, false)
        drainCommonThread()
        assertEquals(listOf("Office"), saved())
    }

    @Test
    fun aSavedNetworkIsRemovedWhenWiFiIsNotUpWithinEightSeconds() {
        save("Home")
        save("Office")
        model.onStart()
        scan(Triple("Office", "[ESS]", -50))
        val start = SystemClock.uptimeMillis()
        model.linkWiFi("Home", "", 2, false)
        drainCommonThread()
        // No active Wi-Fi network was set, so the wait runs out: uptime has passed 8000 ms, Home
        // is removed and failed follows start.
        assertTrue(SystemClock.uptimeMillis() - start > 8000)
        assertEquals(listOf("Office"), saved())
        // This scan broadcast is delivered, so linking has ended; Office has no star since no
        // connection to it was set.
        send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        assertEquals(listOf("start Home", "failed Home", "scan Office/0/4"), events)
    }

    @Test
    fun isAddWiFiReplacesASavedNetwork() {
        // Office first: the stand-in WifiManager numbers a new network by its count of networks.
        save("Office")
        save("Home")
        // With Home already saved, isAddWiFi true leaves one Home whose key is the new one.
        model.linkWiFi("Home", "secret123", 2, true)
        assertEquals("\"secret123\"", savedConfig("Home").preSharedKey)
        assertEquals(listOf("Home", "Office"), saved())
    }

    @Test
    fun anAuthenticationErrorFailsTheLinkOnlyWhileLinking() {
        save("Office")
        model.onStart()
        scan(Triple("Office", "[ESS]", -50))
        model.linkWiFi("Home", "wrong", 2, false)
        // Home was not saved before; the authentication error during the link fails it and removes
        // the network linkWiFi added.
        supplicant(SupplicantState.DISCONNECTED, "Home", WifiManager.ERROR_AUTHENTICATING)
        assertEquals(listOf("start Home", "failed Home"), events)
        assertEquals(listOf("Office"), saved())

        // Outside a link the same error gives no callback, while a plain DISCONNECTED gives a scan
        // list; the star follows the SSID in connection info even in state DISCONNECTED.
        supplicant(SupplicantState.DISCONNECTED, "Office", WifiManager.ERROR_AUTHENTICATING)
        assertEquals(2, events.size)
        supplicant(SupplicantState.DISCONNECTED, "Office")
        assertEquals(listOf("start Home", "failed Home", "scan Office/0/4*"), events)
    }

    @Test
    fun aLinkEndsWhenTheNetworkCannotBeAddedOrWiFiGoesOff() {
        model.onStart()
        scan(Triple("Home", "[WPA2-PSK-CCMP][ESS]", -50))
        model.linkWiFi("Home", "secret123", 2, false)
        // Wi-Fi going off ends the link with close and no failed, so the next scan broadcast is
        // delivered.
        wifiState(WifiManager.WIFI_STATE_DISABLED)
        send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // addNetwork now fails, so the Office link fails right after its start.
        shadowWifi.setAddNetworkFailure()
        model.linkWiFi("Office", "secret123", 2, false)
        send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        assertEquals(listOf("start Home", "close", "scan Home/2/4", "start Office", "failed Office", "scan Home/2/4"), events)
    }

    @Test
    @Config(shadows = [RefusingWifiShadow::class])
    fun aLinkTheSystemRefusesFailsAtOnceAndWiFiOffListsNoSavedNetworks() {
        save("Home")
        // enableNetwork returns false here, so the link to saved Home fails at once, with onStart
        // never called.
        model.linkWiFi("Home", "", 2, false)
        // With Wi-Fi off the saved list is null: isConfigured answers false, disconnectWiFi
        // returns normally and the Office link fails too.
        wifiManager.isWifiEnabled = false
        assertFalse(model.isConfigured("Home"))
        model.disconnectWiFi("Home")
        model.linkWiFi("Office", "secret123", 2, false)
        assertEquals(listOf("start Home", "failed Home", "start Office", "failed Office"), events)
    }

    @Test
    fun anSsidWithNoSavedNetworkIsHarmless() {
        save("Home")
        save("Office")
        // An unknown SSID: isConfigured is false, disconnectWiFi removes nothing, and linkWiFi
        // with isAddWiFi true simply adds it.
        assertFalse(model.isConfigured("Nowhere"))
        model.disconnectWiFi("Nowhere")
        model.linkWiFi("Nowhere", "secret123", 2, true)
        assertEquals(listOf("Home", "Nowhere", "Office"), saved())
    }

    @Test
    fun rssiChangesWhileLinkingDoNotRescan() {
        model.onStart()
        scan(Triple("Home", "[WPA2-PSK-CCMP][ESS]", -50))
        model.linkWiFi("Home", "secret123", 2, false)
        // Six RSSI changes rescan when idle, but during a link none of them does.
        repeat(6) { send(WifiManager.RSSI_CHANGED_ACTION) }
        assertEquals(listOf("start Home"), events)
    }
}
