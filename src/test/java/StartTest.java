import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start job: GameMidlet shows the canvas, the splash runs initGame, and the main menu follows. */
public class StartTest {
	private static Object canvas;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start("GameMidlet");
		for (int i = 0; i < 100 && (canvas = Emulator.current()) == null; i++) {
			Thread.sleep(100); // startApp shows the canvas on the emulator's own thread
		}
	}

	@Test
	public void splashLeadsToTheMainMenu() throws Exception {
		assertEquals("GameCanvas", canvas.getClass().getName());
		long end = System.currentTimeMillis() + 20000;
		while (!"MainMenu".equals(Emulator.get(canvas, "screen").getClass().getName())
				&& System.currentTimeMillis() < end) {
			Emulator.key(53); // a key skips a logo
			Thread.sleep(200);
		}
		assertEquals("MainMenu", Emulator.get(canvas, "screen").getClass().getName());
	}
}
