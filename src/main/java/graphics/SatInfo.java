/*
 * Paints satellite status read from Gps. One painter draws a right-aligned list of PRN numbers
 * with SNR bars, and the other a polar sky plot rotated with the map. Both copy satellite indexes
 * into an order array and sort it, by PRN ascending for the list and by SNR descending for the
 * plot. Colours separate satellites whose getSatUsed is positive from the rest and switch palettes
 * between day and night mode. Exceptions in the plot are caught and sent to Debug.print.
 */
package graphics;

import gps.Gps;
import gps.GpsMath;

import javax.microedition.lcdui.Graphics;

import ui.Debug;

import elvenix.MyCanvas;

public class SatInfo implements Runnable
{
    private Thread t = null;

    public SatInfo ()
    {
    }
    
    public static void paintList (Graphics gc, boolean dayMode)
    {
        int sat = Gps.getSatView ();
        // order has room for 12 indexes, so getSatView is expected to return at most 12.
        int order[] = new int [12];

        // With no satellites in view, only the red noSAT text is drawn in the top right corner.
        if (sat == 0) {
            if (dayMode) {
                gc.setColor (255, 0 , 0);
            } else {
                gc.setColor (192, 0 , 0);
            }
            gc.drawString ("noSAT", MyCanvas.WIDTH, 0, Graphics.RIGHT | Graphics.TOP);
        }
        
        for (int i = 0; i < sat; ++i) {
            order[i] = i;
        }
        
        // Exchange sort that puts the indexes in ascending PRN order.
        for (int i = 0; i < sat; ++i) {
            for (int j = i + 1; j < sat; ++j) {
                if (Gps.getSatPrn (order[i]) > Gps.getSatPrn (order[j])) {
                    int ord = order[j];
                    order [j] = order [i];
                    order [i] = ord;
                }
            }
        }
        
        // Counts down from the last index, and row sat sits at y = sat*12, so the lowest PRN ends
        // up on the top row.
        while (sat-- > 0) {
            int id = Gps.getSatPrn (order[sat]);
            int snr = Gps.getSatSnr (order[sat]);
            if (Gps.getSatUsed (order[sat]) > 0) {
                if (dayMode) {
                    gc.setColor (63, 255 , 63);
                } else {
                    gc.setColor (0, 191 , 0);
                }
            } else {
                if (dayMode) {
                    gc.setColor (255, 63 , 63);
                } else {
                    gc.setColor (191, 0 , 0);
                }
            }
            // Bars grow leftward from the right edge. The width snr*45/99 maps SNR 99 to 45
            // pixels; SNR 44 gives 20.
            gc.fillRect (MyCanvas.WIDTH - snr * 45 / 99, 2 + sat * 12, snr * 45 / 99, 11);
            if (dayMode) {
                gc.setColor (31, 31 , 31);
            } else {
                gc.setColor (192, 192 , 192);
            }
            gc.drawString ("" + id, MyCanvas.WIDTH, sat * 12, Graphics.RIGHT | Graphics.TOP);
        }
    }
    
