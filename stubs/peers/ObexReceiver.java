/*
 * Accepts OBEX sessions on a daemon thread and answers each connect with OK. Each object put is
 * buffered whole and written into the folder under the last part of its NAME header.
 */
package peers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * Part of the Bluetooth peers stand-in: an OBEX server that writes every object put to it into
 * a folder, under the object's NAME.
 */
public class ObexReceiver extends ServerRequestHandler implements Runnable {
    private SessionNotifier notifier;
    private File dir;

    public ObexReceiver(SessionNotifier notifier, File dir) {
        this.notifier = notifier;
        this.dir = dir;
    }

    public void start() {
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (true) {
            try {
                notifier.acceptAndOpen(this);
            } catch (Exception e) {
                System.out.println("PEERS OBEX " + e);
                return;
            }
        }
    }

    public int onConnect(HeaderSet request, HeaderSet reply) {
        return ResponseCodes.OBEX_HTTP_OK;
    }

    public int onPut(Operation op) {
        try {
            String name = new File((String) op.getReceivedHeaders().getHeader(HeaderSet.NAME)).getName();
            InputStream is = op.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            for (int n; (n = is.read(buff)) > 0;) data.write(buff, 0, n);
            is.close();
            FileOutputStream os = new FileOutputStream(new File(dir, name));
            data.writeTo(os);
            os.close();
            System.out.println("PEERS received " + name + ", " + data.size() + " bytes");
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (Exception e) {
            System.out.println("PEERS put " + e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
