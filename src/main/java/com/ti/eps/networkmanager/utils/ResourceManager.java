/*
 * Serves text by key from one bundle, loaded when the class initializes.
 */
package com.ti.eps.networkmanager.utils;

import java.util.ResourceBundle;

/**
 * The program's strings, from the resource bundle com/ti/eps/networkmanager/utils/strings.
 */
public final class ResourceManager {

    private static final ResourceBundle STRINGS = ResourceBundle.getBundle("com.ti.eps.networkmanager.utils.strings");

    public static String getString(String key) {
        // An unknown key throws MissingResourceException.
        return STRINGS.getString(key);
    }
}
