package com.fenrorex.wifilib.bean

/**
 * One network of a scan list: wifiType 0 open, 1 WEP, 2 WPA; intensity 0..4.
 */
class WiFiBean {
    var name: String = ""
    var wifiType: Int = 0
    var intensity: Int = 0
    var isConnected: Boolean = false
}
