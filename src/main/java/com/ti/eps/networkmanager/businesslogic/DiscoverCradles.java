/*
 * Keeps two list models of cradles, available and associated, plus a snapshot of the clients the
 * access point reported, and applies the difference between them to the access point.
 * initializeData fills the snapshot and the associated list from the access point's device list.
 * The user then moves entries between the lists, and a background thread adds newly announced
 * devices to the available list. finishAndApplyAutoDiscover stops that thread and removes from the
 * access point every snapshot device now in the available list. It then adds every associated
 * device missing from the snapshot, and restarts the access point if any change succeeded. All
 * state is static and shared across the program.
 */
package com.ti.eps.networkmanager.businesslogic;

import com.ti.eps.networkmanager.comm.apconfig.AccessPointMessage;
import com.ti.eps.networkmanager.comm.apconfig.AccessPointMode;
import com.ti.eps.networkmanager.comm.commands.CommunicationCommands;
import com.ti.eps.networkmanager.gui.GlobalCursor;
import com.ti.eps.networkmanager.utils.ResourceManager;
import com.ti.et.education.commproxy.INodeID;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DiscoverCradles {

    private static final Logger             LOG                  = Logger.getLogger(DiscoverCradles.class
            .getCanonicalName());
    private final static int                DEFAULT_TIMEOUT      = 500;
    private final static CradlesDataModel   AVAILABLE_CRADLES    = new CradlesDataModel();
    private final static CradlesDataModel   ASSOCIATED_CRADLES   = new CradlesDataModel();
    /**
     * The access point's client list as of the last initializeData; applying changes does not
     * update it.
     */
    private static HubsCradlesDataModel     apClientsModel       = new HubsCradlesDataModel();
    private static DiscoverCradlesThread    discoverCradlesThread;
    private static ActionListener           updaterListener;
    /**
     * Set by removeCradles or addCradles on any successful change, and cleared once the access
     * point is restarted.
     */
    private static boolean                  needRestart          = false;

    /**
     * Clears all three models and rebuilds them from the device list, so afterwards the snapshot
     * and the associated list hold the same devices and the available list is empty.
     */
    public static void initializeData() {
        ASSOCIATED_CRADLES.clear();
        AVAILABLE_CRADLES.clear();
        apClientsModel.clear();
        for (String[] deviceArray : CommunicationCommands.getDeviceList()) {
            DeviceInfo clientInfo = DeviceInfo.parseArray(deviceArray);
            apClientsModel.addCradle(clientInfo);
            ASSOCIATED_CRADLES.add(ASSOCIATED_CRADLES.size(), clientInfo);
        }
    }

    public static CradlesDataModel getAvailableCradles() {
        return AVAILABLE_CRADLES;
    }

    public static CradlesDataModel getAssociatedCradles() {
        return ASSOCIATED_CRADLES;
    }

    /**
     * Copies into a new array, so later changes to the model do not show in the returned
     * fixed-size list.
     */
    public static List<DeviceInfo> getAssociatedCradlesInfo() {
        DeviceInfo copy[] = new DeviceInfo[ASSOCIATED_CRADLES.size()];
        ASSOCIATED_CRADLES.copyInto(copy);
        return Arrays.asList(copy);
    }

    public static int getAvailableCradlesCount() {
        return AVAILABLE_CRADLES.getSize();
    }

    public static int getAssociatedCradlesCount() {
        return ASSOCIATED_CRADLES.getSize();
    }

    /**
     * Moves entries from the front of the available list to the end of the associated list,
     * keeping their order, until the available list is empty.
     */
    public static void addAllAvailableCradles() {

        while (AVAILABLE_CRADLES.size() > 0) {
            ASSOCIATED_CRADLES.add(ASSOCIATED_CRADLES.size(), AVAILABLE_CRADLES.firstElement());
            AVAILABLE_CRADLES.removeElementAt(0);
        }
    }

    /**
     * Entries that are not DeviceInfo are logged and skipped; null selection does nothing.
     */
    public static void addSelectedAvailableCradles(Object[] selected) {
        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i] instanceof DeviceInfo) {
                    ASSOCIATED_CRADLES.addElement((DeviceInfo) selected[i]);
                    AVAILABLE_CRADLES.removeElement(selected[i]);
                } else {
                    LOG.log(Level.WARNING, "Error while adding selected Device. Error: Element is not a valid DeviceInfo");
                }
            }
        }
    }

    public static void removeAllAssociatedCradles() {

        while (ASSOCIATED_CRADLES.size() > 0) {
            AVAILABLE_CRADLES.add(AVAILABLE_CRADLES.size(), ASSOCIATED_CRADLES.firstElement());
            ASSOCIATED_CRADLES.removeElementAt(0);
        }
    }

    public static void removeSelectedAssociatedCradles(Object[] selected) {
        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i] instanceof DeviceInfo) {
                    AVAILABLE_CRADLES.addElement((DeviceInfo) selected[i]);
                    ASSOCIATED_CRADLES.removeElement(selected[i]);
                } else {
                    LOG.log(Level.WARNING, "Error while adding selected Device. Error: Element is not a valid DeviceInfo");
                }
            }
        }
    }

    /**
     * Removes cradles known to the plugged access point from it if they are
     * now in the available list
     * 
     * @throws DiscoverCradlesException
     */
    private static void removeCradles() throws DiscoverCradlesException {
        // Only devices that are both in the snapshot and now in the available list are removed.
        // Every removal is attempted before a failure is reported.
        List<DeviceInfo> notRemovedDevices = new ArrayList<DeviceInfo>();
        if (apClientsModel.getCradles() != null) {
            for (DeviceInfo cradle : apClientsModel.getCradles()) {
                if (AVAILABLE_CRADLES.hasCradle(cradle)) {
                    if (AccessPoint.removeFromDeviceList(cradle)) {
                        needRestart = true;
                    } else {
                        notRemovedDevices.add(cradle);
                    }
                }
            }
        }

        if (notRemovedDevices.size() > 0) {
            StringBuffer message = new StringBuffer("Device(s) (");
            for (DeviceInfo notAdded : notRemovedDevices) {
                message.append(notAdded.getMac() + ",");
            }
            // Drops the trailing comma; the list is non-empty here, so one exists. Failures for
            // MACs A and B give "Device(s) (A,B) NOT REMOVED from plugged Access Point!".
            message.deleteCharAt(message.length() - 1);
            message.append(") NOT REMOVED from plugged Access Point!");
            throw new DiscoverCradlesException(message.toString());
        }
    }

    /**
     * Adds configured cradles to plugged access point if they have associate
     * status
     * 
     * @throws DiscoverCradlesException
     */
    private static void addCradles() throws DiscoverCradlesException {
        // Each associated device missing from the snapshot is added using its MAC, hardware type
        // and name. Failures are gathered and reported together in the same way as in
        // removeCradles.
        List<DeviceInfo> notAddedDevices = new ArrayList<DeviceInfo>();
        for (int indexDevice = 0; indexDevice < ASSOCIATED_CRADLES.size(); indexDevice++) {
            DeviceInfo deviceInfo = ASSOCIATED_CRADLES.getElementAt(indexDevice);
            if (!apClientsModel.hasCradle(deviceInfo)) {
                if (CommunicationCommands.addDevice(deviceInfo.getMac(), deviceInfo.getHwType(), deviceInfo.getName())) {
                    needRestart = true;

                } else {
                    notAddedDevices.add(deviceInfo);
                }
            }
        }

        if (notAddedDevices.size() > 0) {
            StringBuffer message = new StringBuffer("Device(s) (");
            for (DeviceInfo notAdded : notAddedDevices) {
                message.append(notAdded.getMac() + ",");
            }
            message.deleteCharAt(message.length() - 1);
            message.append(") NOT ADDED to plugged Access Point!");
            throw new DiscoverCradlesException(message.toString());
        }
    }

    /**
     * Waits up to DEFAULT_TIMEOUT (500 ms) for each reply and treats the first field of a
     * NEW_DEVICE reply as a MAC. The flag is checked after each wait, so the body runs at least
     * once and stopping can take up to one wait.
     */
    private static class DiscoverCradlesThread extends Thread {
        /**
         * Volatile so that a flag set from another thread is seen by the loop.
         */
        private volatile boolean finish;

        @Override
        public void run() {

            LOG.info("Starting thread to discover new cradles");

            do {

                String response = CommunicationCommands.getReply(DEFAULT_TIMEOUT);
                String[] params = CommunicationCommands.tokenizeReply(AccessPointMessage.NEW_DEVICE, response);

                if (params != null) {
                    addCradleToAvailableList(params[0], "wireless", null);

                }

            } while (!finish);

            LOG.info("Thread to discover new cradles finished");
        }

        public void finishDiscovery() {
            finish = true;
        }
    }

    /**
     * The id comes from the MAC, and a device whose id is already in either list is ignored. A new
     * entry gets status false, signal and battery -1, type "WPA2", configured true and the given
     * connection type and node. The listener is then called on the caller's thread.
     */
    public static void addCradleToAvailableList(String mac, String connectionType, INodeID nodeID) {
        // the device id is derived from the mac
        int id = ConfigurationSettingsValidator.convertMacToDeviceID(mac);
        if (!isCradleAlreadyAdded(id)) {
            LOG.fine("Adding cradle to Available Clients list: " + mac + " (" + Integer.toString(id) + ")");

            DeviceInfo availableClient = new DeviceInfo();
            availableClient.setMac(mac);
            availableClient.setName(ResourceManager.getString("defaultNickname.cradles"));
            availableClient.setStatus(false);
            availableClient.setSignalValue(-1);
            availableClient.setBatteryValue(-1);
            availableClient.setHwType("WPA2");
            availableClient.setConfigured(true);
            availableClient.setConnectionType(connectionType);
            availableClient.setNodeID(nodeID);

            AVAILABLE_CRADLES.addCradle(availableClient);

            if (updaterListener != null) {
                updaterListener.actionPerformed(new ActionEvent(DiscoverCradles.class, 0, ""));
            }
        }
    }

    /**
     * Compares each entry's trimmed id string, parsed as a decimal integer, with id, searching the
     * available list first. A non-numeric id makes parseInt throw NumberFormatException.
     */
    public static boolean isCradleAlreadyAdded(int id) {
        boolean isAlreadyAdded = false;

        for (int i = 0; i < AVAILABLE_CRADLES.size(); i++) {
            if (Integer.parseInt(AVAILABLE_CRADLES.getElementAt(i).getId().trim()) == id) {
                isAlreadyAdded = true;
                break;
            }
        }
        if (!isAlreadyAdded) {
            for (int i = 0; i < ASSOCIATED_CRADLES.size(); i++) {
                if (Integer.parseInt(ASSOCIATED_CRADLES.getElementAt(i).getId().trim()) == id) {
                    isAlreadyAdded = true;
                    break;
                }
            }
        }

        return isAlreadyAdded;
    }

    public static void setAvailableClientsListener(ActionListener updaterListener) {
        DiscoverCradles.updaterListener = updaterListener;
    }

    public static void removeAvailableClientsListener() {
        updaterListener = null;
    }

    /**
     * Returns true at once when the access point is already in apMode; otherwise it returns the
     * result of setAPMode.
     */
    public static boolean changeAPMode(AccessPointMode apMode) {
        if (CommunicationCommands.getAPMode() == apMode) {
            return true;
        } else {
            return CommunicationCommands.setAPMode(apMode);
        }
    }

    /**
     * A finished thread cannot be started again, so a new one replaces it; synchronized with
     * cancelAutoDiscoverClient.
     */
    public static synchronized void startAutoDiscover() {
        LOG.fine("startSearchMode...");
        if (discoverCradlesThread == null || !discoverCradlesThread.isAlive()) {
            discoverCradlesThread = new DiscoverCradlesThread();
        }
        // Starting a live thread would throw IllegalThreadStateException, so this guard keeps
        // repeated calls harmless.
        if (!discoverCradlesThread.isAlive()) {
            discoverCradlesThread.start();
        }
    }

    /**
     * A failure in the remove step is logged and does not stop the add step. The restart runs if
     * either step changed anything, and the wait cursor is shown throughout.
     */
    public static void finishAndApplyAutoDiscover() {

        // Stops discovery and returns the access point to CRADLES mode before the lists are
        // applied.
        cancelAutoDiscoverClient();
        LOG.fine("finishAutoDiscover...");

        GlobalCursor.waitCursorEnabled(true);

        try {
            LOG.finer("finishAutoDiscover: removeCradles...");
            removeCradles();
        } catch (DiscoverCradlesException e1) {
            LOG.log(Level.SEVERE, "There was an error applying configuration to plugged Access Point", e1);
        }
        try {
            LOG.finer("finishAutoDiscover: addCradles...");
            addCradles();
        } catch (DiscoverCradlesException e) {
            LOG.log(Level.SEVERE, "There was an error applying configuration to plugged Access Point", e);
        }

        if (needRestart) {
            AccessPoint.restart();
            needRestart = false;
        }

        GlobalCursor.waitCursorEnabled(false);
        LOG.finer("finishAutoDiscover: END");
    }

    /**
     * Signals the thread and drops the reference without waiting, so the old thread may finish its
     * current wait. The mode switch happens even when no thread exists.
     */
    public static synchronized void cancelAutoDiscoverClient() {
        LOG.fine("stopSearchMode...");
        if (discoverCradlesThread != null) {
            discoverCradlesThread.finishDiscovery();
            // Clearing the reference lets startAutoDiscover create a fresh thread next time.
            discoverCradlesThread = null;
        }
        changeAPMode(AccessPointMode.CRADLES);

    }
}
