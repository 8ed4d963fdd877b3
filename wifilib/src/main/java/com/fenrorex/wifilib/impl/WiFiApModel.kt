/*
 * Turns the device's Wi-Fi hotspot on and off and reports its state by calling hidden WifiManager
 * and ConnectivityManager methods through reflection. openWiFiAp builds a WifiConfiguration for
 * the chosen security type. It then either saves that configuration and starts tethering through
 * the connectivity service on API 25 and up, or calls setWifiApEnabled on older releases. The
 * outcome is not in the return value: WiFiApReceiver turns state broadcasts into IWiFiApCallback
 * calls. So setCallback and onStart should run before openWiFiAp, and onStop ends the reporting.
 */
package com.fenrorex.wifilib.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.fenrorex.logger.Logger
import com.fenrorex.wifilib.contract.IWiFiAp
import com.fenrorex.wifilib.contract.IWiFiApCallback
import com.fenrorex.wifilib.contract.WiFiConstant
import java.lang.ref.WeakReference

class WiFiApModel(private val context: Context) : IWiFiAp {

    private val mContextRef = WeakReference(context)
    private val mWiFiManage: WifiManager
    private val mConnManager: ConnectivityManager
    /**
     * Hotspot state change broadcast action; WiFiApReceiver filters on it and reads its wifi_state
     * extra.
     */
    private val WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED"
    private var mWiFiApReceiver: WiFiApReceiver? = null
    /**
     * Null until setCallback is called; until then, broadcasts are logged but no callback runs.
     */
    private var mCallback: IWiFiApCallback? = null