    public static void paintMap (Graphics gc, boolean daymode, int cx, int cy, int radius, boolean wide, int mapDir)
    {
        // Whole degrees of the map rotation, used to turn the sky map with it.
        mapDir = GpsMath.deg (mapDir) / GpsMath.DEG;

        try {
            int sat = Gps.getSatView ();
            int order[] = new int [12];

            for (int i = 0; i < sat; ++i) {
                order[i] = i;
            }

            // Sorted by SNR with the strongest first, so satellites with a signal form a prefix
            // whose length count measures below.
            for (int i = 0; i < sat; ++i) {
                for (int j = i + 1; j < sat; ++j) {
                    if (Gps.getSatSnr (order[i]) < Gps.getSatSnr (order[j])) {
                        int ord = order[j];
                        order [j] = order [i];
                        order [i] = ord;
                    }
                }
            }

            // number of satellites with a signal, the list is sorted by snr
            int count;
            for (count = 0; count < Gps.getSatView() && Gps.getSatSnr (order[count]) > 0; ++count) {
            }
            sat = count;

            if (daymode) {
                gc.setColor (127,127,127);
            } else {
                gc.setColor (127,127,127);
            }
            
            // North triangle: tip at two thirds of the radius, base corners at half the radius,
            // 150 degrees either side.
            int x1 = cx + GpsMath.fastSin (mapDir) * radius * 2 / GpsMath.INT_MUL / 3;
            int y1 = cy - GpsMath.fastCos (mapDir) * radius * 2 / GpsMath.INT_MUL / 3;
            int x2 = cx + GpsMath.fastSin (mapDir - 150) * radius / GpsMath.INT_MUL / 2;
            int y2 = cy - GpsMath.fastCos (mapDir - 150) * radius / GpsMath.INT_MUL / 2;
            int x3 = cx + GpsMath.fastSin (mapDir + 150) * radius / GpsMath.INT_MUL / 2;
            int y3 = cy - GpsMath.fastCos (mapDir + 150) * radius / GpsMath.INT_MUL / 2;
            
            gc.drawLine (x2, y2, x1, y1);
            gc.drawLine (x3, y3, x1, y1);
            gc.drawLine (x3, y3, x2, y2);
            
            if (daymode) {
                gc.setColor (195, 195, 195);
            } else {
                gc.setColor (63, 63, 63);
            }
            gc.drawArc (cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
                
            // Draws from the weakest satellite with a signal to the strongest, so stronger marks
            // end up on top.
            while (sat-- > 0) {
                int brightness;
                try {
                    // Brightness spreads SNR over 60..210 between the weakest and strongest
                    // satellite. With SNRs from 20 to 40, a satellite at 30 gets 60 + 150*10/20 =
                    // 135. When all SNRs are equal, the division by zero throws and 150 is used.
                    brightness = 60 + (150 * (Gps.getSatSnr (order[sat]) - Gps.getSatSnr (order[count - 1])) / (Gps.getSatSnr (order[0]) - Gps.getSatSnr (order[count - 1])));
                } catch (Exception e) {
                    brightness = 150;
                }

                if (brightness > 0) {
                    int id = Gps.getSatPrn (order[sat]);
                    int used = Gps.getSatUsed (order[sat]);
                    // Adding the map rotation turns the sky with the map.
                    int azim = Gps.getSatAzim (order[sat]) + mapDir;
                    int elev = Gps.getSatElev (order[sat]);
                    if (used > 0) {
                        if (daymode) {
                            // In day mode a higher brightness lowers the other two channels,
                            // giving a stronger tint on a light background. At night it raises the
                            // colour channel itself.
                            gc.setColor (255 - brightness, 255 , 255 - brightness);
                        } else {
                            gc.setColor (0, brightness , 0);
                        }
                    } else {
                        if (daymode) {
                            gc.setColor (255, 255 - brightness , 255 - brightness);
                        } else {
                            gc.setColor (brightness, 0 , 0);
                        }
                    }
                
                    // The plot distance is proportional to 90 - elev, so elevation 90 lands at the
                    // centre. Wide mode draws a bordered 12x9 box with the PRN; otherwise a 3x3
                    // dot is centred on the point.
                    if (wide) {
                        gc.fillRect (cx - 6 + GpsMath.fastSin (azim) * radius * (90 - elev) / 90000, cy - 4 - GpsMath.fastCos (azim) * radius * (90 - elev) / 90000, 12, 9); 
                        if (daymode) {
                            gc.setColor (255, 255 , 255);
                        } else {
                            gc.setColor (0, 0 , 0);
                        }
                        gc.drawRect (cx - 7 + GpsMath.fastSin (azim) * radius * (90 - elev) / 90000, cy - 5 - GpsMath.fastCos (azim) * radius * (90 - elev) / 90000, 13, 10); 
                        if (daymode) {
                            gc.setColor (31, 31 , 31);
                        } else {
                            gc.setColor (192, 192 , 192);
                        }
                        gc.drawString ("" + id, cx + GpsMath.fastSin (azim) * radius * (90 - elev) / 90000, cy - 7 - GpsMath.fastCos (azim) * radius * (90 - elev) / 90000, Graphics.TOP | Graphics.HCENTER);
                    } else { 
                        gc.fillRect (cx - 1 + GpsMath.fastSin (azim) * radius * (90 - elev) / 90000, cy - 1 - GpsMath.fastCos (azim) * radius * (90 - elev) / 90000, 3, 3); 
                    }
                }
            }

            
        } catch (Exception e) {
            Debug.print (
                "SAT INFO E " 
                + e
            );
        }
    }

    
    public void run ()
    {
    }

}
