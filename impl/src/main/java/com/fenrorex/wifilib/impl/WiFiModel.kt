/*
 * Wraps WifiManager to switch Wi-Fi on and off, build scan lists, and join or forget networks, and
 * reports every outcome to a single IWiFiCallback. onStart registers an inner BroadcastReceiver
 * for Wi-Fi, supplicant, RSSI and connectivity broadcasts, and onStop unregisters it and raises a
 * flag that makes scan processing return early. linkWiFi marks the state LINKING and stores the
 * target network id. The receiver's supplicant events, or a polling worker for already-saved
 * networks, later settle the attempt and reset the state. Scan results become a deduplicated list
 * of WiFiBean objects, ordered by signal with the connected network first.
 */
package com.fenrorex.wifilib.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import com.fenrorex.logger.Logger
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.wifilib.bean.WiFiBean
import com.fenrorex.wifilib.contract.IWiFi
import com.fenrorex.wifilib.contract.IWiFiCallback
import com.fenrorex.wifilib.contract.LinkState
import com.fenrorex.wifilib.contract.WiFiConstant
import java.lang.ref.WeakReference
import java.util.Collections

class WiFiModel(private val context: Context) : IWiFi {

    /**
     * The Context is held weakly, so if it has been collected, registering and unregistering the
     * receiver are skipped through the safe calls.
     */
    private val mContextRef: WeakReference<Context> = WeakReference(context)
    /**
     * Fetched once from the application context at construction and reused by every method.
     */
    private val mWiFiManage: WifiManager = mContextRef.get()?.applicationContext
            ?.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var mWiFiReceiver: WiFiReceiver? = null
    private var mCallback: IWiFiCallback? = null

    /**
     * These three lists are cleared and refilled by processScanResult. mWifiBeanList is the same
     * instance passed to onScanResult each time, so a listener that keeps it sees it cleared and
     * rebuilt on the next scan.
     */
    private val mScanResultList: ArrayList<ScanResult> = ArrayList()
    private val mWifiConfigList: ArrayList<WifiConfiguration> = ArrayList()
    private val mWifiBeanList: ArrayList<WiFiBean> = ArrayList()
    /**
     * LINKING while a link request is outstanding, NONE otherwise. It suppresses scan processing
     * and RSSI-driven rescans during a link. The receiver and the poller check for LINKING before
     * reporting an outcome, so a later event does not report the same attempt twice.
     */
    private var mCurLinkState: LinkState = LinkState.NONE
    /**
     * Counts RSSI broadcasts while idle. A rescan is requested on the sixth one, because the check
     * is greater than 5. Supplicant-triggered rescans also reset it.
     */
    private var mRssiChangeCount: Int = 0
    /**
     * Network id of the current link attempt. It is removed on timeout, SSID mismatch or an
     * authentication error. It stays -1 if addNetwork rejected the config.
     */
    private var mCurConnectNetWorkId: Int = -1
    /**
     * Set by onStop so that processScanResult neither rebuilds nor delivers the list while
     * stopped.
     */
    private var mIsHide : Boolean = false
    /**
     * Milliseconds, compared against SystemClock.uptimeMillis differences in waitConnect.
     */
    private val CONNECT_TIMEOUT = 8000

