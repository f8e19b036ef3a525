/*
 * Spherical-Earth helpers that work on int angles counting thousandths of an arc second, where
 * LON_LEN is a full turn and LAT_LEN a half turn. Static functions split angles into degrees,
 * minutes and seconds, and compute the great-circle central angle (zenith) and the initial course
 * (azimuth) with double trigonometry and Real-based asin/acos. They also give a flat fast zenith
 * from an integer sine table and project a destination latitude and longitude. An instance holds a
 * center and a target point and caches zenith and azimuth at level 0 (none), 1 (fast) or 2
 * (exact); every setter clears all cache levels. The sine table is filled by the first constructor
 * call, so the fast functions need an instance to exist first.
 */
package gps;

import ui.Debug;

import utils.Real;

/** All gps math
 *  all accuracy to 1/1000 sec */
public class GpsMath implements Runnable {
    /**
     * CLON is read only by distance, as the length that matches one full turn of LON_LEN.
     */
    public static final int CLON = 40075017;
    public static final int PLAT = 20003932;
    public static final int REARTH = 6371008;   // middle Radius of Earth for sphere model , m

    public static final int TOP_MSC = 1000;
    /**
     * TOP_SEC and TOP_MIN are the moduli secOf and minOf use to keep a value within one minute or
     * one degree.
     */
    public static final int TOP_SEC = 60;
    public static final int TOP_MIN = 60;
    /**
     * Since an angle unit is a thousandth of a second, SEC, MIN and DEG are 1000, 60000 and
     * 3600000 units.
     */
    public static final int SEC = 1000;
    public static final int MIN = 60*1000;
    public static final int DEG = 3600*1000;
    /**
     * These are ±180° and ±90° in angle units; LON_LEN is 1296000000 and LAT_LEN 648000000, both
     * still within int range.
     */
    public static final int MAX_W = -648000*1000;
    public static final int MAX_E = 648000*1000;  // internal max
    public static final int MAX_S = -324000*1000;
    public static final int MAX_N = 324000*1000;
    public static final int LON_LEN = MAX_E - MAX_W;
    public static final int LAT_LEN = MAX_N - MAX_S;

    /**
     * Scale of the integer sine table: 1000 stands for 1.0.
     */
    public static final int INT_MUL = 1000;
    public static final long DBL_MUL = Long.MAX_VALUE;  // fixed-point scale for Real conversions
    public static final Real rDBL_MUL = new Real(DBL_MUL);
    private static int tabSin[] = new int[360];  // sine per whole degree, scaled by INT_MUL
    /**
     * Set by the first constructor; until then static callers of fastSin, fastCos and fastZenith
     * read zeros from tabSin.
     */
    private static boolean tabSinCreated = false;
    private static int tabAtan[] = {
        0, 412474, 824619, 1236106,
        1646611, 2055813, 2463398, 2869059,
        3272499, 3673430, 4071575, 4466670,
        4858463, 5246717, 5631208, 6011727,
        6388081, 6760091, 7127595, 7490444,
        7848507, 8201666, 8549818, 8892874,
        9230762, 9563418, 9890795, 10212856,
        10529577, 10840943, 11146952, 11447608,
        11742927, 12032932, 12317652, 12597127,
        12871399, 13140518, 13404540, 13663523,
        13917530, 14166630, 14410893, 14650391,
        14885199, 15115396, 15341060, 15562270,
        15779109, 15991658, 16200000
    };
    private static int tabAsin[] = {
        0, 412474, 824619, 1236106,
        1646611, 2055813, 2463398, 2869059,
        3272499, 3673430, 4071575, 4466670,
        4858463, 5246717, 5631208, 6011727,
        6388081, 6760091, 7127595, 7490444,
        7848507, 8201666, 8549818, 8892874,
        9230762, 9563418, 9890795, 10212856,
        10529577, 10840943, 11146952, 11447608,
        11742927, 12032932, 12317652, 12597127,
        12871399, 13140518, 13404540, 13663523,
        13917530, 14166630, 14410893, 14650391,
        14885199, 15115396, 15341060, 15562270,
        15779109, 15991658, 16200000
    };

    /**
     * Center point (lat0, lon0) and target point (lat1, lon1) in angle units.
     */
    private int lat0 = 0;
    private int lon0 = 0;
    private int crs0 = 0;
    private int lat1 = 0;
    private int lon1 = 0;
    private int crs1 = 0;
    /**
     * Cached azimuth and zenith; they are valid only while the matching state field is nonzero.
     */
    private int azim = 0;
    private int zeni = 0;
    private int x;
    private int y;
    // cache state: 0 - not calculated, 1 - fast value, 2 - exact value
    private int azimuthState = 0;
    private int zenithState = 0;
    private int xState = 0;
    private int yState = 0;

