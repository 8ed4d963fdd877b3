// Stand-in for the device's hotspot, which Robolectric lacks: installed on the application's
// WifiManager and ConnectivityManager, it takes the place of their hidden service object (field
// mService), keeps the hotspot's state, switches it for start/stopTethering and setWifiApEnabled,
// broadcasts android.net.wifi.WIFI_AP_STATE_CHANGED at each change, and hands every other call on
// to the service that was there before.
package com.fenrorex.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class HotspotDevice {

    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private static final int WIFI_AP_STATE_DISABLED = 11;
    private static final int WIFI_AP_STATE_ENABLED = 13;

    private final Context context;
    private final WifiManager wifiManager;
    private int state = WIFI_AP_STATE_DISABLED;

    private HotspotDevice(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static void install(Context context) throws ReflectiveOperationException {
        HotspotDevice device = new HotspotDevice(context.getApplicationContext());
        device.replaceService(device.wifiManager);
        device.replaceService(device.context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private void replaceService(Object manager) throws ReflectiveOperationException {
        Field field = manager.getClass().getDeclaredField("mService");
        field.setAccessible(true);
        Object original = field.get(manager);
        Class<?> type = field.getType();
        field.set(manager, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> handle(original, method, args)));
    }

    private Object handle(Object original, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "getWifiApEnabledState":
                return state;
            case "startTethering":
                setState(WIFI_AP_STATE_ENABLED);
                return null;
            case "stopTethering":
                setState(WIFI_AP_STATE_DISABLED);
                return null;
            case "setWifiApEnabled":
                // The system keeps the configuration it is given, as setWifiApConfiguration does.
                if (args[0] != null) {
                    wifiManager.setWifiApConfiguration((WifiConfiguration) args[0]);
                }
                setState((Boolean) args[1] ? WIFI_AP_STATE_ENABLED : WIFI_AP_STATE_DISABLED);
                return null;
            default:
                try {
                    return method.invoke(original, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
        }
    }

    private void setState(int newState) {
        if (newState != state) {
            state = newState;
            context.sendBroadcast(new Intent(WIFI_AP_STATE_CHANGED_ACTION).putExtra("wifi_state", newState));
        }
    }
}
