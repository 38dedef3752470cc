import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game, continue and the pause prompt in the game, each from the main menu. */
public class GameTest {
	private static Object canvas;
	private static Class<?> game;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start("GameMidlet");
		Emulator.until(() -> (canvas = Emulator.current()) != null);
		game = Emulator.type("GameScreen");
		toMenu();
	}

	private static String screen() throws Exception {
		return Emulator.get(canvas, "screen").getClass().getName();
	}

	/** Back to the main menu as the game's script step 34 asks for it. */
	private static void toMenu() throws Exception {
		if (!screen().equals("SplashScreen")) {
			Emulator.set(canvas, "pendingArg", 21);
			Emulator.set(canvas, "pendingAction", (byte) 1);
		}
		assertTrue(Emulator.until(() -> Emulator.get(canvas, "pendingAction").equals((byte) -1)
				&& screen().equals("MainMenu") && Emulator.get(game, "state").equals(21)));
	}

	/** Confirms menu item 0 or 1 (the menu opens on 0), skips the intro, and returns the game. */
	private static Object play(int item) throws Exception {
		if (item == 1) {
			Emulator.key(-6);
		}
		Emulator.key(-20);
		for (int i = 0; i < 100 && Emulator.get(game, "state").equals(77); i++) {
			Emulator.key(-20); // a key while the intro wipes in is lost, so press until it ends
			Thread.sleep(100);
		}
		boolean ok = Emulator.until(() -> screen().equals("GameScreen") && Emulator.get(game, "state").equals(2));
		assertTrue(screen() + " " + Emulator.get(game, "state"), ok);
		return Emulator.get(canvas, "screen");
	}

	@Test
	public void newGameShowsTheIntroThenTheSceneOfInitTxt() throws Exception {
		toMenu();
		Emulator.key(-20);
		assertEquals(77, Emulator.get(game, "state"));
		assertEquals("\u5f00\u573a", ((String) Emulator.get(Emulator.get(canvas, "screen"), "currentText")).trim()); // intro, no BOM
		Object scene = play(0);
		assertEquals(1, Emulator.get(scene, "levelId")); // @initScence=1
		assertEquals(80, Emulator.get(scene, "cameraX2")); // initX, initY
		assertEquals(96, Emulator.get(scene, "cameraY2"));
		assertEquals(2, Emulator.get(Emulator.get(scene, "player"), "direction")); // initDir=down
	}

	@Test
	public void continueResumesTheSavedGameAndDoesNothingWithoutOne() throws Exception {
		toMenu();
		Emulator.key(-6);
		Emulator.key(-20); // the store is still empty
		assertEquals("MainMenu", screen());
		assertEquals(21, Emulator.get(game, "state"));
		toMenu();
		Object scene = play(0);
		Emulator.set(scene, "timestamp", 4321L); // money
		((Vector) Emulator.get(scene, "items2")).addElement(Emulator.make("TaskTable", scene, 1));
		Object state = Emulator.get(game, "state"); // saved as the pause menu's 游戏存储 does
		Emulator.call(Emulator.make("GameSaveStore", scene, canvas), "saveGame", true);
		Emulator.set(game, "state", state);
		toMenu();
		Emulator.set(scene, "levelId", 2);
		Emulator.set(scene, "cameraX2", 0);
		Emulator.set(scene, "timestamp", 0L);
		assertEquals(scene, play(1));
		assertEquals(1, Emulator.get(scene, "levelId"));
		assertEquals(80, Emulator.get(scene, "cameraX2"));
		assertEquals(80, Emulator.get(Emulator.get(scene, "player"), "posX"));
		assertEquals(4321L, Emulator.get(scene, "timestamp"));
		Vector<?> tasks = (Vector<?>) Emulator.get(scene, "items2");
		assertEquals(1, tasks.size());
		assertEquals(1, Emulator.get(tasks.elementAt(0), "id"));
	}

	@Test
	public void helpPageStillPaintsAfterAGame() throws Exception {
		toMenu();
		play(0);
		toMenu(); // GameScreen.release frees images that the menu's pages draw too
		for (int i = 0; i < 3; i++) { // 1, 3, 4: 游戏帮助
			Emulator.key(-6);
		}
		Emulator.key(-20);
		assertEquals(78, Emulator.get(game, "state"));
		Emulator.call(canvas, "paint", Image.createImage(176, 220).getGraphics());
		Emulator.key(-20);
	}

	@Test
	public void pausePromptStopsTheGameUntilAKey() throws Exception {
		toMenu();
		play(0);
		Emulator.call(canvas, "hideNotify");
		Thread.sleep(100);
		Object frame = Emulator.get(game, "frameCounter2");
		Thread.sleep(200);
		assertEquals(frame, Emulator.get(game, "frameCounter2"));
		Emulator.key(-20);
		Thread.sleep(200);
		assertNotEquals(frame, Emulator.get(game, "frameCounter2"));
	}
}
