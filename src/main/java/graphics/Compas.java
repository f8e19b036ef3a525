/*
 * Draws a direction pointer for an azimuth. The tip lies on a circle of the given radius around
 * (cx, cy), and two tail corners lie tailAngle degrees to either side of it. Type 0 gives a filled
 * triangle and type 1 an outlined one. Any other type gives a notched arrowhead whose tail corners
 * join back to the centre. An exception while drawing is sent to Debug.print.
 */
package graphics;

import gps.GpsMath;

import javax.microedition.lcdui.Graphics;

import ui.Debug;

public class Compas implements Runnable
{
    private Thread t = null;

    public Compas ()
    {
    }
    
    public static void paint (Graphics gc, int azymuth, int cx, int cy, int radius, int type)
    {
        // Type 2 moves the tail corners to 140 degrees from the tip, which widens the notched
        // arrowhead. For azimuth 0 its corners sit 40 degrees either side of due south, against 20
        // for the other types.
        int tailAngle = type == 2 ? 140 : 160;
        
        int deg = GpsMath.deg (azymuth) / GpsMath.DEG;
        
        try {
            // fastSin and fastCos give the sine times INT_MUL, so they are divided by it. Screen
            // y grows downward, so the cosine is subtracted.
            int cx0 = cx + GpsMath.fastSin (deg) * radius / GpsMath.INT_MUL;
            int cy0 = cy - GpsMath.fastCos (deg) * radius / GpsMath.INT_MUL;
            int cx1 = cx + GpsMath.fastSin (deg - tailAngle) * radius / GpsMath.INT_MUL;
            int cy1 = cy - GpsMath.fastCos (deg - tailAngle) * radius / GpsMath.INT_MUL;
            int cx2 = cx + GpsMath.fastSin (deg + tailAngle) * radius / GpsMath.INT_MUL;
            int cy2 = cy - GpsMath.fastCos (deg + tailAngle) * radius / GpsMath.INT_MUL;

            if (type == 0) {
                gc.fillTriangle (cx0, cy0, cx1, cy1, cx2, cy2);
            } else {
                gc.drawLine (cx1, cy1, cx0, cy0);
                gc.drawLine (cx2, cy2, cx0, cy0);

                if (type == 1) {
                    gc.drawLine (cx1, cy1, cx2, cy2);
                } else {
                    gc.drawLine (cx1, cy1, cx, cy);
                    gc.drawLine (cx2, cy2, cx, cy);
                }
            }
        } catch (Exception e) {
            Debug.print ("COMPAS " 
                + e
            );
        }
    }
    
    public void run ()
    {
    }

}
