/*
 * Keeps the viewer's position, zoom and heading, and draws nearby waypoints and a recent track
 * around that position, rotated by the heading. The constructor starts a minimum-priority thread
 * that polls every 100 ms. When the reload flag is set, the thread takes the current position as a
 * new centre, re-projects the track against it and scans waypoints through WpSelect into the av
 * arrays. setMyPossition and move raise the flag when the zoom or the distance from the centre
 * drifts too far. paint, addLastTrace and the setters run on the caller's thread and share these
 * fields with the scan thread.
 */
package graphics;

import gps.GpsMath;
import gps.Waypoint;
import gps.WpSelect;
import gps.WpSymbol;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ui.Debug;

import elvenix.MyCanvas;

public class MapView implements Runnable
{

    private Thread    t               = null;

    private Waypoint  waypoint;
    private WpSelect  wpSelect;

    private static Font fontPlain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font fontBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    private int       page;

    // waypoints selected around the last reload position
    private int       maxWp;
    /**
     * Parallel arrays indexed 0..avIndex-1 hold the waypoint id, symbol, prx threshold and label.
     * They also hold the distance from the reload centre (REARTH times the sine of the central
     * angle, times 10) and the azimuth from that centre.
     */
    private int[]     avId;
    private int[]     avSym;
    private int[]     avPrx;
    private int[]     avZenith;
    private int[]     avAzimuth;
    private String[]  avText;
    /**
     * Number of valid av entries. run resets it to 0 before a rescan, so paint draws no waypoints
     * until new ones are filled in.
     */
    private int       avIndex;
    private int       searchIndex;
    private boolean   reload         = false;
    /**
     * Centre and zoom of the last rescan; every stored distance and azimuth is relative to
     * avLat/avLon.
     */
    private int       avLat, avLon, avZoom;
    private int       myLat, myLon, myZoom, myDir;

    private static final int traceSz         = 1000;
    // ring buffer of recent track points
    private int[]     traceLat       = new int[traceSz];
    private int[]     traceLon       = new int[traceSz];
    private int[]     traceAlt       = new int[traceSz];
    private int[]     traceTim       = new int[traceSz];
    private int[]     traceAzim      = new int[traceSz];
    private int[]     traceZeni      = new int[traceSz];
    /**
     * traceHead is the next slot to write. traceLen counts stored points up to traceSz, after
     * which the oldest point is overwritten.
     */
    private int       traceHead      = 0, traceTail = 0, traceLen = 0;

    public MapView (Waypoint waypoint, int maxWp)
    {
        this.waypoint = waypoint;
        this.maxWp = maxWp;
        this.page = 0;

        avId = new int[maxWp * 2];
        avZenith = new int[maxWp * 2];
        avAzimuth = new int[maxWp * 2];
        avSym = new int[maxWp * 2];
        avPrx = new int[maxWp * 2];
        avText = new String[maxWp * 2];

        avLat = 0;
        avLon = 0;
        avZoom = 10;

        myDir = 0;
        myLat = 0;
        myLon = 0;
        myZoom = 100;
        avIndex = 0;
    
        // The thread starts with reload false, so nothing is loaded until reload, setMyPossition
        // or move sets the flag.
        t = new Thread (this);
        t.setPriority (Thread.MIN_PRIORITY);
        t.start ();
    }

    public void setMyPossition (int lat, int lon, int zoom, int dir)
    {
        myLat = lat;
        myLon = lon;
        myZoom = zoom;
        myDir = dir;
        
        // paint adds myDir to every azimuth, so a heading above MAX_E is first brought down by one
        // LON_LEN.
        if (myDir > GpsMath.MAX_E) {
            myDir -= GpsMath.LON_LEN;
        }
        
        int zenith;
        zenith = GpsMath.fastZenith (avLat, avLon, myLat, myLon);
        // A rescan is requested when the zoom leaves avZoom/5..avZoom*5, or the distance from the
        // centre passes avZoom*20 or 2 degrees. For avZoom 1000, a zoom of 150 (below 200) or of
        // 6000 (above 5000) triggers it.
        if (myZoom < (avZoom / 5)
            ||
            myZoom > (avZoom * 5)
            ||
            zenith > avZoom * 20
            ||
            zenith > 2 * GpsMath.DEG
        ) {
            reload = true;
        }
    }
    
