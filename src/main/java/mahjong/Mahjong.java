package mahjong;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Mahjong extends MIDlet {

	// the game display canvas
	private MahjongCanvas game;
	private static Mahjong instance;
	
	public Mahjong() {
		// The static instance is set before the canvas is built, so code run from the canvas
		// constructor can already reach it through getInstance.
		instance = this;
		game = new MahjongCanvas();
		game.setupScreen();
		game.start();
	}
	
	// called when MIDlet is started
	protected final void startApp() throws MIDletStateChangeException {
		// Forces a full repaint on every start or resume, since the screen may have been covered
		// while paused.
		MahjongCanvas.needsRedraw = true;
		
		Display.getDisplay(this).setCurrent(game);
	}

	// called when MIDlet is paused
	protected final void pauseApp() {
		game.pause();
	}

	// called when MIDlet is stopped
	protected final synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Requests collection and waits briefly before notifyDestroyed; an interrupted sleep is
		// only logged and shutdown still goes ahead.
		System.gc();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}
	
	public static Mahjong getInstance() {
		return instance;
	}
}
