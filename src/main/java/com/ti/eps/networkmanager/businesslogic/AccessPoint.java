/*
 * Forwards access point operations on a DeviceInfo to CommunicationCommands, identifying the
 * device only by its MAC.
 */
package com.ti.eps.networkmanager.businesslogic;

import com.ti.eps.networkmanager.comm.commands.CommunicationCommands;

/**
 * The plugged access point.
 */
public final class AccessPoint {

    public static boolean removeFromDeviceList(DeviceInfo device) {
        return CommunicationCommands.removeDevice(device.getMac());
    }

    public static void restart() {
        // The command's success flag is dropped.
        CommunicationCommands.restart();
    }
}
