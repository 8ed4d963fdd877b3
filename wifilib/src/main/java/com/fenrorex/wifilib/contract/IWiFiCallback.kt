/*
 * Listener for Wi-Fi radio on and off, scan results, and the start, success or failure of joining
 * an SSID.
 */
package com.fenrorex.wifilib.contract

import com.fenrorex.wifilib.bean.WiFiBean

interface IWiFiCallback {

    fun onOpen()

    fun onClose()

    fun onScanResult(results: List<WiFiBean>)

    fun onLinkStart(ssid: String)

    fun onLinkSuccess(ssid: String)

    fun onLinkFailed(ssid: String)

}
