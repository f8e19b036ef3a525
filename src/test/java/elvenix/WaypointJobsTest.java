/*
 * Drives one phone, started once for the whole class, through the waypoint menus in the order
 * fixed by the a_ to h_ name prefixes, so each test works on the waypoints that earlier tests
 * saved, edited or deleted. The helpers save, list and pick each start from the left soft key and
 * the Waypoint.. menu. After each test, closeMenus clears any open menus so that the next test
 * starts from the same place. The last test checks WpSearch and WpSelect directly on a separate
 * Waypoint store.
 */
package elvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gps.Waypoint;
import gps.WpSearch;
import gps.WpSelect;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save, List, Search, Edit, Navigate to, Go to and Waypoints on the map, one after the other on
 * one phone, as a user goes through them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaypointJobsTest
{
    /**
     * The phone starts only once, so running a single test alone would miss the waypoints that the
     * earlier tests leave behind.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @After
    public void closeMenus() throws Exception
    {
        // Runs even after a failed assertion, so a menu left open cannot break the next test.
        Phone.closeMenus();
    }

    /** Menu > Waypoint.. > Save.. with the name typed and lon and lat as coordinate keys. */
    private static void save(String name, int[] lon, int[] lat) throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Waypoint..");
        Phone.choose("Save..");
        Phone.edit("#344", name, new int[0]);
        Phone.edit("#346", "", lon);
        Phone.edit("#347", "", lat);
        Phone.choose("Save!");
    }

    private static String list() throws Exception
    {
        // Closing menus first lets list be called from any screen, as pick does after Save! or
        // Delete!.
        Phone.closeMenus();
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Waypoint..");
        Phone.choose("Select..");
        return Phone.waitFor("waypoints\n");
    }

    private static void pick(String name) throws Exception
    {
        list();
        Phone.choose(name);
    }

    @Test
    public void a_saveStoresTheWaypoint() throws Exception
    {
        save("Gamma", new int[] {'0'}, new int[] {'1', '1' + Phone.AGAIN, '0', Phone.POUND, '0', '3'});
        save("Alpha", new int[] {'0', Phone.POUND, '0', '1'}, new int[] {'0'});
        save("Beta", new int[] {'0', Phone.POUND, '0', '2'}, new int[] {'0'});
        // The phone's menu stack is empty, so Save! left no menu open.
        assertTrue(((java.util.Stack) Phone.get(null, "menu")).empty());
        WpSelect wp = new WpSelect((Waypoint) Phone.get(null, "waypoint"));
        // The first waypoint saved, Gamma, is expected to open as id 2.
        assertTrue(wp.open(2, false));
        assertEquals("Gamma", wp.idnt);
        assertEquals(-108000, wp.lat);
    }

    @Test
    public void b_listShowsNearestFirstWithDistances() throws Exception
    {
        String s = list();
        assertTrue(s, s.indexOf("found 3 waypoints") >= 0);
        // Go to shows Alpha at 36 arc seconds, or 0.01°, east. At the equator 0.01° is about 1.113
        // km, so Beta at 2.226 km and Gamma at 3.339 km lie 0.02° and 0.03° away, which is the
        // order the list must keep.
        int alpha = s.indexOf("Alpha (1.113 km)");
        int beta = s.indexOf("Beta (2.226 km)");
        int gamma = s.indexOf("Gamma (3.339 km)");
        assertTrue(s, alpha >= 0 && alpha < beta && beta < gamma);
    }

    @Test
    public void c_searchFindsPartOfTheNameInLowerCase() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Waypoint..");
        // Only Beta holds "et", so one result shows that a part of a name matches.
        Phone.edit("#303", "et", new int[0]);
        String s = Phone.waitFor("waypoints\n");
        assertTrue(s, s.indexOf("found 1 waypoints") >= 0 && s.indexOf("Beta (") >= 0);
    }

    @Test
    public void d_editKeepsChangesAndResetsABadNumber() throws Exception
    {
        pick("Beta");
        Phone.edit("#330", "Second", new int[0]);
        Phone.choose("Symbol:");
        Phone.choose("Flag");
        Phone.edit("#326", "", new int[] {'1', Phone.POUND, '2', Phone.POUND, '3'});
        assertTrue(Phone.screen(), Phone.screen().indexOf("00°01'12.00\"E") >= 0);
        Phone.choose("Save!");
        // After the edit, Beta is still picked by the same label, and the stored changes show in
        // its item list.
        pick("Beta");
        String s = Phone.items();
        assertTrue(s, s.indexOf("Second") >= 0 && s.indexOf("Symbol: Flag") >= 0);
        pick("Gamma");
        // Gamma's deletion leaves two waypoints; g_ counts on this.
        Phone.choose("Delete!");
        s = list();
        assertTrue(s, s.indexOf("found 2 waypoints") >= 0 && s.indexOf("Gamma") < 0);
    }

    @Test
    public void e_navigateToDrawsArrowDistanceAndName() throws Exception
    {
        pick("Alpha");
        Phone.choose("Navigate to");
        String s = Phone.screen();
        // The arrow is drawn, and the distance and the name follow on consecutive lines.
        assertTrue(s, s.indexOf("#arrow") >= 0 && s.indexOf("1.113 km\nAlpha\n") >= 0);
    }

    @Test
    public void f_goToCentresTheMapOnTheWaypoint() throws Exception
    {
        pick("Alpha");
        Phone.choose("Go to");
        assertTrue(Phone.screen(), Phone.screen().indexOf("00°00'00.00\"N  00°00'36.00\"E") >= 0);
    }

    @Test
    public void g_waypointsAreDrawnOnTheMap() throws Exception
    {
        save("Delta", new int[] {'0', Phone.POUND, '0', '0', '5'}, new int[] {'0'});
        for (int i = 0; i < 25; i++) Phone.key('1' + Phone.AGAIN);
        // With limit -1, split keeps empty trailing parts, so three "#image" marks give exactly 4
        // pieces.
        String s = Phone.waitFor("\nDelta\n");
        // Alpha, Beta and Delta; Gamma was deleted
        assertTrue(s, s.indexOf("#image\nAlpha\n") >= 0 && s.split("#image", -1).length == 4);
    }

    @Test
    public void h_searchMatchesEachFieldIgnoringCaseAndSkipsDeletedIds() throws Exception
    {
        Waypoint store = new Waypoint("rules");
        int a = store.add(0, 0, 0, 0, 2, 0, "Mill", "Old MILL", "by the river", "Trencin", "SK");
        int b = store.add(0, 0, 0, 0, 3, 0, "Bridge", "river", "", "Trencin", "SK");
        int c = store.add(0, 0, 0, 0, 2, 0, "Gone", "mill", "", "", "");
        // c's name "mill" would match below, so its absence shows that a deleted id is skipped.
        store.delete(c);
        assertEquals("[" + a + "]", search(store, "mill", "", "", "", "", "", -1));
        // Lower-case "trencin" and "sk" match "Trencin" and "SK", so the city and country fields
        // ignore case.
        assertEquals("[" + a + ", " + b + "]", search(store, "", "", "", "trenčin".replace('č', 'c'), "sk", "", -1));
        // The any field matches a's description and b's name, each ignoring case.
        assertEquals("[" + a + ", " + b + "]", search(store, "", "", "", "", "", "RIVER", -1));
        // Symbol 3 keeps only b, while -1 leaves the symbol unrestricted.
        assertEquals("[" + b + "]", search(store, "", "", "", "", "", "", 3));
        // "old" matches only a, whose symbol is 2, so the empty result shows that the fields must
        // all match.
        assertEquals("[]", search(store, "", "old", "", "", "", "", 3));
        WpSelect wp = new WpSelect(store);
        assertTrue(wp.open(a, false));
        // Opening a deleted id fails and leaves idnt empty and prx at 0.
        assertTrue(!wp.open(c, true));
        assertEquals("", wp.idnt);
        assertEquals(0, wp.prx);
    }

    private static String search(Waypoint store, String idnt, String name, String desc, String city,
                                 String ctry, String any, int sym) throws Exception
    {
        WpSearch search = new WpSearch(store, 10);
        search.search(idnt, name, desc, city, ctry, any, sym);
        while (search.getSearchStatus()) Thread.sleep(10);
        StringBuffer s = new StringBuffer("[");
        for (int i = 0; i < search.getNumResults(); i++) s.append(i > 0 ? ", " : "").append(search.getResult(i));
        return s.append("]").toString();
    }
}
