import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its loop on a thread of its own.
 */
public final class Main extends MIDlet {

	/** The game, made once on the first start */
	private GameCanvas canvas;

	public void startApp() {
		// startApp runs again when the phone resumes the MIDlet. The game keeps its state.
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this, Display.getDisplay(this));
			new Thread(this.canvas).start();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	public void pauseApp() {
	}

	/**
	 * Ends the MIDlet. GameCanvas calls it when the exit countdown runs out.
	 * 
	 * @param unconditional ignored, the game always ends
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
