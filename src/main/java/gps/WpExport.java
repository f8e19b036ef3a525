/*
 * Turns every readable waypoint in the store into one text, in CSV, WPT or GPX form, and delivers
 * it as a file or as a single OBEX put. A constructor stores its arguments and starts run on a new
 * thread at once. run builds the whole text with getText first, then writes it in one piece.
 * getText opens each record through WpSelect, in id order, and appends one line per waypoint using
 * decimal and the escaping helpers. WpImport reads the same layouts back, and it decides the
 * format by the same extension table.
 */
package gps;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

import ui.Debug;

/**
 * Writes every waypoint (up to max) in one of the formats of extension, either to a file or as
 * one OBEX put. The work runs on the export's own thread.
 */
public class WpExport implements Runnable {
    /**
     * Indexed by CSV, WPT and GPX: each index is both a format number and its file extension, and
     * WpImport matches path endings against this table.
     */
    public static final String[] extension = {"csv", "wpt", "gpx"};
    public static final int CSV = 0;
    public static final int WPT = 1;
    public static final int GPX = 2;
    /** WPT altitude in feet that means no altitude; the store marks it with -9999 m. */
    public static final int WPT_NO_ALT = -777;
    /**
     * Altitudes are held in thousandths of a metre (decimal(alt, 1000, 3) prints metres), so this
     * value is -9999 m.
     */
    public static final int NO_ALT = -9999000;
    public static final double FEET_PER_M = 3.2808399;
    /** Days from 1899-12-30, where the WPT date counts from, to 1970-01-01. */
    public static final int WPT_DAY0 = 25569;
    /**
     * Milliseconds per day; being a long, it keeps WPT_DAY0 * DAY from overflowing int.
     */
    public static final long DAY = 86400000L;

    private Waypoint waypoint;
    private int format;
    private String file;
    /**
     * null selects writing to a file in run; otherwise the text goes to this OBEX URL.
     */
    private String url;
    private int max;

    /**
     * Writes to "file:///" + path + "." + extension[format].
     */
    public WpExport(Waypoint waypoint, int format, String path, int max) {
        this(waypoint, format, path, null, max);
    }

    /**
     * Sends to an OBEX url as name + "." + extension[format].
     */
    public WpExport(Waypoint waypoint, int format, String name, String url, int max) {
        this.waypoint = waypoint;
        this.format = format;
        this.file = name + "." + extension[format];
        this.url = url;
        this.max = max;
        // Started only after every field is set, since run reads them on the new thread.
        new Thread(this).start();
    }

    public void run() {
        try {
            // The whole export is built in memory before any connection opens, so a failing store
            // read never leaves a half-open connection.
            byte[] data = getText(waypoint, format, max).getBytes("UTF-8");
            if (url == null) {
                FileConnection fc = (FileConnection) Connector.open("file:///" + file);
                // An existing file is emptied first so a shorter export leaves none of the old
                // content behind.
                if (fc.exists()) fc.truncate(0);
                else fc.create();
                OutputStream os = fc.openOutputStream();
                os.write(data);
                os.close();
                fc.close();
            } else {
                ClientSession cs = (ClientSession) Connector.open(url);
                cs.connect(null);
                HeaderSet hs = cs.createHeaderSet();
                hs.setHeader(HeaderSet.NAME, file);
                // The LENGTH header gives the receiver the byte count up front; it is the UTF-8
                // length, not the character count.
                hs.setHeader(HeaderSet.LENGTH, new Long(data.length));
                Operation op = cs.put(hs);
                OutputStream os = op.openOutputStream();
                os.write(data);
                os.close();
                // The response code is read after the output stream is closed, when the put has
                // finished.
                Debug.print("EXP response " + op.getResponseCode());
                op.close();
                cs.disconnect(null);
                cs.close();
            }
            Debug.print("EXP " + data.length + " bytes to " + (url == null ? file : url));
        } catch (Exception e) {
            // Failures are only logged; the caller learns nothing, since the work runs on its own
            // thread.
            Debug.print("EXP failed " + (url == null ? file : url) + " " + e);
        }
    }

