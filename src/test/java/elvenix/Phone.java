package elvenix;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts MainCl in MicroEmulator's headless phone, as the program is started, and drives its
 * canvas by keys. screen() paints the canvas and returns the texts it drew.
 */
public class Phone
{
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2,
            LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35;
    /** Added to a key: press it again at once, to the next character of its multi-tap row. */
    public static final int AGAIN = 1000;

    public static MyCanvas canvas;

    /** The phone's home folder: record stores in .microemulator/, file roots in
     * .microemulator/filesystem/. */
    public static File home;

    /** Starts the MIDlet with its home in the given folder and waits for the map screen. */
    public static MyCanvas start(File folder) throws Exception
    {
        home = folder;
        System.setProperty("user.home", home.getPath());
        new Thread() {
            public void run()
            {
                org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "elvenix.MainCl"});
            }
        }.start();
        for (int i = 0; i < 200 && !(MainCl.display != null && MainCl.display.getCurrent() instanceof MyCanvas); i++) {
            Thread.sleep(50);
        }
        canvas = (MyCanvas) MainCl.display.getCurrent();
        waitFor("km/h");
        return canvas;
    }

    /** Starts the Bluetooth peers stand-in in its own JVM, streaming nmea and writing what it
     * receives into out, and points this JVM's Bluetooth stack and IrDA port at it. */
    public static Process startPeers(File nmea, File out) throws Exception
    {
        String registry = "" + freePort();
        String tcpobex = "" + freePort();
        Process p = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistry=true",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + registry,
                "-cp", System.getProperty("java.class.path"), "peers.BtPeers", nmea.getPath(), out.getPath(), tcpobex})
                .redirectErrorStream(true).start();
        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        for (String s = ""; s != null && !s.startsWith("PEERS ready"); s = r.readLine()) {
            System.out.println(s);
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", registry);
        System.setProperty("irdaobex.peer", "localhost:" + tcpobex);
        return p;
    }

    private static int freePort() throws Exception
    {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Starts the MIDlet in a new home folder. */
    public static MyCanvas start() throws Exception
    {
        return start(Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "phone").toFile());
    }

    /** Presses each key in turn; a key pressed again right after itself waits for the
     * multi-tap timeout first, so it starts a new character, unless AGAIN is added to it; so
     * does a letter after a multi-tap key. */
    public static void key(int[] keys) throws Exception
    {
        for (int i = 0; i < keys.length; i++) {
            int last = i > 0 ? keys[i - 1] % AGAIN : 0;
            if (last >= POUND && last <= '9' && (keys[i] == last || (keys[i] < POUND || keys[i] > '9') && keys[i] < AGAIN)) {
                Thread.sleep(450);
            }
            final int k = keys[i] % AGAIN;
            serially(new Runnable() {
                public void run()
                {
                    canvas.keyPressed(k);
                }
            });
        }
    }

    /** Runs r in the phone's event thread, as it runs key events and paints, and waits for it. */
    public static void serially(final Runnable r) throws Exception
    {
        final Throwable[] result = new Throwable[1];
        final boolean[] done = new boolean[1];
        MainCl.display.callSerially(new Runnable() {
            public void run()
            {
                try {
                    r.run();
                } catch (Throwable e) {
                    result[0] = e;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) done.wait();
        }
        if (result[0] instanceof Exception) throw (Exception) result[0];
        if (result[0] != null) throw (Error) result[0];
    }

    public static void closeMenus() throws Exception
    {
        // -11 leaves an edit item unsaved, or else closes the menu
        while (!((java.util.Stack) get(null, "menu")).empty()) key(-11);
    }

    public static void key(int k) throws Exception
    {
        key(new int[] {k});
    }

    /** Moves the selection of the top menu down to the item whose text starts with text, or
     * whose id is text after a '#', then selects it. */
    public static void choose(String text) throws Exception
    {
        Object menu = menu();
        for (int i = 0; i < 100; i++) {
            String[] texts = (String[]) get(menu, "itemText");
            int select = ((Integer) get(menu, "select")).intValue();
            int id = ((int[]) get(menu, "itemId"))[select];
            if (texts[select] != null && texts[select].startsWith(text) || text.equals("#" + id)) {
                key(SELECT);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no menu item " + text + " in " + screen());
    }

    /** Opens an edit item, deletes its text and types keys, then saves it. Letters of a text
     * item go in as a full keyboard types them. */
    public static void edit(String item, String letters, int[] keys) throws Exception
    {
        choose(item);
        for (int i = 0; i < 40; i++) key(-8);
        for (int i = 0; i < letters.length(); i++) key(letters.charAt(i));
        key(keys);
        Thread.sleep(450);
        key(SELECT);
    }

    /** The texts of all items of the top menu, shown or scrolled away, one a line. */
    public static String items() throws Exception
    {
        StringBuffer s = new StringBuffer();
        String[] texts = (String[]) get(menu(), "itemText");
        for (int i = 0; i < ((Integer) get(menu(), "itemsCount")).intValue(); i++) s.append(texts[i]).append('\n');
        return s.toString();
    }

    public static Object menu() throws Exception
    {
        return ((java.util.Stack) get(null, "menu")).peek();
    }

    public static Object get(Object o, String name) throws Exception
    {
        Field f = (o == null ? MyCanvas.class : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static Object call(String name, Object arg) throws Exception
    {
        Method m = MyCanvas.class.getDeclaredMethod(name, new Class[] {arg.getClass() == Integer.class ? int.class : arg.getClass()});
        m.setAccessible(true);
        try {
            return m.invoke(canvas, new Object[] {arg});
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The texts the canvas draws now, one a line. */
    public static String screen() throws Exception
    {
        final Screen g = new Screen();
        serially(new Runnable() {
            public void run()
            {
                canvas.paint(g);
            }
        });
        return g.texts.toString();
    }

    /** Waits up to 20 s for the screen to show text. */
    public static String waitFor(String text) throws Exception
    {
        String s = "";
        for (int i = 0; i < 200; i++) {
            try {
                s = screen();
                if (s.indexOf(text) >= 0) return s;
            } catch (Exception e) {
                s = e.toString();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + text + " on the screen: " + s);
    }

    /** Records the texts drawn, and the colour each was drawn in. */
    static class Screen extends Graphics
    {
        StringBuffer texts = new StringBuffer();
        int color;

        public void drawString(String s, int x, int y, int anchor) { texts.append(s).append('\n'); }
        public void setColor(int rgb) { color = rgb; }
        public int getColor() { return color; }
        public void setFont(Font font) { }
        public void fillRect(int x, int y, int w, int h) { texts.append("#rect " + Integer.toHexString(color) + "\n"); }
        public void drawRect(int x, int y, int w, int h) { }
        public void drawLine(int x1, int y1, int x2, int y2) { texts.append("#line\n"); }
        public void drawArc(int x, int y, int w, int h, int a, int b) { }
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { texts.append("#arrow\n"); }
        public void drawImage(Image img, int x, int y, int anchor) { texts.append("#image\n"); }
        public void setClip(int x, int y, int w, int h) { }
    }
}
