/*
 * Swing list model of DeviceInfo entries with a duplicate check by MAC.
 */
package com.ti.eps.networkmanager.businesslogic;

import javax.swing.DefaultListModel;

/**
 * A list of cradles as a GUI list shows it.
 */
public class CradlesDataModel extends DefaultListModel<DeviceInfo> {

    public void addCradle(DeviceInfo cradle) {
        addElement(cradle);
    }

    /**
     * True when the list holds the same device: one with the same MAC.
     */
    public boolean hasCradle(DeviceInfo cradle) {
        // Linear scan; the comparison ignores case, so a lower-case MAC matches its upper-case
        // form, but every byte must match.
        for (int i = 0; i < size(); i++) {
            if (getElementAt(i).getMac().equalsIgnoreCase(cradle.getMac())) {
                return true;
            }
        }
        return false;
    }
}
