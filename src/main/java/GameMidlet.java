/*
 * Lifecycle hooks around one static GameCanvas. startApp shows the canvas unless
 * GameState.initialized is set, pauseApp shows the pause prompt, and destroyApp stops the canvas
 * loop and ignores any exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private Display display;
	private static GameCanvas canvas;

	public GameMidlet() {
		this.display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
	}

	protected void startApp() {
		if (!GameState.initialized) {
			this.display.setCurrent(canvas);
		}
	}

	protected void pauseApp() {
		GameCanvas.showPausePrompt();
	}

	protected void destroyApp(final boolean unconditional) {
		try {
			canvas.stopLoop();
		} catch (Exception e) {
		}
	}
}
