/*
 * Drives the main screen of a GPS map application on a MIDP canvas. paint draws the map from
 * MapView, then the coordinates, a scale bar, a compass, speed, altitude, fix status and optional
 * satellite and debug panels, with the Menu stack drawn on top. The constructor starts a thread
 * whose run method loads saved settings from a record store and creates the Gps, waypoint and map
 * objects. It then loops, sleeping 100 ms between passes, to follow the receiver, extend the last
 * trace, feed discovery and search results into the open menu and request repaints. keyPressed
 * hands keys to the top Menu when one is open and acts on the id it returns; otherwise it pans,
 * zooms and rotates the map. All state lives in static fields shared by these paths, and the Exit
 * action writes the settings back in the same order run reads them.
 */
package elvenix;

import bluetooth.Bt;

import com.nokia.mid.ui.DeviceControl;

import gps.Gps;
import gps.GpsMath;
import gps.Waypoint;
import gps.WpExport;
import gps.WpImport;
import gps.WpSearch;
import gps.WpSelect;
import gps.WpSymbol;

import graphics.Compas;
import graphics.MapView;
import graphics.SatInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import ui.Debug;
import ui.Menu;

/**
 * Implements Runnable so the constructor can start a Thread on this instance for the polling loop
 * in run; apart from that thread, every field is static.
 */
public class MyCanvas extends Canvas implements Runnable {

    //private variables

    //record store
    private static RecordStore myStore = null;
    // settings
    private static boolean setupShowDebug = false;
    /**
     * These settings, together with navigateTo, latTo, lonTo, navigateToStr and zoom, are read
     * from record 1 of the store in run and written back by the Exit case in the same order, so a
     * new persisted field must go in at the same position in both places.
     */
    private static boolean setupBackLight = false;
    private static boolean setupSchemeDay = false;
    private static boolean setupSatList = false;
    private static boolean setupSatMap = false;
    private static boolean setupCoordinates = true;
    private static boolean setupBlHack = false;
    private static boolean setupLastTrace = false;
    private static boolean setupDM = false;
    /**
     * Index into WpExport.extension that picks the export file format; cases 311, 312 and 313 set
     * it to 0, 1 and 2.
     */
    private static int setupFormat = 0;
    /**
     * URL and display name of the device from the last send that returned a URL; case 367 offers
     * it as a shortcut only when the URL is non-empty, and case 371 sends to it.
     */
    private static String setupLastBluetoothUrl="";
    private static String setupLastBluetoothName="";
    private static String setupWorkDir = "";

    // gps data
    private static boolean autoTrack = true;
    /**
     * autoTrack (above) makes run copy the receiver position into lat and lon on each pass, and
     * autoCourse makes run set dir from the course while moving. Panning and go-to clear
     * autoTrack; rotating and go-to clear autoCourse. Keys 2 and space turn tracking back on, and
     * key 5 turns the course back on.
     */
    private static boolean autoCourse = true;
    /**
     * When true, paint draws a second pointer with the distance and name toward latTo and lonTo;
     * it is set by case 321 or by the display menu toggle.
     */
    private static boolean navigateTo = false;
    // my position and navigation
    public static int WIDTH;
    /**
     * Screen size, captured once in the constructor after full-screen mode is set; the layout in
     * paint and all menu sizes derive from it.
     */
    public static int HEIGHT;
    /**
     * Length limit for shortText: longer strings are cut to their first 5 and last 13 characters
     * joined by two dots, giving exactly 20.
     */
    private static final int PTR_SZ = 20;
    private static final int MAX_DIRS = 10;
    private static MIDlet midlet;
    //temp input variables
    private static int tmpi;
    /**
     * Position, altitude and default name captured when the main menu opens. The save-waypoint
     * menu edits these values, and search results report their distances from latSave and lonSave.
     */
    private static int lonSave;
    private static int latSave;
    private static int altSave;
    // navigate to
    private static int latTo = 0;
    /**
     * Target of the navigate-to pointer, copied from the edited waypoint in case 321 and persisted
     * with the settings.
     */
    private static int lonTo = 0;
    //map size
    private static long lonW;
    private static long latH;
    /**
     * The distance spanned by the screen width, in the same units as the scale label: paint draws
     * a bar of scl metres as scl * WIDTH / zoom pixels. The key handlers keep it between 20 and
     * 20,000,000.
     */
    private static int zoom;
    /**
     * Map rotation angle. It is added to the course for the compass and passed to mapView and the
     * satellite map, and it goes through GpsMath.deg whenever rotation changes it.
     */
    private static int dir;
    /**
     * Map centre. It follows the receiver while autoTrack is set; otherwise panning or go-to moves
     * it, and it is normalised after each key.
     */
    private static int lat;
    private static int lon;
    /**
     * Vertical space taken by the bottom coordinate line. It is recomputed at the start of every
     * paint, so the rows drawn above it move up by 13 pixels when coordinates are shown.
     */
    private static int downOffset;
    /**
     * Label drawn under the navigation distance, taken from the waypoint ident in case 321.
     */
    private static String navigateToStr = "";
    // temp
    private static String nameSave = "";
    // font
    private static Font myFont;
    private static Font infoFont;
    // to count time
    private static long drawTime = 0;
    /**
     * drawTime (above) holds how long the previous paint took; the next paint shows it when the
     * debug display is on.
     */
    private static long drawTimeStart = 0;
    /**
     * True while a discovery menu is on top; run polls btConnect only then, and escape or picking
     * a device clears it. btDevices counts the devices already added as menu items.
     */
    private static boolean btConnecting = false;
    private static int btDevices;
    private static String btDeviceNames[];
    private static String btDeviceAddress[];
    private static Bt btConnect;
    /**
     * Decides what picking a discovered device does: true sets the Gps URL (discovery started from
     * Setup), false exports waypoints to it (discovery started from Send).
     */
    private static boolean searchGPS;
    //other internal classes (Waypoint, GPS, menu....)
    private static Gps gps;
    private static GpsMath gpsMath;
    private static Waypoint waypoint;
    private static WpSelect wpSelect;
    /**
     * wpSelect and wpEdit both wrap the one Waypoint store. run uses wpSelect to read each search
     * result, while wpEdit holds the waypoint opened in the edit menu that cases 321 to 339
     * change.
     */
    private static WpSelect wpEdit;
    private static WpSearch wpSearch = null;
    private static MapView mapView;
    private static WpSymbol wpSymbol;
    private static WpExport wpExport;
    private static Compas compas;
    private static SatInfo satInfo;
    private static String searchText = "Search";
    /**
     * Number of search results already added to the results menu; run adds the rest on each pass
     * and compares this count with wpSearch.getNumResults to detect completion.
     */
    private static int searchIndex;
    private static int selectedWaypoint;
    /**
     * True from the start of a search until run sees the search stopped with every result listed,
     * or until escape stops it.
     */
    private static boolean searching = false;
    /**
     * Counts run passes toward backlight flashes; every key press or repeat resets it, so flashes
     * happen only after a stretch without keys.
     */
    private static int antiStbyTimer;
    /**
     * Pass counter in run that forces a repaint every sixth pass even when nothing else changed.
     */
    private static int dispRefresh;
    private Thread t = null;
    /**
     * Stack of open Menu objects. The top one receives keys and is painted, and an empty stack
     * means keys control the map. Submenus are pushed over their parent, and several actions pop
     * and then read or update items of the menu that becomes the top.
     */
    private static Stack menu = new Stack();
    /**
     * Id returned by the top menu for the last key, or a value set by the directory cases. The
     * switch and the range checks after it dispatch on this id, and run reads it to tell whether a
     * search is showing.
     */
    private static int menuId;
    /**
     * Path built up while browsing directories: each level chosen appends its name, which ends in
     * a slash, and ".." trims the last one.
     */
    private static String selectedFile = "";
    /**
     * Last raw key code, shown only in the debug overlay.
     */
    private static int lastKey = 0;

    // constructor
    public MyCanvas(MIDlet m) {
        //class initiation
        midlet = m;
        // Set before reading the size so that WIDTH and HEIGHT describe the full-screen canvas.
        setFullScreenMode(true);
        WIDTH = getWidth();
        HEIGHT = getHeight();
        // Small monospace fonts: the plain one for the time text, the bold one for the status,
        // coordinates, scale and speed lines.
        myFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        infoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        //position and latitude
        lon = 0;
        lat = 0;
        lonW = 600 * 100;
        latH = 600 * 100;
        // Starts at the minimum zoom; run replaces it with the saved value when a settings record
        // exists.
        zoom = 20;
        //starting a gps and screen refresh thread
        t = new Thread(this);
        // The thread executes run, which creates gps and the other helper objects that paint and
        // keyPressed dereference.
        t.start();
        // Half of MAX_PRIORITY, applied after the thread has started.
        t.setPriority(Thread.MAX_PRIORITY / 2);
    }

