package elvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gps.Gps;
import gps.GpsMath;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * How Gps reads each NMEA sentence, streamed by the peers stand-in over Bluetooth: S and W,
 * empty fields, GSV pages, the satellites GSA marks as used, and a broken sentence.
 */
public class NmeaRulesTest
{
    private static final String[] SENTENCES = {
        "$GPGGA,101010,3351.500,S,15112.300,W,1,05,1.0,-12.5,M,,M,,*00",
        "$GPRMC,101010,A,3351.500,S,15112.300,W,5.5,270.5,171226,,*00",
        "$GPGGA,101011,,,,,0,00,,,M,,M,,*00",
        "$GPRMC,101011,V,,,,,,,171226,,*00",
        "$GPGSV,3,1,11,01,10,010,11,02,20,020,22,03,30,030,33,04,40,040,44*00",
        "$GPGSV,3,2,11,05,50,050,,06,60,060,26,07,70,070,27,08,80,080,28*00",
        "$GPGSV,3,3,11,09,15,090,29,10,25,100,30,11,35,110,31*00",
        "$GPGSA,A,3,02,04,,,,,,,,,,11,1.8,0.9,1.5*00",
        "$GPGGA,101012,4807.038*00",
    };

    @Test
    public void eachSentenceSetsItsFields() throws Exception
    {
        File dir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "nmea").toFile();
        File nmea = new File(dir, "rules.nmea");
        FileOutputStream os = new FileOutputStream(nmea);
        for (int i = 0; i < SENTENCES.length; i++) os.write((SENTENCES[i] + "\n").getBytes("US-ASCII"));
        os.close();
        Process peers = Phone.startPeers(nmea, dir);
        try {
            Phone.start();
            Gps.setUrl("0B1000000000");
            Gps.setAutoConnect(true);
            // the GSA is read when the broken GGA starts, which breaks off the link once the next
            // round starts; Gps connects again 5 s later and reads that round and its empty GGA
            for (int i = 0; i < 2000 && Gps.getSatUsed(10) == 0; i++) Thread.sleep(10);
            for (int i = 0; i < 300 && Gps.isConnected(); i++) Thread.sleep(10);
            for (int i = 0; i < 800 && !Gps.isConnected(); i++) Thread.sleep(10);
            assertTrue(Gps.isConnected());
            for (int i = 0; i < 200 && !Gps.time.equals("101010"); i++) Thread.sleep(10);
            for (int i = 0; i < 200 && !Gps.time.equals("101011"); i++) Thread.sleep(10);
        } finally {
            peers.destroy();
        }
        // the empty GGA keeps the position of the one before, but not its satellites
        assertEquals(-GpsMath.degToInt(33 + 51.5 / 60), Gps.getLat(), 1);
        assertEquals(-GpsMath.degToInt(151 + 12.3 / 60), Gps.getLon(), 1);
        assertEquals(-12500, Gps.getAlt());
        assertEquals(0, Gps.getSat());
        assertEquals("101011", Gps.time);
        // the empty RMC keeps the speed and course
        assertEquals((int) (5.5 * 1852), Gps.getSpd());
        assertEquals(270 * GpsMath.DEG + GpsMath.DEG / 2, Gps.getCrs());
        assertEquals(11, Gps.getSatView());
        int[] prn = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0};
        int[] used = {0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0};
        for (int i = 0; i < 12; i++) {
            assertEquals("prn " + i, prn[i], Gps.getSatPrn(i));
            assertEquals("used " + i, used[i], Gps.getSatUsed(i));
        }
        assertEquals(0, Gps.getSatSnr(4));
        assertEquals(31, Gps.getSatSnr(10));
        assertEquals(110, Gps.getSatAzim(10));
        assertEquals(35, Gps.getSatElev(10));
    }
}
