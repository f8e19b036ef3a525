/*
 * Finds nearby Bluetooth devices and looks up the OBEX Object Push service on one of them, so a
 * caller can get a connection URL. The constructor starts a general inquiry. The stack then calls
 * the DiscoveryListener methods on its own threads, which append to the two lists and set the done
 * flags. Callers poll those flags and getters instead of blocking. connect must come after at
 * least one device is found: it stops the inquiry if it is still running, then runs service
 * searches that retry by themselves until a URL is found, the device reports no records, or the
 * tries run out.
 */
package bluetooth;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import ui.Debug;

/**
 * Bluetooth device discovery, started at once by the constructor, and the search for the OBEX
 * Object Push service of one found device. The lists grow while the inquiry runs.
 */
public class Bt implements DiscoveryListener {
    private static final UUID OBEX_OBJECT_PUSH = new UUID(0x1105);

    /**
     * Stays null when the local device or its agent can't be obtained; the constructor then marks
     * the inquiry done.
     */
    private DiscoveryAgent agent = null;
    /**
     * devices and names are filled together by deviceDiscovered, so index i in both refers to the
     * same device; connect's deviceIndex indexes devices.
     */
    private Vector devices = new Vector();
    private Vector names = new Vector();
    /**
     * Set by inquiryCompleted or by a failed start. connect reads it to decide whether an inquiry
     * must still be cancelled.
     */
    private boolean doneDevices = false;
    private boolean doneServices = false;
    private String url = "";
    /**
     * Remaining service searches, counted down before each one. connect(i, 3) gives searches with
     * tries 2, 1 and 0, so three in all.
     */
    private int tries;
    private int deviceIndex;

    public Bt() {
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
            Debug.print("BT inquiry " + e);
            // With the inquiry unable to start, pollers would otherwise wait for ever; the lists
            // stay empty.
            doneDevices = true;
        }
    }

    public int getSize() {
        return devices.size();
    }

    public String[] getDeviceNames() {
        // A snapshot array, since the inquiry thread may keep adding names while the caller uses
        // it.
        String[] s = new String[names.size()];
        names.copyInto(s);
        return s;
    }

    /**
     * Addresses as 12 hex digits.
     */
    public String[] getDeviceAddress() {
        String[] s = new String[devices.size()];
        for (int i = 0; i < s.length; i++) s[i] = ((RemoteDevice) devices.elementAt(i)).getBluetoothAddress();
        return s;
    }

    public boolean doneSearchingDevices() {
        return doneDevices;
    }

    public boolean doneSearchingServices() {
        return doneServices;
    }

    /**
     * The connection URL of the service found by connect, "" when none was found.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Searches device deviceIndex for the OBEX Object Push service, trying at most tries times
     * while the search fails.
     */
    public void connect(int deviceIndex, int tries) {
        this.deviceIndex = deviceIndex;
        this.tries = tries;
        doneServices = false;
        // Stops device discovery so the service search runs alone; from then on the device lists
        // no longer grow.
        if (!doneDevices) agent.cancelInquiry(this);
        // url is not cleared here, so a URL from an earlier connect is kept and servicesDiscovered
        // takes no new one.
        searchServices();
    }

    private void searchServices() {
        try {
            // The decrement comes before the search so the first attempt counts against the tries
            // given to connect.
            tries--;
            agent.searchServices(null, new UUID[] {OBEX_OBJECT_PUSH},
                    (RemoteDevice) devices.elementAt(deviceIndex), this);
        } catch (Exception e) {
            Debug.print("BT service search " + e);
            // A search that cannot start ends the service phase at once, leaving url as it was.
            doneServices = true;
        }
    }

    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        String name;
        try {
            // false lets the stack answer from its cache instead of asking the device; if the name
            // can't be had, the address stands in its place.
            name = btDevice.getFriendlyName(false);
        } catch (Exception e) {
            name = btDevice.getBluetoothAddress();
        }
        Debug.print("BT found " + name);
        names.addElement(name);
        devices.addElement(btDevice);
    }

    public void inquiryCompleted(int discType) {
        Debug.print("BT inquiry completed " + discType);
        doneDevices = true;
    }

    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Only the first record of the first callback that brings any is used; later ones leave
        // url alone.
        if (servRecord.length > 0 && url == "") {
            url = servRecord[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            Debug.print("BT service " + url);
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        Debug.print("BT service search completed " + respCode);
        // Retries only after a failed or cut-short search. A completed search, or one that reports
        // no records, is final even when no URL was found.
        if (url == "" && tries > 0 && respCode != SERVICE_SEARCH_COMPLETED
                && respCode != SERVICE_SEARCH_NO_RECORDS) {
            searchServices();
        } else {
            // Once set, getUrl holds the outcome: the found URL, or an unchanged url when none was
            // found.
            doneServices = true;
        }
    }
}
