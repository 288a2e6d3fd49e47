/*
 * Walks DiscoverCradles through one session in the order a GUI would call it: load the lists,
 * switch the access point to discovery, start the discovery thread and wait for cradles, associate
 * them, apply, reload, move one back and apply again, then start and cancel a discovery. After
 * each step, print shows both lists and what the access point itself reports.
 */
import com.ti.eps.networkmanager.businesslogic.DeviceInfo;
import com.ti.eps.networkmanager.businesslogic.DiscoverCradles;
import com.ti.eps.networkmanager.comm.apconfig.AccessPointMode;
import com.ti.eps.networkmanager.comm.commands.CommunicationCommands;

import java.util.Collections;
import java.util.List;

/**
 * Calls DiscoverCradles as a GUI would, printing the two lists and the access point's device list
 * at each step. Run it as the README shows, with BRIDGELINK_CRADLES holding three MACs.
 */
public class DiscoverCradlesExample {

    /**
     * Builds one line of name/MAC pairs, each preceded by a space; an empty list gives an empty
     * string.
     */
    static String names(List<DeviceInfo> cradles) {
        StringBuilder text = new StringBuilder();
        for (DeviceInfo cradle : cradles) {
            text.append(' ').append(cradle.getName()).append('/').append(cradle.getMac());
        }
        return text.toString();
    }

    static void print(String step) {
        System.out.println("== " + step);
        System.out.println("   available: " + names(Collections.list(DiscoverCradles.getAvailableCradles().elements())));
        System.out.println("   associated:" + names(DiscoverCradles.getAssociatedCradlesInfo()));
        // Each print also sends two access point commands, the device list and the mode query; a
        // mode shown as null means the access point did not answer.
        StringBuilder ap = new StringBuilder();
        for (String[] device : CommunicationCommands.getDeviceList()) {
            ap.append(' ').append(String.join("/", device));
        }
        System.out.println("   access point (" + CommunicationCommands.getAPMode() + "):" + ap);
    }

    public static void main(String[] args) throws InterruptedException {
        DiscoverCradles.initializeData();
        print("initializeData");
        DiscoverCradles.setAvailableClientsListener(e -> System.out.println("   listener: a cradle was added"));
        DiscoverCradles.changeAPMode(AccessPointMode.AUTO_DISCOVER);
        DiscoverCradles.startAutoDiscover();
        // Polls every 100 ms for at most 50 rounds, about 5 seconds, then goes on with whatever
        // was found; get(1) below needs at least two available cradles.
        for (int i = 0; i < 50 && DiscoverCradles.getAvailableCradlesCount() < 3; i++) {
            Thread.sleep(100);
        }
        print("discovered");
        DiscoverCradles.addSelectedAvailableCradles(new Object[] { DiscoverCradles.getAvailableCradles().get(1) });
        print("one selected cradle associated");
        DiscoverCradles.addAllAvailableCradles();
        print("all associated");
        DiscoverCradles.finishAndApplyAutoDiscover();
        print("finishAndApplyAutoDiscover");
        DiscoverCradles.initializeData();
        print("initializeData");
        // Moves the first associated cradle back to available; the next apply takes it off the
        // access point, as DiscoverCradlesTest expects.
        DiscoverCradles.removeSelectedAssociatedCradles(new Object[] { DiscoverCradles.getAssociatedCradles().get(0) });
        DiscoverCradles.finishAndApplyAutoDiscover();
        print("one moved back to available, applied");
        DiscoverCradles.changeAPMode(AccessPointMode.AUTO_DISCOVER);
        DiscoverCradles.startAutoDiscover();
        DiscoverCradles.cancelAutoDiscoverClient();
        print("discovery started and cancelled");
    }
}
