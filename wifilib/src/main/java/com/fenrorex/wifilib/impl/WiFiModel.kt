/*
 * Wraps the platform WifiManager to switch Wi-Fi on and off, list nearby networks, join or forget
 * a network, and report every outcome to one IWiFiCallback. onStart registers a receiver whose
 * broadcasts drive the rest: Wi-Fi state changes, fresh scan results, and supplicant states that
 * settle a link attempt. linkWiFi marks the model LINKING, and the link ends on a supplicant
 * COMPLETED (success), an authentication error (failure, network removed), Wi-Fi turning off, or,
 * for a reused saved network, a background poll that gives up after 8 s. Link state, the attempted
 * network id and the result list are shared between the main-thread receiver and that worker
 * thread.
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
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class WiFiModel(private val context: Context) : IWiFi {
    private val mContextRef: WeakReference<Context> = WeakReference(context)
    /**
     * Taken from the application context once at construction, so every call below talks to the
     * same manager.
     */
    private val mWiFiManage: WifiManager = mContextRef.get()?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var mWiFiReceiver: WiFiReceiver? = null
    private var mCallback: IWiFiCallback? = null
    /**
     * Scan results and saved configs are copied here on each processScanResult and cleared before
     * the next copy.
     */
    private val mScanResultList: MutableList<ScanResult> = ArrayList()
    private val mWifiConfigList: MutableList<WifiConfiguration> = ArrayList()
    /**
     * The same list instance is handed to onScanResult on every scan, then cleared and refilled by
     * the next one.
     */
    private val mWifiBeanList: MutableList<WiFiBean> = ArrayList()
    /**
     * LINKING from linkWiFi until success, failure or Wi-Fi off; while LINKING, scan results are
     * dropped and RSSI broadcasts are not counted.
     */
    private var mCurLinkState: LinkState = LinkState.NONE
    /**
     * Counts RSSI broadcasts received while idle; reset to 0 whenever a rescan is requested.
     */
    private var mRssiChangeCount: Int = 0
    /**
     * Network id of the latest link attempt, -1 before any attempt or when addNetwork failed; the
     * timeout and wrong-password paths remove this id.
     */
    private var mCurConnectNetWorkId: Int = -1
    /**
     * Set by onStart and onStop; processScanResult does nothing while it is true.
     */
    private var mIsHide: Boolean = false
    /**
     * Milliseconds: 8 * 1000 = 8000.
     */
    private val CONNECT_TIMEOUT = 8 * 1000

    /**
     * A new receiver is created on each call, so onStart and onStop are meant to come in pairs.
     */
    override fun onStart() {
        mIsHide = false
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION)
        // The receiver is an inner class, so it reads and writes this model's state directly.
        mWiFiReceiver = WiFiReceiver()
        mContextRef.get()?.registerReceiver(mWiFiReceiver, filter)
    }

    /**
     * Stops broadcast delivery; any poll already started by waitConnect keeps running until it
     * links or times out.
     */
    override fun onStop() {
        mIsHide = true
        if (mWiFiReceiver != null) {
            mContextRef.get()?.unregisterReceiver(mWiFiReceiver)
        }
    }

    /**
     * Only requests the change; onOpen is called later when the WIFI_STATE_CHANGED broadcast
     * reports ENABLED.
     */
    override fun open() {
        if (!mWiFiManage.isWifiEnabled) {
            mWiFiManage.isWifiEnabled = true
        }
    }

    /**
     * Likewise, onClose comes from the DISABLED broadcast, which also clears any link in progress.
     */
    override fun close() {
        if (mWiFiManage.isWifiEnabled) {
            mWiFiManage.isWifiEnabled = false
        }
    }

    override fun isOpen(): Boolean {
        return mWiFiManage.isWifiEnabled
    }

    /**
     * Does not ask the system for a new scan; it reprocesses the results WifiManager already
     * holds, and does nothing while Wi-Fi is off.
     */
    override fun startScan() {
        if (mWiFiManage.isWifiEnabled) {
            processScanResult()
        }
    }

    /**
     * Quotes are stripped before comparing, so a saved SSID of "\"Home\"" matches "Home"; a null
     * saved list counts as empty and gives false.
     */
    override fun isConfigured(ssid: String): Boolean {
        var isConfig = false
        for (config in mWiFiManage.configuredNetworks.orEmpty()) {
            Logger.d("configured network ssid: ${config.SSID} networkId: ${config.networkId}")
            if (ssid == config.SSID.replace(Regex("\""), "")) {
                isConfig = true
                break
            }
        }
        return isConfig
    }

    /**
     * Two paths: a saved entry is reused when one exists and isAddWiFi is false; otherwise any
     * saved entry is removed and a new one is added from the given password and type.
     */
    override fun linkWiFi(ssid: String, password: String, wifiType: Int, isAddWiFi: Boolean) {
        Logger.d("[Debug] wifi start request link $ssid")
        mCurLinkState = LinkState.LINKING
        mCallback?.onLinkStart(ssid)
        // Same quote-stripped match as isConfigured, returning the first matching id or -1.
        val networkId = getConfiguredId(ssid)
        if (networkId != -1 && !isAddWiFi) {
            mCurConnectNetWorkId = networkId
            // Drops the current link first; enableNetwork with true then also disables the other
            // saved networks so the system tries this one.
            mWiFiManage.disconnect()
            val result = mWiFiManage.enableNetwork(networkId, true)
            Logger.d("[Debug] configured wifi enableNetwork result $result")
            if (result) {
                // Only the reused-config path is watched by this timeout. A newly added network
                // leaves LINKING through supplicant broadcasts or Wi-Fi going off, or at once when
                // it can't be added or enabled.
                waitConnect(ssid)
            } else {
                // enableNetwork refused, so the attempt ends at once and LINKING is cleared before
                // the callback.
                mCurLinkState = LinkState.NONE
                mCallback?.onLinkFailed(ssid)
            }
        } else {
            if (networkId != -1) {
                // Removing the old entry keeps the fresh config, with its new password, from
                // sitting beside a stale one.
                mWiFiManage.removeNetwork(networkId)
            }
            // open networks (type 0) are configured without a password
            val config = if (wifiType != WiFiConstant.WIFI_ENCRIPT_NONE) createWiFiConfig(ssid, password, wifiType, isAddWiFi) else createWiFiConfig(ssid, "", wifiType, isAddWiFi)

            // addNetwork returns the new id, or -1 when the config is rejected.
            val result = mWiFiManage.addNetwork(config)
            mCurConnectNetWorkId = result
            if (result != -1) {
                // Saved only for a real id, so a failed add writes nothing.
                mWiFiManage.saveConfiguration()
            }
            val enabled = mWiFiManage.enableNetwork(result, true)
            // Either a failed add or a refused enable ends the attempt; on success the outcome
            // comes from later broadcasts.
            if (result == -1 || !enabled) {
                mCurLinkState = LinkState.NONE
                mCallback?.onLinkFailed(ssid)
            }
        }
    }

    /**
     * Forgets the saved entry for this SSID; when none matches, nothing happens.
     */
    override fun disconnectWiFi(ssid: String) {
        val networkId = getConfiguredId(ssid)
        if (networkId != -1) {
            Logger.d("[Debug] disconnect wifi networkId = $networkId")
            mWiFiManage.removeNetwork(networkId)
        }
    }

    /**
     * Works on whatever network connectionInfo reports now: disable it, drop the link, forget it,
     * then persist the change.
     */
    override fun disconnectWiFi() {
        val wifiInfo = mWiFiManage.connectionInfo
        val networkId = wifiInfo.networkId
        mWiFiManage.disableNetwork(networkId)
        mWiFiManage.disconnect()
        mWiFiManage.removeNetwork(networkId)
        mWiFiManage.saveConfiguration()
    }

    /**
     * Only one callback is held; a later call replaces the earlier one.
     */
    override fun setCallback(callback: IWiFiCallback) {
        mCallback = callback
    }

    /**
     * 等待wifi连接
     */
    private fun waitConnect(ssid: String) {
        // uptimeMillis is monotonic, so wall-clock changes do not stretch or cut the timeout.
        val startTime = SystemClock.uptimeMillis()
        // Polls on a shared worker thread every 100 ms, about 80 checks before the 8000 ms limit.
        ExecutorManager.build().commonThread.execute {
            var isLink = false
            while (true) {
                // Wi-Fi still up on the previous network at the first polls does not count.
                if (getActiveNetworkType() == ConnectivityManager.TYPE_WIFI && mWiFiManage.connectionInfo?.ssid?.replace(Regex("\""), "") == ssid) {
                    isLink = true
                    break
                } else if (SystemClock.uptimeMillis() - startTime > CONNECT_TIMEOUT) {
                    break
                }
                SystemClock.sleep(100)
            }
            // If Wi-Fi is not up on the requested SSID within 8 s, the requested network id is
            // removed, so a saved network that fails is deleted, not just skipped, and the link
            // fails.
            if (isLink) {
                // Reads the SSID again after the match; if it changed in between, the attempted
                // network is removed, while success itself is still reported by the COMPLETED
                // broadcast.
                val curSsid = mWiFiManage.connectionInfo?.ssid?.replace(Regex("\""), "")
                if (curSsid != ssid) {
                    val result = mWiFiManage.removeNetwork(mCurConnectNetWorkId)
                    Logger.w("[Warn] wifi link timeout and remove network $mCurConnectNetWorkId  result $result")
                }
            } else {
                val result = mWiFiManage.removeNetwork(mCurConnectNetWorkId)
                Logger.w("[Warn] wifi link timeout and remove network $mCurConnectNetWorkId  result $result")
                // On the main thread, where the receiver's callbacks come too.
                Handler(Looper.getMainLooper()).post {
                    // The check skips the failure when a broadcast already settled the link during
                    // the wait.
                    if (mCurLinkState == LinkState.LINKING) {
                        mCurLinkState = LinkState.NONE
                        mCallback?.onLinkFailed(ssid)
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when nothing is active or the active network is not connected; -1 never equals
     * TYPE_WIFI, so waitConnect keeps polling.
     */
    private fun getActiveNetworkType(): Int {
        val cm = mContextRef.get()?.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return if (networkInfo != null && networkInfo.isConnected) networkInfo.type else -1
    }

    /**
     * A wifiType matching no branch yields a config holding only the quoted SSID.
     */
    private fun createWiFiConfig(ssid: String, password: String, wifiType: Int, isAddWiFi: Boolean): WifiConfiguration {
        val config = WifiConfiguration()
        // WifiConfiguration expects a plain-text SSID inside double quotes.
        config.SSID = "\"$ssid\""

        when (wifiType) {
            WiFiConstant.WIFI_ENCRIPT_NONE -> {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            WiFiConstant.WIFI_ENCRIPT_WEP -> {
                // hiddenSSID follows isAddWiFi for WEP and WPA, so manually added networks are
                // probed even when they do not broadcast; open networks never set it.
                config.hiddenSSID = isAddWiFi
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                val length: Int = password.length
                // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                if ((length == 10 || length == 26 || length == 58) && password.matches(Regex("[0-9A-Fa-f]*"))) {
                    config.wepKeys[0] = password
                } else {
                    config.wepKeys[0] = "\"$password\""
                }
            }
            WiFiConstant.WIFI_ENCRIPT_WPA -> {

                // 添加wifi配置
                config.hiddenSSID = isAddWiFi
                // A quoted preSharedKey is read as a passphrase, not as a raw hex key.
                config.preSharedKey = "\"$password\""
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK) //WPA-PSK
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP) //TKIP
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)//CCMP
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE)
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA) ////WPA
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)//WPA2
                config.status = WifiConfiguration.Status.ENABLED
            }
        }
        return config
    }

    /**
     * Strips quotes from each saved SSID, returns the id of the first match, or -1 when none
     * matches or the saved list is null.
     */
    private fun getConfiguredId(ssid: String): Int {
        var networkId = -1
        for (config in mWiFiManage.configuredNetworks.orEmpty()) {
            val configSsid = config.SSID.replace(Regex("\""), "")
            Logger.i("[Info] wifi configured wifi ssid = $configSsid, networkId = ${config.networkId}")
            if (ssid == configSsid) {
                networkId = config.networkId
                break
            }
        }
        return networkId
    }

    /**
     * When the scan list is empty, the bean list and callback are left untouched, so the caller
     * keeps the previous list.
     */
    private fun processScanResult() {
        if (mIsHide) return
        mScanResultList.clear()
        mWifiConfigList.clear()
        mScanResultList.addAll(mWiFiManage.scanResults)
        mWiFiManage.configuredNetworks?.let {
            mWifiConfigList.addAll(it)
        }
        // Quotes stripped so it compares with the unquoted ScanResult.SSID below.
        val currentNetworkName = mWiFiManage.connectionInfo?.ssid?.replace(Regex("\""), "")
        if (mScanResultList.size > 0) {
            mWifiBeanList.clear()
            for (scanResult in mScanResultList) {
                // Hidden networks report an empty SSID and are left out.
                if (scanResult.SSID.isNullOrEmpty()) {
                    continue
                }
                val wifiBean = WiFiBean()
                wifiBean.name = scanResult.SSID
                // WEP is checked before WPA, so "[WPA2-PSK-CCMP][ESS]" becomes WPA and "[ESS]"
                // becomes open.
                wifiBean.wifiType = if (scanResult.capabilities.contains("WEP")) {
                    WiFiConstant.WIFI_ENCRIPT_WEP
                } else if (scanResult.capabilities.contains("WPA")) {
                    WiFiConstant.WIFI_ENCRIPT_WPA
                } else {
                    WiFiConstant.WIFI_ENCRIPT_NONE
                }
                // Maps the dBm level onto 0..4.
                wifiBean.intensity = WifiManager.calculateSignalLevel(scanResult.level, 5)
                wifiBean.isConnected = scanResult.SSID == currentNetworkName
                // 去除重复
                val isRepeat = mWifiBeanList.isNotEmpty() && (mWifiBeanList.any { it.name == wifiBean.name && it.wifiType == wifiBean.wifiType })
                if (!isRepeat) {
                    mWifiBeanList.add(wifiBean)
                }
            }
            // Sorts by level, strongest first; Collections.sort is stable, so levels 2, 4, 3
            // become 4, 3, 2 and equal levels keep scan order.
            Collections.sort(mWifiBeanList, Comparator { o1, o2
                -> (o2?.intensity ?: 0) - (o1?.intensity ?: 0) })
            // The connected network is then moved to the top whatever its level.
            val temp = mWifiBeanList.find { it.isConnected }
            if (temp != null) {
                mWifiBeanList.remove(temp)
                mWifiBeanList.add(0, temp)
            }
            mCallback?.onScanResult(mWifiBeanList)
        }
    }

    inner class WiFiReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            Logger.i("[Info] wifi receiver broadcast action $action")
            if (intent == null) return
            when (action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    // Only ENABLED and DISABLED are acted on; the other states fall through the
                    // inner when.
                    val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)
                    when (state) {
                        WifiManager.WIFI_STATE_ENABLED -> {
                            Logger.d("[Debug] wifi receiver broadcast open wifi")
                            mCallback?.onOpen()
                            // Asks for a fresh scan; its results arrive later as
                            // SCAN_RESULTS_AVAILABLE.
                            mWiFiManage.startScan()
                        }
                        WifiManager.WIFI_STATE_DISABLED -> {
                            Logger.d("[Debug] wifi receiver broadcast close wifi")
                            // A link in progress ends with Wi-Fi.
                            mCurLinkState = LinkState.NONE
                            mCallback?.onClose()
                        }
                    }
                }
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    Logger.d("[Debug] wifi receiver broadcast scan results")
                    // Results that arrive while linking are dropped, not queued; the list
                    // refreshes on a later scan.
                    if (mCurLinkState != LinkState.LINKING) {
                        processScanResult()
                    }
                }
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {// wifi链接状态
                    val connectInfo = mWiFiManage.connectionInfo
                    // The SSID comes from the current connection, not from the one passed to
                    // linkWiFi, and is what onLinkSuccess and onLinkFailed receive.
                    val curSsid = connectInfo.ssid.replace(Regex("\""), "")
                    val supplicantState = connectInfo.supplicantState
                    Logger.d("[Debug] wifi receiver broadcast supplicant state $supplicantState")
                    when (supplicantState) {
                        //收到密码错误广播时连接状态为DISCONNECTED
                        SupplicantState.DISCONNECTED -> {
                            // -1 when the broadcast carries no error.
                            val errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                            Logger.d("[Debug] wifi receiver broadcast extra_supplicant_error code $errorCode")
                            if (errorCode == WifiManager.ERROR_AUTHENTICATING) {// 密码错误
                                if (mCurLinkState == LinkState.LINKING) {
                                    Logger.d("[Debug] wifi receiver broadcast supplicant failed $curSsid")
                                    mCurLinkState = LinkState.NONE
                                    // Forgets the attempted network so the wrong password is not
                                    // kept.
                                    mWiFiManage.removeNetwork(mCurConnectNetWorkId)
                                    mCallback?.onLinkFailed(curSsid)
                                }
                            } else {
                                // 刷新连接列表，使列表中的已连接效果及时生效
                                Logger.d("[Debug] wifi receiver broadcast rssi change again do scan")
                                // This rescan runs whatever the link state, including during
                                // LINKING.
                                mRssiChangeCount = 0
                                mWiFiManage.startScan()
                            }
                        }
                        SupplicantState.COMPLETED -> {
                            // Any COMPLETED while linking is taken as success.
                            if (mCurLinkState == LinkState.LINKING) {
                                Logger.d("[Debug] wifi receiver broadcast supplicant success $curSsid")
                                mCurLinkState = LinkState.NONE
                                mCallback?.onLinkSuccess(curSsid)
                            } else {
                                // 刷新连接列表，使列表中的已连接效果及时生效
                                Logger.d("[Debug] wifi receiver broadcast rssi change again do scan")
                                mRssiChangeCount = 0
                                mWiFiManage.startScan()
                            }
                        }
                        else -> {}
                    }
                }
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    // Network state changes are only logged; link outcome is decided by the
                    // supplicant branch.
                    val networkInfo = intent.getParcelableExtra<Parcelable>(WifiManager.EXTRA_NETWORK_INFO) as NetworkInfo
                    val netState: NetworkInfo.State? = networkInfo.state
                    val connectInfo = mWiFiManage.connectionInfo
                    val curSsid = connectInfo?.ssid?.replace(Regex("\""), "")
                    when (netState) {
                        NetworkInfo.State.CONNECTED -> {
                            Logger.i("[Debug] wifi receiver broadcast network state change connected $curSsid")
                        }
                        NetworkInfo.State.CONNECTING -> {
                            Logger.i("[Debug] wifi receiver broadcast network state change connecting $curSsid")
                        }
                        NetworkInfo.State.DISCONNECTED -> {
                            Logger.i("[Debug] wifi receiver broadcast network state change disconnected $curSsid")
                        }
                        else -> {}
                    }
                }
                WifiManager.RSSI_CHANGED_ACTION -> {// wifi信号强度响应
                    // Counted only while idle, not during LINKING.
                    if (mCurLinkState == LinkState.NONE) {
                        mRssiChangeCount++
                        // wifi信号具有持续性，所以收到5次以上后再做操作
                        if (mRssiChangeCount > 5) {
                            Logger.d("[Debug] wifi receiver broadcast rssi change again do scan")
                            mRssiChangeCount = 0
                            mWiFiManage.startScan()
                        }
                    }
                }
                // Only logged; nothing else reacts to it.
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    Logger.d("[Debug] wifi receiver broadcast connectivity")
                }
            }
        }
    }

}