    init {
        // The Wi-Fi service comes from the application context and the connectivity service from
        // the given context; a null lookup makes the cast throw, so construction fails.
        mWiFiManage = mContextRef.get()?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        mConnManager = mContextRef.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Returns true once every reflective call has finished without throwing, which only means the
     * request was made; whether the hotspot came up arrives later through WiFiApReceiver.
     */
    override fun openWiFiAp(ssid: String, password: String, securityType: Int): Boolean {
        var result = false
        val conf = WifiConfiguration()
        conf.SSID = ssid

        conf.networkId = 1
        // Clearing every bit set first means only the bits chosen by the security branch below end
        // up in the configuration.
        with(conf) {
            allowedAuthAlgorithms.clear()
            allowedGroupCiphers.clear()
            allowedKeyManagement.clear()
            allowedPairwiseCiphers.clear()
            allowedProtocols.clear()
        }

        // A securityType outside the three WiFiConstant values matches no branch and leaves only
        // the SSID set; the WEP and WPA branches differ only in the key management bit.
        when (securityType) {
		//None
            WiFiConstant.WIFI_ENCRIPT_NONE -> {
                // Open hotspot: open authentication, no key management, and an empty first WEP key
                // slot used as the transmit key.
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN, true)
                conf.wepKeys[0] = ""
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                conf.wepTxKeyIndex = 0
            }
		//Wep
            WiFiConstant.WIFI_ENCRIPT_WEP -> {
                conf.hiddenSSID = true
                conf.preSharedKey = password
		//IEEE 802.XX的认证算法，适合所有的标准
		conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                // 4: WPA2_PSK
                conf.allowedKeyManagement.set(4)
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
	       //wpa/rsn为IEEE 802.11i进入了使用 access point的协议
		conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            }
		//Wpa
            WiFiConstant.WIFI_ENCRIPT_WPA -> {
                conf.hiddenSSID = true
                conf.preSharedKey = password
		//IEEE 802.XX的认证算法，适合所有的标准
		conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            }

        }

        try {
            // On API 25 and up the configuration is saved with setWifiApConfiguration and then
            // tethering is started; older releases pass it straight to setWifiApEnabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) { //android7.1 API25
                val setConf = mWiFiManage.javaClass.getMethod("setWifiApConfiguration", WifiConfiguration::class.java)
                setConf.invoke(mWiFiManage, conf)

                // mService is a private field of ConnectivityManager; startTethering is looked up
                // on the runtime class of its value, so a missing field or method throws and the
                // method returns false.
                val mService = mConnManager::class.java.getDeclaredField("mService")
                mService.isAccessible = true
                val cManager = mService.get(mConnManager)
                // Int::class.java and Boolean::class.java are the primitive int and boolean
                // classes, so getMethod looks for primitive parameters, not boxed ones.
                val startTethering = cManager.javaClass.getMethod("startTethering", Int::class.java,
                        ResultReceiver::class.java, Boolean::class.java)
                // Handler() binds to the calling thread's Looper, so a call from a thread without
                // one throws, is caught below and yields false; the result code sent to this
                // receiver is ignored.
                startTethering.invoke(cManager, ConnectivityManager.TYPE_MOBILE, object : ResultReceiver(Handler()) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                        super.onReceiveResult(resultCode, resultData)
                    }
                }, true)

            } else {
                val method = mWiFiManage.javaClass.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.java)
                method.invoke(mWiFiManage, conf, true)
            }

            result = true
        } catch (e: Exception) {
            Logger.e("[Error] open wifi Ap exception " + e)
        }

        return result
    }

    override fun closeWiFiAp() {
        try {
            // Only an enabled hotspot is stopped; when the state is enabling, or getApStatus
            // returns FAILED after its own error, nothing is done.
            if (getApStatus() == WiFiConstant.WIFI_AP_STATUS_ENABLED) {
                // From API 26 setWifiApEnabled does nothing, so the hotspot that openWiFiAp started
                // by tethering is stopped by tethering.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val mService = mConnManager::class.java.getDeclaredField("mService")
                    mService.isAccessible = true
                    val cManager = mService.get(mConnManager)
                    cManager.javaClass.getMethod("stopTethering", Int::class.java).invoke(cManager, ConnectivityManager.TYPE_MOBILE)
                    return
                }
                // Before API 26 the current hotspot configuration is read back and passed with
                // false to setWifiApEnabled to turn the hotspot off.
                val wicfg = mWiFiManage.javaClass.getMethod("getWifiApConfiguration").run {
                    isAccessible = true
                    invoke(mWiFiManage)
                } as WifiConfiguration

                val method = mWiFiManage.javaClass.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.java)
                method.invoke(mWiFiManage, wicfg, false)
            }
        } catch (e: Exception) {
            Logger.e("[Error] close wifi Ap exception " + e)
        }
    }

    /**
     * Each call builds and registers a new receiver; with no handler given, onReceive runs on the
     * main thread, so the IWiFiApCallback methods are called there.
     */
    override fun onStart() {
        val filter = IntentFilter()
        filter.addAction(WIFI_AP_STATE_CHANGED_ACTION)
        mWiFiApReceiver = WiFiApReceiver()
        mContextRef.get()?.registerReceiver(mWiFiApReceiver, filter)
    }

    override fun onStop() {
        // Unregisters the receiver created by onStart; after this, hotspot changes no longer reach
        // mCallback.
        mWiFiApReceiver?.let { mContextRef.get()?.unregisterReceiver(it) }
    }

    /**
     * Returns the raw value from the hidden getWifiApState; if the reflective call throws,
     * WIFI_AP_STATUS_FAILED is returned instead.
     */
    override fun getApStatus(): Int {
        var stat = -1
        try {
            val method = mWiFiManage.javaClass.getMethod("getWifiApState")
            stat = method.invoke(mWiFiManage) as Int
        } catch (e: Exception) {
            Logger.e("[Error] get wifi AP status failed " + e)
            stat = WiFiConstant.WIFI_AP_STATUS_FAILED
        }

        return stat
    }

    override fun setCallback(callback: IWiFiApCallback) {
        this.mCallback = callback
    }

    inner class WiFiApReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The action is logged before matching; a null intent gives a null subject, so no
            // branch runs.
            when (intent?.run {
                Logger.i("[Info] receiver wifi Ap broadcast $action")
                action
            }) {
                WIFI_AP_STATE_CHANGED_ACTION -> {
                    // A missing wifi_state extra reads as -1; that value and the transitional
                    // states 10 and 12 match no branch, so for example 13 calls onWiFiApOpen while
                    // 12 calls nothing.
                    when (intent?.getIntExtra("wifi_state", -1).run {
                        Logger.d("[Debug] recerver wifi Ap broadcast status $this")
                        this
                    }) {
                        WiFiConstant.WIFI_AP_STATUS_DISABLED, WiFiConstant.WIFI_AP_STATUS_FAILED -> {
                            mCallback?.onWiFiApClose()
                        }

                        WiFiConstant.WIFI_AP_STATUS_ENABLED -> {
                            mCallback?.onWiFiApOpen()
                        }
                    }
                }
            }
        }
    }
}