   //paint method
    public void paint(Graphics g) {

        //calculating scale factor
        int scl = 20000000;
        int fac = 0;
        downOffset = 0;
        // Start time for drawTime, which covers the whole paint including the menu.
        drawTimeStart = System.currentTimeMillis();
        // Steps scl down a 1-2-5 series (20,000,000, 10,000,000, 5,000,000, 2,000,000, ...) by
        // halving twice and then multiplying by 2/5, with fac counting the halvings. It stops at
        // the first value not above 4/5 of zoom. For zoom 20 the limit is 16 and scl ends at 10;
        // for zoom 5000 the limit is 4000 and scl ends at 2000.
        while (scl > (zoom * 4) / 5) {
            if (fac++ == 2) {
                scl = (scl * 2) / 5;
                fac = 0;
            } else {
                scl = scl / 2;
            }
        }
        //clear screen
        if (setupSchemeDay) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(0, 0, 0);
        }
        g.fillRect(0, 0, WIDTH, HEIGHT);
        //draw the map
        if (mapView != null) {
            // MapView paints first, so all the overlays drawn after it appear on top of the map.
            mapView.paint(g, setupSchemeDay, setupLastTrace);
        }
        // write the standard information
        g.setFont(infoFont);
        // paint coordinates (my position)
        if (setupCoordinates) {
            if (setupSchemeDay) {
                g.setColor(0, 0, 127);
            } else {
                g.setColor(127, 127, 255);
            }
            // The coordinates sit on the bottom row; downOffset then lifts the scale label and the
            // speed and altitude line above them.
            g.drawString(latToStr(lat) + "  " + lonToStr(lon), 1, HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
            downOffset += 13;
        }
        //paint scale
        if (setupSchemeDay) {
            g.setColor(191, 0, 0);
        } else {
            g.setColor(191, 0, 0);
        }
        // The bar length is scl/zoom of the screen width: for zoom 5000, scl 2000 and WIDTH 240 it
        // is 96 pixels, labelled 2 km. Because scl ends above 0.32 and at most 0.8 of zoom, the
        // bar spans roughly a third to four fifths of the width.
        int sclPx = (int) (((long) scl * WIDTH) / zoom);
        String stringUnits = "m";
        String sclText;
        // Below 1000 the value is shown in metres, otherwise in whole kilometres, and every value
        // of the series from 1000 upward divides by 1000 exactly.
        if (scl < 1000) {
            sclText = "" + scl + " " + stringUnits;
        } else {
            sclText = "" + (scl / 1000) + " k" + stringUnits;
        }
        // The bar is 3 pixels tall, right-aligned, and sits 17 pixels above the label's bottom
        // edge.
        g.fillRect(WIDTH - sclPx - 1, HEIGHT - downOffset - 17, sclPx, 3);
        g.drawString(sclText, WIDTH - 1, HEIGHT - downOffset, Graphics.RIGHT | Graphics.BOTTOM);

        //draw compas
        int dirDeg = GpsMath.deg(gps.getCrs() + dir);
        if (setupSchemeDay) {
            g.setColor(0, 159, 0);
        } else {
            g.setColor(0, 191, 0);
        }
        Compas.paint(g, dirDeg, (WIDTH) / 2, (HEIGHT) / 2, 12, 2);

        //draw way to a waypoint
        if (navigateTo) {
            if (setupSchemeDay) {
                g.setColor(0, 159, 0);
            } else {
                g.setColor(0, 191, 0);
            }
            // The zenith value is computed once and shared by the azimuth and distance calls; the
            // bearing is also offset by dir, like the main needle.
            int zenith = GpsMath.zenith(lat, lon, latTo, lonTo);
            int dirToDeg = GpsMath.deg((long) GpsMath.azimuth(lat, lon, latTo, lonTo, zenith) + dir);
            // A small pointer and two text rows in the lower left, placed above downOffset.
            Compas.paint(g, dirToDeg, 13, HEIGHT - 28 - downOffset, 12, 0);
            g.drawString(distToStr(GpsMath.distance(zenith)), 26, HEIGHT - 30 - downOffset,
                    Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(navigateToStr, 26, HEIGHT - 18 - downOffset, Graphics.LEFT | Graphics.BOTTOM);
        }
        // speed and altitude
        if (setupSchemeDay) {
            g.setColor(0, 159, 0);
        } else {
            g.setColor(0, 191, 0);
        }
        // Altitude and speed are shown as whole metres and km/h after dividing by 1000, which
        // truncates.
        g.drawString("alt: " + (gps.getAlt() / 1000) + " m", (WIDTH) / 2, HEIGHT - downOffset,
                Graphics.HCENTER | Graphics.BOTTOM);
        if (setupSchemeDay) {
            g.setColor(0, 63, 63);
        } else {
            g.setColor(0, 191, 191);
        }
        g.drawString("" + (gps.getSpd() / 1000) + " km/h", 1, HEIGHT - downOffset, Graphics.LEFT | Graphics.BOTTOM);
        //gps status
        if (setupSchemeDay) {
            g.setColor(191, 0, 0);
        } else {
            g.setColor(191, 0, 0);
        }
        // show the gps status
        if (gps.isAutoConnect()) {
            if (gps.isConnected()) {
                if (gps.getSat() >= 3) {
                    if (setupSchemeDay) {
                        g.setColor(0, 191, 0);
                    } else {
                        g.setColor(0, 191, 0);
                    }
                    if (gps.getSat() > 3) {
                        g.drawString("3D (" + gps.getSat() + ")", 1, 0, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawString("2D (" + gps.getSat() + ")", 1, 0, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.drawString("NO SIGNAL", 1, 0, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.drawString("NOT CONNECTED", 1, 0, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            g.drawString("OFFLINE", 1, 0, Graphics.LEFT | Graphics.TOP);
        }
        // show date and time
        g.setFont(myFont);
        if (setupSchemeDay) {
            g.setColor(127, 127, 127);
        } else {
            g.setColor(127, 127, 127);
        }
        // The time text from gps goes on the right, 18 pixels above the bottom line, in the small
        // plain font.
        g.drawString("" + gps.time + ""
		, WIDTH - 1, HEIGHT - 18 - downOffset, Graphics.RIGHT | Graphics.BOTTOM);
        // show satellites
        if (setupSatList && !setupSatMap) {
            SatInfo.paintList(g, setupSchemeDay);
        }

        if (setupSatMap) {
            if (setupSatList) {
                if (setupSchemeDay) {
                    g.setColor(31, 31, 31);
                } else {
                    g.setColor(192, 192, 192);
                }
                SatInfo.paintMap(g, setupSchemeDay, WIDTH - 45, 43, 40, true, dir);
            } else {
                SatInfo.paintMap(g, setupSchemeDay, WIDTH - 22, 21, 20, false, dir);
            }
        }
        // diagnostic information
        if (setupShowDebug) {
            // The debug overlay shows the last key, the previous paint's duration and four parse
            // times read from gps.
            Debug.paint(g);
            g.drawString("" + lastKey + " " + drawTime + "", WIDTH - 1, 9 + 4, Graphics.RIGHT | Graphics.TOP);
            StringBuffer s = new StringBuffer();
            s.append(gps.parseTimeGGA).append(" ");
            s.append(gps.parseTimeRMC).append(" ");
            s.append(gps.parseTimeGSV).append(" ");
            s.append(gps.parseTimeGSA);
            g.drawString(s.toString(), WIDTH - 1, 25, Graphics.RIGHT | Graphics.TOP);
        }
        // paint the menu (if any)
        if (!menu.empty()) {
            ((Menu) menu.peek()).paint(g);
        }
        // count drawTime
        drawTime = System.currentTimeMillis() - drawTimeStart;
    }

    // this thread starts in the constructor
    public void run() {
        // Startup memory figures go to the debug log.
        Debug.print("MY starting elveNix..");
        Debug.print(" MEM total "+Runtime.getRuntime().totalMemory());
        Debug.print(" MEM  free "+Runtime.getRuntime().freeMemory());
        // open record stores
        try {
            // Opens or creates the settings store; record 1 holds every setting as one
            // DataOutputStream byte stream.
            myStore = RecordStore.openRecordStore("setup_main", true);
            if (myStore.getNumRecords() > 0) {
                byte[] myData = myStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(myData);
                DataInputStream is = new DataInputStream(bais);
                // The order must match the writes in the Exit case exactly, because the fields
                // carry no names or lengths beyond the UTF length prefixes.
                setupShowDebug = is.readBoolean();
                setupBackLight = is.readBoolean();
                setupSchemeDay = is.readBoolean();
                setupSatList = is.readBoolean();
                setupSatMap = is.readBoolean();
                navigateTo = is.readBoolean();
                latTo = is.readInt();
                lonTo = is.readInt();
                navigateToStr = is.readUTF();
                setupCoordinates = is.readBoolean();
                setupWorkDir = is.readUTF();
                // The saved zoom replaces the constructor's starting value.
                zoom = is.readInt();
                setupBlHack = is.readBoolean();
                setupLastTrace = is.readBoolean();
                setupDM = is.readBoolean();
                setupFormat = is.readInt();
                setupLastBluetoothUrl = is.readUTF();
                setupLastBluetoothName = is.readUTF();
            // if some setting above will not be read, the settings read before it are kept
            }
            myStore.closeRecordStore();
        } catch (Exception e) {
            Debug.print("MY "+e);
            // A record too short for every field leaves the store open: close it.
            try { myStore.closeRecordStore(); } catch (Exception e2) { Debug.print("MY "+e2); }
        }
        // Debug display starts off on every launch, whatever was saved.
        setupShowDebug = false;
        // create instances of classes and start Gps connection
        waypoint = new Waypoint("main");
        wpSelect = new WpSelect(waypoint);
        wpEdit = new WpSelect(waypoint);
        wpSearch = new WpSearch(waypoint, 1000);
        mapView = new MapView(waypoint, 1000);
        wpSymbol = new WpSymbol();
        gps = new Gps();
        gpsMath = new GpsMath();
        compas = new Compas();
        satInfo = new SatInfo();
        // sTime keeps the gps.time value from the last fix processed, so a change marks a new fix.
        String sTime = "";
        // A non-zero repaintNeeded requests one repaint. spdSlowDown keeps the last five speeds,
        // newest at index 0.
        int repaintNeeded = 1;
        int[] spdSlowDown = new int[5];
        antiStbyTimer = 0;
        dispRefresh = 1;
        Debug.print(" MEM  free "+Runtime.getRuntime().freeMemory());
        // Each pass handles the backlight, the periodic refresh, new fixes, position following,
        // discovery and search results, then repaints if asked and sleeps. The loop has no exit
        // condition; the Exit action ends the MIDlet instead.
        while (true) {
            //switch backlight
            if (setupBackLight && (antiStbyTimer++ > 50)) {
                MainCl.display.flashBacklight(1);
                antiStbyTimer = 0;
            }
            //hack for backlight on SE phones
            if (gps.isConnected() && setupBlHack && (antiStbyTimer++ > 300)) {
                MainCl.display.flashBacklight(1);
                MainCl.display.flashBacklight(0);
                DeviceControl.setLights(0, 0);
                antiStbyTimer = 0;
            }
            //force a repaint from time to time
            if (dispRefresh++ > 4) {
                dispRefresh = 0;
                repaintNeeded = 1;
            }
            //gps
            if (sTime != gps.time) {
                // let's do a tacho to stop saving when standing!
		int i = 4;
                while (i > 0) {
                    spdSlowDown[i--] = spdSlowDown[i];
                }
                spdSlowDown[i] = gps.getSpd();
		// Only the two newest speeds are tested, and i reaches 0 only when both are at least 3000,
		// which paint shows as 3 km/h. With a newest speed of 2800 and a previous one of 3500, the
		// loop stops at i = 1 and nothing is recorded.
		i = 2;
                while (i > 0 && spdSlowDown[i - 1] >= 3000) {
                    i--;}
                if (i == 0)
                {
                    // dir becomes the negative course, so the compass angle crs + dir in paint
                    // becomes 0.
                    if (autoCourse) {
                        dir = GpsMath.deg(-gps.getCrs());
                    }
                    // add the current position to the last trace
                    mapView.addLastTrace(gps.getLat(), gps.getLon(), gps.getAlt());
                }
                // Storing the reference marks this fix as handled, and a repaint is requested for
                // the new data.
                sTime = gps.time;
                repaintNeeded = 1;
            }
            // Without autoTrack, lat and lon keep the panned position; mapView receives the centre
            // on every pass either way.
            if (autoTrack) {
                lat = gps.getLat();
                lon = gps.getLon();
            }
            mapView.setMyPossition(lat, lon, zoom, dir);
            //bluetooth device discovery
            if (btConnecting) {
                if (btDevices < btConnect.getSize()) {
                    btDeviceNames = btConnect.getDeviceNames();
                    btDeviceAddress = btConnect.getDeviceAddress();
                    // Catches up on every entry reported since the last pass, after refreshing the
                    // name and address arrays so the indices line up.
                    while (btDevices < (btConnect.getSize())) {
                        ((Menu) menu.peek()).addMItem(1000 + btDevices, btDevices, 2, 0, true,
                                btDeviceNames[btDevices] + "(" + btDeviceAddress[btDevices] + ")", 0, 0);
                        btDevices++;
                    }
                    repaintNeeded = 1;
                }
                // The title switches once btConnect.doneSearchingDevices() returns true, and this
                // repeats on each pass, with a repaint, until a device is picked or escape clears
                // btConnecting.
                if (btConnect.doneSearchingDevices()) {
                    if (btDevices > 0) {
                        ((Menu) menu.peek()).setMenuTitle("devices found");
                    } else {
                        ((Menu) menu.peek()).setMenuTitle("no devices found");
                    }
                    repaintNeeded = 1;
                }
            }
            //search results
            if (searching && (menuId == 302 || menuId == 303)) {
                while (searchIndex < wpSearch.getNumResults()) {
                    // Each result id is opened in wpSelect to get its ident and position. The item
                    // id is 10000 plus the waypoint id, and the distance from latSave and lonSave
                    // is both passed as the second argument and shown in the label.
                    wpSelect.open(wpSearch.getResult(searchIndex), true);
                    int d = GpsMath.distance(
                            GpsMath.fastZenith(latSave, lonSave, wpSelect.lat, wpSelect.lon));
                    ((Menu) menu.peek()).addMItem(10000 + wpSearch.getResult(searchIndex), d,
                            2, 0, true, wpSelect.idnt + " (" + distToStr(d) + ")", 0, 0);
                    searchIndex++;
                    ((Menu) menu.peek()).setMenuTitle("Searching, " + searchIndex + " found");
                }
                // Finishes only when the search reports it is no longer running and the count
                // listed equals the count found, so results that arrive between the two checks are
                // picked up on a later pass.
                if ((!wpSearch.getSearchStatus()) && (searchIndex == wpSearch.getNumResults())) {
                    ((Menu) menu.peek()).setMenuTitle("found " + searchIndex + " waypoints");
                    searching = false;
                    repaintNeeded = 1;
                }
            }

            // Repaints and collects garbage only when some step above set repaintNeeded, which
            // keeps idle passes cheap.
            if (repaintNeeded != 0) {
                repaint();
                repaintNeeded = 0;
                System.gc();
            }
            try {
                // The 100 ms sleep sets the loop period, and the pass counters antiStbyTimer and
                // dispRefresh count these passes.
                Thread.sleep(100);
            } catch (Exception e) {
                 Debug.print("MY "+e);
            }

        }
    }

    // keyPressed
    public void keyPressed(int keyCode) {
        ////key numbers
        //0-9: 48-57
        // * = 42
        // # = 35
        //navigator:
        //up = -1
        //down = -2
        //left = -3
        //right =-4
        //enter = -5
        //back = -6
        lastKey = keyCode;
        antiStbyTimer = 0;
        // panStep stays 0 unless a pan key sets it, and the map is moved at the end only in that
        // case.
        int panStep = 0;
        int panDir = 0;
        // With a menu open, the key goes only to the top menu, and the id it returns picks the
        // action below; with none open, the key drives the map.
        if (!menu.empty()) {
            menuId = ((Menu) menu.peek()).keyPressed(keyCode);
            switch (menuId) {

                // Escape cancels any running discovery or search before closing the top menu, so
                // run stops adding items to menus.
                case -2: //ESCAPE

                    if (btConnecting) {
                        btConnecting = false;
                        btConnect = null;
                    }
                    if (searching) {
                        wpSearch.stopSearch();
                        searching = false;
                    }
                    // Only the top menu closes, and the parents beneath it stay open.
                    menu.pop();
                    break;

                // Display options are check items: toggling one returns its id, and the matching
                // case below reads the new check state back into its setting.
                case 100: // display
                    menu.push(new Menu(100, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "OSD / display"));
                    ((Menu) menu.peek()).addMItem(101, 1, 3, 0, setupCoordinates,
                            "Coordinates", 0, 0);
                    ((Menu) menu.peek()).addMItem(102, 2, 3, 0, navigateTo,
                            "Navigate to", 0, 0);
                    ((Menu) menu.peek()).addMItem(105, 3, 3, 0, setupLastTrace,
                            "Last trace", 0, 0);
                    ((Menu) menu.peek()).addMItem(103, 4, 3, 0, setupSatList,
                            "Sat PRN", 0, 0);
                    ((Menu) menu.peek()).addMItem(104, 5, 3, 0, setupSatMap,
                            "Sat map", 0, 0);
                    ((Menu) menu.peek()).addMItem(110, 6, 3, 0, setupSchemeDay,
                            "Scheme day", 0, 0);
                    ((Menu) menu.peek()).addMItem(112, 6, 3, 0, setupDM,
							"Deg Min format", 0, 0);
                    ((Menu) menu.peek()).addMItem(111, 7, 3, 0, setupBackLight,
                            "Backlight", 0, 0);
                    break;
                // Each of these cases copies the state of the item just toggled into its setting;
                // the value is written to the store only by the Exit save.
                case 101: // setup coordinates
                    setupCoordinates = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;
                case 102: // setup navigate to
                    navigateTo = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;
                case 103: // setup sat list
                    setupSatList = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;
                case 104: // setup sat map
                    setupSatMap = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;
                case 105: // setup last trace
                    setupLastTrace = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;
                case 110: // setup scheme day
                    setupSchemeDay = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;
                case 111: // setup backlight
                    setupBackLight = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;
                case 112: // setup deg min format
                    setupDM = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;
                case 199: // setup debug info
                    setupShowDebug = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;
                // Setup menu: item 204 holds the Gps URL as editable text and item 600 the
                // shortened working directory, and later cases update both in place.
                case 200: // GPS / bluetooth setup
                    menu.push(new Menu(200, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "Setup"));
                    ((Menu) menu.peek()).addMItem(201, 1, 3, 0, gps.isAutoConnect(),
                            "Auto connect", 0, 0);
                    ((Menu) menu.peek()).addMItem(202, 2, 2, 0, true,
                            "Find BT GPS..", 0, 0);
                    ((Menu) menu.peek()).addMItem(203, 3, 1, 0, false,
                            "BT addr:", 0, 0);
                    ((Menu) menu.peek()).addMItem(204, 4, 5, 4, false,
                            gps.getUrl(), 0, 12);
                    ((Menu) menu.peek()).addMItem(205, 5, 3, 0, setupBlHack,
                            "SE backlight hack", 0, 0);
                    ((Menu) menu.peek()).addMItem(690, 6, 1, 0, false,
                            "Working directory:", 0, 0);
                    ((Menu) menu.peek()).addMItem(600, 7, 2, 0, true,
                            shortText(setupWorkDir), 0, 0);
                    break;
                case 201: // bt auto connect
                    gps.setAutoConnect(((Menu) menu.peek()).getMItemCheck(menuId));
                    break;

                // Starts discovery in GPS mode; the discovery menu is pushed over Setup, so a
                // picked device's address is written into item 204 underneath it.
                case 202: // find bluetooth devices
                    menu.push(new Menu(1000, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "discovering.."));
                    searchGPS = true;
                    btConnect = new Bt();
                    btConnecting = true;
                    btDevices = 0;
                    break;
                // The edited URL text is handed to gps exactly as typed.
                case 204: // bt url
                    gps.setUrl(((Menu) menu.peek()).getMItemText(menuId));
                    break;
                case 205: // setup SE backlight hack
                    setupBlHack = ((Menu) menu.peek()).getMItemCheck(menuId);
                    break;

                // Waypoint menu; item 303 holds editable search text, and its last value is kept
                // in searchText for the next time this menu opens.
                case 300: // Waypoints
                    menu.push(new Menu(300, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "Waypoint"));
                    ((Menu) menu.peek()).addMItem(301, 20, 2, 0, true,
                            "Save..", 0, 0);
                    ((Menu) menu.peek()).addMItem(302, 1, 2, 0, true,
                            "Select..", 0, 0);
                    ((Menu) menu.peek()).addMItem(303, 2, 5, 0, false,
                            searchText, 0, 10);
                    ((Menu) menu.peek()).addMItem(304, 10, 2, 0, true,
                            "Export..", 0, 0);

                    break;
                // Save-waypoint menu, filled from the values captured when the main menu opened.
                // Edits to items 346 to 348 update those values or restore the text on bad input,
                // and the name in item 344 is read at save time.
                case 301: // Waypoint save
                    menu.push(new Menu(340, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "Save waypoint"));
                    ((Menu) menu.peek()).addMItem(341, 1, 2, 0, true, "Save!", 0, 0);
                    ((Menu) menu.peek()).addMItem(343, 3, 1, 0, false,
                            "Name:", 0, 0);
                    ((Menu) menu.peek()).addMItem(344, 4, 5, 0, false,
                            nameSave, 0, 20);
                    ((Menu) menu.peek()).addMItem(345, 5, 1, 0, false,
                            "Lon, Lat, Alt:", 0, 0);
                    ((Menu) menu.peek()).addMItem(346, 6, 5, 3, false,
                            lonToStr(lonSave), 0, 20);
                    ((Menu) menu.peek()).addMItem(347, 7, 5, 3, false,
                            latToStr(latSave), 0, 20);
                    ((Menu) menu.peek()).addMItem(348, 8, 5, 1, false,
                            "" + (double) altSave / 1000, 0, 8);
                    break;

                // Both search cases push a results menu with id 10000, reset searchIndex and start
                // wpSearch, and run then lists the results as they arrive. Case 302 passes only
                // -1, while 303 also passes the typed text.
                case 302: // Waypoint select
                    menu.push(new Menu(10000, WIDTH * 9 / 10, HEIGHT * 8 / 10, 1000, "Searching"));
                    searchIndex = 0;
                    searching = true;
                    wpSearch.search(-1);
                    break;

                case 303: // Waypoint search
                    // Reads the text from item 303 of the Waypoint menu before the results menu
                    // covers it.
                    searchText = ((Menu) menu.peek()).getMItemText(303);
                    menu.push(new Menu(10000, WIDTH * 9 / 10, HEIGHT * 8 / 10, 1000, "Searching"));
                    searchIndex = 0;
                    searching = true;
                    wpSearch.search(searchText, "", "", "", "", "", -1);
                    break;

                // Export menu: item 363 holds the file name that the save, send and device-pick
                // paths read later, so this menu has to be the one beneath any menu those paths
                // pop.
                case 304: // Export Waypoint
                    menu.push(new Menu(304, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "Waypoint export"));
                    ((Menu) menu.peek()).addMItem(367, 1, 2, 0, true,
                            "Send!", 0, 0);
                    ((Menu) menu.peek()).addMItem(361, 2, 2, 0, true,
                            "Save!", 0, 0);
                    ((Menu) menu.peek()).addMItem(310, 4, 2, 0, true,
                            "File format (" + WpExport.extension[setupFormat] + ")", 0, 0);

                    ((Menu) menu.peek()).addMItem(362, 12, 1, 0, false,
                            "file name:", 0, 0);
                    ((Menu) menu.peek()).addMItem(363, 13, 5, 0, false,
                            "waypoints", 0, 20);
                    ((Menu) menu.peek()).addMItem(364, 14, 1, 0, false,
                            "filter:", 0, 0);
                    ((Menu) menu.peek()).addMItem(365, 15, 5, 0, false,
                            "", 0, 20);
                    break;
                // Format chooser: picking 311, 312 or 313 stores the index, closes the chooser and
                // relabels item 310 on the export menu underneath.
                case 310: // Waypoint format
                    menu.push(new Menu(310, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "Waypoint export"));
                    ((Menu) menu.peek()).addMItem(311, 1, 2, 0, true,
                            "CSV", 0, 0);
                    ((Menu) menu.peek()).addMItem(312, 2, 2, 0, true,
                            "WPT", 0, 0);
                    ((Menu) menu.peek()).addMItem(313, 3, 2, 0, true,
                            "GPX", 0, 0);
                    break;
                case 311: //remember format -CSV
                    setupFormat = 0;
                    menu.pop();
                    ((Menu) menu.peek()).setMItemText(310, "File format (" +
                            WpExport.extension[setupFormat] + ")");
                    break;
                case 312: //remember format -WPT
                    setupFormat = 1;
                    menu.pop();
                    ((Menu) menu.peek()).setMItemText(310, "File format (" +
                            WpExport.extension[setupFormat] + ")");
                    break;
                case 313: //remember format -GPX
                    setupFormat = 2;
                    menu.pop();
                    ((Menu) menu.peek()).setMItemText(310, "File format (" +
                            WpExport.extension[setupFormat] + ")");
                    break;
                // Copies the edited waypoint's position and ident into the navigation target and
                // closes every menu.
                case 321: //navigate to
                    lonTo = wpEdit.lon;
                    latTo = wpEdit.lat;
                    navigateTo = true;
                    navigateToStr = wpEdit.idnt;
                    // An empty stack hands the keys back to map control.
                    while (!menu.empty()) {
                        menu.pop();
                    }
                    break;
                // Centres the map on the waypoint, resets the rotation and stops following the
                // receiver's position and course until keys 2, space or 5 turn them back on.
                case 322: //move to
                    lon = wpEdit.lon;
                    lat = wpEdit.lat;
                    dir = 0;
                    autoTrack = false;
                    autoCourse = false;
                    while (!menu.empty()) {
                        menu.pop();
                    }
                    break;
                // Edits to the open waypoint change only wpEdit; nothing is stored until Save!
                // (337).
                case 324: // ident
                    wpEdit.idnt = ((Menu) menu.peek()).getMItemText(menuId);
                    break;
                case 326: // longitude
                    // strToLon throws on text it cannot parse, and the catch writes the current
                    // longitude back into the field so it shows the value still held.
                    try {
                        wpEdit.lon = strToLon(((Menu) menu.peek()).getMItemText(menuId));
                    } catch (Exception e) {
                        Debug.print("MY bad number");
                        ((Menu) menu.peek()).setMItemText(menuId, "" + lonToStr(wpEdit.lon));
                    }
                    break;
                case 327: // latitude
                    try {
                        wpEdit.lat = strToLat(((Menu) menu.peek()).getMItemText(menuId));
                    } catch (Exception e) {
                        Debug.print("MY bad number");
                        ((Menu) menu.peek()).setMItemText(menuId, "" + latToStr(wpEdit.lat));
                    }
                    break;
                case 328: // altitude
                    try {
                        // The text is metres with decimals, stored as thousandths, so "12.5"
                        // becomes 12500; the cast truncates, and a failed parse restores the
                        // previous value into the field.
                        wpEdit.alt = (int) (Double.parseDouble(((Menu) menu.peek()).getMItemText(menuId)) * 1000);
                    } catch (Exception e) {
                        Debug.print("MY bad number");
                        ((Menu) menu.peek()).setMItemText(menuId, "" + (double) wpEdit.alt / 1000);
                    }
                    break;
                case 329: // proximity
                    try {
                        // Proximity uses the same thousandths scale as altitude.
                        wpEdit.prx = (int) (Double.parseDouble(((Menu) menu.peek()).getMItemText(menuId)) * 1000);
                    } catch (Exception e) {
                        Debug.print("MY bad number");
                        ((Menu) menu.peek()).setMItemText(menuId, "" + (double) wpEdit.prx / 1000);
                    }
                    break;
                case 330: // name
                    wpEdit.name = ((Menu) menu.peek()).getMItemText(menuId);
                    break;
                case 332:
                    wpEdit.desc = ((Menu) menu.peek()).getMItemText(menuId);
                    break;
                case 333:
                    wpEdit.city = ((Menu) menu.peek()).getMItemText(menuId);
                    break;
                case 334:
                    wpEdit.ctry = ((Menu) menu.peek()).getMItemText(menuId);
                    break;
                // Symbol chooser listing each symbol with its image; the ids are 4000 plus the
                // symbol index, which the 4000-4999 range below decodes.
                case 335: //change symbol
                    menu.push(new Menu(360, WIDTH * 9 / 10, HEIGHT * 8 / 10, 1000,
                            "Waypoint symbols"));
                    for (int i = 0; i < wpSymbol.getSymbolsCount(); i++) {
                        ((Menu) menu.peek()).addMItem(4000 + i, 1, 6, 0,
                                true, wpSymbol.getName(i), 0, 0,
                                wpSymbol.getImage(i));
                    }
                    break;

                // Saves the edited waypoint, pops both the edit menu and the results menu beneath
                // it, and reloads the map so the change shows.
                case 337:
                    wpEdit.save();
                    menu.pop();
                    menu.pop();
                    mapView.reload();
                    break;

                // Deletes by the id held in wpEdit, with the same two pops and map reload as
                // saving.
                case 339: // delete WP
                    waypoint.delete(wpEdit.getId());
                    menu.pop();
                    menu.pop();
                    mapView.reload();
                    break;
                // Adds a new waypoint from the captured position and the name text in item 344,
                // then closes all menus and reloads the map.
                case 341:
                    waypoint.add(latSave, lonSave, altSave,
                            ((Menu) menu.peek()).getMItemText(344));
                    while (!menu.empty()) {
                        menu.pop();
                    }
                    mapView.reload();
                    break;
                case 346: //lonSave
                    try {
                        lonSave = strToLon(((Menu) menu.peek()).getMItemText(menuId));
                    } catch (Exception e) {
                        Debug.print("MY bad number");
                        ((Menu) menu.peek()).setMItemText(menuId, "" + lonToStr(lonSave));
                    }
                    break;
                case 347: //latsave
                    try {
                        latSave = strToLat(((Menu) menu.peek()).getMItemText(menuId));
                    } catch (Exception e) {
                        Debug.print("MY bad number");
                        ((Menu) menu.peek()).setMItemText(menuId, "" + latToStr(latSave));
                    }
                    break;
                case 348: //altsave
                    try {
                        altSave = (int) (Double.parseDouble(((Menu) menu.peek()).getMItemText(menuId)) * 1000);
                    } catch (Exception e) {
                        Debug.print("MY bad number is entered");
                        ((Menu) menu.peek()).setMItemText(menuId, "" + (double) altSave / 1000);
                    }
                    break;

                // Builds the export with the working directory plus the name in item 363, then
                // closes every menu.
                case 361:
                    //save waypoints to a file
                    wpExport = new WpExport(waypoint, setupFormat, setupWorkDir +
                            ((Menu) menu.peek()).getMItemText(363), 10000);
                    while (!menu.empty()) {
                        menu.pop();
                    }
                    break;
                // Send: opens a discovery menu in export mode, seeded with an IRDA option and,
                // when a device URL was saved, a shortcut to that device; discovered devices
                // follow with ids from 1000.
                case 367:
                    //send waypoints, discover devices first
                    menu.push(new Menu(1000, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "discovering.."));
                    ((Menu) menu.peek()).addMItem(370, 9999, 2, 0, true,
                            "IRDA", 0, 0);
                    if (setupLastBluetoothUrl.length() > 0) {
                        ((Menu) menu.peek()).addMItem(371, 9998, 2, 0, true,
                                setupLastBluetoothName, 0, 0);
                    }
                    searchGPS = false;
                    btConnect = new Bt();
                    btConnecting = true;
                    btDevices = 0;
                    break;
                // Stops discovery and pops its menu to reach the export menu for the name in item
                // 363, then sends to the irdaobex discovery URL and closes all menus.
                case 370: //send over irda
                    btConnecting = false;
                    menu.pop();
                    wpExport = new WpExport(waypoint, setupFormat,
                            ((Menu) menu.peek()).getMItemText(363), "irdaobex://discover", 10000);
                    while (!menu.empty()) {
                        menu.pop();
                    }

                    break;
                // Same as the IRDA case, but sends to the URL saved from the last device send that
                // returned one.
                case 371: //send to last bluetooth device
                    btConnecting = false;
                    menu.pop();
                    wpExport = new WpExport(waypoint, setupFormat,
                            ((Menu) menu.peek()).getMItemText(363), setupLastBluetoothUrl, 10000);
                    while (!menu.empty()) {
                        menu.pop();
                    }
                    break;
                case 400:
                    menu.push(new Menu(300, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "Waypoint"));
                    ((Menu) menu.peek()).addMItem(201, 1, 3, 0, gps.isAutoConnect(),
                            "Record!", 0, 0);
                    ((Menu) menu.peek()).addMItem(302, 1, 2, 0, true,
                            "Select..", 0, 0);
                    ((Menu) menu.peek()).addMItem(303, 2, 5, 0, false,
                            searchText, 0, 10);
                    break;
		// "..": closes the current directory menu and cuts selectedFile just after the slash
		// before its trailing one, so "E:/maps/old/" becomes "E:/maps/". With no such slash past
		// index 0, as for "E:/", the path is emptied. There is no break, so control continues into
		// case 600.
		case 620: //dir up
		    menu.pop();
		    tmpi = selectedFile.lastIndexOf('/',selectedFile.length()-2);
		    if (tmpi>0){
			selectedFile=selectedFile.substring(0,tmpi+1);
			Debug.print("FS "+selectedFile);
			// 2999 makes the range check after the switch list selectedFile itself without
			// appending any name.
			menuId = 2999; //to satisfy another if
		    }else{
			selectedFile="";
		    }
		// Reached by choosing the working-directory item or by falling through from "..", and only
		// a direct choice starts from setupWorkDir. A non-empty path is listed by the 2000-2999
		// block; an empty one gets a menu of file system roots with ids from 2000.
		case 600: //select work dir
		    if (menuId==600) selectedFile = setupWorkDir;
		    if (selectedFile.length()>0) { menuId = 2999; } //to satisfy another if
		    else{
			menu.push(new Menu(600, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, ""));
			// The roots come from FileSystemRegistry, and choosing one appends its name to the
			// empty path.
			Enumeration e = FileSystemRegistry.listRoots();
			tmpi = 0;
			int j =0;
			while (e.hasMoreElements()) {
			    String fsName = (String) e.nextElement();
			    ((Menu) menu.peek()).addMItem(2000 + j, 0, 2, 0, true,fsName, 0, 0);
			    j++;
			}
		    }
		    break;
		// Accepts the current path. Each directory step pops the previous listing before pushing
		// the next, so popping here leaves the Setup menu on top, and its item 600 shows the
		// shortened path.
		case 650: //dir select
		    menu.pop();
		    setupWorkDir = selectedFile;
		    ((Menu) menu.peek()).setMItemText(600,shortText(setupWorkDir));
		    break;
                // Lists the entries of the working directory as items 3000 to 3997, each with its
                // id equal to its second argument; the 3000-3999 range below imports the chosen
                // file.
                case 700: //import
                    menu.push(new Menu(menuId, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "Import file"));
                    FileConnection fc = null;
                    try {
                        fc = (FileConnection) Connector.open("file:///" + setupWorkDir);
                        if (fc.isDirectory()) {
                            Enumeration files = fc.list();
                            int i = 3000;
                            while (files.hasMoreElements() && i<3998) {
                                String fileName = (String) files.nextElement();
                                    ((Menu) menu.peek()).addMItem(i, i++, 2, 0, true, fileName, 0, 0);
                            }
                        }
                        fc.close();

                    } catch (Exception e) {
                        Debug.print("FS "+e);
                        // A listing that fails leaves the connection open: close it.
                        try { fc.close(); } catch (Exception e2) { Debug.print("FS "+e2); }
                    }
                    break;
                // Exit: saves the settings to record 1 in the order run reads them, then closes
                // gps and ends the MIDlet. A failed save is only logged, and the exit still goes
                // ahead.
                case 1000000: //Exit
                    menu.pop();
                    //save systemStore
                    try {
                        myStore = RecordStore.openRecordStore("setup_main", true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream os = new DataOutputStream(baos);
                        os.writeBoolean(setupShowDebug);
                        os.writeBoolean(setupBackLight);
                        os.writeBoolean(setupSchemeDay);
                        os.writeBoolean(setupSatList);
                        os.writeBoolean(setupSatMap);
                        os.writeBoolean(navigateTo);
                        os.writeInt(latTo);
                        os.writeInt(lonTo);
                        os.writeUTF(navigateToStr);
                        os.writeBoolean(setupCoordinates);
                        os.writeUTF(setupWorkDir);
                        os.writeInt(zoom);
                        os.writeBoolean(setupBlHack);
                        os.writeBoolean(setupLastTrace);
                        os.writeBoolean(setupDM);
                        os.writeInt(setupFormat);
                        os.writeUTF(setupLastBluetoothUrl);
                        os.writeUTF(setupLastBluetoothName);
                        byte[] myData = baos.toByteArray();
                        // The first addRecord in a new store gets record id 1, the id that
                        // setRecord and the loader use.
                        if (myStore.getNumRecords() == 0) {
                            myStore.addRecord(myData, 0, myData.length);
                        } else {
                            myStore.setRecord(1, myData, 0, myData.length);
                        }
                        myStore.closeRecordStore();
                        Debug.print("MY recordstore saved");
                    } catch (Exception e) {
                        Debug.print("MY "+e);
                    }
                    gps.close();
                    midlet.notifyDestroyed();
                    break;
            }
            //select bluetooth device
            if (menuId >= 1000 && menuId <= 1999) {
                try {
                    btConnecting = false;
                    String devName = ((Menu) menu.peek()).getMItemText(menuId);
                    menu.pop();
                    String file = ((Menu) menu.peek()).getMItemText(363);
                    ((Menu) menu.peek()).setMItemText(204, btDeviceAddress[menuId - 1000]);
                    // In GPS mode the device address becomes the Gps URL. Otherwise
                    // btConnect.connect is called with the index, and keyPressed does not return
                    // until doneSearchingServices reports true.
                    if (searchGPS) {
                        gps.setUrl(btDeviceAddress[menuId - 1000]);
                    } else //connect only because of export
                    {
                        Debug.print("MY service search " + btDeviceAddress[menuId - 1000]);
                        btConnect.connect(menuId - 1000, 5);
                        while (!btConnect.doneSearchingServices()) {
                            Thread.yield();
                        }
                        // When getUrl returns something other than the "" literal, the URL and
                        // device name are kept for the shortcut in case 367, and the export
                        // starts.
                        if (btConnect.getUrl() != "") {
			     setupLastBluetoothUrl = btConnect.getUrl();
                             setupLastBluetoothName = devName;
			     wpExport = new WpExport(waypoint, setupFormat,
						  file, btConnect.getUrl(), 10000);
                         }
                    }
                    // btConnect is dropped in both modes, and the next discovery creates a new
                    // one.
                    btConnect = null;
                } catch (Exception e) {
                    Debug.print("E" + btDeviceAddress.length + " " + (menuId - 1000));
                    Debug.print("E" + e);
                }
            }
            //select directory
            if (menuId >= 2000 && menuId <= 2999) {
		String newPath = "";
		if (menuId < 2999) {
		    newPath = ((Menu) menu.peek()).getMItemText(menuId);
		    menu.pop();
		}
		// The title is the shortened full path, including the name just chosen.
		menu.push(new Menu(menuId, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, shortText(selectedFile + newPath)));
		((Menu) menu.peek()).addMItem(650, 0, 2, 0, true, "Select this dir", 0, 0);
		((Menu) menu.peek()).addMItem(620, 1, 2, 0, true, "..", 0, 0);
		Debug.print("FS " + selectedFile);
                FileConnection fc = null;
                try {
                    // Only entries ending in a slash are listed, with ids from 2000 up to 2997, so
                    // they stay inside this range and below the 2999 marker.
                    fc = (FileConnection) Connector.open("file:///" + selectedFile + newPath);
                    if (fc.isDirectory()) {
                        Enumeration e = fc.list();
                        int i = 2000;
                        while (e.hasMoreElements() && i<2998) {
                            String fileName = (String) e.nextElement();
                            if (fileName.endsWith("/")) {
                                ((Menu) menu.peek()).addMItem(i, i++, 2, 0, true, fileName, 0, 0);
                            }
                        }
                    }
                    fc.close();
                    // The path grows only after the listing succeeds; on failure the menu keeps
                    // just its two fixed items and selectedFile is unchanged.
                    selectedFile = selectedFile + newPath;

                } catch (Exception e) {
                    Debug.print("FS " + e);
                    try { fc.close(); } catch (Exception e2) { Debug.print("FS " + e2); }
                }
            }
            // import file choose
            if (menuId >= 3000 && menuId <= 3999) {
                // Imports the chosen file from the working directory, closes the file list and
                // reloads the map.
                new WpImport(waypoint,0,setupWorkDir+
		    ((Menu) menu.peek()).getMItemText(menuId));
                menu.pop();
                mapView.reload();
            }
            // symbol choose
            if (menuId >= 4000 && menuId <= 4999) {
                menu.pop();
                wpEdit.sym = menuId % 1000;
                ((Menu) menu.peek()).setMItemText(335, "Symbol: " +
                        wpSymbol.getName(wpEdit.sym));

            }
            // select waypoint
            if (menuId >= 10000 && menuId <= 19999) {
                selectedWaypoint = menuId % 10000;
                wpEdit.open(selectedWaypoint, false);
                // The edit menu takes the ident as its title, and its fields are filled from the
                // current wpEdit values, with altitude and proximity divided by 1000.
                menu.push(new Menu(320, WIDTH * 9 / 10, HEIGHT * 8 / 10, 20, wpEdit.idnt));
                ((Menu) menu.peek()).addMItem(321, 1, 2, 0, true,
                        "Navigate to", 0, 0);
                ((Menu) menu.peek()).addMItem(322, 2, 2, 0, true,
                        "Go to", 0, 0);
                ((Menu) menu.peek()).addMItem(323, 3, 1, 0, false,
                        "Ident, Name:", 0, 0);
                ((Menu) menu.peek()).addMItem(324, 4, 5, 0, false,
                        wpEdit.idnt, 0, 10);
                ((Menu) menu.peek()).addMItem(330, 5, 5, 0, false,
                        wpEdit.name, 0, 20);
                ((Menu) menu.peek()).addMItem(331, 6, 1, 0, false,
                        "Descript, City, Country:", 0, 0);
                ((Menu) menu.peek()).addMItem(332, 7, 5, 0, false,
                        wpEdit.desc, 0, 40);
                ((Menu) menu.peek()).addMItem(333, 8, 5, 0, false,
                        wpEdit.city, 0, 20);
                ((Menu) menu.peek()).addMItem(334, 9, 5, 0, false,
                        wpEdit.ctry, 0, 10);
                ((Menu) menu.peek()).addMItem(325, 10, 1, 0, false,
                        "Lon, Lat, Alt, Prx:", 0, 0);
                ((Menu) menu.peek()).addMItem(326, 11, 5, 3, false,
                        lonToStr(wpEdit.lon), 0, 20);
                ((Menu) menu.peek()).addMItem(327, 12, 5, 3, false,
                        latToStr(wpEdit.lat), 0, 20);
                ((Menu) menu.peek()).addMItem(328, 13, 5, 1, false,
                        "" + (double)wpEdit.alt / 1000, 0, 8);
                ((Menu) menu.peek()).addMItem(329, 14, 5, 1, false,
                        "" + (double)wpEdit.prx / 1000, 0, 7);
                ((Menu) menu.peek()).addMItem(335, 15, 2, 0, true,
                        "Symbol: " + wpSymbol.getName(wpEdit.sym), 0, 0);
                ((Menu) menu.peek()).addMItem(339, 16, 2, 0, true,
                        "Delete!", 0, 0);
                ((Menu) menu.peek()).addMItem(337, 18, 2, 0, true,
                        "Save!", 0, 0);
            }
        } else {
            switch (keyCode) {
                // Back or select opens the main menu, first capturing the map centre, the altitude
                // (or WpExport.NO_ALT when not following the receiver) and a default name for a
                // new waypoint.
                case -6:
                case -5:
                    lonSave = lon;
                    latSave = lat;
                    if (autoTrack) {
                        altSave = gps.getAlt();
                    } else {
                        altSave = WpExport.NO_ALT;
                    }
                    //very simple counting of day minutes
                    tmpi = (int) ((System.currentTimeMillis() / (60 * 1000)) % 1440);
                    nameSave = "wpt_" + intToStr(2, tmpi / 60) + ":" + intToStr(2, tmpi % 60);
                    menu.push(new Menu(0, WIDTH * 9 / 10, HEIGHT * 8 / 10, 15, "Menu"));
                    ((Menu) menu.peek()).addMItem(100, 9, 2, 0, true,
                            "Display..", 0, 0);
                    ((Menu) menu.peek()).addMItem(200, 8, 2, 0, true,
                            "Setup..", 0, 0);
                    ((Menu) menu.peek()).addMItem(300, 1, 2, 0, true,
                            "Waypoint..", 0, 0);
                    ((Menu) menu.peek()).addMItem(700, 6, 2, 0, true,
							"Import..", 0, 0);
                    ((Menu) menu.peek()).addMItem(1000000, 100, 2, 0, true, "Exit", 0, 0);
                    break;

                case -1: //up
                case 87: // W
                case 119: // w
                    // Pan keys set the step to zoom and a direction in degrees, and the step is
                    // cut to one twentieth after the normalisation below. Panning stops autoTrack,
                    // so run no longer pulls the centre back to the receiver.
                    panStep = zoom;
                    panDir = 0;
                    autoTrack = false;
                    break;
                case -2: //down
                case 81: // Q
                case 113: // q
                    panStep = zoom;
                    panDir = 180;
                    autoTrack = false;
                    break;
                case -3: //left
                case 65: // A
                case 97: // a
                    panStep = zoom;
                    panDir = 90;
                    autoTrack = false;
                    break;
                case -4: //right
                case 83: // S
                case 115: // s
                    panStep = zoom;
                    panDir = 270;
                    autoTrack = false;
                    break;
                case 49:  //zoomin
                case 79: // O
                case 111: // o
                    // Multiplies zoom by 5/4, widening the distance the screen spans, so 20
                    // becomes 25; integer division truncates, so 21 becomes 26.
                    zoom *= 5;
                    zoom /= 4;
                    break;
                case 51: //zoomout
                case 80: // P
                case 112: // p
                    // Multiplies by 4/5, so 25 returns to 20, while 20 gives 16 and the limit
                    // below raises it back to 20.
                    zoom *= 4;
                    zoom /= 5;
                    break;
                case 52: //rotClockwise
                    // Angles are in thousandths of an arcsecond, so 5 * DEG is 5°, or 18,000,000
                    // units.
                    dir = GpsMath.deg(dir - 5 * GpsMath.DEG);
                    autoCourse = false;

                    break;
                case 53: //reset rotation
                    // Key 5 turns the map back to the course and lets run keep doing so while
                    // moving.
                    dir = GpsMath.deg(-gps.getCrs());

                    autoCourse = true;
                    break;
                case 54: //rotCounterclockwise
                    dir = GpsMath.deg(dir + 5 * GpsMath.DEG);
                    autoCourse = false;
                    break;
                case 32:
                case 50:
                    autoTrack = true;
                    break;
                case 55: //schemeDay/
                    // Key 7 switches between the day and night colours.
                    setupSchemeDay = !setupSchemeDay;
                    break;
                case 57: //satList
                    // Key 9 cycles the satellite panels through four states: none, map only, map
                    // with list, list only, then none again.
                    boolean satMap = setupSatMap;
                    setupSatMap = !setupSatList;
                    setupSatList = satMap;
                    break;
            }
            // translate longitude and latitude
            while (lon > GpsMath.MAX_E) {
                lon -= GpsMath.LON_LEN;
            }
            while (lon < GpsMath.MAX_W) {
                lon += GpsMath.LON_LEN;
            }
            lat = Math.max(GpsMath.MAX_S, Math.min(GpsMath.MAX_N, lat));
            // limit zoom level
            if (zoom < 20) {
                zoom = 20;
            }
            if (zoom > 20000000) {
                zoom = 20000000;
            }
            if (panStep > 0) {
                // A pan step is one twentieth of zoom, with panDir turned from degrees into angle
                // units. mapView moves its position and the new centre is read back.
                panStep /= 20;
                mapView.move(panStep, panDir * GpsMath.DEG);
                lat = mapView.getMyLat();
                lon = mapView.getMyLon();
            }

        }
        //refresh screen
        repaint();

    }

    /**
     * Held keys: forwarded to the top menu's keyRepeated, whose result is ignored, or used to
     * repeat the map moves of keyPressed. Here key 5 sets dir to 0 and leaves autoCourse off, and
     * the keys that open menus or toggle display settings do nothing.
     */
    public void keyRepeated(int keyCode) {
        antiStbyTimer = 0;
        if (!menu.empty()) {
            ((Menu) menu.peek()).keyRepeated(keyCode);
        } else {
            //temporary variables for moving the map
            int panStep = 0;
            int panDir = 0;
            switch (keyCode) {
                case -1: //up
                case 87: // W
                case 119: // w
                    panStep = zoom;
                    panDir = 0;
                    autoTrack = false;
                    break;
                case -2: //down
                case 81: // Q
                case 113: // q
                    panStep = zoom;
                    panDir = 180;
                    autoTrack = false;
                    break;
                case -3: //left
                case 65: // A
                case 97: // a
                    panStep = zoom;
                    panDir = 90;
                    autoTrack = false;
                    break;
                case -4: //right
                case 83: // S
                case 115: // s
                    panStep = zoom;
                    panDir = 270;
                    autoTrack = false;
                    break;
                case 49:  //zoomin
                case 79: // O
                case 111: // o
                    zoom *= 5;
                    zoom /= 4;
                    break;
                case 51: //zoomout
                case 80: // P
                case 112: // p
                    zoom *= 4;
                    zoom /= 5;
                    break;
                case 52: //rotClockwise
                    dir = GpsMath.deg(dir - 5 * GpsMath.DEG);
                    autoCourse = false;
                    break;
                case 53: //reset rotation
                    dir = 0;
                    autoCourse = false;
                    break;
                case 54: //rotCounterclockwise
                    dir = GpsMath.deg(dir + 5 * GpsMath.DEG);
                    autoCourse = false;
                    break;
            }

            // translate longitude and latitude
            while (lon > GpsMath.MAX_E) {
                lon -= GpsMath.LON_LEN;
            }
            while (lon < GpsMath.MAX_W) {
                lon += GpsMath.LON_LEN;
            }
            lat = Math.max(GpsMath.MAX_S, Math.min(GpsMath.MAX_N, lat));
            // limit zoom level
            if (zoom < 20) {
                zoom = 20;
            }
            if (zoom > 20000000) {
                zoom = 20000000;
            }
            // The same pan step as in keyPressed, one twentieth of zoom for each repeat.
            if (panStep > 0) {
                panStep /= 20;
                mapView.move(panStep, panDir * GpsMath.DEG);
                lat = mapView.getMyLat();
                lon = mapView.getMyLon();
            }
        }
        repaint();
    }

    /**
     * Releases need no handling, since panning and zooming act on press and repeat.
     */
    public void keyReleased(int keyCode) {
    }

    /**
     * Formats metres: under 1000 as "d m". Under 1,000,000 it gives kilometres whose decimals come
     * from substring(len - 3, 4), yielding 3, 2, then 1 digits as the number grows: 1234 gives
     * "1.234 km", 12345 gives "12.34 km" and 123456 gives "123.4 km". Larger values show as whole
     * kilometres.
     */
    private String distToStr(int d) {
        String s;
        if (d < 1000) {
            s = d + " m";
        } else {
            s = d + "";
            if (d < 1000000) {
                s = "" + (d / 1000) + "." + s.substring(s.length() - 3, 4) + " km";
            } else {
                s = "" + (d / 1000) + " km";
            }
        }
        return s;
    }

    /**
     * setupDM picks between two formats: degrees, minutes and seconds with hundredths, or degrees
     * and minutes with four decimal digits from uminOf / 100. intToStr pads each part, and
     * GpsMath.snOf supplies the trailing letter.
     */
    private String latToStr(int la) {
	if (!setupDM){
        return intToStr(2, GpsMath.degOf(la)) + "°" + intToStr(2,
                GpsMath.minOf(la)) + "'" + intToStr(2, GpsMath.secOf(la)) +
                    "." + intToStr(2, GpsMath.mscOf(la) / 10) + "\"" +
                    GpsMath.snOf(la);
	}else{
        return intToStr(2, GpsMath.degOf(la)) + "°" + intToStr(2,
                GpsMath.minOf(la)) +"."+intToStr(4,GpsMath.uminOf(la)/100) + "'"+
                    GpsMath.snOf(la);
	}
    }

    /**
     * Longitude counterpart of latToStr, ending with GpsMath.weOf; both formats have to stay
     * parseable by strToLon, because the edit fields are filled from this text and read back
     * through it.
     */
    private String lonToStr(int lo) {
	if (!setupDM){
        return intToStr(2, GpsMath.degOf(lo)) + "°" + intToStr(2,
                GpsMath.minOf(lo)) + "'" + intToStr(2, GpsMath.secOf(lo)) +
                    "." + intToStr(2, GpsMath.mscOf(lo) / 10) + "\"" +
                    GpsMath.weOf(lo);
	}else{
        return intToStr(2, GpsMath.degOf(lo)) + "°" + intToStr(2,
                GpsMath.minOf(lo)) +"."+intToStr(4,GpsMath.uminOf(lo)/100) + "'"+
                    GpsMath.weOf(lo);
	}
    }

    /**
     * A leading S or minus, or a trailing S, makes the value negative, while an N before or after
     * is dropped and anything else is parsed as it is. "S50°05'" gives -strToDeg("50°05'"), and
     * only one leading sign character is removed.
     */
    private int strToLat(String s) {
        int deg = 0;
        if (s.startsWith("S") || s.startsWith("-")) {
            deg = -strToDeg(s.substring(1));
        } else if (s.endsWith("S")) {
            deg = -strToDeg(s.substring(0, s.length() - 1));
        } else if (s.startsWith("N")) {
            deg = +strToDeg(s.substring(1));
        } else if (s.endsWith("N")) {
            deg = +strToDeg(s.substring(0, s.length() - 1));
        } else {
            deg = +strToDeg(s);
        }
        return deg;
    }

    /**
     * Same rules as strToLat, with W for negative and E for positive.
     */
    private int strToLon(String s) {
        int deg = 0;
        if (s.startsWith("W") || s.startsWith("-")) {
            deg = -strToDeg(s.substring(1));
        } else if (s.endsWith("W")) {
            deg = -strToDeg(s.substring(0, s.length() - 1));
        } else if (s.startsWith("E")) {
            deg = +strToDeg(s.substring(1));
        } else if (s.endsWith("E")) {
            deg = +strToDeg(s.substring(0, s.length() - 1));
        } else {
            deg = +strToDeg(s);
        }
        return deg;
    }

    /**
     * Accepts plain degrees, degrees with decimal minutes, or degrees, minutes and seconds. Each
     * part is parsed as a double and truncated into thousandths of an arcsecond, so "50°05'30\""
     * gives 180,000,000 + 300,000 + 30,000 = 180,330,000. A marker counts only past index 0. Sign
     * letters must already be removed.
     */
    private int strToDeg(String s) {
        int j = 0;
        int d = 0;
        int i = s.indexOf("°");
        if (i > 0) {
            d += (int) (GpsMath.DEG * Double.parseDouble(s.substring(j, i)));
            j = i + 1;
            // The minute and second marks are searched from the start of the string, not from j.
            i = s.indexOf('\'');
            if (i > 0) {
                d += (int) (GpsMath.MIN * Double.parseDouble(s.substring(j, i)));
                j = i + 1;
                i = s.indexOf('"');
                if (i > 0) {
                    d += (int) (GpsMath.SEC * Double.parseDouble(s.substring(j, i)));
                } else if (j < s.length()) {
                    d += (int) (GpsMath.SEC * Double.parseDouble(s.substring(j)));
                }
            } else if (j < s.length()) {
                d += (int) (GpsMath.MIN * Double.parseDouble(s.substring(j)));
            }
        } else {
            // Double.parseDouble throws on text it cannot read, and the exception propagates to
            // the keyPressed cases, which catch it and restore the field.
            d += (int) (GpsMath.DEG * Double.parseDouble(s));
        }
        return d;
    }

    /**
     * Left-pads with zeros to at least l characters: intToStr(2, 7) is "07" and intToStr(4, 123)
     * is "0123", while longer numbers are left whole.
     */
    private String intToStr(int l, int n) {
        String s = "" + n;
        while (s.length() < l) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Shortens paths for menu labels: a 30-character path keeps characters 0 to 4 and 17 to 29 on
     * either side of "..".
     */
    String shortText(String str) {
	int i = str.length();
	if (i > PTR_SZ) {
	    return (str.substring(0, PTR_SZ-15)+".."+str.substring(str.length() - (PTR_SZ - 7), i));
	} else {
	    return str;
	}
    }

}
