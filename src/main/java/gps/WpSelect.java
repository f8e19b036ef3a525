package gps;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import ui.Debug;

/**
 * Reads and writes one waypoint record of a Waypoint store. The fields follow the record in the
 * order Waypoint.add writes it: prx is the status, sym the icon, idnt the caption, name the note,
 * desc the link, city the contact and ctry the misc text.
 */
public class WpSelect {
    private Waypoint waypoint;
    private RecordStore rms = null;
    private int id = 0;
    private long time;

    public int lat;
    public int lon;
    public int alt;
    public int prx;
    public int sym;
    public String idnt;
    public String name;
    public String desc;
    public String city;
    public String ctry;

    public WpSelect(Waypoint waypoint) {
        this.waypoint = waypoint;
        clear();
    }

    /**
     * Reads waypoint id; brief reads only position, prx, sym and idnt. The store stays open until
     * close(), and is opened anew on every call so writes made since are seen. On failure (a
     * deleted id) every field is cleared and false is returned.
     */
    public boolean open(int id, boolean brief) {
        this.id = id;
        try {
            if (rms != null) rms.closeRecordStore();
            rms = RecordStore.openRecordStore(waypoint.getRmsName(), false);
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(rms.getRecord(id)));
            lat = is.readInt();
            lon = is.readInt();
            alt = is.readInt();
            prx = is.readInt();
            sym = is.readInt();
            time = is.readLong();
            idnt = is.readUTF();
            if (!brief) {
                name = is.readUTF();
                desc = is.readUTF();
                city = is.readUTF();
                ctry = is.readUTF();
            }
            return true;
        }
        catch (Exception e) {
            Debug.print("WP open " + id + " " + e);
            clear();
            return false;
        }
    }

    public int getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public boolean save() {
        return waypoint.set(id, lat, lon, alt, prx, sym, time, idnt, name, desc, city, ctry);
    }

    public void close() {
        try {
            if (rms != null) rms.closeRecordStore();
        }
        catch (Exception e) {
            Debug.print("WP close " + e);
        }
        rms = null;
    }

    private void clear() {
        lat = lon = alt = prx = 0;
        sym = -1;
        time = 0;
        idnt = name = desc = city = ctry = "";
    }
}
