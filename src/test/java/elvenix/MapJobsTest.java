/*
 * Checks the map screen and its keys against the texts Phone.screen records. One phone is started
 * for the whole class and the tests share its state, so a test that needs the map at the origin
 * presses '2' first, and @After closes any menu left open. Fields such as dir and antiStbyTimer
 * are read from MyCanvas by reflection.
 */
package elvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gps.Gps;
import gps.GpsMath;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, Move the map, Display settings, Text entry and Backlight, driven by keys on the phone.
 */
public class MapJobsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @After
    public void closeMenus() throws Exception
    {
        Phone.closeMenus();
    }

    private static boolean shows(String text) throws Exception
    {
        // Paints the canvas once and searches the drawn texts.
        return Phone.screen().indexOf(text) >= 0;
    }

    @Test
    public void startShowsTheMapScreen() throws Exception
    {
        String s = Phone.screen();
        // A new phone sits at 0,0 with no link, at a 10 m scale with zero altitude and speed.
        assertTrue(s, s.indexOf("OFFLINE") >= 0 && s.indexOf("00°00'00.00\"N  00°00'00.00\"E") >= 0);
        assertTrue(s, s.indexOf("10 m") >= 0 && s.indexOf("alt: 0 m") >= 0 && s.indexOf("0 km/h") >= 0);
    }

    @Test
    public void keysMoveZoomAndTurnTheMap() throws Exception
    {
        Phone.key(Phone.UP);
        // One UP step at this scale moves north by 0.03 seconds.
        assertTrue(Phone.screen(), shows("00°00'00.03\"N  00°00'00.00\"E"));
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.screen(), shows("00°00'00.03\"N  00°00'00.03\"E"));
        Phone.key('2');
        // '2' brings the map back to the origin; waitFor polls because this can take effect later
        // than the key.
        Phone.waitFor("00°00'00.00\"N  00°00'00.00\"E");
        Phone.key(new int[] {'1', '1' + Phone.AGAIN, '1' + Phone.AGAIN});
        // Three quick presses of '1' change the scale from 10 m to 20 m, and three of '3' change
        // it back.
        assertTrue(Phone.screen(), shows("\n20 m\n"));
        Phone.key(new int[] {'3', '3' + Phone.AGAIN, '3' + Phone.AGAIN});
        assertTrue(Phone.screen(), shows("\n10 m\n"));
        Phone.key('4');
        // '4' turns the map so that dir is 5 degrees below LON_LEN, and '5' sets it back to 0.
        assertEquals(GpsMath.LON_LEN - 5 * GpsMath.DEG, ((Integer) Phone.get(null, "dir")).intValue());
        Phone.key('5');
        assertEquals(0, ((Integer) Phone.get(null, "dir")).intValue());
        Phone.key('7');
        // The first '7' makes paint start with a white fill, as the recorded "#rect ffffff" shows;
        // the second restores the map.
        assertTrue(Phone.screen().startsWith("#rect ffffff"));
        Phone.key('7');
        Phone.key(new int[] {'9', '9' + Phone.AGAIN, '9' + Phone.AGAIN});
        // Three presses of '9' show the noSAT overlay, and a fourth hides it.
        assertTrue(shows("noSAT"));
        Phone.key('9');
        assertTrue(!shows("noSAT"));
    }

    @Test
    public void displayItemsSwitchTheirOverlays() throws Exception
    {
        Phone.key('2');
        Phone.waitFor("00°00'00.00\"N");
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Display..");
        Phone.choose("Deg Min format");
        assertTrue(Phone.screen(), shows("00°00.0000'N  00°00.0000'E"));
        Phone.choose("Deg Min format");
        Phone.choose("Coordinates");
        assertTrue(!shows("\"N"));
        Phone.choose("Coordinates");
        Phone.choose("Sat PRN");
        assertTrue(shows("noSAT"));
        Phone.choose("Sat PRN");
    }

    @Test
    public void multiTapTypesTheBluetoothAddress() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Setup..");
        Phone.choose("#204");
        // 1 twice at once gives A, then 0, and 9 stays a digit
        Phone.key(new int[] {'1', '1' + Phone.AGAIN, '0', '9', Phone.STAR});
        // Lets the multi-tap timeout pass, so the pending character is committed before SELECT
        // saves.
        Thread.sleep(450);
        Phone.key(Phone.SELECT);
        // SELECT stores the address in Gps, and the menu shows the new text.
        assertEquals("A09", Gps.getUrl());
        assertTrue(shows("\nA09\n"));
    }

    @Test
    public void backlightIsFlashedEveryFiveSeconds() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Display..");
        Phone.choose("Backlight");
        Phone.closeMenus();
        int top = 0;
        boolean flashed = false;
        // Samples the timer every 100 ms for up to 15 s. It counts as flashed once a sample falls
        // below the highest value seen, and it must have passed 40 before that.
        for (int i = 0; i < 150 && !flashed; i++) {
            Thread.sleep(100);
            int timer = ((Integer) Phone.get(null, "antiStbyTimer")).intValue();
            flashed = timer < top;
            top = Math.max(top, timer);
        }
        assertTrue("timer reached " + top, flashed && top > 40);
    }
}
