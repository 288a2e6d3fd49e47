/*
 * Builds access point commands as comma-separated text and sends them through BridgeLinkMessageIO
 * on one pipe, opened when the class initializes; each command then reads one reply. tokenizeReply
 * splits a reply into the fields after its keyword, and the public methods turn those fields into
 * a device list, a mode or an ok flag. Every call blocks its caller for up to the write and reply
 * timeouts.
 */
package com.ti.eps.networkmanager.comm.commands;

import com.ti.eps.networkmanager.bridgelinkjni.BridgeLinkMessageIO;
import com.ti.eps.networkmanager.comm.apconfig.AccessPointMessage;
import com.ti.eps.networkmanager.comm.apconfig.AccessPointMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * The access point commands, sent as "keyword, arg, arg" messages through the bridge on one pipe.
 * Sending a command and reading its reply, and getReply, share one lock, so a poll never takes a
 * command's reply. The lock is fair, so a command gets it between two polls of a polling thread.
 */
public final class CommunicationCommands {

    /**
     * Commands are logged at FINE as "Sent " plus the message text, only after a successful write;
     * the tests count these records.
     */
    private static final Logger LOG           = Logger.getLogger(CommunicationCommands.class.getCanonicalName());
    /**
     * Both are in milliseconds, so one command can hold the lock for up to 3000 ms, and polls wait
     * that long.
     */
    private final static int    WRITE_TIMEOUT = 1000;
    private final static int    REPLY_TIMEOUT = 2000;
    private final static String DONE          = "ok";
    private final static long   PIPE_REF      = BridgeLinkMessageIO.openCmdMessageIO();
    /**
     * Must be reentrant, because sendCommand already holds it when it calls getReply; a
     * non-reentrant lock would deadlock there.
     */
    private final static ReentrantLock LOCK   = new ReentrantLock(true);

    /**
     * Returns the fields of the command's reply, or null when it was not sent or not answered.
     */
    private static String[] sendCommand(AccessPointMessage command, String... args) {
        StringBuilder message = new StringBuilder(keyword(command));
        for (String arg : args) {
            message.append(", ").append(arg);
        }
        LOCK.lock();
        try {
            // A write that fails or times out returns null at once, without waiting for a reply.
            if (!BridgeLinkMessageIO.writeMessage(PIPE_REF, message.toString().getBytes(), WRITE_TIMEOUT)) {
                return null;
            }
            LOG.fine("Sent " + message);
            // Writing and reading under one hold of the lock keeps a polling getReply from reading
            // in between. A reply with another keyword, such as an announcement that arrives
            // first, makes tokenizeReply return null, so the command counts as unanswered.
            return tokenizeReply(command, getReply(REPLY_TIMEOUT));
        } finally {
            LOCK.unlock();
        }
    }

    private static String keyword(AccessPointMessage message) {
        return message.name().toLowerCase(Locale.ROOT);
    }

    private static boolean isDone(String[] fields) {
        // The reply "add_device, ok" gives the fields ["ok"], which count as done; any other first
        // field, or no reply at all, counts as failed.
        return fields != null && fields.length > 0 && DONE.equals(fields[0]);
    }

    /**
     * One array (MAC, hardware type, name) per device; empty when the access point did not answer.
     */
    public static List<String[]> getDeviceList() {
        List<String[]> devices = new ArrayList<String[]>();
        String[] fields = sendCommand(AccessPointMessage.GET_DEVICE_LIST);
        // Fields are taken three at a time: six fields give two devices, and a seventh, incomplete
        // group is dropped. A reply with no fields, or no reply, gives an empty list.
        for (int i = 0; fields != null && i + 3 <= fields.length; i += 3) {
            devices.add(Arrays.copyOfRange(fields, i, i + 3));
        }
        return devices;
    }

    public static boolean addDevice(String mac, String hwType, String name) {
        return isDone(sendCommand(AccessPointMessage.ADD_DEVICE, mac, hwType, name));
    }

    public static boolean removeDevice(String mac) {
        return isDone(sendCommand(AccessPointMessage.REMOVE_DEVICE, mac));
    }

    public static boolean restart() {
        return isDone(sendCommand(AccessPointMessage.RESTART));
    }

    /**
     * Returns null when the access point did not answer.
     */
    public static AccessPointMode getAPMode() {
        String[] fields = sendCommand(AccessPointMessage.GET_AP_MODE);
        // valueOf needs the exact upper-case constant name, so any other first field throws
        // IllegalArgumentException.
        return (fields == null || fields.length == 0) ? null : AccessPointMode.valueOf(fields[0]);
    }

    public static boolean setAPMode(AccessPointMode mode) {
        return isDone(sendCommand(AccessPointMessage.SET_AP_MODE, mode.name()));
    }

    /**
     * The next reply as text, or null when none came within the timeout.
     */
    public static String getReply(int timeoutMs) {
        // Called by sendCommand while it already holds the lock, and directly by pollers, which
        // wait for any command in progress.
        LOCK.lock();
        try {
            byte[] reply = BridgeLinkMessageIO.readMessage(PIPE_REF, timeoutMs);
            return (reply == null) ? null : new String(reply);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * The trimmed fields after the keyword when the reply is that message, else null.
     */
    public static String[] tokenizeReply(AccessPointMessage message, String reply) {
        if (reply == null) {
            return null;
        }
        String[] tokens = reply.split(",");
        // The keyword is trimmed and then compared case-sensitively, so an upper-case reply
        // keyword is rejected.
        if (!tokens[0].trim().equals(keyword(message))) {
            return null;
        }
        String[] fields = new String[tokens.length - 1];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = tokens[i + 1].trim();
        }
        return fields;
    }
}