    public static int min(int a, int b) { return a < b ? a : b; }
    public static int max(int a, int b) { return a > b ? a : b; }
    /**
     * Wraps an angle into [0, LON_LEN); for example -1 becomes 1295999999. For an int input each
     * loop runs at most twice.
     */
    public static int deg(int a) {
        while (a >= LON_LEN) a -= LON_LEN;
        while (a < 0)        a += LON_LEN;
        return a;
    }
    public static int deg(long a) {
        while (a >= LON_LEN) a -= LON_LEN;
        while (a < 0)        a += LON_LEN;
        return (int) a;
    }
    public static int degToInt(double degrees) {return (int) (degrees*DEG);}
    /**
     * For 45°30'15.5" = 163815500 units, degOf gives 45, minOf 30, secOf 15, mscOf 500 and uminOf
     * 258333 (0.258333 min). The sign is dropped here; weOf and snOf report it.
     */
    public static int degOf(int a) {return Math.abs(a)/DEG;}
    public static int minOf(int a) {return Math.abs(a)/MIN%TOP_MIN;}
    public static int uminOf(int a) {return Math.abs(a)%MIN*1000/60;}// millionths of a minute
    public static int secOf(int a) {return Math.abs(a)/SEC%TOP_SEC;}
    public static int mscOf(int a) {return Math.abs(a)%SEC;}
    public static char weOf(int a) {if (a < 0) return 'W'; else return 'E';}
    public static char snOf(int a) {if (a < 0) return 'S'; else return 'N';}
    /**
     * Takes whole degrees, so fastSin(90) is 1000; callers holding angle units must first divide
     * by DEG, as fastZenith does.
     */
    public static int   fastSin(int a) { // integer sine of whole degrees, scaled by INT_MUL
        while (a >= 360) a -= 360;
        while (a < 0)    a += 360;
        return tabSin[a];
    }
    public static int   fastCos(int a) { // integer cosine of whole degrees, scaled by INT_MUL
        // Shifting by 90 turns the sine lookup into a cosine, so fastCos(0) reads tabSin[90].
        a += 90;
        while (a >= 360) a -= 360;
        while (a < 0)    a += 360;
        return tabSin[a];
    }
    public static int    abs(int a) {return a < 0 ? -a : a;}
    public static double sqr(double a) {return a*a;}
    /**
     * Converts angle units to degrees and then to radians, so sin(90*DEG) is 1.0.
     */
    public static double sin(int a) {return Math.sin(Math.toRadians(a/(double)DEG));}
    public static double cos(int a) {return Math.cos(Math.toRadians(a/(double)DEG));}

    /**
     * The double goes into Real as a fixed-point long over DBL_MUL, its arcsine is taken, and the
     * result is scaled so that PI radians becomes LAT_LEN. For a = 1.0 the product saturates at
     * Long.MAX_VALUE, which divides back to 1, and the result is LAT_LEN/2 = 324000000 (90°);
     * inputs above 1 saturate the same way.
     */
    public static int asin(double a) { // return angle in 1/1000 sec
        Real r = new Real((long) (a*DBL_MUL));
        r.div(rDBL_MUL);
        r.asin();
        r.mul(LAT_LEN);
        r.div(Real.PI);
        return r.toInteger();
    }

    /**
     * The input is already scaled by DBL_MUL, so Long.MAX_VALUE stands for 1.0.
     */
    public static int asin(long a) { // return angle in 1/1000 sec
        Real r = new Real(a);
        r.div(rDBL_MUL);
        r.asin();
        r.mul(LAT_LEN);
        r.div(Real.PI);
        return r.toInteger();
    }

