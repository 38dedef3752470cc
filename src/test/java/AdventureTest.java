import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;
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
	private static Class<?> game;
	private static Class<?> worldMap;
	private Object scene;
	// messages and lines in fights, each once, in the order first seen (fight() reads them every 5 ms)
	private final Set<String> shown = new LinkedHashSet<String>();
	private int battles;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.boot();
		game = Emulator.type("GameScreen");
		worldMap = Emulator.type("WorldMap");
	}

	/** Back to the main menu as GAME_OVER_EVENT asks for it, then 开始 (start). */
	@Before
	public void newGame() throws Exception {
		Emulator.toMenu();
		scene = Emulator.play(0);
	}

	@Test
	public void worldMapShowsThePlacesAndTravelsToAnOpenOne() throws Exception {
		walk(-2, "heroX", 32);
		walk(-6, "heroY", 192);
		Object map = openMap(); // scene 1's signpost: MAP_GOTO_EVENT
		assertEquals("\u91ce\u5916", Emulator.get(((Object[]) Emulator.get(worldMap, "worlds"))[1], "name"));
		assertEquals(0, Emulator.get(worldMap, "selected")); // initPlace=0, 村庄, not open yet
		Emulator.press(-21);
		Emulator.message("\u6751\u5e84\u6682\u65f6\u4e0d\u80fd\u8fdb\u5165\uff01"); // 村庄暂时不能进入！
		Emulator.pressUntil(-20, () -> Emulator.state() == 72);
		hold(-5, () -> (Integer) Emulator.get(map, "cameraPX") >= 160);
		hold(-6, () -> Emulator.get(worldMap, "selected").equals(1)); // 野外, open from the start
		Emulator.pressUntil(-21, () -> Emulator.state() == 8); // 是否前往 野外 ?
		Emulator.pressUntil(-22, () -> Emulator.state() == 72); // back: still on the map
		Emulator.pressUntil(-21, () -> Emulator.state() == 8);
		Emulator.pressUntil(-21, () -> Emulator.state() == 2);
		assertPlace(2, 80, 112); // @map=2|@entryX=80|@entryY=112
		assertEquals(1, Emulator.get(Emulator.get(scene, "player"), "direction")); // @dir=1, right
		walk(-6, "heroY", 178);
		walk(-5, "heroX", 244);
		Object map2 = openMap(); // scene 2's (256,192): OPEN_MAPPOINT_EVENT 0, MAP_GOTO_EVENT
		assertEquals(1, Emulator.get(worldMap, "selected"));
		hold(-2, () -> (Integer) Emulator.get(map2, "cameraPX") <= 60);
		hold(-1, () -> Emulator.get(worldMap, "selected").equals(0));
		Emulator.pressUntil(-21, () -> Emulator.state() == 8);
		Emulator.pressUntil(-21, () -> Emulator.state() == 2);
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
		assertEquals(2, Emulator.state());
		assertEquals(160, Emulator.get(Emulator.role(3), "posY")); // the guard, SET_MAN_POS_EVENT of step 31
		assertEquals(0, ((Vector<?>) Emulator.get(game, "history")).size());
		walk(-2, "heroX", 120); // the scene plays on
	}

	@Test
	public void lostGuardFightGoesOnAtItsLoseStepAndARandomLossEndsTheGame() throws Exception {
		takeTaskAndGoToTheFields();
		Emulator.set(scene, "hp", 1); // one hit left
		meetTheGuard();
		fight();
		assertTrue(shown.toString(), shown.contains("\u4f60\u8f93\u4e86")); // 你输了: @lose=32
		assertEquals(2, Emulator.state());
		assertEquals("GameScreen", Emulator.screen());
		for (int i = 0, fought = battles; battles == fought; i++) { // no HP left for a random one
			walk(i % 2 == 0 ? -6 : -1, "heroY", i % 2 == 0 ? 200 : 112);
		}
		// game over
		assertTrue(Emulator.until(() -> Emulator.screen().equals("MainMenu") && Emulator.state() == 21));
	}

	@Test
	public void fleeingTheGuardFightReturnsToTheFields() throws Exception {
		takeTaskAndGoToTheFields();
		Emulator.set(scene, "battleTicks", 50); // as a battle decided on its 50th tick leaves it
		meetTheGuard();
		Emulator.set(scene, "enemyHp", 10000); // a long fight: fleeing is a coin flip, tried again
		Emulator.press(-20); // 攻击: the fight goes on, and its menu comes back after 50 ticks
		assertTrue(Emulator.until(() -> Emulator.state() == 110 || !(Boolean) Emulator.get(scene, "scriptedBattle")));
		assertEquals(110, Emulator.state());
		assertTrue(Emulator.until(() -> {
			if (Emulator.state() == 110) {
				Emulator.pressUntil(-6, () -> Emulator.get(scene, "battleChoice").equals(1));
				Emulator.press(-20);
			}
			return !(Boolean) Emulator.get(scene, "scriptedBattle"); // fled: the fight's steps are dropped
		}));
		assertEquals(2, Emulator.state()); // not back in the fight
		Emulator.frames(50);
		assertEquals(2, Emulator.state());
		Emulator.pressUntil(-20, () -> Emulator.state() == 3); // the guard still waits for the fight
	}

	@Test
	public void randomBattlesComeOnlyAfterEncounterMinStepsOnAMapThatAllowsThem() throws Exception {
		walk(-2, "heroX", 32);
		walk(-6, "heroY", 192);
		for (int i = 0; i < 3; i++) { // scene 1 has @noAttack
			walk(-1, "heroY", 100);
			walk(-6, "heroY", 192);
		}
		assertEquals(0, battles);
		assertTrue((Integer) Emulator.get(scene, "actionCount") >= 120);
		toFieldsFromTheSignpost(); // scene 2 allows them; the steps so far do not carry over
		walk(-1, "heroY", 80);
		walk(-6, "heroY", 112);
		assertEquals(0, battles);
		for (int i = 0; battles == 0; i++) {
			walk(i % 2 == 0 ? -6 : -1, "heroY", i % 2 == 0 ? 200 : 112);
		}
		assertEquals(2, Emulator.state());
		assertEquals(2, Emulator.get(scene, "levelId"));
		assertNull(Emulator.get(scene, "menuAnim")); // the battle's art is released
	}

	@Test
	public void smsGateAnswersUnpaidTakesItsNoBranchAndAsksAgain() throws Exception {
		for (int round = 0; round < 2; round++) {
			toFieldsFromTheStart();
			walkToTheGate();
			// 未激活, @no
			Emulator.pressUntil(-20, () -> Emulator.state() == 7);
			Emulator.message("\u672a\u6fc0\u6d3b");
			assertNull(Emulator.call(Emulator.type("Util"), "readRecord", gameName() + "reg"));
			assertEquals("[2@0, 2@0]", Emulator.get(game, "history").toString()); // back to state 2, not 0
			// then GAME_OVER_EVENT
			Emulator.pressUntil(-20, () -> Emulator.screen().equals("MainMenu") && Emulator.state() == 21);
			if (round == 0) {
				scene = Emulator.play(0);
			}
		}
	}

	@Test
	public void gameOverLeadsToTheMainMenuAndContinueStartsCleanly() throws Exception {
		toFieldsFromTheStart();
		walk(-1, "heroY", 96);
		// saved on the tile grid
		Object y = Emulator.call(game, "snapToTileY", Emulator.get(scene, "heroY"));
		Emulator.pressUntil(-21, () -> Emulator.state() == 21); // the game's menu: 游戏存储 saves
		Emulator.pressUntil(-6, () -> Emulator.get(scene, "gameMenuIndex").equals(1));
		Emulator.pressUntil(-20, () -> Emulator.state() == 8);
		Emulator.pressUntil(-20, () -> Emulator.state() == 7);
		Emulator.pressUntil(-20, () -> Emulator.state() == 21);
		Emulator.pressUntil(-22, () -> Emulator.state() == 2);
		walkToTheGate();
		// 未激活, GAME_OVER_EVENT
		Emulator.pressUntil(-20, () -> Emulator.screen().equals("MainMenu") && Emulator.state() == 21);
		scene = Emulator.play(1); // 继续
		assertPlace(2, 80, (Integer) y);
		assertNull(Emulator.get(game, "activeAction"));
		assertNull(Emulator.get(worldMap, "instance"));
		assertEquals(0, ((Vector<?>) Emulator.get(game, "history")).size());
		walk(-6, "heroY", 100);
	}

	// --- driving the game -------------------------------------------------------------------

	private static String gameName() throws Exception {
		return (String) Emulator.get(Emulator.type("GameCanvas"), "gameName");
	}

	/**
	 * Holds the key until done, then lets it go; the hero has stopped when it returns. A random
	 * battle on the way is fought first.
	 */
	private void hold(int key, Callable<Boolean> done) throws Exception {
		assertTrue("key " + key + " held in state " + Emulator.state(), Emulator.until(() -> {
			if (Emulator.state() == 33) {
				Emulator.release(key);
				fight();
			} else if (!Integer.valueOf(key).equals(Emulator.pending())) {
				Emulator.display().keyPressed(key);
			}
			return done.call() || !Emulator.screen().equals("GameScreen");
		}));
		Emulator.release(key);
	}

	/** Walks until the hero's heroX or heroY reaches the value. */
	private void walk(int key, String axis, int to) throws Exception {
		int sign = key == -5 || key == -6 ? 1 : -1;
		hold(key, () -> sign * ((Integer) Emulator.get(scene, axis) - to) >= 0);
	}

	/** Fire on a MAP_GOTO_EVENT area opens the world map. */
	private static Object openMap() throws Exception {
		Emulator.pressUntil(-20, () -> Emulator.state() == 72 && Emulator.get(worldMap, "instance") != null);
		return Emulator.get(worldMap, "instance");
	}

	/**
	 * Plays a battle: 攻击 at its menu, every line of a dialog closed, until the scene is back. The
	 * messages (战斗胜利, ...) are read as they are queued and shown, and close by themselves.
	 */
	private void fight() throws Exception {
		battles++;
		assertTrue(Emulator.until(() -> {
			Vector<?> queued = (Vector<?>) Emulator.get(game, "messageQueue");
			if (queued != null) {
				queued.forEach(message -> shown.add((String) message));
			}
			String[] lines = (String[]) Emulator.get(game, "dialogLines");
			Object text = Emulator.state() == 7 ? Emulator.get(game, "currentMessage")
					: lines == null ? null : lines[0];
			if (text != null) {
				shown.add((String) text);
			}
			if (Emulator.state() == 110 || Emulator.state() == 3) {
				Emulator.press(-20);
			}
			return Emulator.state() == 2 || !Emulator.screen().equals("GameScreen");
		}));
	}

	private void assertPlace(int level, int x, int y) throws Exception {
		assertEquals(level, Emulator.get(scene, "levelId"));
		assertEquals(x, Emulator.get(scene, "heroX"));
		assertEquals(y, Emulator.get(scene, "heroY"));
	}

	/** Scene 1's signpost (32,192) opens the map on 村庄; the cursor goes to 野外 and travels. */
	private void toFieldsFromTheSignpost() throws Exception {
		Object map = openMap();
		hold(-5, () -> (Integer) Emulator.get(map, "cameraPX") >= 160);
		hold(-6, () -> Emulator.get(worldMap, "selected").equals(1));
		Emulator.pressUntil(-21, () -> Emulator.state() == 8);
		Emulator.pressUntil(-21, () -> Emulator.state() == 2);
	}

	private void toFieldsFromTheStart() throws Exception {
		walk(-2, "heroX", 32);
		walk(-6, "heroY", 192);
		toFieldsFromTheSignpost();
	}

	/** The scene-1 elder (160,96): 要 (yes) to 要钱吗？ gives task 1, 找守卫; then to 野外. */
	private void takeTaskAndGoToTheFields() throws Exception {
		walk(-5, "heroX", 146);
		Emulator.pressUntil(-20, () -> Emulator.state() == 12);
		Emulator.pressUntil(-20, () -> Emulator.state() == 2);
		assertEquals(1, ((Vector<?>) Emulator.get(scene, "taskList")).size());
		toFieldsFromTheStart();
	}

	/** Up to the guard (id 3 at 160,112): 站住, then GOTO_FIGHT_EVENT, the battle's 攻击 / 逃跑. */
	private void meetTheGuard() throws Exception {
		walk(-5, "heroX", 146);
		Emulator.pressUntil(-20, () -> Emulator.state() == 3);
		Emulator.pressUntil(-20, () -> Emulator.state() != 3);
		assertTrue(Emulator.until(() -> Emulator.state() == 110));
	}

	/** Scene 2's gate area (256,32), below the rock at (192,16-79): SEND_SMS_EVENT. */
	private void walkToTheGate() throws Exception {
		walk(-1, "heroY", 96);
		walk(-5, "heroX", 244);
		walk(-1, "heroY", 58);
	}
}
