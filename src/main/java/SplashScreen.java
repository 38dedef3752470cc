/*
 * Shows each logo named by the canvas in turn, centred on white for 65 frames, then loads the game
 * data and asks the canvas to open the menu with argument 0. load fetches the images and shared
 * resources and sets GameScreen.state to 92, which paint draws; a key press cuts the current logo
 * short. One instance is kept until release clears it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {

	private GameCanvas canvas;
	private static SplashScreen instance = null;
	private Image[] images;
	private int imageIndex = 0;

	private int logoFrames = 0;

	public static SplashScreen getInstance(GameCanvas canvas) {
		if (instance == null) {
			instance = new SplashScreen(canvas);
		}
		return instance;
	}

	private SplashScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Clearing instance makes the next getInstance build a new object; canvas.imageNames, which
	 * load needs, is cleared too.
	 */
	public void release() {
		images = null;
		instance = null;
		canvas.imageNames = null;
		System.gc();
	}

	public void load() {
		// Needs canvas.imageNames, filled by GameCanvas.loadConfig; each name is loaded as a root
		// resource.
		images = new Image[canvas.imageNames.length];
		for (int i = 0; i < images.length; i++) {
			images[i]=new Util().loadImage(images[i], "/"
					+ canvas.imageNames[i]);
		}
		GameScreen.loadIcons();
		GameScreen.loadImages();
		GameScreen.addProgress(5, false);
		GameScreen.state = 92;
	}

	/**
	 * Loads the game tables in order, adding 75 progress in total; the last step passes true.
	 */
	private void initGame() {

		GameScreen.loadMapManOptions();
		GameScreen.addProgress(10, false);

		GameScreen.loadManOptions();
		GameScreen.addProgress(10, false);

		TaskTable.parseTasks(canvas);
		GameScreen.addProgress(10, false);

		WorldMap.loadWorlds(canvas);
		GameScreen.addProgress(5, false);

		GameScreen.addProgress(5, false);
		GameScreen.addProgress(5, false);

		TileMap.loadMapValues(canvas);
		GameScreen.addProgress(5, false);
		GameScreen.addProgress(5, false);
		GameScreen.addProgress(5, false);
		GameScreen.addProgress(10, true);

	}

	public void update() {

		// Reached when there are no images or all of them were shown; the canvas switches on its
		// next tick, before this screen updates again.
		if (images == null || (imageIndex > 0 && imageIndex >= images.length)) {
			initGame();
			canvas.pendingAction = 1;
			canvas.pendingArg = 0;
			return;
		}

		else if (images.length > 0) {
			// each logo stays for 65 frames before the next one is shown
			logoFrames++;
			if (logoFrames >= 65) {
				imageIndex++;
				logoFrames = 0;
				if (imageIndex >= images.length) {
					initGame();
					canvas.pendingAction = 1;
					canvas.pendingArg = 0;
				}
			}
		} else {
			initGame();
			canvas.pendingAction = 1;
			canvas.pendingArg = 0;

		}
	}

	public void paint(Graphics g) {
		switch (GameScreen.state) {
		case 15:
			GameScreen.drawLoadingScreen(g);
			return;
		case 92:
			if (images == null || (imageIndex > 0 && imageIndex >= images.length)) {
				return;
			}

			else if (GameScreen.state == 92) {

				if (images.length <= 0) {
					g.setColor(255, 255, 255);
					g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
					return;
				}
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				// Centred by halving the spare space, so a 100 px wide image on a 240 px canvas
				// gives x = 70.
				g.drawImage(
						images[imageIndex],
						canvas.getWidth() - images[imageIndex].getWidth() >> 1,
						canvas.getHeight() - images[imageIndex].getHeight() >> 1,
						0);
			}
			break;
		default:
			break;
		}
	}

	public void onKeyPressed(int keyCode) {

		if (GameScreen.state == 92) {
			// Makes the next update pass 65 at once and move to the next logo.
			logoFrames = 999;
		}

	}

	public void onKeyReleased() {
	}

}
