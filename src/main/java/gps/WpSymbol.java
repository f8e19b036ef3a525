package gps;

import javax.microedition.lcdui.Image;

/**
 * The fixed set of waypoint symbols. Icon -1 (none) is what Waypoint.add stores by default. The
 * art is missing: every image is a blank placeholder of one size, made once on first use.
 */
public class WpSymbol {
    private static final int SIZE = 9;
    // index 0 is icon -1
    private static final String[] names = {
        "None", "Waypoint", "Flag", "Home", "Car", "Fuel", "Food", "Lodging", "Camp",
        "Summit", "Water", "Parking", "Info"
    };
    private static Image[] images = null;

    public static int getSymbolsCount() {
        return names.length - 1;
    }

    /**
     * An icon outside the set is shown as none.
     */
    public static String getName(int i) {
        return names[index(i)];
    }

    public static Image getImage(int i) {
        if (images == null) {
            images = new Image[names.length];
            for (int j = 0; j < names.length; j++) images[j] = Image.createImage(SIZE, SIZE);
        }
        return images[index(i)];
    }

    /**
     * Icon for a symbol name, ignoring case; -1 when the name is not in the set.
     */
    public static int getSymbol(String name) {
        for (int j = 1; j < names.length; j++) {
            if (names[j].toLowerCase().equals(name.toLowerCase())) return j - 1;
        }
        return -1;
    }

    private static int index(int i) {
        return (i < -1 || i >= names.length - 1) ? 0 : i + 1;
    }
}