    public void move (int r, int a)
    {
        // distance in meters divided by the earth radius
        int alpha = GpsMath.asin ((double) r / GpsMath.REARTH);
        // The bearing a is relative to the heading myDir. Latitude is moved first and lon is given
        // the new latitude, so swapping the two calls changes the result.
        myLat = GpsMath.lat (myLat, alpha, a + myDir);
        myLon = GpsMath.lon (myLon, alpha, a + myDir, myLat);

        // The same distance from the reload centre as in setMyPossition.
        int zenith = GpsMath.fastZenith (avLat, avLon, myLat, myLon);
        if (zenith > avZoom * 20 
            ||
            zenith > 2 * GpsMath.DEG
        ) {
            reload = true;
        }
    }
    
    public int getMyLat ()
    {
        return myLat;
    }

    public int getMyLon ()
    {
        return myLon;
    }
    
    public void reload ()
    {
        reload = true;
    }

    /**
     * Stores the point together with its distance and azimuth from the current reload centre, so
     * paint need not recompute them; run redoes them when the centre changes.
     */
    public void addLastTrace (int lat, int lon, int alt)
    {
        traceLat [traceHead] = lat;
        traceLon [traceHead] = lon;
        traceAlt [traceHead] = alt;
        int z = GpsMath.fastZenith (avLat, avLon, lat, lon);
        traceZeni [traceHead] = (int)(GpsMath.sin (z) * GpsMath.REARTH * 10);
        traceAzim [traceHead] = GpsMath.azimuth (avLat, avLon, lat, lon, z);

        ++traceHead;
        if (traceHead >= traceSz) {
            traceHead = 0;
        }
        
        if (traceLen < traceSz) {
            ++traceLen;
        }
    }
    
