/*
 * Derives numeric device IDs from MAC strings.
 */
package com.ti.eps.networkmanager.businesslogic;

public final class ConfigurationSettingsValidator {

    /**
     * The device ID is the MAC's last three bytes as a number, e.g. 00:1A:2B:3C:4D:5E gives
     * 0x3C4D5E.
     */
    public static int convertMacToDeviceID(String mac) {
        // Stripping every non-hex character first lets colons, dashes or no separators all give
        // the same ID.
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "");
        return Integer.parseInt(hex.substring(hex.length() - 6), 16);
    }
}
