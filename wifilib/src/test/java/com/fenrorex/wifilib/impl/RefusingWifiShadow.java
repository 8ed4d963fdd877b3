package com.fenrorex.wifilib.impl;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A system that refuses: enableNetwork fails, and while Wi-Fi is off there is no list of saved
 * networks, only null.
 */
@Implements(WifiManager.class)
public class RefusingWifiShadow extends SignalLevelShadow {

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        return false;
    }

    @Implementation
    @Override
    protected List<WifiConfiguration> getConfiguredNetworks() {
        return isWifiEnabled() ? super.getConfiguredNetworks() : null;
    }
}
