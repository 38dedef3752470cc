import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
 */
public final class Emulator {
	private static ClassLoader loader;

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

	/** Presses and releases a key on the current Displayable, as the phone's keypad would. */
	public static void key(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		settle();
	}

	/** Waits until the emulator's event thread has handled every event queued before the call. */
	public static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("emulator event thread stuck");
		}
	}

	/** Waits up to 20 s for the condition, checking every 50 ms; returns whether it came true. */
	public static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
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
