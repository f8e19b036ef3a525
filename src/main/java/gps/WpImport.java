/*
 * Loads waypoints from a CSV, WPT or GPX file into the store in one go, all inside the
 * constructor. The whole file is read into one UTF-8 string. read then either scans it for GPX wpt
 * entries or walks it line by line, skipping the header lines. Each entry's fields are turned into
 * the store's units and passed to add, which checks the position and calls Waypoint.add. A parse
 * error throws out of add or the helpers and drops only that entry, and count tallies the
 * waypoints the store accepted.
 */
package gps;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import ui.Debug;

/**
 * Reads a waypoint file in one of the formats WpExport writes and adds each waypoint to the
 * store. A line or entry that can't be read is skipped; the rest still come in.
 */
public class WpImport {
    private Waypoint waypoint;
    /**
     * Counts only waypoints the store reported as added, not every line read.
     */
    private int count = 0;

    /**
     * format names the file's format unless its name ends in another extension of WpExport.
     */
    public WpImport(Waypoint waypoint, int format, String path) {
        this.waypoint = waypoint;
        for (int i = 0; i < WpExport.extension.length; i++) {
            // The check ignores case, and a matching extension overrides the format argument; a
            // path with no known extension keeps the given format.
            if (path.toLowerCase().endsWith("." + WpExport.extension[i])) format = i;
        }
        try {
            FileConnection fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
            InputStream is = fc.openInputStream();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buff = new byte[512];
            int n;
            while ((n = is.read(buff)) > 0) o.write(buff, 0, n);
            is.close();
            fc.close();
            read(new String(o.toByteArray(), "UTF-8"), format);
        } catch (Exception e) {
            Debug.print("IMP " + path + " " + e);
        }
        Debug.print("IMP " + count + " waypoints from " + path);
    }

    private void read(String text, int format) {
        if (format == WpExport.GPX) {
            int i = 0;
            // Each "<wpt" up to the next "</wpt>" is one entry, and the search resumes at that end
            // tag. An entry with no end tag takes the rest of the text.
            while ((i = text.indexOf("<wpt", i)) >= 0) {
                int end = text.indexOf("</wpt>", i);
                if (end < 0) end = text.length();
                String wpt = text.substring(i, end);
                i = end;
                try {
                    String ele = tag(wpt, "ele");
                    String sym = tag(wpt, "sym");
                    // Same mapping as the export: GPX name becomes idnt, desc becomes the
                    // waypoint's name, and proximity, link, contact and misc text start empty. A
                    // missing time gives 0.
                    add(attribute(wpt, "lat"), attribute(wpt, "lon"),
                        ele.length() == 0 ? WpExport.NO_ALT : thousandths(ele), 0,
                        WpSymbol.getSymbol(sym), isoTime(tag(wpt, "time")), tag(wpt, "name"),
                        tag(wpt, "desc"), "", "", "");
                } catch (Exception e) {
                    Debug.print("IMP skipped " + wpt + " " + e);
                }
            }
            return;
        }
        // CSV has one header line, WPT four
        int line = format == WpExport.CSV ? -1 : -4;
        int i = 0;
        while (i < text.length()) {
            int end = text.indexOf('\n', i);
            if (end < 0) end = text.length();
            // trim also strips the \r of CRLF line ends.
            String s = text.substring(i, end).trim();
            i = end + 1;
            // A blank line inside the header still counts as a header line, because line is
            // increased before the length check.
            if (line++ < 0 || s.length() == 0) continue;
            try {
                if (format == WpExport.CSV) {
                    String[] f = split(s, true);
                    // Columns in the order of the CSV header; a line with fewer than 11 fields
                    // throws and is skipped.
                    add(f[0], f[1], thousandths(f[2]), thousandths(f[3]), Integer.parseInt(f[4]),
                        Long.parseLong(f[5]), f[6], f[7], f[8], f[9], f[10]);
                } else {
                    String[] f = split(s, false);
                    int feet = Integer.parseInt(f[14]);
                    // Days back to milliseconds, rounded: 25569.5 days is 2209204800000 ms, and
                    // less WPT_DAY0 days that is 43200000, noon on the first day of 1970.
                    long ms = (long) (Double.parseDouble(f[4]) * WpExport.DAY + 0.5);
                    // Feet to thousandths of a metre. 328 feet gives 99974 (99.974 m), so the
                    // export's truncation to feet is not undone.
                    add(f[2], f[3], feet == WpExport.WPT_NO_ALT ? WpExport.NO_ALT : (int) (feet * 1000 / WpExport.FEET_PER_M),
                        Integer.parseInt(f[13]) * 1000, Integer.parseInt(f[5]),
                        ms - WpExport.WPT_DAY0 * WpExport.DAY, f[1].replace((char) 209, ','),
                        f[10].replace((char) 209, ','), "", "", "");
                }
            } catch (Exception e) {
                Debug.print("IMP skipped " + s + " " + e);
            }
        }
    }

