/*
 * Drives the phone in a temporary home whose e/maps folder is a file root, so the tests form one
 * sequence: NAME_ASCENDING runs a_ to e_ in order, and c_ imports the GPX file that b_ exported.
 * The a_ to c_ tests work through menus by Phone keys. The d_ and e_ tests call WpExport, WpImport
 * and WpSelect directly, writing files into the same folder and reading waypoints back from new
 * stores.
 */
package elvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gps.Waypoint;
import gps.WpExport;
import gps.WpImport;
import gps.WpSelect;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Working directory, Export to a file and Import from a file on the phone's file roots, and what
 * each format reads back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileJobsTest
{
    /**
     * The e/maps folder under the phone home; each file the tests write or expect is here.
     */
    private static File maps;

    @BeforeClass
    public static void start() throws Exception
    {
        // A new temporary folder under target, so no record stores or files from earlier runs are
        // present.
        File home = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "phone").toFile();
        maps = new File(home, ".microemulator/filesystem/e/maps");
        // Made before the phone starts, so the e/ root already lists maps/.
        maps.mkdirs();
        Phone.start(home);
    }

    @After
    public void closeMenus() throws Exception
    {
        // Leaves no menu open, so each test can open the main menu with SOFT_LEFT.
        Phone.closeMenus();
    }

    @Test
    public void a_workingDirectoryIsChosenFromTheRoots() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Setup..");
        Phone.choose("#600");
        assertTrue(Phone.items(), Phone.items().indexOf("e/\n") >= 0);
        Phone.choose("e/");
        Phone.choose("maps/");
        // Going up with ".." and down again checks both directions before the folder is selected.
        Phone.choose("..");
        Phone.choose("maps/");
        Phone.choose("Select this dir");
        // Once selected, the setup menu shows the directory as its own item.
        assertTrue(Phone.items(), Phone.items().indexOf("\ne/maps/\n") >= 0);
    }

    @Test
    public void b_exportWritesEachFormatIntoTheWorkingDirectory() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Waypoint..");
        Phone.choose("Save..");
        // After '1' and '1'+AGAIN, the space is below POUND, so Phone.key waits 450 ms first and
        // the tapped character is committed before the space goes in.
        Phone.edit("#344", "Mill", new int[] {'1', '1' + Phone.AGAIN, ' ', 'o', 'l', 'd'});
        Phone.choose("Save!");
        String[] formats = {"CSV", "WPT", "GPX"};
        for (int f = 0; f < formats.length; f++) {
            Phone.key(Phone.SOFT_LEFT);
            Phone.choose("Waypoint..");
            Phone.choose("Export..");
            Phone.choose("File format");
            Phone.choose(formats[f]);
            Phone.choose("Save!");
            File file = new File(maps, "waypoints." + WpExport.extension[f]);
            // Waits up to 5 s for the export to create the file, then 200 ms more so the write can
            // finish before it is read.
            for (int i = 0; i < 50 && !file.exists(); i++) Thread.sleep(100);
            Thread.sleep(200);
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            // Either character the second '1' tap can give is accepted.
            assertTrue(text, text.indexOf("Mill, old") >= 0 || text.indexOf("Mill\u00d1 old") >= 0);
        }
    }

    @Test
    public void c_importAddsTheFileWaypoints() throws Exception
    {
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Import..");
        Phone.choose("waypoints.gpx");
        Phone.closeMenus();
        Phone.key(Phone.SOFT_LEFT);
        Phone.choose("Waypoint..");
        Phone.choose("Select..");
        String s = Phone.waitFor("waypoints\n");
        assertTrue(s, s.indexOf("found 2 waypoints") >= 0);
        // Two copies of the same waypoint: the one saved in b_ and the one c_ imported from its
        // GPX file.
        assertTrue(s, s.indexOf("Mill, old (0 m)\nMill, old (0 m)") >= 0);
    }

    /** Exports src in one format, imports the file into a new store and opens its first waypoint. */
    private static WpSelect roundTrip(Waypoint src, int format, String store) throws Exception
    {
        // Each format writes its own rt file, so one round trip never reads another's output.
        String name = "rt" + format + "." + WpExport.extension[format];
        FileOutputStream os = new FileOutputStream(new File(maps, name));
        os.write(WpExport.getText(src, format, 100).getBytes("UTF-8"));
        os.close();
        // The store name ends in the format index, so each import goes into an empty store.
        Waypoint dst = new Waypoint(store + format);
        new WpImport(dst, 0, "e/maps/" + name);
        WpSelect wp = new WpSelect(dst);
        // Record 2 holds the first waypoint read, as e_ also shows.
        assertTrue(wp.open(2, false));
        return wp;
    }

    @Test
    public void d_eachFormatReadsBackWhatItWrote() throws Exception
    {
        Waypoint src = new Waypoint("src");
        long time = 1200000000000L;
        // The texts carry commas, quotes, an ampersand and angle brackets, which the CSV and GPX
        // writers have to escape and the readers undo.
        src.add(-44444444, -1800000, 545400, 20000, 2, time, "Mill, \"old\"", "a & b <c>", "x,y", "Nitra, SK", "1,2");
        for (int f = 0; f < 3; f++) {
            WpSelect wp = roundTrip(src, f, "dst");
            String at = WpExport.extension[f];
            assertEquals(at, "Mill, \"old\"", wp.idnt);
            assertEquals(at, "a & b <c>", wp.name);
            assertEquals(at, -44444444, wp.lat);
            assertEquals(at, -1800000, wp.lon);
            assertEquals(at, 2, wp.sym);
            assertEquals(at, time, wp.getTime());
            // CSV and GPX give back 545400, but WPT gives back 545287.
            assertEquals(at, f == 0 ? 545400 : f == 1 ? 545287 : 545400, wp.alt);
            // GPX reads back no proximity, so it gives 0.
            assertEquals(at, f == 2 ? 0 : 20000, wp.prx);
            // Only CSV carries the city back; WPT and GPX give an empty one.
            assertEquals(at, f == 0 ? "Nitra, SK" : "", wp.city);
        }
        Waypoint noAlt = new Waypoint("high");
        noAlt.add(0, 0, WpExport.NO_ALT, "high");
        // NO_ALT has to survive every format unchanged, not turn into a number.
        for (int f = 0; f < 3; f++) assertEquals(WpExport.NO_ALT, roundTrip(noAlt, f, "noalt").alt);
    }

    @Test
    public void e_aBrokenLineIsSkipped() throws Exception
    {
        FileOutputStream os = new FileOutputStream(new File(maps, "broken.csv"));
        // A header, a good row, a row with a word for its longitude, a row cut off after one
        // field, and a second good row.
        os.write(("lat,lon,alt,prx,sym,time,ident,name,desc,city,country\n"
                + "1.5,2.5,0,0,-1,0,\"one\",\"\",\"\",\"\",\"\"\n"
                + "1.5,east,0,0,-1,0,\"bad\",\"\",\"\",\"\",\"\"\n"
                + "1.5\n"
                + "-1.5,-2.5,0,0,-1,0,\"two\",\"\",\"\",\"\",\"\"\n").getBytes("UTF-8"));
        os.close();
        Waypoint dst = new Waypoint("broken");
        new WpImport(dst, 1, "e/maps/broken.csv");
        WpSelect wp = new WpSelect(dst);
        // The bad rows are dropped, so the good rows are records 2 and 3: 1.5 degrees gives
        // 5400000 and -2.5 gives -9000000, and record 4 is absent.
        assertTrue(wp.open(2, false) && wp.idnt.equals("one") && wp.lat == 5400000);
        assertTrue(wp.open(3, false) && wp.idnt.equals("two") && wp.lon == -9000000);
        assertTrue(!wp.open(4, false));
    }
}
