import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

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
	private static Object game;

	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.boot();
		Emulator.toMenu();
		game = Emulator.play(0); // 开始游戏, past the intro: scene 1
	}

	/** Tiles, hero and role are drawn with one offset; scene 1's wall is at columns 4-8 of row 11. */
	@Test
	public void a_mapAndActorsAreDrawnWhereTheyStand() throws Exception {
		Image shot = Image.createImage(176, 220);
		Emulator.pause(); // the loop paints no scene of its own meanwhile
		Emulator.call(game, "paint", shot.getGraphics());
		Emulator.key(-20); // resumes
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

	/** A packed map entry is read whole, also from a stream that gives its bytes a few at a time. */
	@Test
	public void a_packedEntriesAreReadWhole() throws Exception {
		InputStream trickle = new FilterInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6})) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 2));
			}
		};
		Vector<String> names = new Vector<String>(Arrays.asList("1", "2"));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) Emulator.call(Emulator.type("GameUtil"),
				"readResource", "/maps/tt.map", 0, "1", names, new long[] {0, 5}, 0, new DataInputStream(trickle), null));
	}

	@Test
	public void b_keysWalkTheHeroAndTheCameraStopsAtTheMapEdge() throws Exception {
		Object hero = Emulator.game("player");
		assertEquals(158, walk(-6, "posY", 999)); // down: the wall of row 11 (y 176) stops his feet
		Emulator.display().keyPressed(54);
		assertTrue(Emulator.until(() -> (Integer) Emulator.get(hero, "posX") > 110));
		Emulator.pause(); // hero and view are read between two frames
		assertEquals(7, Emulator.get(hero, "currentFrame")); // walking right
		assertEquals((Integer) Emulator.get(hero, "posX") - 96, Emulator.game("cameraX")); // centred
		Emulator.display().keyReleased(54);
		Emulator.settle();
		assertEquals(3, Emulator.get(hero, "currentFrame")); // standing, facing right
		Emulator.key(-20); // resumes
		assertEquals(282, walk(-5, "posX", 999)); // to the map's last open column
		assertEquals(112, Emulator.game("cameraX")); // the view stopped at the edge: 20 - 12 - 1 columns in
		walk(50, "posY", 96); // up and back left, to face role 2 at (160, 96) from his right
		walk(52, "posX", 184);
	}

	/** The steps of one @eid line run together: the next line waits for the slowest of them. */
	@Test
	public void c_stepsOfOneLineRunTogether() throws Exception {
		// the answer to 要: 给你, money, item, experience, ...
		Vector<?> given = frame(Emulator.role(2), "11");
		Vector<Object> line = new Vector<Object>();
		line.addElement(((Vector<?>) given.elementAt(5)).elementAt(0)); // GET_MONEY 100
		line.addElement(((Vector<?>) given.elementAt(4)).elementAt(0)); // SPEAK 给你
		Vector<Object> task = new Vector<Object>(given.subList(0, 4));
		task.addElement(line);
		task.addElement(given.elementAt(7)); // ADD_EXP 10
		long money = (Long) Emulator.game("money");
		int exp = (Integer) Emulator.game("exp");
		Emulator.pause(); // the game stops, as when the phone hides it
		Emulator.set(game, "currentTask", task);
		Emulator.call(game, "advanceQueue");
		assertEquals(money + 100, Emulator.game("money"));
		assertEquals(3, Emulator.state());
		assertEquals(exp, Emulator.game("exp")); // the next line waits for the speech
		assertEquals(line, Emulator.game("currentBatch"));
		Emulator.press(53); // resumes the game
		Emulator.pressUntil(53, () -> Emulator.state() == 2);
		assertEquals(exp + 10, Emulator.game("exp"));
	}

	/** Facing role 2, fire runs his script: speech, a choice, and each answer's steps. */
	@Test
	public void d_talkRunsTheRoleScript() throws Exception {
		Object chief = Emulator.role(2);
		long money = (Long) Emulator.game("money");
		int exp = (Integer) Emulator.game("exp");
		Emulator.press(-20);
		assertEquals(3, Emulator.state());
		assertEquals(chief, Emulator.game("speakerRole")); // the speaker, whose name heads the box
		assertEquals("你好", ((String[]) Emulator.game("dialogLines"))[0]);
		Emulator.pressUntil(-20, () -> Emulator.state() == 12);
		assertArrayEquals(new String[] {"要", "不要"}, (String[]) Emulator.game("optionLabels"));
		Emulator.press(-6);
		Emulator.press(-20); // 不要: he turns up, says 再见, turns down
		assertEquals("再见", ((String[]) Emulator.game("dialogLines"))[0]);
		Emulator.pressUntil(-20, () -> Emulator.state() == 2);
		assertEquals(2, Emulator.get(chief, "direction"));
		Emulator.press(-20);
		Emulator.pressUntil(-20, () -> Emulator.state() == 12);
		Emulator.press(-20); // 要
		assertEquals("给你", ((String[]) Emulator.game("dialogLines"))[0]);
		Emulator.pressUntil(-20, () -> Emulator.state() == 2);
		assertEquals(money + 100, Emulator.game("money"));
		assertEquals(exp + 10, Emulator.game("exp"));
		assertEquals(1, Emulator.get(((Vector<?>) Emulator.game("taskList")).elementAt(0), "id")); // task 1 got
		assertEquals("[10, 11]", Emulator.game("doneTasks").toString()); // both frames deleted
		Emulator.press(-20);
		assertEquals("去找守卫", ((String[]) Emulator.game("dialogLines"))[0]);
		Emulator.pressUntil(-20, () -> Emulator.state() == 2);
	}

	/** Areas run the scene's event script: area 20's black screen and hint, then the east exit. */
	@Test
	public void e_areasRunTheSceneScript() throws Exception {
		walk(52, "posX", 40);
		walk(50, "posY", 40); // into area 20 at (32, 32)
		Emulator.press(-20);
		assertEquals(91, Emulator.state());
		assertEquals("黑屏", ((String[]) Emulator.game("cachedNames"))[0]);
		Emulator.press(-20);
		assertEquals(7, Emulator.state());
		Emulator.message("提示");
		Emulator.pressUntil(-20, () -> Emulator.state() == 2);
		walk(-6, "posY", 124); // the exit at (288, 96) is 48 px high: this is its lower part
		walk(-5, "posX", 999);
		Emulator.press(-20); // money 2000 + 200 is enough: scene 2, at (80, 112) facing right
		assertTrue(Emulator.until(() -> Emulator.game("levelId").equals(2) && Emulator.state() == 2));
		Object hero = Emulator.game("player");
		assertEquals(80, Emulator.get(hero, "posX"));
		assertEquals(112, Emulator.get(hero, "posY"));
		assertEquals(1, Emulator.get(hero, "direction"));
	}

	/** The events of a role that was not made (it has no @id) are dropped with it. */
	@Test
	public void e_scriptEventsOfARoleNotMadeAreDropped() throws Exception {
		Object roles = Emulator.game("actors");
		Emulator.call(Emulator.call(game, "getDataHelper"), "parseMapObjects", "@roleStart\r\n@objID=3\r\n"
				+ "@x=32\r\n@y=32\r\n@roleEnd\r\n@roleEventStart\r\n@id=3\r\n@beS\r\n@beid=40\r\n"
				+ "@eid=SPEAK_EVENT|@mID=3|@txt=你好\r\n@beE\r\n@roleEventEnd");
		assertEquals(roles, Emulator.game("actors"));
	}

	@Test
	public void f_menuKeyOpensTheGameMenuAndBackResumes() throws Exception {
		Object hero = Emulator.game("player");
		Object x = Emulator.get(hero, "posX");
		Emulator.press(-21);
		assertEquals(21, Emulator.state());
		assertArrayEquals(new String[] {"查看任务", "游戏存储", "退出游戏", "游戏帮助"},
				(String[]) Emulator.game("gameMenuLabels"));
		Emulator.press(-20);
		assertEquals(38, Emulator.state()); // 主线任务 / 取消
		Emulator.press(-20);
		assertEquals(39, Emulator.state()); // the list of the tasks got
		Emulator.press(-22);
		Emulator.press(-22);
		assertEquals(21, Emulator.state());
		Emulator.press(-1); // up wraps to 游戏帮助
		Emulator.press(-20);
		assertEquals(78, Emulator.state());
		Emulator.press(-22);
		assertEquals(21, Emulator.state());
		Emulator.press(-22);
		assertEquals(2, Emulator.state());
		assertEquals(x, Emulator.get(hero, "posX"));
	}

	/** 游戏存储 saves; after a new game, 继续游戏 brings back exactly what was saved. */
	@Test
	public void g_继续游戏BringsBackTheSavedGame() throws Exception {
		Emulator.press(-21);
		Emulator.press(-6);
		Emulator.press(-20);
		assertEquals(8, Emulator.state()); // asks first
		Emulator.pressUntil(-20, () -> Emulator.state() == 7); // taken once the prompt has faded in
		Emulator.message("存储完毕");
		Emulator.pressUntil(-20, () -> Emulator.state() == 21);
		Emulator.press(-22);
		String saved = saved();
		walk(52, "posX", 100);
		quit();
		Emulator.play(0); // 开始游戏, and past the intro
		assertEquals(2000L, Emulator.game("money"));
		assertNotEquals(saved, saved());
		quit();
		Emulator.play(1); // 继续游戏
		assertEquals(saved, saved());
	}

	/** Scene, place (saved on the tile grid), facing, money, experience, tasks, deleted frames. */
	private static String saved() throws Exception {
		Object hero = Emulator.game("player");
		Class<?> grid = Emulator.type("GameScreen");
		String tasks = "";
		for (Object task : (Vector<?>) Emulator.game("taskList")) {
			tasks += Emulator.get(task, "id") + " " + Emulator.get(task, "locked") + " "
					+ Emulator.get(task, "hidden");
		}
		return Emulator.game("levelId") + " " + Emulator.call(grid, "snapToTileX", Emulator.get(hero, "posX"))
				+ "," + Emulator.call(grid, "snapToTileY", Emulator.get(hero, "posY")) + " "
				+ Emulator.get(hero, "direction") + " " + Emulator.game("money") + " "
				+ Emulator.game("exp") + " " + tasks + " " + Emulator.game("doneTasks");
	}

	/** 退出游戏, confirmed: back to the main menu. */
	private static void quit() throws Exception {
		Emulator.press(-21);
		Emulator.press(-6);
		Emulator.press(-6);
		Emulator.press(-20);
		Emulator.pressUntil(-20, () -> Emulator.screen().equals("MainMenu"));
	}

	private static Vector<?> frame(Object sequence, String id) throws Exception {
		return (Vector<?>) Emulator.call(sequence, "findFrame", Integer.parseInt(id));
	}

	/**
	 * Holds a direction key until the hero's posX or posY reaches to, or stops: ten frames without
	 * a step. Returns where he stands once the key is let go and he has stopped.
	 */
	private static int walk(int key, String axis, int to) throws Exception {
		Object hero = Emulator.game("player");
		int from = (Integer) Emulator.get(hero, axis);
		int[] last = {from, Emulator.frame()}; // the place, and the frame it was first seen in
		Emulator.display().keyPressed(key);
		assertTrue(Emulator.until(() -> {
			int at = (Integer) Emulator.get(hero, axis);
			if (at != last[0]) {
				last[0] = at;
				last[1] = Emulator.frame();
			}
			return (to > from ? at >= to : at <= to) || Emulator.since(last[1]) >= 10;
		}));
		Emulator.release(key);
		return (Integer) Emulator.get(hero, axis);
	}
}
