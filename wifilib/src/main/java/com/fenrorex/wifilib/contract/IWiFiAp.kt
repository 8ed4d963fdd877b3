/*
 * Contract for controlling the hotspot; WiFiApModel implements it and reports open and close
 * events between onStart and onStop.
 */
package com.fenrorex.wifilib.contract

interface IWiFiAp {

    fun openWiFiAp(ssid: String, password: String, securityType: Int): Boolean

    fun closeWiFiAp()

    fun onStart()

    fun onStop()

    fun getApStatus(): Int

    fun setCallback(callback: IWiFiApCallback)

}
