/*
 * Exercises DiscoverCradles through its static methods as a GUI would, checking its lists against
 * the MACs in BRIDGELINK_CRADLES and checking the access point through CommunicationCommands. One
 * log handler on both classes' loggers records every message, so tests can count sent commands and
 * errors, and it can hold the discovery thread at its start. listen and reset bracket each test so
 * that no test depends on another's leftovers.
 */
package com.ti.eps.networkmanager.businesslogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ti.eps.networkmanager.comm.apconfig.AccessPointMode;
import com.ti.eps.networkmanager.comm.commands.CommunicationCommands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs DiscoverCradles as a GUI would against the bridge stand-in, whose access point announces
 * the MACs of BRIDGELINK_CRADLES.
 */
public class DiscoverCradlesTest {

    /**
     * Tests index up to the third MAC and compare lists in this order, so the variable needs at
     * least three comma-separated MACs, in the order the access point announces them.
     */
    private static final List<String> MACS     = Arrays.asList(System.getenv("BRIDGELINK_CRADLES").split(","));
    private static final String       FINISHED = "Thread to discover new cradles finished";

    private final File            plug     = new File(System.getenv("BRIDGELINK_PLUG"));
    /**
     * Synchronized because the discovery thread and the test thread both log into it; logged
     * iterates it inside synchronized(records), as a synchronized list requires.
     */
    private final List<LogRecord> records  = Collections.synchronizedList(new ArrayList<LogRecord>());
    private final Logger          commands = Logger.getLogger(CommunicationCommands.class.getCanonicalName());
    private final Logger          discover = Logger.getLogger(DiscoverCradles.class.getCanonicalName());
    private CountDownLatch        started  = new CountDownLatch(0);
    private final Handler         handler  = new Handler() {
        /** Holds the discovery thread at its start until the latch "started" opens. */
        @Override
        public void publish(LogRecord record) {
            records.add(record);
            try {
                // A record starting with "Starting thread" waits up to 5 s for the latch, and all
                // others wait zero seconds. Since publish runs on the logging thread, this pauses
                // that thread.
                started.await(record.getMessage().startsWith("Starting thread") ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void listen() throws IOException {
        plug.createNewFile();
        // FINE lets the "Sent" records of CommunicationCommands reach the handler.
        commands.setLevel(Level.FINE);
        commands.addHandler(handler);
        discover.addHandler(handler);
    }

    @After
    public void reset() throws IOException {
        // Handlers come off first, because the loggers are static and would keep feeding this
        // test's records and latch. The plug is recreated before any command, since a test may
        // have left it deleted.
        commands.removeHandler(handler);
        discover.removeHandler(handler);
        plug.createNewFile();
        DiscoverCradles.removeAvailableClientsListener();
        DiscoverCradles.cancelAutoDiscoverClient();
        // Every device left on the access point is removed, then initializeData reloads both lists
        // from that empty state.
        for (String[] device : CommunicationCommands.getDeviceList()) {
            AccessPoint.removeFromDeviceList(DeviceInfo.parseArray(device));
        }
        DiscoverCradles.initializeData();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 checks 20 ms apart give the condition about 5 s; the final assert turns a timeout
        // into a failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int logged(String start) {
        int count = 0;
        synchronized (records) {
            for (LogRecord record : records) {
                // Records logged with an exception are matched by the exception's message, e.g.
                // "Error while adding selected Device".
                String text = record.getThrown() != null ? record.getThrown().getMessage() : record.getMessage();
                count += text.startsWith(start) ? 1 : 0;
            }
        }
        return count;
    }

    private static List<String> macs(CradlesDataModel cradles) {
        List<String> macs = new ArrayList<String>();
        for (DeviceInfo cradle : Collections.list(cradles.elements())) {
            macs.add(cradle.getMac());
        }
        return macs;
    }

    private static List<String> accessPointMacs() {
        List<String> macs = new ArrayList<String>();
        for (String[] device : CommunicationCommands.getDeviceList()) {
            macs.add(device[0]);
        }
        return macs;
    }

    private static void discoverAll() throws InterruptedException {
        DiscoverCradles.changeAPMode(AccessPointMode.AUTO_DISCOVER);
        DiscoverCradles.startAutoDiscover();
        waitFor(() -> DiscoverCradles.getAvailableCradlesCount() == MACS.size());
    }

    @Test(timeout = 20000)
    public void discoveryAddsEachAnnouncedCradleOnce() throws InterruptedException {
        // Counts listener calls; after both discoveries and the look-alike add, it must still
        // equal the number of MACs.
        AtomicInteger heard = new AtomicInteger();
        DiscoverCradles.setAvailableClientsListener(e -> heard.incrementAndGet());
        discoverAll();
        assertEquals(MACS, macs(DiscoverCradles.getAvailableCradles()));
        assertEquals("Cradle", DiscoverCradles.getAvailableCradles().get(0).getName());
        // Commands still get through while the thread polls.
        assertEquals(AccessPointMode.AUTO_DISCOVER, CommunicationCommands.getAPMode());
        assertEquals(Collections.emptyList(), accessPointMacs());

        // A new discovery announces them again; one is associated by then, and a MAC with the
        // same last three bytes is the same device.
        DiscoverCradles.addSelectedAvailableCradles(new Object[] { DiscoverCradles.getAvailableCradles().get(0) });
        DiscoverCradles.cancelAutoDiscoverClient();
        DiscoverCradles.changeAPMode(AccessPointMode.AUTO_DISCOVER);
        DiscoverCradles.startAutoDiscover();
        Thread.sleep(1000);
        // 00:1A:2B:3C:4D:5E would become AA:BB:CC:3C:4D:5E: substring(8) keeps the colon and the
        // last three bytes, so the device ID is unchanged and the cradle must not be added.
        DiscoverCradles.addCradleToAvailableList("AA:BB:CC" + MACS.get(1).substring(8), "wireless", null);
        assertEquals(MACS.size(), heard.get());
        // The associated cradle is not announced back into available and the look-alike is not
        // added, leaving the second and third MACs.
        assertEquals(MACS.subList(1, 3), macs(DiscoverCradles.getAvailableCradles()));
        assertEquals(MACS.subList(0, 1), macs(DiscoverCradles.getAssociatedCradles()));
    }

    @Test
    public void movesCradlesBetweenListsInOrder() {
        for (String mac : MACS) {
            DiscoverCradles.addCradleToAvailableList(mac, "wireless", null);
        }
        CradlesDataModel available = DiscoverCradles.getAvailableCradles();
        // The string is not a DeviceInfo, so one error is logged and only the cradle after it
        // moves.
        DiscoverCradles.addSelectedAvailableCradles(new Object[] { "not a cradle", available.get(1) });
        assertEquals(1, logged("Error while adding selected Device"));
        assertEquals(Arrays.asList(MACS.get(1)), macs(DiscoverCradles.getAssociatedCradles()));
        DiscoverCradles.addAllAvailableCradles();
        // addAll appends the remaining available cradles after the one already associated, in
        // their available order: the second MAC, then the first and the third.
        assertEquals(Arrays.asList(MACS.get(1), MACS.get(0), MACS.get(2)), macs(DiscoverCradles.getAssociatedCradles()));
        // Index 1 holds the first MAC, which goes back first; removeAll then appends the second
        // and third, restoring the order. The model fetched before any move is checked, so the
        // lists must keep their model objects.
        DiscoverCradles.removeSelectedAssociatedCradles(new Object[] { DiscoverCradles.getAssociatedCradles().get(1) });
        DiscoverCradles.removeAllAssociatedCradles();
        assertEquals(Arrays.asList(MACS.get(0), MACS.get(1), MACS.get(2)), macs(available));
        assertEquals(0, DiscoverCradles.getAssociatedCradlesCount());
    }

    @Test
    public void applyAddsAndRemovesOnAccessPointAndRestartsOnce() throws InterruptedException {
        discoverAll();
        DiscoverCradles.addAllAvailableCradles();
        // Apply is expected to add every associated cradle to the access point, set CRADLES mode
        // and send one restart.
        DiscoverCradles.finishAndApplyAutoDiscover();
        assertEquals(MACS, accessPointMacs());
        assertEquals(AccessPointMode.CRADLES, CommunicationCommands.getAPMode());
        assertEquals(1, logged("Sent restart"));

        DiscoverCradles.initializeData();
        assertEquals(MACS, macs(DiscoverCradles.getAssociatedCradles()));
        assertEquals(0, DiscoverCradles.getAvailableCradlesCount());

        DiscoverCradles.removeSelectedAssociatedCradles(new Object[] { DiscoverCradles.getAssociatedCradles().get(0) });
        DiscoverCradles.finishAndApplyAutoDiscover();
        assertEquals(MACS.subList(1, 3), accessPointMacs());
        assertEquals(2, logged("Sent restart"));
    }

    @Test
    public void applyWhileUnpluggedLogsCradlesNotAdded() {
        DiscoverCradles.addCradleToAvailableList(MACS.get(0), "wireless", null);
        DiscoverCradles.addAllAvailableCradles();
        // With the plug gone every write fails, so one log message names the cradle that was not
        // added, and no "Sent restart" appears, because that record is logged only after a
        // successful write.
        plug.delete();
        DiscoverCradles.finishAndApplyAutoDiscover();
        assertEquals(1, logged("Device(s) (" + MACS.get(0) + ") NOT ADDED to plugged Access Point!"));
        assertEquals(0, logged("Sent restart"));
    }

    @Test
    public void cancelBeforeThreadRunsStopsItWithoutApplying() throws InterruptedException {
        DiscoverCradles.addCradleToAvailableList(MACS.get(0), "wireless", null);
        DiscoverCradles.addAllAvailableCradles();
        DiscoverCradles.changeAPMode(AccessPointMode.AUTO_DISCOVER);
        // A latch of one holds the discovery thread at its "Starting thread" record until
        // countDown, so cancel runs before the thread does any work.
        started = new CountDownLatch(1);
        DiscoverCradles.startAutoDiscover();
        DiscoverCradles.cancelAutoDiscoverClient();
        started.countDown();
        waitFor(() -> logged(FINISHED) == 1);
        // Cancelling returns the access point to CRADLES and applies nothing: no add_device is
        // sent.
        assertEquals(AccessPointMode.CRADLES, CommunicationCommands.getAPMode());
        assertEquals(0, logged("Sent add_device"));
        assertEquals(Collections.emptyList(), accessPointMacs());
    }

    @Test
    public void changeAPModeSetsOnlyAnotherMode() {
        // After reset the access point is expected to be in CRADLES already, so asking for CRADLES
        // sends nothing yet returns true; another mode sends one set_ap_mode with the upper-case
        // mode name.
        assertTrue(DiscoverCradles.changeAPMode(AccessPointMode.CRADLES));
        assertEquals(0, logged("Sent set_ap_mode"));
        assertTrue(DiscoverCradles.changeAPMode(AccessPointMode.AUTO_DISCOVER));
        assertEquals(1, logged("Sent set_ap_mode, AUTO_DISCOVER"));
        assertEquals(AccessPointMode.AUTO_DISCOVER, CommunicationCommands.getAPMode());
    }
}
