/*
 * Listener that WiFiApModel's receiver calls when a hotspot broadcast reports enabled, or disabled
 * or failed.
 */
package com.fenrorex.wifilib.contract

interface IWiFiApCallback {

    fun onWiFiApOpen()

    fun onWiFiApClose()

}
