package peers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.SessionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for the Bluetooth peers the MIDlet talks to, run in its own JVM on BlueCove's
 * emulated stack: a Bluetooth GPS receiver (an SPP service, registered first so it gets RFCOMM
 * channel 1, streaming the NMEA sentences of a file in a loop, about one fix a second), a phone
 * that takes files (OBEX Object Push) and an IrDA peer (an OBEX server on tcpobex). Every object
 * received is written into the output folder under its name.
 *
 * java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true ... peers.BtPeers NMEA_FILE
 * OUT_DIR [TCPOBEX_PORT]
 */
public class BtPeers {
    public static void main(String[] args) throws Exception {
        final Vector lines = new Vector();
        BufferedReader r = new BufferedReader(new FileReader(args[0]));
        for (String s; (s = r.readLine()) != null;) {
            if (s.trim().length() > 0) lines.addElement(s.trim());
        }
        r.close();
        File out = new File(args[1]);
        out.mkdirs();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 6500;

        final StreamConnectionNotifier spp = (StreamConnectionNotifier) MicroeditionConnector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
        SessionNotifier push = (SessionNotifier) MicroeditionConnector.open(
                "btgoep://localhost:" + new UUID(0x1105) + ";name=OBEX Object Push");
        SessionNotifier irda = (SessionNotifier) MicroeditionConnector.open("tcpobex://:" + port);
        new ObexReceiver(push, out).start();
        new ObexReceiver(irda, out).start();
        LocalDevice local = LocalDevice.getLocalDevice();
        System.out.println("PEERS ready " + local.getBluetoothAddress() + " " + local.getFriendlyName()
                + ", tcpobex port " + port);

        while (true) {
            final StreamConnection c = spp.acceptAndOpen();
            System.out.println("PEERS GPS client connected");
            new Thread() {
                public void run() {
                    try {
                        OutputStream os = c.openOutputStream();
                        for (int i = 0;; i = (i + 1) % lines.size()) {
                            String s = (String) lines.elementAt(i);
                            // one fix a second: each GGA starts a new one
                            if (s.startsWith("$GPGGA")) Thread.sleep(1000);
                            os.write((s + "\r\n").getBytes("US-ASCII"));
                            os.flush();
                        }
                    } catch (Exception e) {
                        System.out.println("PEERS GPS client gone: " + e);
                    }
                    try {
                        c.close();
                    } catch (Exception e) {
                        System.out.println("PEERS " + e);
                    }
                }
            }.start();
        }
    }
}