    /**
     * Each call creates and registers a new receiver instance, so it must be paired with onStop,
     * which unregisters the instance stored here.
     */
    override fun onStart() {
        mIsHide = false
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION)
        mWiFiReceiver = WiFiReceiver()
        mContextRef.get()?.registerReceiver(mWiFiReceiver, intentFilter)
    }

    override fun onStop() {
        mIsHide = true
        if (null != mWiFiReceiver) {
            mContextRef.get()?.unregisterReceiver(mWiFiReceiver)
        }
    }

    /**
     * Only requests the change. The result arrives later as WIFI_STATE_CHANGED_ACTION, which the
     * receiver turns into onOpen or onClose.
     */
    override fun open() {
        if (!mWiFiManage.isWifiEnabled) {
            mWiFiManage.isWifiEnabled = true
        }
    }

    override fun close() {
        if (mWiFiManage.isWifiEnabled) {
            mWiFiManage.isWifiEnabled = false
        }
    }

    override fun isOpen(): Boolean {
        return mWiFiManage.isWifiEnabled
    }

    /**
     * Does not ask the system for a new scan. It only rebuilds the list from the last cached
     * scanResults, and does nothing while Wi-Fi is off. Fresh scans are requested from the
     * receiver.
     */
    override fun startScan() {
        if (mWiFiManage.isWifiEnabled) {
            processScanResult()
        }
    }

    /**
     * Saved SSIDs are stored quoted, so every quote character is stripped before comparing. For
     * example, "\"Home\"" matches Home. A null list is treated as empty and yields false.
     */
    override fun isConfigured(ssid: String): Boolean {
        val configuredNetworks = mWiFiManage.configuredNetworks.orEmpty()
        var isConfigured = false
        for (config in configuredNetworks) {
            Logger.d("configured network ssid: ${config.SSID} networkId: ${config.networkId}")
            val configWiFiSSID = config.SSID.replace("\"".toRegex(), "")
            if (ssid == configWiFiSSID) {
                isConfigured = true
                break
            }
        }
        return isConfigured
    }

    /**
     * Two paths. If the SSID is not saved, or isAddWiFi is true, a fresh config replaces any saved
     * one, and the outcome comes only from supplicant broadcasts. Otherwise the saved network is
     * re-enabled and waitConnect also polls it with a timeout.
     */
    override fun linkWiFi(ssid: String, password: String, wifiType: Int, isAddWiFi : Boolean) {
        Logger.d("[Debug] wifi start request link $ssid")
        mCurLinkState = LinkState.LINKING
        mCallback?.onLinkStart(ssid)
        val configuredId = getConfiguredId(ssid)
        // Example: SSID saved as id 5 with isAddWiFi true removes network 5 and then adds a new
        // config built from the given password.
        if (configuredId == -1 || isAddWiFi) {
            if (configuredId != -1) {
                mWiFiManage.removeNetwork(configuredId)
            }
            // Open networks get an empty password, so any password passed in is ignored.
            val config = when (wifiType) {
                WiFiConstant.WIFI_ENCRIPT_NONE -> {
                    createWiFiConfig(ssid, "", wifiType, isAddWiFi)
                }
                else -> {
                    createWiFiConfig(ssid, password, wifiType, isAddWiFi)
                }
            }
            // addNetwork returns -1 when it rejects the config. That value is still stored, and
            // enableNetwork is still called before the combined failure check below.
            val netWorkId = mWiFiManage.addNetwork(config)
            mCurConnectNetWorkId = netWorkId
            if (netWorkId != -1) {
                mWiFiManage.saveConfiguration()
            }
            // Passing true disables the other saved networks, so the device attempts only this
            // one.
            val enabled = mWiFiManage.enableNetwork(netWorkId, true)
            if (netWorkId == -1 || !enabled) {
                mCurLinkState = LinkState.NONE
                mCallback?.onLinkFailed(ssid)
            }
        } else {
            mCurConnectNetWorkId = configuredId
            // Drops the current association first, so the switch to the saved network starts from
            // a disconnected state.
            mWiFiManage.disconnect()
            val result = mWiFiManage.enableNetwork(configuredId, true)
            Logger.d("[Debug] configured wifi enableNetwork result $result")
            // true only means the request was accepted. The actual connection is confirmed by the
            // supplicant COMPLETED event, or it fails through the poller or an authentication
            // error.
            if (result) {
                waitConnect(ssid)
            } else {
                mCurLinkState = LinkState.NONE
                mCallback?.onLinkFailed(ssid)
            }
        }
    }

    /**
     * Also deletes the saved config, so a later link needs the password again. Does nothing if the
     * SSID is not saved.
     */
    override fun disconnectWiFi(ssid: String) {
        val networkId = getConfiguredId(ssid)
        if (networkId != -1) {
            Logger.d("[Debug] disconnect wifi networkId = $networkId")
            mWiFiManage.disableNetwork(networkId)
            mWiFiManage.disconnect()
            mWiFiManage.removeNetwork(networkId)
            mWiFiManage.saveConfiguration()
        }
    }

    /**
     * Acts on whichever network connectionInfo reports at the moment and forgets it as well,
     * unlike a plain disconnect.
     */
    override fun disconnectWiFi(){
        val wifiInfo = mWiFiManage.connectionInfo
        val networkId = wifiInfo.networkId
        mWiFiManage.disableNetwork(networkId)
        mWiFiManage.disconnect()
        mWiFiManage.removeNetwork(networkId)
        mWiFiManage.saveConfiguration()
    }

    /**
     * Replaces any earlier callback. Only one listener receives events.
     */
    override fun setCallback(callback: IWiFiCallback) {
        mCallback = callback
    }

    /**
     * Polls every 100 ms on a worker thread, at most 8000 ms, so about 80 checks before giving up,
     * removing the new config and failing the link.
     */
    private fun waitConnect(ssid: String) {
        // Uptime ignores wall-clock changes, so adjusting the system time cannot shorten or extend
        // the timeout.
        val startTime = SystemClock.uptimeMillis()
        // Runs off the caller's thread because the loop sleeps between checks.
        ExecutorManager.build().getCommonThread().execute(object : Runnable {
            override fun run() {
                // Wi-Fi still up on the previous network at the first polls does not count.
                while (ConnectivityManager.TYPE_WIFI != getActiveNetworkType()
                        || mWiFiManage.connectionInfo.ssid.replace("\"".toRegex(), "") != ssid) {
                    // The loop only ends early when Wi-Fi is the active connected type and the
                    // SSID matches. Otherwise, after more than 8000 ms, the saved network being
                    // reused is removed from the device.
                    if (SystemClock.uptimeMillis() - startTime > CONNECT_TIMEOUT) {
                        val result = mWiFiManage.removeNetwork(mCurConnectNetWorkId)
                        Logger.w("[Warn] wifi link timeout and remove network $mCurConnectNetWorkId  result $result")
                        // On the main thread, where the receiver's callbacks come too.
                        Handler(Looper.getMainLooper()).post {
                            // The receiver may already have reported success or failure and reset
                            // the state. In that case no second outcome is sent.
                            if (mCurLinkState == LinkState.LINKING) {
                                mCurLinkState = LinkState.NONE
                                mCallback?.onLinkFailed(ssid)
                            }
                        }
                        return
                    }
                    SystemClock.sleep(100)
                }
                // The SSID is read again after the loop. The removal below only happens if the
                // connection changed between the loop's last check and this read. Success itself
                // is reported by the receiver, not here.
                val wifiInfo = mWiFiManage.connectionInfo
                val wifiSSID = wifiInfo.ssid.replace("\"".toRegex(), "")
                if (wifiSSID != ssid) {
                    val result = mWiFiManage.removeNetwork(mCurConnectNetWorkId)
                    Logger.w("[Warn] wifi link ssid different and remove network $mCurConnectNetWorkId  result $result")
                }
            }
        })
    }

    /**
     * Returns the type of the active connected network, or -1 if there is none.
     */
    private fun getActiveNetworkType(): Int {
        // activeNetworkInfo is null when nothing is active, which falls through to -1.
        val connMgr =
                mContextRef.get()?.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            return networkInfo.type
        }
        return -1
    }

    private fun createWiFiConfig(
            ssid: String, password: String, wifiType: Int,isAddWiFi : Boolean): WifiConfiguration {
        val config = WifiConfiguration()
        // WifiConfiguration expects quoted SSIDs for plain-text names, matching the quote
        // stripping used when reading them back.
        config.SSID = "\"" + ssid + "\""
        // A wifiType outside the three constants returns a config with only the SSID set.
        when (wifiType) {
            WiFiConstant.WIFI_ENCRIPT_NONE -> {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                // hiddenSSID makes the device probe for a network that does not broadcast its
                // name, which matters when it is added by hand.
                config.hiddenSSID = isAddWiFi
            }
            WiFiConstant.WIFI_ENCRIPT_WEP -> {
                config.hiddenSSID = isAddWiFi
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                val length = password.length
                // 10, 26 or 58 hex digits are passed raw as a hex key, and anything else is quoted
                // as text. For example, 0123456789 is stored raw, while abcde is stored as
                // "abcde".
                val isHexWepKey = ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*".toRegex()))
                if (isHexWepKey) {
                    config.wepKeys[0] = password
                } else {
                    config.wepKeys[0] = "\"" + password + "\""
                }
            }
            WiFiConstant.WIFI_ENCRIPT_WPA -> {
                config.hiddenSSID = isAddWiFi
                // Quoting marks the value as a passphrase rather than a raw hex PSK.
                config.preSharedKey = "\"" + password + "\""
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE)
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                config.status = WifiConfiguration.Status.ENABLED
            }
        }
        return config
    }

    /**
     * Returns the first saved network whose unquoted SSID matches, or -1 when there is none or the
     * list is null.
     */
    private fun getConfiguredId(ssid: String): Int {
        val configuredNetworks = mWiFiManage.configuredNetworks.orEmpty()
        var configuredId = -1
        for (config in configuredNetworks) {
            val configWiFiSSID = config.SSID.replace("\"".toRegex(), "")
            Logger.i("[Info] wifi configured wifi ssid = $configWiFiSSID, networkId = ${config.networkId}")
            if (ssid == configWiFiSSID) {
                configuredId = config.networkId
                break
            }
        }
        return configuredId
    }

    private fun processScanResult() {
        if (mIsHide) return
        mScanResultList.clear()
        mWifiConfigList.clear()
        // scanResults returns the system's last cached scan. It does not trigger a new one.
        mScanResultList.addAll(mWiFiManage.scanResults)
        val configuredNetworks = mWiFiManage.configuredNetworks
        if (configuredNetworks != null) {
            mWifiConfigList.addAll(configuredNetworks)
        }
        val wifiInfo = mWiFiManage.connectionInfo
        val connectWiFiSSID = wifiInfo.ssid.replace("\"".toRegex(), "")

        // With no results, the old bean list is kept and no callback fires, so the listener keeps
        // showing the previous list.
        if (mScanResultList.size > 0) {
            mWifiBeanList.clear()
            for (result in mScanResultList) {
                // Results without an SSID, such as hidden networks, are skipped.
                if (result.SSID.isNullOrEmpty()) {
                    continue
                }
                val wiFiBean = WiFiBean()
                wiFiBean.name = result.SSID
                val capabilities = result.capabilities
                // WEP is tested before WPA. For example, [WPA2-PSK-CCMP][ESS] contains WPA and
                // maps to the WPA type, while [ESS] alone maps to NONE.
                wiFiBean.wifiType = when {
                    capabilities.contains("WEP") -> WiFiConstant.WIFI_ENCRIPT_WEP
                    capabilities.contains("WPA") -> WiFiConstant.WIFI_ENCRIPT_WPA
                    else -> WiFiConstant.WIFI_ENCRIPT_NONE
                }
                // Maps the dBm level to a bucket from 0 to 4.
                wiFiBean.intensity = WifiManager.calculateSignalLevel(result.level, 5)
                wiFiBean.isConnected = result.SSID == connectWiFiSSID
                // Several access points with the same name and type collapse into the first one
                // seen. That entry keeps its own intensity even if a later duplicate is stronger.
                val isRepeat = mWifiBeanList.size > 0 && mWifiBeanList.any {
                    it.name == wiFiBean.name && it.wifiType == wiFiBean.wifiType
                }
                if (!isRepeat) {
                    mWifiBeanList.add(wiFiBean)
                }
            }
            // strongest signal first
            Collections.sort(mWifiBeanList, object : Comparator<WiFiBean> {
                override fun compare(o1: WiFiBean, o2: WiFiBean): Int {
                    // Intensities lie in 0..4, so the subtraction cannot overflow. The sort is
                    // stable, so ties keep scan order.
                    return o2.intensity - o1.intensity
                }
            })

            // Only the first connected bean moves to index 0, ahead of any stronger network. A
            // same-named bean with a different type may also be flagged connected and stays in
            // place.
            var connectedWiFiBean: WiFiBean? = null
            for (wiFiBean in mWifiBeanList) {
                if (wiFiBean.isConnected) {
                    connectedWiFiBean = wiFiBean
                    break
                }
            }
            if (connectedWiFiBean != null) {
                mWifiBeanList.remove(connectedWiFiBean)
                mWifiBeanList.add(0,connectedWiFiBean)
            }

            mCallback?.onScanResult(mWifiBeanList)
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread, the same thread the
     * timeout poller posts its failure to.
     */
    inner class WiFiReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            Logger.i("[Info] wifi receiver broadcast action $action")
            if (action != null) {
                when (action) {
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        when (intent!!.getIntExtra(
                                WifiManager.EXTRA_WIFI_STATE,
                                0)) {
                            WifiManager.WIFI_STATE_DISABLED -> {
                                Logger.d("[Debug] wifi receiver broadcast close wifi")
                                // A link in progress ends with Wi-Fi.
                                mCurLinkState = LinkState.NONE
                                mCallback?.onClose()
                            }
                            WifiManager.WIFI_STATE_ENABLED -> {
                                Logger.d("[Debug] wifi receiver broadcast open wifi")
                                mCallback?.onOpen()
                                // Requests a real scan once Wi-Fi is on. Its results return as
                                // SCAN_RESULTS_AVAILABLE_ACTION.
                                mWiFiManage.startScan()
                            }
                        }
                    }
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                        Logger.d("[Debug] wifi receiver broadcast scan results")
                        // Scans during a link are ignored, so the list is not rebuilt
                        // mid-connection.
                        if (mCurLinkState != LinkState.LINKING) {
                            processScanResult()
                        }
                    }
                    WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                        // Network state changes are only logged. Link outcomes come from
                        // supplicant events instead.
                        val networkInfo = intent!!.getParcelableExtra<Parcelable>(
                                WifiManager.EXTRA_NETWORK_INFO) as NetworkInfo
                        val networkState = networkInfo.state
                        val wifiInfo: WifiInfo = mWiFiManage.connectionInfo
                        val curSsid = wifiInfo.ssid.replace("\"".toRegex(), "")
                        when (networkState) {
                            NetworkInfo.State.CONNECTED -> Logger.i(
                                    "[Debug] wifi receiver broadcast network state change connected $curSsid")
                            NetworkInfo.State.CONNECTING -> Logger.i(
                                    "[Debug] wifi receiver broadcast network state change connecting $curSsid")
                            NetworkInfo.State.DISCONNECTED -> Logger.i(
                                    "[Debug] wifi receiver broadcast network state change disconnected $curSsid")
                            else -> {
                            }
                        }
                    }
                    WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {
                        val wifiInfo: WifiInfo = mWiFiManage.connectionInfo
                        val curSsid = wifiInfo.ssid.replace("\"".toRegex(), "")
                        // The state is read from connectionInfo, not from the broadcast's own
                        // extras.
                        val supplicantState = wifiInfo.supplicantState
                        Logger.d("[Debug] wifi receiver broadcast supplicant state $supplicantState")
                        when (supplicantState) {
                            SupplicantState.DISCONNECTED -> {
                                val errorCode = intent!!.getIntExtra(
                                        WifiManager.EXTRA_SUPPLICANT_ERROR,
                                        -1)
                                Logger.d("[Debug] wifi receiver broadcast extra_supplicant_error code $errorCode")
                                // An authentication error settles the link only while LINKING. It
                                // removes the new config, so a wrong password is not kept. Any
                                // other disconnect triggers a rescan.
                                if (errorCode == WifiManager.ERROR_AUTHENTICATING) {
                                    if (mCurLinkState == LinkState.LINKING) {
                                        Logger.d("[Debug] wifi receiver broadcast supplicant failed $curSsid")
                                        mCurLinkState = LinkState.NONE
                                        mWiFiManage.removeNetwork(mCurConnectNetWorkId)
                                        mCallback?.onLinkFailed(curSsid)
                                    }
                                } else {
                                    Logger.d("[Debug] wifi receiver broadcast rssi change again do scan")
                                    mRssiChangeCount = 0
                                    mWiFiManage.startScan()
                                }
                            }
                            SupplicantState.COMPLETED -> {
                                // Reports the SSID that connectionInfo shows, which may not match
                                // the name passed to linkWiFi.
                                if (mCurLinkState == LinkState.LINKING) {
                                    Logger.d("[Debug] wifi receiver broadcast supplicant success $curSsid")
                                    mCurLinkState = LinkState.NONE
                                    mCallback?.onLinkSuccess(curSsid)
                                } else{
                                    Logger.d("[Debug] wifi receiver broadcast rssi change again do scan")
                                    mRssiChangeCount = 0
                                    mWiFiManage.startScan()
                                }
                            }
                            else -> {
                            }
                        }
                    }
                    WifiManager.RSSI_CHANGED_ACTION -> {
                        // RSSI-driven rescans only happen while idle.
                        if (mCurLinkState == LinkState.NONE) {
                            mRssiChangeCount++
                            if (mRssiChangeCount > 5) {
                                Logger.d("[Debug] wifi receiver broadcast rssi change again do scan")
                                mRssiChangeCount = 0
                                mWiFiManage.startScan()
                            }
                        }
                    }
                    // Registered in onStart but only logged.
                    ConnectivityManager.CONNECTIVITY_ACTION -> Logger.d(
                            "[Debug] wifi receiver broadcast connectivity")
                }
            }
        }
    }
}