    public static int acos(double a) { // return angle in 1/1000 sec
        Real r = new Real((long) (a*DBL_MUL));
        r.div(rDBL_MUL);
        r.acos();
        r.mul(LAT_LEN);
        r.div(Real.PI);
        return r.toInteger();
    }
    public static int acos(long a) { // return angle in 1/1000 sec
        Real r = new Real(a);
        r.div(rDBL_MUL);
        r.acos();
        r.mul(LAT_LEN);
        r.div(Real.PI);
        return r.toInteger();
    }
    /**
     * Keeps the remainder in [0, b) for positive b: mod(-5, 360) gives -5 + 360 = 355. A b of 0
     * throws ArithmeticException.
     */
    public static int mod(int a, int b) {
        int c = a - b*(a/b);
        if (c < 0) return c + b;
        else return c;
    }
    /**
     * Haversine central angle between the two points, in angle units; halving the differences by
     * int division drops at most one unit. Any exception is logged and yields 0.
     */
    public static int zenith(int lat0, int lon0, int lat1, int lon1) {
        try {return 2*asin(Math.sqrt(sqr(sin((lat0 - lat1)/2)) + cos(lat0)*cos(lat1)*sqr(sin((lon0 - lon1)/2))));
        } catch (Exception e) {Debug.print("GPS MATH E zenithE");return 0;}
    }
    /**
     * Flat estimate: the latitude gap and the longitude gap, taken the short way round and shrunk
     * by the smaller whole-degree cosine of the two latitudes, are combined by Pythagoras. At 60°
     * the factor is about 500, so a 1° longitude gap counts as about half a degree. Longs keep x*x
     * and y*y from overflowing.
     */
    public static int fastZenith(int lat0, int lon0, int lat1, int lon1) {
        long x = abs(lat0 - lat1);
        long y = abs(lon0 - lon1);
        if (y > LON_LEN/2) y = LON_LEN - y;
        y = (y*min(fastCos(lat0/DEG), fastCos(lat1/DEG)))/INT_MUL;
        return (int) Math.sqrt(x*x + y*y);
    }
    /**
     * Initial course from point 0 to point 1, clockwise from north in angle units, from the
     * spherical law of cosines with the given central angle. Within 10 units of either pole it
     * returns 0; on one meridian it returns 0 going north and LAT_LEN (180°) going south.
     */
    public static int azimuth(int lat0, int lon0, int lat1, int lon1, int zenith) {
        try {
            if ( lat0 >  LAT_LEN/2 - 10) return 0;//exactly north pole
            if ( lat0 < -LAT_LEN/2 + 10) return 0;//exactly south pole
            if (lon0 == lon1) {
                if (lat1 - lat0 >= 0) return 0;//exactly north
                else return LAT_LEN;//exactly south
            } else {
                // acos yields 0 to LAT_LEN, the eastern half; for a western target a course of 90°
                // becomes LON_LEN minus that, which is 270°.
                int azimuth = acos((sin(lat1) - sin(lat0)*cos(zenith))/(sin(zenith)*cos(lat0)));
                if (sin(lon1 - lon0) < 0) azimuth = LON_LEN - azimuth; // target lies to the west
                return azimuth;
            }
        } catch (Exception e) {Debug.print("GPS MATH E course");return 0;}
    }
    /**
     * Uses the same trigonometry as azimuth, so only the zenith passed in decides how exact the
     * result is.
     */
    public static int fastAzimuth(int lat0, int lon0, int lat1, int lon1, int zenith) {
        try {
            if ( lat0 >  LAT_LEN/2 - 10) return 0;//exactly north pole
            if ( lat0 < -LAT_LEN/2 + 10) return 0;//exactly south pole
            if (lon0 == lon1) {
                if (lat1 - lat0 >= 0) return 0;//exactly north
                else return LAT_LEN;//exactly south
            } else {
                int azimuth = acos((sin(lat1) - sin(lat0)*cos(zenith))/(sin(zenith)*cos(lat0)));
                if (sin(lon1 - lon0) < 0) azimuth = LON_LEN - azimuth; // target lies to the west
                return azimuth;
            }
        } catch (Exception e) {Debug.print("GPS MATH E course");return 0;}
    }
    /**
     * Scales the angle by CLON per full turn: a quarter turn, LON_LEN/4, gives 10018754. The
     * double keeps the product from overflowing int.
     */
    public static int distance(int zenith) {
        return (int) (zenith*((double) CLON)/LON_LEN);
    }
    /**
     * Destination latitude after moving by distance along course from lat0; distance and course
     * are both angle units because they go through sin and cos.
     */
    public static int lat(int lat0, int distance, int course) {
        // lat = asin(sin(lat0)*cos(zenith)+cos(lat0)*sin(zenith)*cos(azimuth))
        try {return asin(sin(lat0)*cos(distance) + cos(lat0)*sin(distance)*cos(course));
        } catch (Exception e) {Debug.print("GPS MATH E lat");return 0;}
    }
    /**
     * When cos(lat) is exactly 0 the division is skipped and lon1 comes back unchanged.
     */
    public static int    lon(int lon1, int distance, int course, int lat) {
        // lon = lon1 - asin(sin(azimuth)*sin(zenith)/cos(lat))
        if (cos(lat) == 0) return lon1;
        // Shifting by half a turn, wrapping with mod and shifting back keeps the result in
        // [-LON_LEN/2, LON_LEN/2): a raw value of LON_LEN/2 + 5 comes out as -LON_LEN/2 + 5.
        try {return mod(lon1 - asin(sin(course)*sin(distance)/cos(lat)) + LON_LEN/2, LON_LEN) - LON_LEN/2;
        } catch (Exception e) {Debug.print("GPS MATH E lon");return 0;}
    }
    /**
     * Only the first construction fills the shared sine table; later instances skip the loop.
     */
    public GpsMath() {
        if (!tabSinCreated) {
            Debug.print("GPS MATH started");
            for (int i = 0; i < 360; i++)
                tabSin[i] = (int) (INT_MUL * Math.sin(Math.toRadians(i)));
            tabSinCreated = true;
        }
    }
    /**
     * Each setter clears all four cache states, because zenith and azimuth depend on every
     * coordinate.
     */
    public void setCenter(int lat, int lon, int crs) {
        lat0 = lat; lon0 = lon; crs0 = crs;
        azimuthState = 0; zenithState = 0; xState = 0; yState = 0;
    }
    public void setLat0(int lat) {
        lat0 = lat;
        azimuthState = 0; zenithState = 0; xState = 0; yState = 0;
    }
    public void setLon0(int lon) {lon0 = lon; azimuthState = 0; zenithState = 0; xState = 0; yState = 0;}
    public void setCrs0(int crs) {crs0 = crs; azimuthState = 0; zenithState = 0; xState = 0; yState = 0;}
    public void setPoint(int lat, int lon) {
        lat1 = lat; lon1 = lon;
        azimuthState = 0; zenithState = 0; xState = 0; yState = 0;
    }
    public void setLat1(int lat) {
        lat1 = lat;
        azimuthState = 0; zenithState = 0; xState = 0; yState = 0;
    }
    public void setLon1(int lon) {
        lon1 = lon;
        azimuthState = 0; zenithState = 0; xState = 0; yState = 0;
    }
    public void setCrs1(int crs) {
        crs1 = crs;
        azimuthState = 0; zenithState = 0; xState = 0; yState = 0;
    }