    /**
     * The whole file for the given format.
     */
    public static String getText(Waypoint waypoint, int format, int max) {
        StringBuffer s = new StringBuffer();
        if (format == CSV) {
            s.append("lat,lon,alt,prx,sym,time,ident,name,desc,city,country\r\n");
        } else if (format == WPT) {
            s.append("OziExplorer Waypoint File Version 1.1\r\nWGS 84\r\nReserved 2\r\nReserved 3\r\n");
        } else {
            s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            s.append("<gpx version=\"1.1\" creator=\"elveNix\" xmlns=\"http://www.topografix.com/GPX/1/1\">\r\n");
        }
        WpSelect wp = new WpSelect(waypoint);
        int count = 0;
        // Record ids start at 2 and run below getTopId. Ids that no longer open (deleted) are
        // skipped and not counted, and max caps how many waypoints are written, not how many ids
        // are tried.
        for (int id = 2; id < waypoint.getTopId() && count < max; id++) {
            if (!wp.open(id, false)) continue;
            count++;
            if (format == CSV) {
                s.append(decimal(wp.lat, GpsMath.DEG, 7)).append(',');
                s.append(decimal(wp.lon, GpsMath.DEG, 7)).append(',');
                s.append(decimal(wp.alt, 1000, 3)).append(',');
                s.append(decimal(wp.prx, 1000, 3)).append(',');
                // time goes out as raw milliseconds, which WpImport parses back with
                // Long.parseLong.
                s.append(wp.sym).append(',').append(wp.getTime());
                String[] texts = {wp.idnt, wp.name, wp.desc, wp.city, wp.ctry};
                for (int i = 0; i < texts.length; i++) s.append(',').append(csvText(texts[i]));
            } else if (format == WPT) {
                // count numbers the WPT lines from 1 in output order, not by record id.
                s.append(count).append(',').append(wptText(wp.idnt)).append(',');
                s.append(decimal(wp.lat, GpsMath.DEG, 7)).append(',');
                s.append(decimal(wp.lon, GpsMath.DEG, 7)).append(',');
                // Turns milliseconds since 1970 into a day count from the WPT origin. Time 0 gives
                // 25569.00000000, and time 43200000 (noon) gives 25569.50000000.
                s.append(decimal(wp.getTime() + WPT_DAY0 * DAY, DAY, 8)).append(',');
                // symbol, status, map display format, colours, description, pointer direction,
                // garmin display format, proximity in metres, altitude in feet
                s.append(wp.sym).append(",1,3,0,65535,").append(wptText(wp.name)).append(",0,0,");
                // Whole metres, truncated: prx 1500 writes 1.
                s.append(wp.prx / 1000).append(',');
                // Metres to whole feet, truncated. 100000 (100 m) gives 328 feet, and the
                // no-altitude marker becomes -777.
                s.append(wp.alt == NO_ALT ? WPT_NO_ALT : (int) (wp.alt * FEET_PER_M / 1000)).append(",6,0,17");
            } else {
                s.append("<wpt lat=\"").append(decimal(wp.lat, GpsMath.DEG, 7));
                s.append("\" lon=\"").append(decimal(wp.lon, GpsMath.DEG, 7)).append("\">");
                // ele is left out for a waypoint without altitude; WpImport reads a missing ele as
                // NO_ALT.
                if (wp.alt != NO_ALT) s.append("<ele>").append(decimal(wp.alt, 1000, 3)).append("</ele>");
                s.append("<time>").append(isoTime(wp.getTime())).append("</time>");
                s.append("<name>").append(xmlText(wp.idnt)).append("</name>");
                s.append("<desc>").append(xmlText(wp.name)).append("</desc>");
                // idnt goes to name and the waypoint's name to desc; WpImport maps them back the
                // same way.
                s.append("<sym>").append(xmlText(WpSymbol.getName(wp.sym))).append("</sym></wpt>");
            }
            s.append("\r\n");
        }
        wp.close();
        if (format == GPX) s.append("</gpx>\r\n");
        return s.toString();
    }

    /**
     * v / div with the given number of decimals, rounded: decimal(-5400000, DEG, 7) is
     * "-1.5000000".
     */
    public static String decimal(long v, long div, int decimals) {
        long scale = 1;
        for (int i = 0; i < decimals; i++) scale *= 10;
        long whole = Math.abs(v) / div;
        // Rounds half up on the remainder: adding div before dividing by 2 * div adds one half.
        // decimal(9999, 1000, 2) gives frac (199800 + 1000) / 2000 = 100.
        long frac = (Math.abs(v) % div * scale * 2 + div) / (div * 2);
        // A fraction that rounds up to a whole unit carries into whole, so the example above
        // prints "10.00", not "9.100".
        if (frac == scale) {
            whole++;
            frac = 0;
        }
        // Adding scale and dropping the leading 1 pads with zeros: frac 5 with scale 100 gives
        // "105", then "05".
        return (v < 0 ? "-" : "") + whole + "." + ("" + (scale + frac)).substring(1);
    }

    private static String csvText(String s) {
        StringBuffer b = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            // A quote inside a field is doubled and the field is wrapped in quotes, the form
            // WpImport.split undoes.
            if (s.charAt(i) == '"') b.append('"');
            b.append(s.charAt(i));
        }
        return b.append('"').toString();
    }

    /**
     * A WPT field may hold no comma; the format writes character 209 in its place.
     */
    private static String wptText(String s) {
        return s.replace(',', (char) 209);
    }

    private static String xmlText(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '"') b.append("&quot;");
            else b.append(c);
        }
        return b.toString();
    }

    private static String isoTime(long time) {
        // GMT matches the Z suffix written below.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(time));
        // Calendar months count from 0, hence the + 1.
        return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
            + "T" + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":"
            + two(c.get(Calendar.SECOND)) + "Z";
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : "" + n;
    }
}
