/*
 * Drives the emulated main menu through reflection with the Emulator helpers. A single boot brings
 * the canvas to the menu, and every test then shares that canvas and its selection. Selection
 * moves with key -6 (down) and -1 (up), and key -20 picks the item. The tests check game state
 * numbers, pixels from an offscreen paint, and the strings that paint draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's jobs from the start command; quit runs last (name order), as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	private static Object canvas;
	private static Class<?> game;

	@BeforeClass
	public static void boot() throws Exception {
		canvas = Emulator.boot();
		game = Emulator.type("GameScreen");
		Emulator.toMenu();
	}

	/**
	 * Reads the index from whatever screen the canvas shows, so it only has meaning while the menu
	 * is that screen.
	 */
	private static int selected() throws Exception {
		return (Integer) Emulator.get(Emulator.get(canvas, "screen"), "selected");
	}

	private static void select(int item) throws Exception {
		// Seven down presses are more than enough for one full cycle of the menu; an item the menu
		// skips, such as 2, is never reached, and the assert below then fails.
		for (int i = 0; i < 7 && selected() != item; i++) {
			Emulator.key(-6);
		}
		assertEquals(item, selected());
	}

	/** The canvas painted into an image, as the phone would show it now. */
	private static int[] shot() throws Exception {
		int w = (Integer) Emulator.call(canvas, "getWidth");
		int h = (Integer) Emulator.call(canvas, "getHeight");
		Image image = Image.createImage(w, h);
		Emulator.call(canvas, "paint", image.getGraphics());
		int[] rgb = new int[w * h];
		// Scan stride is w, so pixel (x, y) lands at index y * w + x; index 2 is the top row,
		// third column.
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	/** The texts that the canvas draws now, whatever glyphs the machine's fonts have for them. */
	private static List<String> texts() throws Exception {
		List<String> texts = new ArrayList<String>();
		// Paint only reaches drawString for text; the other overrides do nothing, so only the
		// strings are kept, whatever the fonts.
		Emulator.call(canvas, "paint", new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
			}

			public void setFont(Font font) {}
			public void setColor(int rgb) {}
			public void setColor(int red, int green, int blue) {}
			public int getColor() {
				return 0;
			}
			public void setClip(int x, int y, int width, int height) {}
			public void fillRect(int x, int y, int width, int height) {}
			public void drawRect(int x, int y, int width, int height) {}
			public void drawImage(Image image, int x, int y, int anchor) {}
		});
		return texts;
	}

	@Test
	public void aboutAndHelpPagesScrollAndReturnToTheMenu() throws Exception {
		select(3);
		Emulator.key(-20);
		assertEquals(79, Emulator.state());
		assertEquals("\u5173\u4e8e", Emulator.get(game, "currentMessage")); // @about of tt
		// A second fire leaves the about page and returns to state 21.
		Emulator.key(-20);
		assertEquals(21, Emulator.state());
		select(4);
		Emulator.key(-21);
		assertEquals(78, Emulator.state());
		Class<?> menu = Emulator.type("MainMenu");
		// pageLines stays null until the first paint wraps the help text, so this polls instead of
		// reading it at once.
		assertTrue(Emulator.until(() -> Emulator.get(menu, "pageLines") != null)); // wrapped by the first paint
		assertEquals(3, ((String[]) Emulator.get(menu, "pageLines")).length); // help, three lines
		int[] index = {1, 2, 0};
		for (int i : index) {
			Emulator.key(-6);
			assertEquals(i, Emulator.get(menu, "pageIndex"));
		}
		Emulator.key(-1);
		assertEquals(2, Emulator.get(menu, "pageIndex"));
		Emulator.key(53);
		assertEquals(21, Emulator.state());
		assertEquals(4, selected());
	}

	@Test
	public void menuSkipsIndexTwoAndHasNoMoreGamesWithoutUrl() throws Exception {
		select(0);
		// Down from 0 skips 2 and wraps from 5 to 0; the up sequence retraces the same path.
		int[] down = {1, 3, 4, 5, 0};
		for (int i : down) {
			Emulator.key(-6);
			assertEquals(i, selected());
		}
		int[] up = {5, 4, 3, 1, 0};
		for (int i : up) {
			Emulator.key(-1);
			assertEquals(i, selected());
		}
		// The mask drops the alpha byte, leaving the RGB of the top-row pixel.
		assertEquals(0x1e3c6e, shot()[2] & 0xffffff); // /mainmenu/main.png behind the item
		assertEquals(Arrays.asList("\u5f00\u59cb\u6e38\u620f"), texts()); // 开始游戏
		Emulator.key(-6);
		assertEquals(Arrays.asList("\u7ee7\u7eed\u6e38\u620f"), texts()); // 继续游戏
	}

	@Test
	public void pausePromptCoversTheMenuUntilAKey() throws Exception {
		int item = selected();
		Emulator.call(canvas, "hideNotify");
		int[] prompt = shot();
		assertEquals(0, prompt[2] & 0xffffff); // black over everything, with white text
		assertTrue(Arrays.stream(prompt).anyMatch(c -> (c & 0xffffff) == 0xffffff));
		// The prompt absorbs this first key, so the selection only moves on the next press.
		Emulator.key(-6); // only ends the prompt
		assertEquals(item, selected());
		assertEquals(0x1e3c6e, shot()[2] & 0xffffff);
		Emulator.key(-6);
		assertNotEquals(item, selected());
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		// Kept so the test can notice when the current MIDlet is replaced once quit runs.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		select(5);
		Emulator.key(-20);
		assertTrue(Emulator.until(() -> MIDletBridge.getCurrentMIDlet() != midlet));
		assertFalse((Boolean) Emulator.get(canvas, "running"));
	}
}