    public void paint (Graphics gc, boolean dayMode, boolean trace)
    {
        long px; 
        long py;
        long sy; 
        int zm = 10000; // zoom multiple to get more precision
        
        // Beyond this zoom the earth's outline is drawn as a circle centred on the screen, with
        // diameter 2*REARTH*WIDTH/myZoom; doubling myZoom halves it. The long arithmetic keeps the
        // product from overflowing int before the division.
        if (myZoom > 2123669) {
            if (dayMode) {
                gc.setColor (127, 127, 255);
            } else {
                gc.setColor ( 63, 63, 127);
            }

            // my horizont
            int horizR = (int)((long)GpsMath.REARTH * MyCanvas.WIDTH * 2L / myZoom);
            gc.drawArc (MyCanvas.WIDTH  / 2 - horizR / 2, MyCanvas.HEIGHT / 2 - horizR / 2, horizR, horizR, 0, 360);
        }
        
        // me in the center and rest is relative to me
        int myZen = GpsMath.fastZenith (avLat, avLon, myLat, myLon);
        int    myZeni = (int)(GpsMath.sin (myZen) * GpsMath.REARTH * 10);
        int myAzim = GpsMath.azimuth (avLat, avLon, myLat, myLon, myZen);
        
        // shift center axis to zero
        long    myX = (long)GpsMath.fastSin ((myAzim + myDir) / GpsMath.DEG) * myZeni  * MyCanvas.WIDTH / myZoom / zm;
        long    myY = (long)GpsMath.fastCos ((myAzim + myDir) / GpsMath.DEG) * myZeni  * MyCanvas.WIDTH / myZoom / zm;
        
        if (dayMode) {
            gc.setColor (0, 0, 0);
        } else {
            gc.setColor (255, 255, 255);
        }
        
        // paint waypoints
        for (int i = 0; i < avIndex; ++i) {
            // A symbol is shown only while prx*20 exceeds myZoom, and its label only while prx*5
            // does; prx 0 always shows both. For prx 100 at zoom 1000 the symbol appears (2000)
            // but the label does not (500).
            if (avPrx [i] * 20 > myZoom
                ||
                avPrx [i] == 0
            ) {
                px = (long)GpsMath.fastSin ((avAzimuth [i] + myDir) / GpsMath.DEG) * avZenith [i]  * MyCanvas.WIDTH / myZoom / zm;
                py = (long)GpsMath.fastCos ((avAzimuth [i] + myDir) / GpsMath.DEG) * avZenith [i]  * MyCanvas.WIDTH / myZoom / zm;

                px = px - myX + MyCanvas.WIDTH  / 2;
                py = py - myY;
                // Projected y grows northward and screen y grows downward, so py is subtracted
                // from the centre row.
                sy = MyCanvas.HEIGHT / 2 - py;
            
                gc.setFont (fontPlain);
                gc.drawImage (WpSymbol.getImage (avSym[i]), (int)px + 1, (int)sy + 1 , Graphics.HCENTER | Graphics.VCENTER);
                if (avPrx [i] * 5 > myZoom
                    ||
                    avPrx [i] == 0
                ) {
                    gc.drawString (avText [i], (int)px, (int)sy + 1 - WpSymbol.getImage (avSym[i]).getHeight () / 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } 
        }
        
        // The track is skipped while a reload is pending. During that time run is rewriting
        // traceZeni and traceAzim for a new centre, so the buffer mixes two centres.
        if (!reload && trace) {
            if (dayMode) {
                gc.setColor (127,127,127);
            } else {
                gc.setColor (127,127,127);
            }
            // x and y at 0 mean there is no previous point yet, so the newest point starts the
            // polyline. A point landing exactly on (0,0) also breaks the line once.
            int x = 0, y = 0;
            int xt = traceHead;
        
            for (int i = 0; i < traceLen; ++i) {
                // Walks from the newest point backwards: with traceHead 0, the first slot read is
                // traceSz-1.
                xt--;
                if (xt < 0) {
                    xt += traceSz;
                }
                px = (long)GpsMath.fastSin ((traceAzim [xt] + myDir) / GpsMath.DEG) * traceZeni [xt] * MyCanvas.WIDTH / myZoom / zm;
                py = (long)GpsMath.fastCos ((traceAzim [xt] + myDir) / GpsMath.DEG) * traceZeni [xt] * MyCanvas.WIDTH / myZoom / zm;
                px = px - myX + MyCanvas.WIDTH / 2;
                py = py - myY;
                sy = MyCanvas.HEIGHT / 2 - py;

                if (x != 0 || y != 0) {
                    gc.drawLine (x, y, (int)px, (int)sy);
                }
                x = (int)px;
                y = (int)sy;
            }
        }
        
    }
    
    public void run ()
    {
        Debug.print ("MV run");
        // Polls the reload flag every 100 ms, and the loop never ends.
        while (true) {
            try {
                Thread.sleep (100);
            } catch (Exception e) {
                Debug.print ("MV " 
                    + e
                );
            }
            if (reload) {
                // Resetting avIndex first empties the list paint sees. The centre and zoom are
                // then taken from the current position.
                avIndex = 0;
                searchIndex = 0;
                avLat = myLat;
                avLon = myLon;
                avZoom = myZoom;
                int zenith;
                wpSelect = new WpSelect (waypoint);
                
                // Every stored track point is re-projected against the new centre, yielding after
                // each one so the painting thread keeps running.
                int xt = traceHead;
                for (int i = 0; i < traceLen; ++i) {
                    xt--;
                    if (xt < 0) {
                        xt += traceSz;
                    }
                    zenith = GpsMath.fastZenith (avLat, avLon, traceLat [xt], traceLon [xt]);
                    traceZeni [xt] = (int)(GpsMath.sin (zenith) * GpsMath.REARTH * 10);
                    traceAzim [xt] = GpsMath.azimuth (avLat, avLon, traceLat [xt], traceLon [xt], zenith);
                    Thread.yield ();
                }

                // Cleared before the scan. A new request from setMyPossition or move then stops the
                // scan, and the next poll starts over.
                reload = false;
                // Waypoint ids are scanned from 2 up to getTopId, exclusive. The scan ends early
                // once maxWp entries are kept or a new reload is requested.
                for (int i = 2; !reload && i < waypoint.getTopId() && avIndex < maxWp; ++i) {
                    // prx*200 > avZoom admits waypoints that paint may need after zooming in.
                    // paint shows a waypoint when prx*20 > myZoom, and without a rescan myZoom
                    // stays at about avZoom/5 or above.
                    if (wpSelect.open (i, true) && (wpSelect.prx * 200 > avZoom
                        ||
                        wpSelect.prx == 0
                    )) {
                        zenith = GpsMath.fastZenith (avLat, avLon, wpSelect.lat, wpSelect.lon);
                        avZenith [avIndex] = (int)(GpsMath.sin (zenith) * GpsMath.REARTH * 10);

                        // avZenith is in tenths of a metre, so the first test keeps waypoints
                        // within avZoom metres whose central angle is under 90 degrees, since the
                        // sine alone cannot tell larger angles apart. Anything under 2 degrees is
                        // kept regardless.
                        if (avZenith [avIndex] < avZoom * 10 && zenith < GpsMath.DEG * 90 
                            || 
                            zenith < GpsMath.DEG * 2
                        ) {
                            Thread.yield ();
                            avAzimuth [avIndex] = GpsMath.azimuth (avLat, avLon, wpSelect.lat, wpSelect.lon, zenith);
                            avText [avIndex] = wpSelect.idnt;
                            avSym [avIndex] = wpSelect.sym;
                            avPrx [avIndex] = wpSelect.prx;
                            avId [avIndex] = i;
                
                            ++avIndex;
                        }
                    }
                    Thread.yield ();
                }
                // Releases the selector opened for this scan; a new one is created on each reload.
                wpSelect.close ();
            }
        }
    }

}
