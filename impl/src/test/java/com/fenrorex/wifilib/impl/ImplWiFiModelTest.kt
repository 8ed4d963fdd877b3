package com.fenrorex.wifilib.impl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The impl module's WiFiModel: its own class stands first on this module's class path, so the
 * inherited tests of the wifilib module run against it; here are the rules where it differs.
 */
class ImplWiFiModelTest : WiFiModelTest() {

    @Test
    fun disconnectWiFiBySsidDisablesRemovesAndSaves() {
        val home = save("Home")
        save("Office")
        wifiManager.enableNetwork(home, false)
        model.disconnectWiFi("Home")
        assertFalse(shadowWifi.isNetworkEnabled(home))
        assertEquals(listOf("Office"), saved())
        assertTrue(shadowWifi.wasConfigurationSaved())
    }

    @Test
    fun anOpenNetworkAddedByHandIsFlaggedHidden() {
        model.linkWiFi("Cafe", "", 0, true)
        assertTrue(savedConfig("Cafe").hiddenSSID)
    }
}
