/*
 * Tests the arithmetic and text rules under the app directly: GpsMath angles and distances,
 * MyCanvas parsing and formatting reached by Phone.call, and Menu editing and scrolling driven by
 * keyPressed with no timing from Phone.key. A single phone is started first, so the private
 * MyCanvas methods have a canvas to run on.
 */
package elvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gps.GpsMath;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.Menu;

/**
 * The rules the app rests on: angles and distances (Real through GpsMath), coordinate text,
 * and multi-tap editing and scrolling in menus.
 */
public class RulesTest
{
    private static final int DEG = GpsMath.DEG;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    private static int deg(double d)
    {
        // Degrees in GpsMath units, rounded: 1.5 degrees gives 5400000, as the parsing test shows.
        return (int) Math.round(d * DEG);
    }

    @Test
    public void asinAndAcosGiveAnglesInThousandthsOfASecond()
    {
        assertEquals(90 * DEG, GpsMath.asin(1.0));
        // Input just above 1 still gives 90 degrees and does not fail, and DBL_MUL gives the same.
        assertEquals(90 * DEG, GpsMath.asin(1.0000000001));
        assertEquals(-30 * DEG, GpsMath.asin(-0.5));
        assertEquals(deg(Math.toDegrees(Math.asin(0.9))), GpsMath.asin(0.9), 1);
        assertEquals(90 * DEG, GpsMath.asin(GpsMath.DBL_MUL));
        assertEquals(60 * DEG, GpsMath.acos(0.5));
        assertEquals(180 * DEG, GpsMath.acos(-1.0));
        assertEquals(deg(Math.toDegrees(Math.acos(-0.3))), GpsMath.acos(-0.3), 1);
    }

    @Test
    public void zenithAzimuthAndDistance()
    {
        int z = GpsMath.zenith(0, 0, 0, DEG);
        assertEquals(DEG, z, 1);
        // One degree along the equator is a zenith of one DEG, which distance turns into 111319 m.
        assertEquals(111319, GpsMath.distance(z));
        assertEquals(DEG, GpsMath.fastZenith(0, 0, 0, DEG));
        int z45 = GpsMath.zenith(45 * DEG, 0, 46 * DEG, 2 * DEG);
        // At 45 degrees latitude the fast form must stay within 1 percent of zenith.
        assertEquals(z45, GpsMath.fastZenith(45 * DEG, 0, 46 * DEG, 2 * DEG), z45 / 100);
        assertEquals(90 * DEG, GpsMath.azimuth(0, 0, 0, DEG, z), 2);
        assertEquals(270 * DEG, GpsMath.azimuth(0, 0, 0, -DEG, z), 2);
        assertEquals(0, GpsMath.azimuth(0, 0, DEG, 0, z));
        assertEquals(180 * DEG, GpsMath.azimuth(0, 0, -DEG, 0, z));
        // From the north pole every direction is south, yet azimuth gives 0.
        assertEquals(0, GpsMath.azimuth(90 * DEG, 0, 0, DEG, z));
    }

    @Test
    public void panStepsMoveLatitudeAndLongitude()
    {
        // the map keys turn 0 north, 90 left (west), 180 south, 270 right (east)
        assertEquals(DEG, GpsMath.lat(0, DEG, 0), 1);
        assertEquals(-DEG, GpsMath.lat(0, DEG, 180 * DEG), 1);
        assertEquals(-DEG, GpsMath.lon(0, DEG, 90 * DEG, 0), 1);
        assertEquals(DEG, GpsMath.lon(0, DEG, 270 * DEG, 0), 1);
        // Panning east 2 degrees from 179 East wraps round to 179 West.
        assertEquals(-179 * DEG, GpsMath.lon(179 * DEG, 2 * DEG, 270 * DEG, 0), 1);
    }

