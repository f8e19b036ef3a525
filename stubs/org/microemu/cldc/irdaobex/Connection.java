package org.microemu.cldc.irdaobex;

import java.io.IOException;

import javax.microedition.io.Connector;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's IrDA port: MicroEmulator opens irdaobex:// URLs through this class,
 * and it hands irdaobex://discover to the IrDA peer, an OBEX server on tcpobex. The peer's host
 * and port come from the system property irdaobex.peer, this machine's port 6500 by default.
 */
public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return Connector.open("tcpobex://" + System.getProperty("irdaobex.peer", "localhost:6500"), mode, timeouts);
    }
}
