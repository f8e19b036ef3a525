/*
 * Runs the MIDlet lifecycle: the first startApp builds MyCanvas and shows it, a later startApp
 * only logs how long the app was paused, and exit lets static code shut down through the instance
 * the constructor stored.
 */
package elvenix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import ui.Debug;

/**
 * The main MIDlet class.
 *
 */
public class MainCl extends MIDlet {

	public static final boolean RELEASE = true;
	private static boolean appRunning = false;
	public static Display display = null;
	private Canvas canvas;
	private static MainCl mainCl;
	private long pauseTime; // the time of the last pauseApp call 

	public MainCl() {
		mainCl = this;
	}

	public void startApp() {
		// A resume after pauseApp takes the else branch, so the existing canvas is kept.
		if (!appRunning) {
			display = Display.getDisplay(this);
			canvas = new MyCanvas(this);
			display.setCurrent(canvas);
			appRunning = true;
		} else {
			// Elapsed pause in milliseconds.
			Debug.print("MAIN wakeUp " + (System.currentTimeMillis() - pauseTime));	
		}
	}

	public void destroyApp(boolean unconditional) {
		canvas = null;
		display = null;
		appRunning = false;
	}

	public void pauseApp() {
		pauseTime = System.currentTimeMillis();
		Debug.print("MAIN pause");
	}
	
	/** Stops the application, release some resources. */
	public static void exit() {
		mainCl.destroyApp(true);
		mainCl.notifyDestroyed();
		mainCl = null;
	}
	
}