    @Test
    public void coordinateTextIsParsedInEachForm() throws Exception
    {
        // 48°07'02.50" gives 48 DEG + 7 x 60000 + 2500, so a minute is 60000 units and a second
        // 1000.
        assertEquals(48 * DEG + 7 * 60000 + 2500, Phone.call("strToLat", "48°07'02.50\"N"));
        assertEquals(-(12 * DEG + 30 * 60000), Phone.call("strToLat", "12°30S"));
        assertEquals(-(12 * DEG + 30 * 60000), Phone.call("strToLat", "-12.5"));
        // The hemisphere letter may come before or after the number, degree minutes may drop the
        // seconds, and a sign with decimal degrees works as well.
        assertEquals(12 * DEG + 30 * 60000 + 15000, Phone.call("strToLat", "N12°30'15"));
        assertEquals(-DEG / 2, Phone.call("strToLon", "W0.5"));
        assertEquals(DEG / 2, Phone.call("strToLon", "0°30E"));
        try {
            Phone.call("strToLon", "1.2.3");
            throw new AssertionError("1.2.3 parsed");
        } catch (NumberFormatException e) {
            // the menu resets the field
        }
    }

    @Test
    public void coordinatesAndDistancesAreFormatted() throws Exception
    {
        // 44444444 is 12 x 3600000 + 1244444, and 1244444 is 20 minutes (1200000) plus 44444,
        // shown as 44.44 seconds.
        assertEquals("12°20'44.44\"S", Phone.call("latToStr", new Integer(-44444444)));
        assertEquals("00°00'36.00\"E", Phone.call("lonToStr", new Integer(36000)));
        assertEquals("01°00'00.00\"W", Phone.call("lonToStr", new Integer(-DEG)));
        java.lang.reflect.Field dm = MyCanvas.class.getDeclaredField("setupDM");
        dm.setAccessible(true);
        // setupDM is static, so switching it changes the form for every later call: 1244444 /
        // 60000 gives 20.7407 minutes.
        dm.set(null, Boolean.TRUE);
        assertEquals("12°20.7407'S", Phone.call("latToStr", new Integer(-44444444)));
        assertEquals("00°00.6000'E", Phone.call("lonToStr", new Integer(36000)));
        // Reset so that later tests and the screen format in degrees, minutes and seconds again.
        dm.set(null, Boolean.FALSE);
        assertEquals("999 m", Phone.call("distToStr", new Integer(999)));
        assertEquals("1.113 km", Phone.call("distToStr", new Integer(1113)));
        assertEquals("12.34 km", Phone.call("distToStr", new Integer(12345)));
        // Below 1000 the distance is shown in metres; 1113 shows three decimals, 12345 two
        // (12.34), and 1234567 none.
        assertEquals("1234 km", Phone.call("distToStr", new Integer(1234567)));
        // 22 characters become 20: the first 5, "..", and the last 13.
        assertEquals("e/abc..hijklmnopqrst", Phone.canvas.shortText("e/abcdefghijklmnopqrst"));
    }

    private static Menu editMenu(int group, int maxLen)
    {
        // One edit item, id 7, with empty text and at most maxLen characters; the SELECT press
        // opens it for typing.
        Menu m = new Menu(1, 200, 200, 5, "edit");
        m.addMItem(7, 1, Menu.ITEM_EDIT, group, false, "", 0, maxLen);
        m.keyPressed(Phone.SELECT);
        return m;
    }

    @Test
    public void multiTapCyclesCommitsAndSwitchesCase() throws Exception
    {
        Menu m = editMenu(Menu.EDIT_TEXT, 5);
        m.keyPressed('2');
        m.keyPressed('2');
        m.keyPressed(Phone.STAR);
        m.keyPressed('3');
        Thread.sleep(450);
        m.keyPressed('3');
        Thread.sleep(450);
        m.keyPressed('K');
        // SELECT leaves the edit and returns the item's id.
        assertEquals(7, m.keyPressed(Phone.SELECT));
        // The two '2' taps and STAR give "B", each '3', split by the timeout, gives "d", and the
        // letter K goes in as typed.
        assertEquals("BddK", m.getMItemText(7));
        // a key goes in at the cursor, delete takes the character before it, and no more than
        // five fit
        m.keyPressed(Phone.SELECT);
        m.keyPressed(Phone.LEFT);
        m.keyPressed(Phone.LEFT);
        m.keyPressed(Phone.POUND);
        m.keyPressed(Phone.POUND);
        m.keyPressed(Phone.RIGHT);
        m.keyPressed(-8);
        m.keyPressed('x');
        m.keyPressed('y');
        m.keyPressed(Phone.SELECT);
        assertEquals("BdxdK", m.getMItemText(7));
        // leaving with -11 keeps the old text
        m.keyPressed(Phone.SELECT);
        m.keyPressed(-8);
        m.keyPressed(-11);
        assertEquals("BdxdK", m.getMItemText(7));
        // a letter goes in after a pending character, and down commits one before delete
        m = editMenu(Menu.EDIT_TEXT, 5);
        m.keyPressed('2');
        m.keyPressed('k');
        m.keyPressed('3');
        m.keyPressed(Phone.DOWN);
        m.keyPressed(-8);
        m.keyPressed(Phone.SELECT);
        // The '2' gives "A" and the letter "k" follows it; the '3' that DOWN commits is the
        // character -8 removes.
        assertEquals("Ak", m.getMItemText(7));
    }

