/*
 * Drives the phone application through its menus against a peer process that streams a recorded
 * NMEA file and keeps the files sent to it. It also reads the application's console output. The
 * methods run in name order and depend on one another: a selects the Bluetooth device and auto
 * connect that b to d use, and the send tests reuse the device found in a. Each test ends with
 * closeMenus, so the next one starts from the map.
 */
package elvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gps.Gps;
import gps.GpsMath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * GPS over Bluetooth, Find a Bluetooth GPS, Satellites, Last trace, the three sends and the SE
 * backlight hack, with the peers stand-in in its own JVM streaming stubs/gps.nmea.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothJobsTest
{
    private static Process peers;
    /**
     * Temporary directory handed to the peer process; waitForFile looks for sent files here.
     */
    private static File received;
    /**
     * Copy of everything printed with println(String), for tests that search the application's
     * output.
     */
    private static ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception
    {
        received = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "received").toFile();
        peers = Phone.startPeers(new File("stubs/gps.nmea"), received);
        final PrintStream console = System.out;
        // Only println(String) is echoed to the real console; every print still lands in out
        // through the base stream.
        System.setOut(new PrintStream(out, true) {
            public void println(String s)
            {
                console.println(s);
                super.println(s);
            }
        });
        // Started after the redirect so the application's output is captured from the beginning.
        Phone.start();
    }

    @AfterClass
    public static void stop()
    {
        peers.destroy();
    }

    @After
    public void closeMenus() throws Exception
    {
        Phone.closeMenus();
    }

    private static String waitForFile(String name) throws Exception
    {
        File file = new File(received, name);
        // Waits up to 100 × 100 ms = 10 s; if the file never appears, readAllBytes throws and the
        // test fails.
        for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(100);
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Export.. > file name > Send! */
    private static void send(String name) throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Waypoint..");
        Phone.choose("Export..");
        Phone.edit("#363", name, new int[0]);
        Phone.choose("Send!");
    }

    @Test
    public void a_findListsThePeerAndSetsItsAddress() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Setup..");
        Phone.choose("Find BT GPS..");
        String s = Phone.waitFor("devices found");
        // The device list shows each name followed by its address in parentheses.
        assertTrue(s, s.indexOf("EmuDevice0B1000000000(0B1000000000)") >= 0);
        Phone.choose("EmuDevice");
        // Choosing the device stores its address as the GPS URL, and the setup menu then shows it
        // as an item.
        assertEquals("0B1000000000", Gps.getUrl());
        assertTrue(Phone.items().indexOf("\n0B1000000000\n") >= 0);
        Phone.choose("Auto connect");
    }

    @Test
    public void b_gpsShowsTheFixAndTurnsTheMap() throws Exception
    {
        Phone.waitFor("3D (6)");
        String s = Phone.waitFor("18 km/h");
        assertTrue(s, s.indexOf("48°07'") >= 0 && s.indexOf("\"E\n") >= 0);
        assertTrue(s, s.indexOf("alt: 54") >= 0 && s.indexOf("\n1235") >= 0);
        // Gives time for several fixes, so the course and the map turn can move on.
        Thread.sleep(2500);
        // the course turns 6 degrees a fix and the map with it
        int turn = GpsMath.deg(Gps.getCrs() + ((Integer) Phone.get(null, "dir")).intValue());
        assertTrue(turn + " " + Gps.getCrs(), Gps.getCrs() > 45 * GpsMath.DEG
                && (turn <= 6 * GpsMath.DEG || turn >= GpsMath.LON_LEN - 6 * GpsMath.DEG));
    }

    @Test
    public void c_satellitesAreListedAndMapped() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Display..");
        Phone.choose("Sat PRN");
        // used ones green, PRN 19 unused red
        String s = Phone.waitFor("#rect bf00\n3\n");
        assertTrue(s, s.indexOf("#rect bf0000\n19\n") >= 0);
        Phone.choose("Sat map");
        s = Phone.screen();
        assertTrue(s, s.indexOf("\n23\n") >= 0 && s.indexOf("\n27\n") < 0);
    }

    @Test
    public void d_lastTraceIsDrawn() throws Exception
    {
        // Line count before the trace is shown; at least two more lines must appear.
        int lines = Phone.screen().split("#line", -1).length;
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Display..");
        Phone.choose("Last trace");
        Phone.closeMenus();
        String s = "";
        for (int i = 0; i < 100 && s.split("#line", -1).length < lines + 2; i++) {
            Thread.sleep(100);
            s = Phone.screen();
        }
        assertTrue(s, s.split("#line", -1).length >= lines + 2);
    }

    @Test
    public void e_sendOverBluetooth() throws Exception
    {
        send("bt");
        // Send! starts a new discovery; the device is chosen from the list it produces.
        Phone.waitFor("devices found");
        Phone.choose("EmuDevice");
        assertTrue(waitForFile("bt.csv").startsWith("lat,lon"));
    }

    @Test
    public void f_sendOverIrda() throws Exception
    {
        send("irda");
        Phone.choose("IRDA");
        // Choosing the infrared transfer leaves no menu open.
        assertTrue(((java.util.Stack) Phone.get(null, "menu")).empty());
        assertTrue(waitForFile("irda.csv").startsWith("lat,lon"));
        // the discovery started by Send! ends with no menu left: the map keeps running
        bluetooth.Bt bt = (bluetooth.Bt) Phone.get(null, "btConnect");
        // Waits up to 20 s for the discovery to end, plus 300 ms, before checking that the canvas
        // thread still runs.
        for (int i = 0; i < 200 && !bt.doneSearchingDevices(); i++) Thread.sleep(100);
        Thread.sleep(300);
        assertTrue(((Thread) Phone.get(Phone.canvas, "t")).isAlive());
    }

    @Test
    public void g_sendToTheLastDevice() throws Exception
    {
        send("last");
        // Unlike e_sendOverBluetooth, there is no wait for "devices found" before the device is
        // chosen.
        Phone.choose("EmuDevice");
        assertTrue(waitForFile("last.csv").startsWith("lat,lon"));
    }

    @Test
    public void h_seBacklightHackSetsTheLights() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Setup..");
        Phone.choose("SE backlight hack");
        Phone.closeMenus();
        Phone.waitFor("3D (6)");
        // Polls the captured output for up to 40 s for the light-off call.
        for (int i = 0; i < 400 && out.toString("UTF-8").indexOf("DeviceControl.setLights(0, 0)") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(out.toString("UTF-8").indexOf("DeviceControl.setLights(0, 0)") >= 0);
    }
}
