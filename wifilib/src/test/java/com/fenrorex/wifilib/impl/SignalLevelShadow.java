package com.fenrorex.wifilib.impl;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * ShadowWifiManager gives every rssi the same level; this gives Android's own levels back, so a
 * scan list can show its order by strength.
 */
@Implements(WifiManager.class)
public class SignalLevelShadow extends ShadowWifiManager {

    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        return Shadow.directlyOn(WifiManager.class, "calculateSignalLevel",
                ClassParameter.from(int.class, rssi), ClassParameter.from(int.class, numLevels));
    }
}
