import static org.junit.Assert.assertEquals;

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
		canvas = Emulator.boot();
		game = Emulator.type("GameScreen");
		Emulator.toMenu();
	}

	@Test
	public void newGameShowsTheIntroThenTheSceneOfInitTxt() throws Exception {
		Emulator.toMenu();
		Emulator.key(-20);
		assertEquals(77, Emulator.state());
		assertEquals("\u5f00\u573a", ((String) Emulator.get(Emulator.get(canvas, "screen"), "currentText")).trim()); // intro, no BOM
		Object scene = Emulator.play(0);
		assertEquals(1, Emulator.get(scene, "levelId")); // @initScence=1
		assertEquals(80, Emulator.get(scene, "heroX")); // initX, initY
		assertEquals(96, Emulator.get(scene, "heroY"));
		assertEquals(2, Emulator.get(Emulator.get(scene, "player"), "direction")); // initDir=down
	}

	@Test
	public void continueResumesTheSavedGameAndDoesNothingWithoutOne() throws Exception {
		Emulator.toMenu();
		Emulator.key(-6);
		Emulator.key(-20); // the store is still empty
		assertEquals("MainMenu", Emulator.screen());
		assertEquals(21, Emulator.state());
		Emulator.toMenu();
		Object scene = Emulator.play(0);
		Emulator.set(scene, "money", 4321L); // money
		((Vector) Emulator.get(scene, "taskList")).addElement(Emulator.make("TaskTable", scene, 1));
		Object state = Emulator.get(game, "state"); // saved as the pause menu's 游戏存储 does
		Emulator.call(Emulator.make("GameSaveStore", scene, canvas), "saveGame", true);
		Emulator.set(game, "state", state);
		Emulator.toMenu();
		Emulator.set(scene, "levelId", 2);
		Emulator.set(scene, "heroX", 0);
		Emulator.set(scene, "money", 0L);
		assertEquals(scene, Emulator.play(1));
		assertEquals(1, Emulator.get(scene, "levelId"));
		assertEquals(80, Emulator.get(scene, "heroX"));
		assertEquals(80, Emulator.get(Emulator.get(scene, "player"), "posX"));
		assertEquals(4321L, Emulator.get(scene, "money"));
		Vector<?> tasks = (Vector<?>) Emulator.get(scene, "taskList");
		assertEquals(1, tasks.size());
		assertEquals(1, Emulator.get(tasks.elementAt(0), "id"));
	}

	@Test
	public void helpPageStillPaintsAfterAGame() throws Exception {
		Emulator.toMenu();
		Emulator.play(0);
		Emulator.toMenu(); // GameScreen.release frees images that the menu's pages draw too
		for (int i = 0; i < 3; i++) { // 1, 3, 4: 游戏帮助
			Emulator.key(-6);
		}
		Emulator.key(-20);
		assertEquals(78, Emulator.state());
		Emulator.call(canvas, "paint", Image.createImage(176, 220).getGraphics());
		Emulator.key(-20);
	}

	@Test
	public void pausePromptStopsTheGameUntilAKey() throws Exception {
		Emulator.toMenu();
		Emulator.play(0);
		Emulator.pause();
		int frame = Emulator.frame();
		Emulator.call(canvas, "tick"); // the loop's tick: nothing runs while the prompt is up
		assertEquals(frame, Emulator.frame());
		assertEquals(2, Emulator.state());
		Emulator.key(-21); // only ends the prompt: the game's menu does not open
		Emulator.frames(2);
		assertEquals(2, Emulator.state());
	}
}