    public int getLat0() {return lat0;}
    public int getLon0() {return lon0;}
    public int getCrs0() {return crs0;}

    public int getLat1() {return lat1;}
    public int getLon1() {return lon1;}
    public int getCrs1() {return crs1;}

    /**
     * Computes the flat zenith only when nothing is cached, and an exact cached value (state 2) is
     * returned as it is. A new zenith clears the azimuth cache, because that azimuth came from the
     * old zenith.
     */
    public int getFastZenith() {
        if (zenithState < 1) {
            zeni = fastZenith(lat0, lon0, lat1, lon1);
            azimuthState = 0; zenithState = 1; xState = 0; yState = 0;
        }
        return zeni;
    }
    /**
     * Recomputes unless an exact value is cached, so a cached fast value is replaced.
     */
    public int getZenith() {
        if (zenithState < 2) {
            zeni = zenith(lat0, lon0, lat1, lon1);
            azimuthState = 0; zenithState = 2; xState = 0; yState = 0;
        }
        return zeni;
    }
    /**
     * Combines the fast zenith with the exact azimuth formula. The state is set after
     * getFastZenith, which may clear azimuthState, so this order is needed.
     */
    public int getFastAzimuth() {
        if (azimuthState < 1) {
            azim = azimuth(lat0, lon0, lat1, lon1, getFastZenith());
            azimuthState = 1; xState = 0; yState = 0;
        }
        return azim;
    }
    /**
     * After getFastAzimuth this recomputes both zenith and azimuth exactly, since fast state 1 is
     * below 2.
     */
    public int getAzimuth() {
        if (azimuthState < 2) {
            azim = azimuth(lat0, lon0, lat1, lon1, getZenith());
            azimuthState = 2; xState = 0; yState = 0;
        }
        return azim;
    }
    public int getFastX() {
        if (xState < 1) {
        }
        return x;
    }
    public int getX() {
        if (xState < 2) {
        }
        return x;
    }
    public int getFastY() {
        if (yState < 1) {
        }
        return y;
    }
    public int getY() {
        if (yState < 2) {
        }
        return y;
    }
    public void    run() {
    }
}
