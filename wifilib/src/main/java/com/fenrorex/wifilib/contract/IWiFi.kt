/*
 * Declares the Wi-Fi station contract: lifecycle hooks, switching the radio, scanning, joining or
 * dropping a network by SSID, and registering the callback that receives results.
 */
package com.fenrorex.wifilib.contract

interface IWiFi {

    fun onStart()

    fun onStop()

    fun open()

    fun close()

    fun isOpen(): Boolean

    fun startScan()

    /**
     * wifiType takes a WiFiConstant.WIFI_ENCRIPT_* value; outcomes arrive through IWiFiCallback.
     */
    fun linkWiFi(ssid: String, password: String, wifiType: Int, isAddWiFi: Boolean)

    fun isConfigured(ssid: String): Boolean

    fun disconnectWiFi(ssid: String)

    fun disconnectWiFi()

    fun setCallback(callback: IWiFiCallback)

}
