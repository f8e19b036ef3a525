package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Trieda urcena na jednoduche ladenie
 */
public class Debug
{
	/**
	 * Twenty slots are allocated, but print keeps at most ten entries.
	 */
	private static String[] debugHistory=new String[20];
	private static int debugLenght=0;
	private static int i;
	private static Font fontPlain=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);	
	/**
	 * Pridaj text do debug kolonky.
	 * @param s string pre zaznamenanie
	 */
	public static void print(String s)
	{
		System.out.println(s);
		debugHistory[debugLenght++]=s;
		// The eleventh entry lands in slot 10, then all entries shift up one, dropping the oldest.
		if (debugLenght>10)
		{
			debugLenght--;
			//posun historie o jeden riadok hore
			for (i=0;i<debugLenght;) debugHistory[i++]=debugHistory[i];
		}
	}
	public static void paint(Graphics g)
	{
		g.setFont(fontPlain);
		g.setColor(127,63,0);
		// Lines start 20 px down, 12 px apart.
		for (i=0;i<debugLenght;)	g.drawString(debugHistory[i],1,20+(i++)*12,Graphics.TOP|Graphics.LEFT);								
		
	}
}
