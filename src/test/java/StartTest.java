import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start job: GameMidlet shows the canvas, the splash runs initGame, and the main menu follows. */
public class StartTest {
	private static Object canvas;

	@BeforeClass
	public static void boot() throws Exception {
		canvas = Emulator.boot();
	}

	@Test
	public void splashShowsTheLogoUntilAKeyThenLoadsAndOpensTheMainMenu() throws Exception {
		assertEquals("GameCanvas", canvas.getClass().getName());
		Object splash = Emulator.get(canvas, "screen");
		assertEquals("SplashScreen", splash.getClass().getName());
		assertNotNull(((Object[]) Emulator.get(splash, "images"))[0]); // @logo=logo.png of tt
		assertEquals(0, Emulator.get(splash, "imageIndex"));
		Emulator.key(53); // a key ends the logo at once, not after its 65 frames
		assertTrue((Integer) Emulator.get(splash, "logoFrames") > 65 || (Integer) Emulator.get(splash, "imageIndex") == 1);
		Class<?> game = Emulator.type("GameScreen");
		assertTrue(Emulator.until(() -> Emulator.screen().equals("MainMenu") && Emulator.state() == 21));
		assertEquals(100, Emulator.get(game, "menuIndex")); // the loading bar ran full
		assertEquals(2, Array.getLength(Emulator.get(game, "mapManInfos"))); // option/mapman.txt
		assertEquals(4, Array.getLength(Emulator.get(game, "manInfos"))); // option/man.txt, from 1
		assertEquals(1, Array.getLength(Emulator.get(Emulator.type("TaskTable"), "tasks")));
		assertEquals(2, Array.getLength(Emulator.get(Emulator.type("WorldMap"), "worlds")));
		assertNotNull(Emulator.get(Emulator.type("TileMap"), "tileNames")); // maps/tt.map values
	}
}
