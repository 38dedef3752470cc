import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map-script dispatcher, GameScreen.handleEvent, one test per group of event kinds. A new game
 * is begun from the main menu; each test builds its steps from one-line "@eid=" scripts with the
 * game's parser (MapScriptLoader.parseEventList, as a map's script is read) and starts them as a
 * frame with advanceQueue, as the game starts a role's or area's frame. The game is paused
 * (hideNotify, as when the phone hides it) while steps are started and checked; a key resumes it.
 * Branch targets are the frames of the shipped scenes. The tests run in name order on one game:
 * the moves end in scene 2, whose frames the hand-offs use, and the game over comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	private static Object game;

	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.boot();
		Emulator.toMenu();
		game = Emulator.play(0); // 开始游戏; the intro leads to scene 1
	}

	@Test
	public void a_textStepsShowTheirText() throws Exception {
		idle();
		run("@eid=SPEAK_EVENT|@mID=2|@txt=你好");
		assertEquals(3, Emulator.state());
		assertEquals("你好", ((String[]) Emulator.game("dialogLines"))[0]);
		assertEquals(-1, Emulator.get(Emulator.role(2), "direction")); // turned left, to the hero
		idle();
		run("@eid=AUTOHINT_EVENT|@txt=提示");
		assertEquals(7, Emulator.state());
		assertEquals("[提示]", Emulator.game("messageQueue").toString());
		idle();
		run("@eid=BLACKSCREEN_EVENT|@txt=黑屏");
		assertEquals(91, Emulator.state());
		assertEquals("黑屏", ((String[]) Emulator.game("cachedNames"))[0]);
		idle();
		run("@eid=SEL_EVENT|@mid=2|@t=0|@hint=要钱吗|@sel=要|@sel=不要|@ans=11|@ans=12");
		assertEquals(12, Emulator.state());
		assertEquals("要钱吗", Emulator.game("currentMessage"));
		assertArrayEquals(new String[] {"要", "不要"}, (String[]) Emulator.game("optionLabels"));
		Emulator.key(-6); // resumes the game
		Emulator.pressUntil(-6, () -> (Integer) Emulator.game("optionIndex") == 1); // the second option: frame 12
		Emulator.pressUntil(-20, () -> Emulator.state() == 3);
		assertEquals("12", step());
		assertEquals("再见", ((String[]) Emulator.game("dialogLines"))[0]);
		// one line: the role waits while he speaks; his speech ends first
		idle();
		Object role = Emulator.role(2);
		run("@eid=MAN_WAITING_EVENT|@mID=2|@frame=300@eid=SPEAK_EVENT|@mID=2|@txt=你好");
		Emulator.pressUntil(-20, () -> Emulator.game("dialogLines") == null);
		Emulator.pause();
		assertEquals(3, Emulator.state());
		assertEquals(4, Emulator.get(role, "state")); // the line still runs
		Emulator.key(-20); // resumes
		Emulator.press(-20); // a key meanwhile finds no text to act on
		assertTrue(Emulator.until(() -> Emulator.state() == 2 && Emulator.get(role, "action") == null));
	}

	@Test
	public void b_branchesTakeTheirStep() throws Exception {
		assertEquals("13", branch("GOTO_EVENT|@a=13"));
		assertEquals("13", branch("IS_HAVE_ENOUGH_MONEY|@a=2000|@yes=13|@no=23")); // a new game has 2000
		assertEquals("23", branch("IS_HAVE_ENOUGH_MONEY|@a=2001|@yes=13|@no=23"));
		assertEquals("13", branch("IS_HAVE_ENOUGH_SW|@a=0|@yes=13|@no=23"));
		assertEquals("23", branch("IS_HAVE_ENOUGH_SW|@a=1|@yes=13|@no=23"));
		// the core keeps no items, monsters or cleared levels: these take the no step
		for (String check : new String[] {"IS_HAVE_ITEM|@a=1", "IS_HAVE_COUNT_ITEM|@a=1|@count=2",
				"IS_HAVE_DIF_ITEM|@a=1&2", "IS_HAVE_MONSTER|@a=1", "IS_HAVE_LEVEL_MONSTER|@a=1",
				"IS_HAVE_ENOUGH_MONSTER_COUNT|@a=1", "IS_ALLLEVEL_FINE|@a=1"}) {
			assertEquals(check, "23", branch(check + "|@yes=13|@no=23"));
		}
	}

	@Test
	public void c_gainsAndTasksAreRecorded() throws Exception {
		idle();
		Object loader = Emulator.call(game, "getDataHelper");
		assertNull(Emulator.call(loader, "parseEvent", "@eid=GET_ITEM_EVENT|@type=1|@level=2", null));
		run("@eid=GET_MONEY_EVENT|@money=100", "@eid=LOSE_MONEY|@a=30", "@eid=ADD_EXP_EVENT|@a=10",
				"@eid=ADD_SW_EVENT|@a=5", "@eid=GET_ITEM_EVENT|@itemID=1", "@eid=GET_TASK_EVENT|@a=1",
				"@eid=FINISH_TASK_EVENT|@a=1", "@eid=DEL_EVENT_EVENT|@a=10", "@eid=DEL_ROLL_EVENT|@a=2",
				"@eid=DEL_MAP_ROLE_EVENT|@a=3|@mapID=2");
		assertNull(Emulator.game("currentTask")); // each step released itself and the frame ran out
		assertEquals(2070L, Emulator.game("money"));
		assertEquals(10, Emulator.game("exp"));
		assertEquals(5, Emulator.game("level"));
		Object task = ((Vector<?>) Emulator.game("taskList")).elementAt(0);
		assertEquals(1, Emulator.get(task, "id"));
		assertTrue((Boolean) Emulator.get(task, "locked"));
		assertFalse((Boolean) Emulator.get(task, "hidden"));
		assertEquals("[10]", Emulator.game("doneTasks").toString());
		assertEquals("[2]", Emulator.game("completedIds").toString());
		assertEquals("[3@2]", Emulator.game("completedPositions").toString());
		run("@eid=RECOVER_ROLL_EVENT|@a=2", "@eid=RECOVER_MAP_ROLE_EVENT|@a=3|@mapID=2",
				"@eid=ALL_FINISH_TASK_EVENT|@a=1");
		assertEquals("[]", Emulator.game("completedIds").toString());
		assertEquals("[]", Emulator.game("completedPositions").toString());
		assertTrue((Boolean) Emulator.get(task, "hidden"));
		assertEquals(15, Emulator.game("level")); // task 1 is worth @sw=10
		assertEquals(7, Emulator.state());
		assertEquals("[完成任务 [找守卫]]", Emulator.game("messageQueue").toString());
		idle();
		run("@eid=DEL_TASK_EVENT|@a=1");
		assertEquals(0, ((Vector<?>) Emulator.game("taskList")).size());
	}

	@Test
	public void d_movesPlaceTheActors() throws Exception {
		idle();
		Object role = Emulator.role(2);
		run("@eid=MAN_TURN_EVENT|@mID=2|@dir=up");
		assertEquals(0, Emulator.get(role, "direction"));
		run("@eid=SET_MAN_POS_EVENT|@mID=2|@x=176|@y=160|@dir=right");
		assertEquals(1, Emulator.get(role, "direction"));
		assertEquals(176, Emulator.get(role, "posX"));
		assertEquals(160, Emulator.get(role, "posY"));
		run("@eid=MAN_WAITING_EVENT|@mID=2|@frame=5");
		assertEquals(4, Emulator.get(role, "state"));
		assertEquals(5, Emulator.get(role, "waitTicks"));
		run("@eid=FocusMoveEvent|@x=112|@y=96|@speed=4|@isT=T");
		assertEquals(9, Emulator.state());
		Emulator.key(-20); // resumes: the camera pans there, then the role waits its frames out
		assertTrue(Emulator.until(() -> Emulator.get(role, "action") == null && Emulator.state() == 2));
		assertEquals(112, Emulator.game("heroX"));
		assertEquals(0, Emulator.get(role, "state"));
		Emulator.pause();
		run("@eid=STAGECHANGE_EVENT|@stage=2|@dir=left|@x=80|@y=112");
		assertEquals(2, Emulator.game("levelId"));
		assertEquals(2, Emulator.state());
		Object hero = Emulator.game("player");
		assertEquals(80, Emulator.get(hero, "posX"));
		assertEquals(112, Emulator.get(hero, "posY"));
		assertEquals(-1, Emulator.get(hero, "direction"));
	}

	@Test
	public void e_handOffsLeaveTheScript() throws Exception {
		idle();
		Class<?> menu = Emulator.type("MainMenu");
		assertFalse((Boolean) Emulator.call(menu, "hasRecords"));
		run("@eid=SAVE_GAME_EVENT");
		assertTrue((Boolean) Emulator.call(menu, "hasRecords"));
		assertEquals("[存储完毕]", Emulator.game("messageQueue").toString());
		idle();
		assertFalse(((boolean[]) Emulator.game("mapScripts"))[0]);
		run("@eid=OPEN_MAPPOINT_EVENT|@a=0");
		assertTrue(((boolean[]) Emulator.game("mapScripts"))[0]);
		run("@eid=GOTO_FIGHT_EVENT|@win=31|@lose=32");
		assertEquals(33, Emulator.state());
		assertEquals(31, Emulator.game("winStep"));
		assertEquals(32, Emulator.game("loseStep"));
		Emulator.key(-20); // resumes: the battle opens on its attack / flee choice
		assertTrue(Emulator.until(() -> Emulator.state() == 110));
		Emulator.pause();
		run("@eid=MAP_GOTO_EVENT");
		assertEquals(72, Emulator.state());
		assertNotNull(Emulator.get(Emulator.type("WorldMap"), "instance"));
		run("@eid=SEND_SMS_EVENT|@yes=34|@no=35");
		assertEquals("35", step()); // the gate's stand-in answers unpaid
		run("@eid=GAME_OVER_EVENT");
		Emulator.key(-20); // resumes: the next frame leaves for the main menu
		assertTrue(Emulator.until(() -> Emulator.screen().equals("MainMenu")));
	}

	/** Starts the line as a frame once what ran before is over; the frame it leads to. */
	private static Object branch(String line) throws Exception {
		idle();
		run("@eid=" + line);
		return step();
	}

	/** Runs the lines as one frame of a role's script: one group (step batch) per line. */
	private static void run(String... lines) throws Exception {
		Vector<Object> frame = new Vector<Object>();
		for (int i = 0; i < 4; i++) {
			frame.addElement("0"); // id, auto, proximity, marker
		}
		Object loader = Emulator.call(game, "getDataHelper");
		for (String line : lines) {
			Emulator.call(loader, "parseEventList", line, frame, null);
		}
		Emulator.set(game, "currentTask", frame);
		Emulator.call(game, "advanceQueue");
	}

	/** Finishes what runs (dialogs, messages, choices) with fire until the hero walks free; pauses. */
	private static void idle() throws Exception {
		Emulator.pressUntil(-20, () -> Emulator.state() == 2 && Emulator.game("currentTask") == null
				&& Emulator.game("activeAction") == null);
		Emulator.pause();
	}

	/** The id of the frame the script runs. */
	private static Object step() throws Exception {
		Vector<?> task = (Vector<?>) Emulator.game("currentTask");
		return task == null ? null : task.elementAt(0);
	}
}
