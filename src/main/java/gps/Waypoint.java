/*
 * Keeps waypoints in a MIDP record store named after the given name. The first record of a new
 * store holds the name as a UTF string, the caption. Each later record is one waypoint packed with
 * DataOutputStream: latitude, longitude, altitude, status and icon as ints, a long time, then
 * caption, note, link, contact and misc as UTF strings. Every method opens the store, does one
 * operation and closes it; failures are logged through Debug and swallowed, giving 0 or false.
 */
package gps;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import ui.Debug;

public class Waypoint {
    private String rmsName;
    /**
     * Refreshed after the constructor, setCaption and each add, but not after set or delete; it
     * stays 0 if the constructor failed.
     */
    private int topId; // next record id
    /**
     * Passing true creates a missing store. A store with no records gets the name as its first
     * record, and the logged count leaves out that caption record.
     */
    public Waypoint(String name) {
        rmsName = name + ".wpt";
        try {
            RecordStore rms = RecordStore.openRecordStore(rmsName, true);
            if (rms.getNumRecords() == 0) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                new DataOutputStream(o).writeUTF(name);
                byte[] buff = o.toByteArray();
                rms.addRecord(buff, 0, buff.length);
                Debug.print("WP creating new database");
            }
            Debug.print("WP Waypoint db: " + name + ", " + (rms.getNumRecords() - 1) + " entries");
            topId = rms.getNextRecordID();
            rms.closeRecordStore();
        }
        catch (Exception e) {
            Debug.print("WP Waypoint" + e);
        }
    }
    public void setCaption(String name) {
        try {
            RecordStore rms = RecordStore.openRecordStore(rmsName, false);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            new DataOutputStream(o).writeUTF(name);
            byte[] buff = o.toByteArray();
            // An empty store gets the caption as its first record; otherwise record 1 is
            // overwritten.
            if (rms.getNumRecords() == 0)
                rms.addRecord(buff, 0, buff.length);
            else rms.setRecord(1, buff, 0, buff.length);
            topId = rms.getNextRecordID();
            rms.closeRecordStore();
        }
        catch (Exception e) {
            Debug.print("WP setCaption " + e);
        }
    }
    /**
     * Returns the new record id, or 0 when opening or writing fails, for example with a null
     * caption, which writeUTF rejects.
     */
    public int add(int latitude, int longitude, int altitude, String caption) {
        int ix = 0;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(rmsName, false);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream oo = new DataOutputStream(o);
            oo.writeInt(latitude);
            oo.writeInt(longitude);
            oo.writeInt(altitude);
            oo.writeInt(0);          // default status
            oo.writeInt(-1);         // icon none
            oo.writeLong(System.currentTimeMillis());
            oo.writeUTF(caption);
            oo.writeUTF("");         // note
            oo.writeUTF("");         // link
            oo.writeUTF("");         // contact
            oo.writeUTF("");         // misc
            byte[] buff = o.toByteArray();
            ix = rms.addRecord(buff, 0, buff.length);
            topId = rms.getNextRecordID();
            rms.closeRecordStore();
        }
        catch (Exception e) {
            Debug.print("WP add " + e);
            // A store left open by the failure is closed, so its open count does not grow.
            try { rms.closeRecordStore(); } catch (Exception e2) { Debug.print("WP " + e2); }
        }
        return ix;
    }
    /**
     * A time of 0 is replaced by the current time. Every string must be non-null, or writeUTF
     * throws and 0 is returned.
     */
    public int add(int latitude, int longitude, int altitude, int status, int icon,
                   long time, String caption, String note, String link, String contact, String misc) {
        int ix = 0;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(rmsName, false);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream oo = new DataOutputStream(o);
            oo.writeInt(latitude);
            oo.writeInt(longitude);
            oo.writeInt(altitude);
            oo.writeInt(status);
            oo.writeInt(icon);
            oo.writeLong(time == 0? System.currentTimeMillis(): time);
            oo.writeUTF(caption);
            oo.writeUTF(note);
            oo.writeUTF(link);
            oo.writeUTF(contact);
            oo.writeUTF(misc);
            byte[] buff = o.toByteArray();
            ix = rms.addRecord(buff, 0, buff.length);
            topId = rms.getNextRecordID();
            rms.closeRecordStore();
        }
        catch (Exception e) {
            Debug.print("WP add " + e);
            // If opening failed, rms is null and this close throws, which the inner catch only
            // logs.
            try { rms.closeRecordStore(); } catch (Exception e2) { Debug.print("WP " + e2); }
        }
        return ix;
    }
    /**
     * Ids below 2 are ignored, so record 1, the caption, is never deleted.
     */
    public void delete(int id) {
        if (id < 2) return;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(rmsName, false);
            rms.deleteRecord(id);
            rms.closeRecordStore();
        }
        catch (Exception e) {
            Debug.print("WP delete " + e);
            try { rms.closeRecordStore(); } catch (Exception e2) { Debug.print("WP " + e2); }
        }
    }
    public int getTopId() {return topId;}
    public String getRmsName() {return rmsName;}
    /**
     * Rewrites record id in the same layout as add and returns false on any failure, such as an id
     * not in the store. An empty store gets the record added instead of set.
     */
    public boolean set(int id, int latitude, int longitude, int altitude, int status, int icon,
                   long time, String caption, String note, String link, String contact, String misc) {
        boolean rez = true;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(rmsName, false);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream oo = new DataOutputStream(o);
            oo.writeInt(latitude);
            oo.writeInt(longitude);
            oo.writeInt(altitude);
            oo.writeInt(status);
            oo.writeInt(icon);
            oo.writeLong(time == 0? System.currentTimeMillis(): time);
            oo.writeUTF(caption);
            oo.writeUTF(note);
            oo.writeUTF(link);
            oo.writeUTF(contact);
            oo.writeUTF(misc);
            byte[] buff = o.toByteArray();
            if (rms.getNumRecords() == 0)
                rms.addRecord(buff, 0, buff.length);
            else rms.setRecord(id, buff, 0, buff.length);
            rms.closeRecordStore();
        }
        catch (Exception e) {
            Debug.print("WP set " + e);
            try { rms.closeRecordStore(); } catch (Exception e2) { Debug.print("WP " + e2); }
            rez = false;
        }
        return rez;
    }
}
