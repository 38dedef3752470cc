import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 9 from a new game, with the keys GameScreen reads: the world map, the battle, the SMS
 * activation gate and game over, on the shipped scenes (maps/1*, maps/2*, option/world.txt).
 */
public class AdventureTest {
	private static Object canvas;
	private static Class<?> game;
	private static Class<?> worldMap;
	private Object scene;
	private final List<String> shown = new ArrayList<String>(); // messages and lines in fights
	private int battles;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start("GameMidlet");
		Emulator.until(() -> (canvas = Emulator.current()) != null);
		game = Emulator.type("GameScreen");
		worldMap = Emulator.type("WorldMap");
	}

	/** Back to the main menu as GAME_OVER_EVENT asks for it, then 开始 (start). */
	@Before
	public void newGame() throws Exception {
		if (!screen().equals("SplashScreen")) {
			Emulator.set(canvas, "pendingArg", 21);
			Emulator.set(canvas, "pendingAction", (byte) 1);
		}
		press(53, () -> screen().equals("MainMenu") && state() == 21);
		play(0);
	}

	@Test
	public void worldMapShowsThePlacesAndTravelsToAnOpenOne() throws Exception {
		walk(-2, "cameraX2", 32);
		walk(-6, "cameraY2", 192);
		Object map = openMap(); // scene 1's signpost: MAP_GOTO_EVENT
		assertEquals("\u91ce\u5916", Emulator.get(((Object[]) Emulator.get(worldMap, "worlds"))[1], "name"));
		assertEquals(0, Emulator.get(worldMap, "selected")); // initPlace=0, 村庄, not open yet
		tap(-21);
		String shut = "\u6751\u5e84\u6682\u65f6\u4e0d\u80fd\u8fdb\u5165\uff01"; // 村庄暂时不能进入！
		assertTrue(Emulator.until(() -> shut.equals(Emulator.get(game, "currentMessage"))));
		press(-20, () -> state() == 72);
		hold(-5, () -> (Integer) Emulator.get(map, "cameraPX") >= 160);
		hold(-6, () -> Emulator.get(worldMap, "selected").equals(1)); // 野外, open from the start
		press(-21, () -> state() == 8); // 是否前往 野外 ?
		press(-22, () -> state() == 72); // back: still on the map
		press(-21, () -> state() == 8);
		press(-21, () -> state() == 2);
		assertPlace(2, 80, 112); // @map=2|@entryX=80|@entryY=112
		assertEquals(1, Emulator.get(Emulator.get(scene, "player"), "direction")); // @dir=1, right
		walk(-6, "cameraY2", 178);
		walk(-5, "cameraX2", 244);
		Object map2 = openMap(); // scene 2's (256,192): OPEN_MAPPOINT_EVENT 0, MAP_GOTO_EVENT
		assertEquals(1, Emulator.get(worldMap, "selected"));
		hold(-2, () -> (Integer) Emulator.get(map2, "cameraPX") <= 60);
		hold(-1, () -> Emulator.get(worldMap, "selected").equals(0));
		press(-21, () -> state() == 8);
		press(-21, () -> state() == 2);
		assertPlace(1, 80, 96);
	}

	@Test
	public void guardFightAfterADialogIsWonAndTheScriptGoesOnAtItsWinStep() throws Exception {
		takeTaskAndGoToTheFields();
		meetTheGuard();
		assertNotNull(Emulator.get(scene, "menuAnim")); // /monster/cheng.ani
		assertNotNull(Emulator.get(scene, "menuBackImage")); // /monster/N.png
		assertEquals(40, Emulator.get(scene, "enemyHp")); // 20 x (attack 5 - 3)
		fight();
		assertTrue(shown.toString(), shown.contains("\u6218\u6597\u80dc\u5229")); // 战斗胜利
		assertTrue(shown.toString(), shown.contains("\u4f60\u8d62\u4e86")); // 你赢了: @win=31
		assertEquals(2, state());
		assertEquals(160, Emulator.get(guard(), "posY")); // SET_MAN_POS_EVENT of step 31
		assertEquals(0, ((Vector<?>) Emulator.get(game, "history")).size());
		walk(-2, "cameraX2", 120); // the scene plays on
	}

	@Test
	public void lostGuardFightGoesOnAtItsLoseStepAndARandomLossEndsTheGame() throws Exception {
		takeTaskAndGoToTheFields();
		Emulator.set(scene, "boxB", 1); // one hit left
		meetTheGuard();
		fight();
		assertTrue(shown.toString(), shown.contains("\u4f60\u8f93\u4e86")); // 你输了: @lose=32
		assertEquals(2, state());
		assertEquals("GameScreen", screen());
		for (int i = 0, fought = battles; battles == fought; i++) { // no HP left for a random one
			walk(i % 2 == 0 ? -6 : -1, "cameraY2", i % 2 == 0 ? 200 : 112);
		}
		assertTrue(Emulator.until(() -> screen().equals("MainMenu") && state() == 21)); // game over
	}

	@Test
	public void fleeingTheGuardFightReturnsToTheFields() throws Exception {
		takeTaskAndGoToTheFields();
		meetTheGuard();
		Emulator.set(scene, "enemyHp", 10000); // a long fight: fleeing is a coin flip, tried again
		press(-6, () -> Emulator.get(scene, "battleChoice").equals(1)); // 逃跑
		assertTrue(Emulator.until(() -> {
			if (state() == 110) {
				press(-6, () -> Emulator.get(scene, "battleChoice").equals(1));
				tap(-20);
			}
			return !(Boolean) Emulator.get(scene, "busy2"); // fled: the fight's steps are dropped
		}));
		assertEquals(2, state()); // not back in the fight
		Thread.sleep(500);
		assertEquals(2, state());
		press(-20, () -> state() == 3); // the guard still waits for the fight
	}

	@Test
	public void randomBattlesComeOnlyAfterEncounterMinStepsOnAMapThatAllowsThem() throws Exception {
		walk(-2, "cameraX2", 32);
		walk(-6, "cameraY2", 192);
		for (int i = 0; i < 3; i++) { // scene 1 has @noAttack
			walk(-1, "cameraY2", 100);
			walk(-6, "cameraY2", 192);
		}
		assertEquals(0, battles);
		assertTrue((Integer) Emulator.get(scene, "actionCount") >= 120);
		toFieldsFromTheSignpost(); // scene 2 allows them; the steps so far do not carry over
		walk(-1, "cameraY2", 80);
		walk(-6, "cameraY2", 112);
		assertEquals(0, battles);
		for (int i = 0; battles == 0; i++) {
			walk(i % 2 == 0 ? -6 : -1, "cameraY2", i % 2 == 0 ? 200 : 112);
		}
		assertEquals(2, state());
		assertEquals(2, Emulator.get(scene, "levelId"));
		assertNull(Emulator.get(scene, "menuAnim")); // the battle's art is released
	}

	@Test
	public void smsGateAnswersUnpaidTakesItsNoBranchAndAsksAgain() throws Exception {
		for (int round = 0; round < 2; round++) {
			toFieldsFromTheStart();
			walkToTheGate();
			press(-20, () -> "\u672a\u6fc0\u6d3b".equals(Emulator.get(game, "currentMessage"))); // 未激活, @no
			assertNull(Emulator.call(Emulator.type("Util"), "readRecord", gameName() + "reg"));
			assertEquals("[2@0, 2@0]", Emulator.get(game, "history").toString()); // back to state 2, not 0
			press(-20, () -> screen().equals("MainMenu") && state() == 21); // then GAME_OVER_EVENT
			if (round == 0) {
				play(0);
			}
		}
	}

	@Test
	public void gameOverLeadsToTheMainMenuAndContinueStartsCleanly() throws Exception {
		toFieldsFromTheStart();
		walk(-1, "cameraY2", 96);
		int y = (Integer) Emulator.get(scene, "cameraY2");
		press(-21, () -> state() == 21); // the game's menu: 游戏存储 saves
		press(-6, () -> Emulator.get(scene, "alpha").equals(1));
		press(-20, () -> state() == 8);
		press(-20, () -> state() == 7);
		press(-20, () -> state() == 21);
		press(-22, () -> state() == 2);
		walkToTheGate();
		press(-20, () -> screen().equals("MainMenu") && state() == 21); // 未激活, GAME_OVER_EVENT
		play(1); // 继续
		assertPlace(2, 80, y);
		assertNull(Emulator.get(game, "activeAction"));
		assertNull(Emulator.get(worldMap, "instance"));
		assertEquals(0, ((Vector<?>) Emulator.get(game, "history")).size());
		walk(-6, "cameraY2", 100);
	}

	// --- driving the game -------------------------------------------------------------------

	private static String screen() throws Exception {
		return Emulator.get(canvas, "screen").getClass().getName();
	}

	private static int state() throws Exception {
		return (Integer) Emulator.get(game, "state");
	}

	private static String gameName() throws Exception {
		return (String) Emulator.get(Emulator.type("GameCanvas"), "gameName");
	}

	/** The key GameScreen's update is yet to read (one a frame), or null on another screen. */
	private static Object pending() throws Exception {
		Object screen = Emulator.get(canvas, "screen");
		return screen.getClass() == game ? Emulator.get(screen, "lastInput") : null;
	}

	/** Presses a key until GameScreen has read it, or 0.3 s when this state does not. */
	private static void tap(int key) throws Exception {
		Emulator.display().keyPressed(key);
		Emulator.settle();
		for (int i = 0; i < 30 && Integer.valueOf(key).equals(pending()); i++) {
			Thread.sleep(10);
		}
		Emulator.display().keyReleased(key);
		Emulator.settle();
	}

	/** Taps the key until done: a key during a fade or a wipe is lost. */
	private static void press(int key, Callable<Boolean> done) throws Exception {
		assertTrue("key " + key + " in state " + state(), Emulator.until(() -> {
			if (!done.call()) {
				tap(key);
			}
			return done.call();
		}));
	}

	/** Confirms main menu item 0 (开始) or 1 (继续), skips the intro, and waits for the scene. */
	private void play(int item) throws Exception {
		press(item == 0 ? -1 : -6, () -> Emulator.get(Emulator.get(canvas, "screen"), "selected").equals(item));
		press(-20, () -> screen().equals("GameScreen") && state() == 2);
		scene = Emulator.get(canvas, "screen");
	}

	/** Holds the key until done; a random battle on the way is fought first. */
	private void hold(int key, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		for (; !done.call() && screen().equals("GameScreen"); Thread.sleep(5)) {
			assertTrue("key " + key + " held in state " + state(), System.currentTimeMillis() < end);
			if (state() == 33) {
				Emulator.display().keyReleased(key);
				fight();
			}
			if (!Integer.valueOf(key).equals(pending())) {
				Emulator.display().keyPressed(key);
			}
		}
		Emulator.display().keyReleased(key);
		Emulator.settle();
	}

	/** Walks until the hero's cameraX2 or cameraY2 reaches the value. */
	private void walk(int key, String axis, int to) throws Exception {
		int sign = key == -5 || key == -6 ? 1 : -1;
		hold(key, () -> sign * ((Integer) Emulator.get(scene, axis) - to) >= 0);
	}

	/** Fire on a MAP_GOTO_EVENT area opens the world map. */
	private static Object openMap() throws Exception {
		press(-20, () -> state() == 72 && Emulator.get(worldMap, "instance") != null);
		return Emulator.get(worldMap, "instance");
	}

	/** Plays a battle: 攻击 at each menu, every message and line closed, until the scene is back. */
	private void fight() throws Exception {
		battles++;
		assertTrue(Emulator.until(() -> {
			String[] lines = (String[]) Emulator.get(game, "dialogLines");
			Object text = state() == 7 ? Emulator.get(game, "currentMessage") : lines == null ? null : lines[0];
			if (text != null) {
				shown.add((String) text);
			}
			if (state() == 110 || state() == 7 || state() == 3) {
				tap(-20);
			}
			return state() == 2 || !screen().equals("GameScreen");
		}));
	}

	private void assertPlace(int level, int x, int y) throws Exception {
		assertEquals(level, Emulator.get(scene, "levelId"));
		assertEquals(x, Emulator.get(scene, "cameraX2"));
		assertEquals(y, Emulator.get(scene, "cameraY2"));
	}

	private Object guard() throws Exception {
		for (Object actor : (Object[]) Emulator.get(scene, "actors")) {
			if (Emulator.get(actor, "height").equals(3)) {
				return actor;
			}
		}
		throw new AssertionError("no guard");
	}

	/** Scene 1's signpost (32,192) opens the map on 村庄; the cursor goes to 野外 and travels. */
	private void toFieldsFromTheSignpost() throws Exception {
		Object map = openMap();
		hold(-5, () -> (Integer) Emulator.get(map, "cameraPX") >= 160);
		hold(-6, () -> Emulator.get(worldMap, "selected").equals(1));
		press(-21, () -> state() == 8);
		press(-21, () -> state() == 2);
	}

	private void toFieldsFromTheStart() throws Exception {
		walk(-2, "cameraX2", 32);
		walk(-6, "cameraY2", 192);
		toFieldsFromTheSignpost();
	}

	/** The scene-1 elder (160,96): 要 (yes) to 要钱吗？ gives task 1, 找守卫; then to 野外. */
	private void takeTaskAndGoToTheFields() throws Exception {
		walk(-5, "cameraX2", 146);
		press(-20, () -> state() == 12);
		press(-20, () -> state() == 2);
		assertEquals(1, ((Vector<?>) Emulator.get(scene, "items2")).size());
		toFieldsFromTheStart();
	}

	/** Up to the guard (id 3 at 160,112): 站住, then GOTO_FIGHT_EVENT, the battle's 攻击 / 逃跑. */
	private void meetTheGuard() throws Exception {
		walk(-5, "cameraX2", 146);
		press(-20, () -> state() == 3);
		press(-20, () -> state() != 3);
		assertTrue(Emulator.until(() -> state() == 110));
	}

	/** Scene 2's gate area (256,32), below the rock at (192,16-79): SEND_SMS_EVENT. */
	private void walkToTheGate() throws Exception {
		walk(-1, "cameraY2", 96);
		walk(-5, "cameraX2", 244);
		walk(-1, "cameraY2", 58);
	}
}