    private void add(String lat, String lon, int alt, int prx, int sym, long time, String idnt,
                     String name, String desc, String city, String ctry) {
        double la = Double.parseDouble(lat);
        double lo = Double.parseDouble(lon);
        // A position outside the degree ranges throws, so the caller skips the entry.
        if (la < -90 || la > 90 || lo < -180 || lo > 180) throw new IllegalArgumentException(lat + " " + lon);
        // Degrees go to the store's integer units, rounded half up; only a result above zero is
        // counted.
        if (waypoint.add((int) Math.floor(la * GpsMath.DEG + 0.5), (int) Math.floor(lo * GpsMath.DEG + 0.5),
                alt, prx, sym, time, idnt, name, desc, city, ctry) > 0) count++;
    }

    private static int thousandths(String s) {
        // Rounds half up to thousandths: "54.3" gives 54300, and "1.0005" gives 1001.
        return (int) Math.floor(Double.parseDouble(s) * 1000 + 0.5);
    }

    /**
     * Splits a line at commas; with quotes, a field in double quotes may hold commas and doubled
     * quotes.
     */
    private static String[] split(String s, boolean quotes) {
        Vector v = new Vector();
        StringBuffer b = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quotes && c == '"') {
                // Inside quotes, a doubled quote adds one quote and i++ skips the second; any
                // other quote only toggles quoting and is not kept. "a ""b"", c" reads as a "b",
                // c.
                if (quoted && i + 1 < s.length() && s.charAt(i + 1) == '"') b.append(s.charAt(i++));
                else quoted = !quoted;
            } else if (c == ',' && !quoted) {
                v.addElement(b.toString().trim());
                b = new StringBuffer();
            } else b.append(c);
        }
        // The last field is always added, so a trailing comma gives an empty final field.
        v.addElement(b.toString().trim());
        String[] f = new String[v.size()];
        v.copyInto(f);
        return f;
    }

    private static String attribute(String s, String name) {
        // i lands on the character after "name=", the opening quote. The value runs to the next
        // copy of that same character, so single and double quotes both work: lat="48.1" gives
        // 48.1.
        int i = s.indexOf(name + "=") + name.length() + 1;
        return s.substring(i + 1, s.indexOf(s.charAt(i), i + 1));
    }

    /**
     * The text of an element, "" when it is missing.
     */
    private static String tag(String s, String name) {
        int i = s.indexOf("<" + name + ">");
        if (i < 0) return "";
        i += name.length() + 2;
        // A start tag without its end tag throws here, which drops the whole entry.
        String t = s.substring(i, s.indexOf("</" + name + ">", i));
        StringBuffer b = new StringBuffer();
        for (int j = 0; j < t.length(); j++) {
            char c = t.charAt(j);
            int end = t.indexOf(';', j);
            // Only the five named entities are decoded. Anything else, numeric references
            // included, keeps its '&' and is copied as text.
            if (c == '&' && end > j) {
                String e = t.substring(j + 1, end);
                if (e.equals("amp")) c = '&';
                else if (e.equals("lt")) c = '<';
                else if (e.equals("gt")) c = '>';
                else if (e.equals("quot")) c = '"';
                else if (e.equals("apos")) c = '\'';
                else end = j;
                // j jumps to the ';', so the loop goes on after the entity; for an unknown one end
                // equals j and nothing is skipped.
                j = end;
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * "2008-05-04T12:30:00Z" in milliseconds; "" gives 0, which Waypoint.add takes as now.
     */
    private static long isoTime(String s) {
        // Anything after the seconds (fractions, zone) is ignored, and the time is always read as
        // GMT.
        if (s.length() < 19) return 0;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
        c.set(Calendar.MONTH, Integer.parseInt(s.substring(5, 7)) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
        c.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
        c.set(Calendar.SECOND, Integer.parseInt(s.substring(17, 19)));
        // getInstance starts from the current time, so its milliseconds must be cleared.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }
}
