import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8, in the world: one new game, begun from the main menu, walked and played through the
 * shipped scenes 1 and 2 with the keys the phone sends, in name order: drawing and walking, the
 * steps of one script line, talking, the areas and the change of scene, the in-game menu, then
 * saving and 继续游戏. The guard's fight in scene 2 is AdventureTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	private static final int GRASS = 0x3c963c, WALL = 0x646464, HERO = 0xc82828, NPC = 0x2828c8;
	private static Object canvas;
	private static Object game;

	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.start("GameMidlet");
		Emulator.until(() -> (canvas = Emulator.current()) != null);
		// 53 skips the logos, picks 开始游戏 and skips the intro; scene 1 follows
		waitFor(() -> {
			press(53);
			return screen().equals("GameScreen") && state() == 2;
		});
		game = Emulator.get(canvas, "screen");
	}

	/** Tiles, hero and role are drawn with one offset; scene 1's wall is at columns 4-8 of row 11. */
	@Test
	public void a_mapAndActorsAreDrawnWhereTheyStand() throws Exception {
		Image shot = Image.createImage(176, 220);
		Emulator.call(game, "paint", shot.getGraphics());
		int[] px = new int[176 * 220];
		shot.getRGB(px, 0, 176, 0, 0, 176, 220);
		int left = 176, top = 220; // role 2's picture, which stands at (160, 96) and starts 8 px up
		for (int i = 0; i < px.length; i++) {
			if ((px[i] & 0xffffff) == NPC) {
				left = Math.min(left, i % 176);
				top = Math.min(top, i / 176);
			}
		}
		int dx = left - 160, dy = top - 88;
		assertEquals(HERO, px[(96 - 8 + 12 + dy) * 176 + 80 + 8 + dx] & 0xffffff); // the hero at (80, 96)
		assertEquals(WALL, px[(176 + 8 + dy) * 176 + 64 + 8 + dx] & 0xffffff);
		assertEquals(GRASS, px[(176 + 8 + dy) * 176 + 64 - 8 + dx] & 0xffffff);
		assertEquals(GRASS, px[(176 - 8 + dy) * 176 + 64 + 8 + dx] & 0xffffff);
		assertEquals(GRASS, px[(192 + 8 + dy) * 176 + 64 + 8 + dx] & 0xffffff);
	}

	@Test
	public void b_keysWalkTheHeroAndTheCameraStopsAtTheMapEdge() throws Exception {
		Object hero = get("player");
		assertEquals(158, walk(-6, "posY", 999)); // down: the wall of row 11 (y 176) stops his feet
		Emulator.display().keyPressed(54);
		waitFor(() -> (Integer) Emulator.get(hero, "posX") > 110);
		assertEquals(7, Emulator.get(hero, "currentFrame")); // walking right
		assertEquals((Integer) Emulator.get(hero, "posX") - 96, get("cameraX")); // centred
		Emulator.display().keyReleased(54);
		Thread.sleep(100);
		assertEquals(3, Emulator.get(hero, "currentFrame")); // standing, facing right
		assertEquals(282, walk(-5, "posX", 999)); // to the map's last open column
		assertEquals(112, get("cameraX")); // the view stopped at the edge: 20 - 12 - 1 columns in
		walk(50, "posY", 96); // up and back left, to face role 2 at (160, 96) from his right
		walk(52, "posX", 184);
	}

	/** The steps of one @eid line run together: the next line waits for the slowest of them. */
	@Test
	public void c_stepsOfOneLineRunTogether() throws Exception {
		Vector<?> given = frame(role(2), "11"); // the answer to 要: 给你, money, item, experience, ...
		Vector<Object> line = new Vector<Object>();
		line.addElement(((Vector<?>) given.elementAt(5)).elementAt(0)); // GET_MONEY 100
		line.addElement(((Vector<?>) given.elementAt(4)).elementAt(0)); // SPEAK 给你
		Vector<Object> task = new Vector<Object>(given.subList(0, 4));
		task.addElement(line);
		task.addElement(given.elementAt(7)); // ADD_EXP 10
		long money = (Long) get("timestamp");
		int exp = (Integer) get("exp");
		Emulator.call(canvas, "hideNotify"); // the game stops, as when the phone hides it
		Thread.sleep(50);
		Emulator.set(game, "currentTask", task);
		Emulator.call(game, "advanceQueue");
		assertEquals(money + 100, get("timestamp"));
		assertEquals(3, state());
		assertEquals(exp, get("exp")); // the next line waits for the speech
		assertEquals(line, get("currentBatch"));
		press(53); // resumes the game
		waitFor(() -> {
			press(53);
			return state() == 2;
		});
		assertEquals(exp + 10, get("exp"));
	}

	/** Facing role 2, fire runs his script: speech, a choice, and each answer's steps. */
	@Test
	public void d_talkRunsTheRoleScript() throws Exception {
		Object chief = role(2);
		long money = (Long) get("timestamp");
		int exp = (Integer) get("exp");
		press(-20);
		assertEquals(3, state());
		assertEquals(chief, get("player2")); // the speaker, whose name heads the box
		assertEquals("你好", ((String[]) get("dialogLines"))[0]);
		fireUntil(12);
		assertArrayEquals(new String[] {"要", "不要"}, (String[]) get("optionLabels"));
		press(-6);
		press(-20); // 不要: he turns up, says 再见, turns down
		assertEquals("再见", ((String[]) get("dialogLines"))[0]);
		fireUntil(2);
		assertEquals(2, Emulator.get(chief, "direction"));
		press(-20);
		fireUntil(12);
		press(-20); // 要
		assertEquals("给你", ((String[]) get("dialogLines"))[0]);
		fireUntil(2);
		assertEquals(money + 100, get("timestamp"));
		assertEquals(exp + 10, get("exp"));
		assertEquals(1, Emulator.get(((Vector<?>) get("items2")).elementAt(0), "id")); // task 1 got
		assertEquals("[10, 11]", get("doneTasks").toString()); // both frames deleted
		press(-20);
		assertEquals("去找守卫", ((String[]) get("dialogLines"))[0]);
		fireUntil(2);
	}

	/** Areas run the scene's event script: area 20's black screen and hint, then the east exit. */
	@Test
	public void e_areasRunTheSceneScript() throws Exception {
		walk(52, "posX", 40);
		walk(50, "posY", 40); // into area 20 at (32, 32)
		press(-20);
		assertEquals(91, state());
		assertEquals("黑屏", ((String[]) get("cachedNames"))[0]);
		press(-20);
		assertEquals(7, state());
		assertEquals("提示", get("currentMessage"));
		fireUntil(2);
		walk(-6, "posY", 124); // the exit at (288, 96) is 48 px high: this is its lower part
		walk(-5, "posX", 999);
		press(-20); // money 2000 + 200 is enough: scene 2, at (80, 112) facing right
		waitFor(() -> get("levelId").equals(2) && state() == 2);
		Object hero = get("player");
		assertEquals(80, Emulator.get(hero, "posX"));
		assertEquals(112, Emulator.get(hero, "posY"));
		assertEquals(1, Emulator.get(hero, "direction"));
	}

	@Test
	public void f_menuKeyOpensTheGameMenuAndBackResumes() throws Exception {
		Object hero = get("player");
		Object x = Emulator.get(hero, "posX");
		press(-21);
		assertEquals(21, state());
		assertArrayEquals(new String[] {"查看任务", "游戏存储", "退出游戏", "游戏帮助"},
				(String[]) get("events"));
		press(-20);
		assertEquals(38, state()); // 主线任务 / 取消
		press(-20);
		assertEquals(39, state()); // the list of the tasks got
		press(-22);
		press(-22);
		assertEquals(21, state());
		press(-1); // up wraps to 游戏帮助
		press(-20);
		assertEquals(78, state());
		press(-22);
		assertEquals(21, state());
		press(-22);
		assertEquals(2, state());
		assertEquals(x, Emulator.get(hero, "posX"));
	}

	/** 游戏存储 saves; after a new game, 继续游戏 brings back exactly what was saved. */
	@Test
	public void g_继续游戏BringsBackTheSavedGame() throws Exception {
		press(-21);
		press(-6);
		press(-20);
		assertEquals(8, state()); // asks first
		waitFor(() -> {
			press(-20); // taken once the prompt has faded in
			return state() == 7;
		});
		waitFor(() -> "存储完毕".equals(get("currentMessage")));
		fireUntil(21);
		press(-22);
		String saved = saved();
		walk(52, "posX", 100);
		quit();
		waitFor(() -> {
			press(53); // 开始游戏, and past the intro
			return screen().equals("GameScreen") && state() == 2;
		});
		assertEquals(2000L, get("timestamp"));
		assertNotEquals(saved, saved());
		quit();
		press(-6);
		press(-20); // 继续游戏
		waitFor(() -> screen().equals("GameScreen") && state() == 2);
		assertEquals(saved, saved());
	}

	/** Scene, place (saved on the tile grid), facing, money, experience, tasks, deleted frames. */
	private static String saved() throws Exception {
		Object hero = get("player");
		Class<?> grid = Emulator.type("GameScreen");
		String tasks = "";
		for (Object task : (Vector<?>) get("items2")) {
			tasks += Emulator.get(task, "id") + " " + Emulator.get(task, "locked") + " "
					+ Emulator.get(task, "hidden");
		}
		return get("levelId") + " " + Emulator.call(grid, "snapToTileX", Emulator.get(hero, "posX")) + ","
				+ Emulator.call(grid, "snapToTileY", Emulator.get(hero, "posY")) + " "
				+ Emulator.get(hero, "direction") + " " + get("timestamp") + " " + get("exp") + " " + tasks
				+ " " + get("doneTasks");
	}

	/** 退出游戏, confirmed: back to the main menu. */
	private static void quit() throws Exception {
		press(-21);
		press(-6);
		press(-6);
		press(-20);
		waitFor(() -> {
			press(-20);
			return screen().equals("MainMenu");
		});
	}

	/** Fire until the game is in the state: through dialog pages, messages and a black screen. */
	private static void fireUntil(int wanted) throws Exception {
		waitFor(() -> {
			if (state() == wanted) {
				return true;
			}
			press(-20);
			return false;
		});
	}

	private static Vector<?> frame(Object sequence, String id) throws Exception {
		return (Vector<?>) Emulator.call(sequence, "findFrame", Integer.parseInt(id));
	}

	private static int state() throws Exception {
		return (Integer) Emulator.get(Emulator.type("GameScreen"), "state");
	}

	private static String screen() throws Exception {
		return Emulator.get(canvas, "screen").getClass().getName();
	}

	private static Object get(String field) throws Exception {
		return Emulator.get(game, field);
	}

	private static Object role(int id) throws Exception {
		for (Object role : (Object[]) get("actors")) {
			if ((Integer) Emulator.get(role, "height") == id) {
				return role;
			}
		}
		return null;
	}

	/** A key held long enough for the game loop, which reads held keys once a frame, to see it. */
	private static void press(int key) throws Exception {
		Emulator.display().keyPressed(key);
		Thread.sleep(80);
		Emulator.display().keyReleased(key);
		Thread.sleep(80);
	}

	/** Holds a direction key until the hero's posX or posY reaches to or stops; returns it. */
	private static int walk(int key, String axis, int to) throws Exception {
		Object hero = get("player");
		int from = (Integer) Emulator.get(hero, axis), at = from, still = 0;
		Emulator.display().keyPressed(key);
		while (still < 10 && (to > from ? at < to : at > to)) {
			Thread.sleep(20);
			int now = (Integer) Emulator.get(hero, axis);
			still = now == at ? still + 1 : 0;
			at = now;
		}
		Emulator.display().keyReleased(key);
		Thread.sleep(100);
		return (Integer) Emulator.get(hero, axis);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		assertTrue("timed out", Emulator.until(done));
	}
}
