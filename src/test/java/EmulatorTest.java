import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The harness itself, and the game classes that are in the build so far, under the MIDlet loader. */
public class EmulatorTest {
	@BeforeClass
	public static void boot() {
		Emulator.start("Emulator$Idle");
	}

	@Test
	public void gameClassesComeFromTheMidletClassLoader() throws Exception {
		Class<?> pulse = Emulator.type("Pulse");
		assertTrue(pulse.getClassLoader() instanceof MIDletClassLoader);
		assertNotSame(Class.forName("Pulse"), pulse);
	}

	@Test
	public void pulseCountsFramesUpToElevenThenHolds() throws Exception {
		Object pulse = Emulator.make("Pulse");
		for (int frame = 1; frame <= 11; frame++) {
			Emulator.call(pulse, "advance");
			assertEquals(frame, Emulator.get(pulse, "frames"));
		}
		Emulator.call(pulse, "advance");
		assertEquals(11, Emulator.get(pulse, "frames"));
	}

	@Test
	public void bulletIsSlotSixAndKeepsItsStart() throws Exception {
		Object bullet = Emulator.make("Bullet", 3, 40, 50, 90, true);
		assertEquals(6, Emulator.get(bullet, "index"));
		assertFalse((Boolean) Emulator.get(bullet, "active"));
		assertEquals(40, Emulator.get(bullet, "startX"));
		assertEquals(50, Emulator.get(bullet, "startY"));
		assertEquals(90, Emulator.get(bullet, "angle"));
		assertTrue((Boolean) Emulator.get(bullet, "flipped"));
	}

	@Test
	public void keysReachTheCurrentCanvas() throws Exception {
		Emulator.key(53);
		assertEquals(53, Emulator.get(Emulator.type("Emulator$Idle"), "lastKey"));
		Emulator.key(-1);
		assertEquals(-1, Emulator.get(Emulator.type("Emulator$Idle"), "lastKey"));
	}
}
