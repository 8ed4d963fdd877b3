package com.fenrorex.wifilib.contract

/**
 * Station connection states; FAILED means an attempt ended without connecting.
 */
enum class LinkState {
    NONE,       //未联网
    LINKING,    //连接中
    LINKED,     //已联网
    FAILED      //连接失败
}
