/*
 * Security choices for openWiFiAp, and hotspot state codes that WiFiApModel compares with
 * getWifiApState results and the wifi_state extra of the state broadcast.
 */
package com.fenrorex.wifilib.contract

object WiFiConstant {

    const val WIFI_ENCRIPT_NONE = 0
    const val WIFI_ENCRIPT_WEP = 1
    const val WIFI_ENCRIPT_WPA = 2

    const val WIFI_AP_STATUS_DISABLING = 10
    const val WIFI_AP_STATUS_DISABLED = 11
    const val WIFI_AP_STATUS_ENABLING = 12
    const val WIFI_AP_STATUS_ENABLED = 13
    const val WIFI_AP_STATUS_FAILED = 14
}
