package gps;

import ui.Debug;

/**
 * Searches the waypoints of a Waypoint store on its own thread. The caller polls
 * getSearchStatus(), getNumResults() and getResult(i) while it runs.
 */
public class WpSearch implements Runnable {
    private Waypoint waypoint;
    private WpSelect wpSelect;
    private int[] results;
    private int numResults = 0;
    private boolean searching = false;
    private Thread t = null;
    // what to look for: texts in lower case, "" matches everything; sym -1 any symbol
    private String[] texts = new String[6];
    private int sym = -1;

    public WpSearch(Waypoint waypoint, int maxResults) {
        this.waypoint = waypoint;
        wpSelect = new WpSelect(waypoint);
        results = new int[maxResults];
    }

    /**
     * Every waypoint, or with sym >= 0 only those with that symbol.
     */
    public void search(int sym) {
        search("", "", "", "", "", "", sym);
    }

    /**
     * Each text that is not empty must occur, ignoring case, in its field; any may occur in any
     * of the five.
     */
    public void search(String idnt, String name, String desc, String city, String ctry, String any, int sym) {
        stopSearch();
        texts[0] = idnt.toLowerCase();
        texts[1] = name.toLowerCase();
        texts[2] = desc.toLowerCase();
        texts[3] = city.toLowerCase();
        texts[4] = ctry.toLowerCase();
        texts[5] = any.toLowerCase();
        this.sym = sym;
        numResults = 0;
        searching = true;
        t = new Thread(this);
        t.start();
    }

    public void stopSearch() {
        searching = false;
        if (t != null) {
            try {
                t.join();
            } catch (Exception e) {
                Debug.print("WPS " + e);
            }
            t = null;
        }
    }

    public boolean getSearchStatus() {
        return searching;
    }

    public int getNumResults() {
        return numResults;
    }

    public int getResult(int i) {
        return results[i];
    }

    public void run() {
        for (int id = 2; searching && id < waypoint.getTopId() && numResults < results.length; id++) {
            if (wpSelect.open(id, false) && matches()) {
                results[numResults++] = id;
            }
        }
        wpSelect.close();
        Debug.print("WPS found " + numResults);
        searching = false;
    }

    private boolean matches() {
        if (sym >= 0 && wpSelect.sym != sym) return false;
        String[] fields = {wpSelect.idnt, wpSelect.name, wpSelect.desc, wpSelect.city, wpSelect.ctry};
        boolean any = texts[5].length() == 0;
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i].toLowerCase();
            if (field.indexOf(texts[i]) < 0) return false;
            if (field.indexOf(texts[5]) >= 0) any = true;
        }
        return any;
    }
}