    @Test
    public void itemsEditedAndDeletedByIdKeepTheMenuWhole() throws Exception
    {
        Menu m = new Menu(1, 200, 200, 5, "items");
        m.addMItem(7, 1, Menu.ITEM_EDIT, Menu.EDIT_NUM, false, "12", 0, 5);
        m.addMItem(8, 2, Menu.ITEM_SELECT, 0, true, "keep", 0, 0);
        m.addMItem(9, 3, Menu.ITEM_SELECT, 0, true, "last", 0, 0);
        // setEdit opens the item as the select key does: its text, its number keys
        m.setEdit(7);
        m.paint(new Phone.Screen());
        m.keyPressed('3');
        assertEquals(7, m.keyPressed(Phone.SELECT));
        // The '3' is added after the existing "12".
        assertEquals("123", m.getMItemText(7));
        // the selected last item deleted, the selection moves back onto the one before it
        m.keyPressed(Phone.DOWN);
        // Two DOWNs move the selection onto the third item, id 9.
        m.keyPressed(Phone.DOWN);
        m.delMItem(9);
        assertEquals(8, m.keyPressed(Phone.SELECT));
    }

    @Test
    public void eachGroupHasItsOwnKeys() throws Exception
    {
        int[][] keys = {{'1', '1', '1'}, {'9', '9', Phone.POUND, Phone.POUND}, {'2', '2', '7'}};
        int[] groups = {Menu.EDIT_NUM, Menu.EDIT_COORD, Menu.EDIT_HEXA};
        // Numbers keep each '1' as a digit, coordinates turn '9' taps and '#' taps into "W°", and
        // hexa turns two '2' taps into "B", with '7' kept as a digit.
        String[] texts = {"11", "W°", "B7"};
        for (int g = 0; g < groups.length; g++) {
            Menu m = editMenu(groups[g], 2);
            for (int i = 0; i < keys[g].length; i++) m.keyPressed(keys[g][i]);
            Thread.sleep(450);
            m.keyPressed(Phone.SELECT);
            assertEquals(texts[g], m.getMItemText(7));
        }
    }

    @Test
    public void menusScrollToTheSelectionAndWrapAround() throws Exception
    {
        Menu m = new Menu(1, 200, 120, 30, "list");
        // Item id 100+i carries text item(29-i); the assertions show the list ordered by the
        // second argument, so item0 (id 129) comes first.
        for (int i = 0; i < 30; i++) m.addMItem(100 + i, 30 - i, Menu.ITEM_SELECT, 0, true, "item" + (29 - i), 0, 0);
        for (int i = 0; i < 12; i++) m.keyPressed(Phone.DOWN);
        Phone.Screen g = new Phone.Screen();
        m.paint(g);
        String s = g.texts.toString();
        // After twelve DOWNs item12 is selected; the window has scrolled past item0 and does not
        // yet reach item20.
        assertTrue(s, s.indexOf("item12\n") >= 0 && s.indexOf("item0\n") < 0 && s.indexOf("item20\n") < 0);
        // Twelve steps from position 1 reach position 13, which is i = 17, id 117.
        assertEquals(117, m.keyPressed(Phone.SELECT));
        m.keyRepeated(Phone.UP);
        for (int i = 0; i < 12; i++) m.keyPressed(Phone.UP);
        // The repeated UP moves one step too, so 13 steps up from position 13 wrap past the top to
        // the last item, id 100.
        assertEquals(100, m.keyPressed(Phone.SELECT));
        m.keyPressed(Phone.DOWN);
        // DOWN from the last item wraps to the first, id 129.
        assertEquals(129, m.keyPressed(Phone.SELECT));
        // SOFT_RIGHT returns -2 and not an item id.
        assertEquals(-2, m.keyPressed(Phone.SOFT_RIGHT));
    }
}
