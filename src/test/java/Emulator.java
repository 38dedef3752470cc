import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Test harness: boots MicroEmulator headless (--rms memory) once per JVM (Surefire forks one JVM
 * per test class) with target/classes on its --appclasspath, so the game's classes come from the
 * emulator's MIDletClassLoader, which rewrites getResourceAsStream calls as on the phone. Tests
 * reach those classes by reflection only: a direct reference would link the system loader's copy.
 * Below the reflection and key basics are the steps the tests share: booting GameMidlet, the main
 * menu and a new game, keys that GameScreen's frames read, and reading the game's screen and state.
 */
public final class Emulator {
	private static ClassLoader loader;
	private static Object canvas;

	/** Starts the MIDlet class ("GameMidlet") and returns the MIDlet class loader. */
	public static synchronized ClassLoader start(String midlet) {
		if (loader == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclasspath",
					new File("target/classes").getAbsolutePath() + File.pathSeparator
							+ new File("target/test-classes").getAbsolutePath(), midlet});
			loader = MIDletResourceLoader.classLoader; // set by the emulator as it loads the MIDlet
			if (loader == null || MIDletBridge.getCurrentMIDlet() == null) {
				throw new IllegalStateException("MicroEmulator did not start " + midlet);
			}
		}
		return loader;
	}

	/** A game class, loaded (and initialised) by the MIDlet class loader. */
	public static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	/** new name(args...), choosing the constructor by argument count. */
	public static Object make(String name, Object... args) throws Exception {
		for (Constructor<?> c : type(name).getDeclaredConstructors()) {
			if (c.getParameterCount() == args.length) {
				return open(c).newInstance(args);
			}
		}
		throw new NoSuchMethodException(name + " with " + args.length + " arguments");
	}

	/** Calls a method of an instance, or a static one when target is a Class, by name and count. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = cls(target); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					return open(m).invoke(inst(target), args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Reads a field of an instance, or a static one when target is a Class. */
	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(inst(target));
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(inst(target), value);
	}

	/** The emulator's display of the running MIDlet. */
	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/**
	 * Presses and releases a key on the current Displayable, as the phone's keypad would, and waits
	 * until the emulator's event thread has handled both. The display is the one the key went to:
	 * a key that ends the MIDlet (退出游戏) leaves none behind it.
	 */
	public static void key(int keyCode) throws Exception {
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		settle(display);
	}

	/** Waits until the emulator's event thread has handled every event queued before the call. */
	public static void settle() throws Exception {
		settle(display());
	}

	/** As settle(), or until the game loop stops: a key that ends the MIDlet ends its event queue. */
	private static void settle(DisplayAccess display) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(done::countDown);
		assertTrue("emulator event thread stuck",
				until(() -> done.getCount() == 0 || !(Boolean) get(canvas, "running")));
	}

	/**
	 * Waits for the condition, checking every 5 ms; returns whether it came true. The waits are on
	 * what the game does; the limit of two minutes only ends a wait on a game that has stopped.
	 */
	public static boolean until(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 120000; !condition.call(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	// --- the game: booting, the main menu, keys for GameScreen, reading the game ----------------

	/** Starts GameMidlet and returns its canvas, which startApp shows on the emulator's thread. */
	public static Object boot() throws Exception {
		start("GameMidlet");
		assertTrue("GameMidlet showed no canvas", until(() -> (canvas = current()) != null));
		return canvas;
	}

	/**
	 * To the main menu (MainMenu in state 21): past the splash, whose logo a key ends at once, or
	 * from another screen as the game's script step 34 (GAME_OVER_EVENT) asks for it.
	 */
	public static void toMenu() throws Exception {
		if (screen().equals("SplashScreen")) {
			key(53);
		} else {
			set(canvas, "pendingArg", 21);
			set(canvas, "pendingAction", (byte) 1);
		}
		assertTrue(until(() -> get(canvas, "pendingAction").equals((byte) -1)
				&& screen().equals("MainMenu") && state() == 21));
	}

	/**
	 * Confirms main menu item 0 (开始游戏) or 1 (继续游戏), skips the intro, and waits for the
	 * scene (GameScreen in state 2); returns the GameScreen.
	 */
	public static Object play(int item) throws Exception {
		// a change of screen asked for (退出游戏, GAME_OVER_EVENT) ends as MainMenu resets its item
		assertTrue(until(() -> get(canvas, "pendingAction").equals((byte) -1)));
		pressUntil(item == 0 ? -1 : -6, () -> get(get(canvas, "screen"), "selected").equals(item));
		// a key while the intro wipes in is lost; the scene then loads and fades in by itself
		pressUntil(-20, () -> !screen().equals("MainMenu"));
		assertTrue(until(() -> screen().equals("GameScreen") && state() == 2));
		return get(canvas, "screen");
	}

	/**
	 * Presses a key so that the game sees it and has done what it does. Other screens take a key
	 * at once. GameScreen reads its key at the start of a frame: the key is held until a frame has
	 * taken it (most states do, lastInput goes back to -99) or a frame begun after the press has
	 * run to its end (a state that reads no key, or walking, which reads a held key every frame).
	 * Then it is let go, and the frame under way runs to its end.
	 */
	public static void press(int key) throws Exception {
		display().keyPressed(key);
		settle();
		if (screen().equals("GameScreen")) {
			int from = frame();
			assertTrue("key " + key + " in state " + state(),
					until(() -> !Integer.valueOf(key).equals(pending()) || since(from) >= 2));
		}
		release(key);
	}

	/**
	 * Lets a held key go and waits for GameScreen's frame under way to end: one that read the key
	 * before it was let go ends before the next one begins. The hero has then stopped.
	 */
	public static void release(int key) throws Exception {
		display().keyReleased(key);
		settle();
		if (screen().equals("GameScreen")) {
			int at = frame();
			assertTrue("GameScreen stopped in state " + state(),
					until(() -> !screen().equals("GameScreen") || frame() != at));
		}
	}

	/** Presses the key until done: a key during a fade or a wipe is lost. */
	public static void pressUntil(int key, Callable<Boolean> done) throws Exception {
		assertTrue("key " + key + " in state " + state(), until(() -> {
			if (!done.call()) {
				press(key);
			}
			return done.call();
		}));
	}

	/** GameScreen.frameCounter, counted at the start of each of its frames, from 0 to 999. */
	public static int frame() throws Exception {
		return (Integer) get(type("GameScreen"), "frameCounter");
	}

	/** The frames of GameScreen begun since the one counted from. */
	public static int since(int from) throws Exception {
		return (frame() - from + 1000) % 1000;
	}

	/** Waits while GameScreen runs the frames; it may leave for the main menu meanwhile. */
	public static void frames(int count) throws Exception {
		int from = frame();
		assertTrue(until(() -> !screen().equals("GameScreen") || since(from) >= count));
	}

	/** Waits until the message is queued or shown (state 7), for the frames that it stays. */
	public static void message(String text) throws Exception {
		Class<?> game = type("GameScreen");
		assertTrue(text, until(() -> {
			Vector<?> queued = (Vector<?>) get(game, "messageQueue");
			return text.equals(get(game, "currentMessage")) || queued != null && queued.contains(text);
		}));
	}

	/** The key GameScreen's frame is yet to read (one a frame), or null on another screen. */
	public static Object pending() throws Exception {
		Object screen = get(canvas, "screen");
		return screen.getClass().getName().equals("GameScreen") ? get(screen, "lastInput") : null;
	}

	/**
	 * As the phone does when the game is hidden: the loop's ticks stop until a key is pressed.
	 * Returns once the tick under way, if any, has ended.
	 */
	public static void pause() throws Exception {
		call(canvas, "hideNotify");
		Thread loop = (Thread) get(canvas, "gameThread");
		assertTrue(until(() -> Arrays.stream(loop.getStackTrace()).noneMatch(
				e -> e.getClassName().equals("GameCanvas") && e.getMethodName().equals("tick"))));
	}

	/** The class name of the canvas's screen: SplashScreen, MainMenu or GameScreen. */
	public static String screen() throws Exception {
		return get(canvas, "screen").getClass().getName();
	}

	/** GameScreen.state, which every screen of the game goes by. */
	public static int state() throws Exception {
		return (Integer) get(type("GameScreen"), "state");
	}

	/** A field, static or not, of the game's one GameScreen (GameScreen.instance). */
	public static Object game(String field) throws Exception {
		return get(get(type("GameScreen"), "instance"), field);
	}

	/** The scene's role with the id (its id field). */
	public static Object role(int id) throws Exception {
		for (Object role : (Object[]) game("actors")) {
			if ((Integer) get(role, "id") == id) {
				return role;
			}
		}
		throw new AssertionError("no role " + id);
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class<?> c = cls(target); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					return open(f);
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Class<?> cls(Object target) {
		return target instanceof Class ? (Class<?>) target : target.getClass();
	}

	private static Object inst(Object target) {
		return target instanceof Class ? null : target;
	}

	private static <T extends AccessibleObject & Member> T open(T member) {
		member.setAccessible(true);
		return member;
	}
}
