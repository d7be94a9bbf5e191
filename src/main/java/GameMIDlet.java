/*
 * Starts the game: the constructor builds the canvas, shows it and starts a thread that refreshes
 * it at a steady pace until exiting is set, and the thread then shuts the MIDlet down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMIDlet extends MIDlet implements Runnable {
	public static int frameInterval = 50;
	
	public static boolean exiting = false;
	
	public static GameCanvas canvas;
		
	public GameMIDlet() {
		canvas = new GameCanvas();
		
		Display.getDisplay(this).setCurrent(canvas);

		new Thread(this).start();
	}
	
	public final void startApp() throws MIDletStateChangeException {
		
	}
	
	public final void pauseApp() {
		
	}
	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvas.release();
		
		notifyDestroyed();
		
		exiting = true;
	}
	
	/**
	 * Each frame sleeps for the rest of frameInterval, so a 30 ms refresh sleeps 20 ms; a frame
	 * that overruns still sleeps 1 ms to yield.
	 */
	public final void run() {
		try {
			while (!exiting) {
				long elapsed, t = System.currentTimeMillis();
				
				if (canvas != null) canvas.refresh();
				
				elapsed = (System.currentTimeMillis() - t);
				if (elapsed < frameInterval) {
					Thread.sleep(frameInterval - elapsed);
				}
				else {
					Thread.sleep(1);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try { destroyApp(true); } catch (MIDletStateChangeException e) { e.printStackTrace(); }
	}
}
