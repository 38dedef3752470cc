import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements Screen {
	/**
	 * Lazily creates the single shared instance; later calls return it and ignore the canvas
	 * argument.
	 */
	public static GameScreen getInstance(GameCanvas canvas) {
		if (instance == null) {
			instance = new GameScreen(canvas);
		}
		return instance;
	}

	private GameScreen(GameCanvas gameCanvas) {
		new Vector();
		item_xs = 10;
		item_ys = 11;
		insNum = 0;
		action = 0;
		wait_time = 0;
		waitCount = 0;
		moveX = 10;
		moveY = 10;
		strengthen = 0;
		strengthenTime = 0;
		rightAnswer = 0;
		lastAction = -99;
		text1 = "";
		text1Y = 0;
		text1Index = 0;
		sitInfo = null;
		expImage = null;
		keypressImage = null;
		chestImg = null;
		boxImage = null;
		emotionImage = null;
		shopImage = null;
		mImage = null;
		symbolImage = null;
		questionImage = null;
		yuanImage = null;
		arrowImage = null;
		// Sized from attackMaxMan as it stands when the single instance is built; a value parsed
		// later in load() does not resize these arrays.
		tongueFramePos = new int[attackMaxMan];
		tongueTimer = new int[attackMaxMan];
		frameImage = null;
		weaponIconImage = null;
		Amin = null;
		int[][] eyeFramePos = { { 0, 0, 33, 33 }, { 33, 0, 33, 33 }, { 66, 0, 21, 21 }, { 66, 21, 11, 11 },
				{ 77, 21, 9, 9 }, { 87, 0, 17, 17 } };
		tipAnimation = false;
		msgQueue = new Vector();
		mapManInfo = null;
		Ntower_x = 0;
		Nobserve_y = 0;
		Na = 0;
		npcManInfo = new Vector();
		currentAnimations = null;
		animationQueue = null;
		battle_y = 0;
		startFleeTime = 0;
		TopRolLevel = null;
		VideoStatus = "";
		level = 0;
		managementMan = new Vector();
		maps = new Vector();
		removedList = new Vector();
		currentTask = new Vector();
		name = "";
		terrainManager = new Vector();
		pendingTasks = new Vector();
		mapObjects = new Vector();
		menuPauseChoice = null;
		menuNum = 0;
		animation = null;
		flashAnimation = null;
		selectedItem = -1;
		selecting = false;
		modeHard = false;
		speedMove = false;
		speedFactor = 1;
		maxHP = 50;
		curHP = 50;
		expCur = 0;
		expMax = 100;
		dialogLines = null;
		dialogQueue = new Vector();
		dialogPage = 1;
		dialogShown = false;
		dialogWidth = 120;
		// Reads the static canvas field, not the gameCanvas parameter; that field is assigned only
		// at the end of this constructor, so on the first construction it is still null.
		canvasHeight = canvas.getHeight();
		pageLines = null;
		canvasWidth = canvas.getWidth() - 10;
		pageAnimation = null;
		pageCountImage = null;
		Startpoint = 0;
		Tip_x = 0;
		optionCount = 0;
		textMsg_y = 0;
		textMsg_x = 0;
		textMsgShown = false;
		zuiImg = null;
		fte = 0;
		fto = 0;
		xuanshang = 0;
		pageSize = 10;
		pageIndex = 0;
		pageCount = 5;
		// Sets the shared static canvas that the static loaders (loadManOptions,
		// loadMapManOptions) read from.
		canvas = gameCanvas;
	}

	public final AnimationData getAnimation() {
		if (animation == null) {
			animation = new AnimationData("/shanguang.ani");
		}
		return animation;
	}

	static void loadManOptions() {
		String manOton = canvas.readResource("/option/man.txt");
		int index = manOton.indexOf("@count=", 0);
		int index2 = manOton.indexOf("\r\n", index);
		// The count ends at the first "\r\n" after "@count="; a missing or non-numeric value
		// throws NumberFormatException.
		int i = Integer.parseInt(manOton.substring(manOton.indexOf("=", index) + 1, index2));
		// One extra slot so entries are stored at index 1..count; index 0 stays null. With
		// "@count=3" the array has length 4 and holds entries 1 to 3.
		manInfos = new TextPair[i + 1];
		for (int j = 1; j < manInfos.length; j++) {
			// Each search starts where the previous entry's line ended, so entries must appear in
			// file order, one per "\r\n"-terminated line, with the name field last on that line.
			index = manOton.indexOf("@man|", index2);
			index = manOton.indexOf("@id=", index);
			index = manOton.indexOf("=", index);
			int tempInt = Integer.parseInt(manOton
					.substring(index + 1, manOton.indexOf("|", index)));
			index = manOton.indexOf("@mapManID=", index);
			index = manOton.indexOf("=", index);
			int mapManID = Integer.parseInt(manOton.substring(index + 1,
					manOton.indexOf("|", index)));
			index = manOton.indexOf("@headPath=", index);
			index = manOton.indexOf("=", index);
			String headPath = manOton.substring(index + 1, manOton.indexOf(
					"|", index));
			index = manOton.indexOf("@name=", index);
			index = manOton.indexOf("=", index);
			index2 = manOton.indexOf("\r\n", index);
			String orign_name = manOton.substring(index + 1, index2);
			manInfos[j] = new TextPair();
			manInfos[j].headPath = headPath;
			manInfos[j].name = orign_name;
			manInfos[j].tempInt = tempInt;
			manInfos[j].mapManID = mapManID;
		}
	}

	static void loadMapManOptions() {
		String manOton = canvas.readResource("/option/mapman.txt");
		int index = manOton.indexOf("@count=", 0);
		int index2 = manOton.indexOf("\r\n", index);
		int i = Integer.parseInt(manOton.substring(manOton.indexOf("=", index) + 1, index2));
		// Unlike manInfos, this array is indexed from 0 with exactly count entries.
		mapManInfos = new ResourceEntry[i];
		for (int j = 0; j < mapManInfos.length; j++) {
			index = manOton.indexOf("@mapman", index2);
			index = manOton.indexOf("@id=", index);
			index = manOton.indexOf("=", index);
			int idEnd = manOton.indexOf("|", index);
			// The id is parsed only to reject a malformed entry; its value is not stored.
			Integer.parseInt(manOton.substring(index + 1, idEnd));
			// The source path runs from "@src=" to the end of the line, so it must be the last
			// field.
			index = manOton.indexOf("@src=", idEnd);
			index = manOton.indexOf("=", index);
			index2 = manOton.indexOf("\r\n", index);
			String orign_name = manOton.substring(index + 1, index2);
			mapManInfos[j] = new ResourceEntry();
			mapManInfos[j].src = orign_name;
		}
	}

	static void loadIcons() {
		new Util();
		downArrowImage = Util.loadImage(downArrowImage, "/downArrow.png");
		new Util();
		upArrowImage = Util.loadImage(upArrowImage, "/upArrow.png");
		new Util();
		arrowImage2 = Util.loadImage(arrowImage2, "/updown.png");
		new Util();
		iconImage = Util.loadImage(iconImage, "/lrarrow.png");
		new Util();
		upArrowImage = Util.loadImage(upArrowImage, "/upArrow.png");
		new Util();
		downArrowImage = Util.loadImage(downArrowImage, "/downArrow.png");
	}

	private void loadImages2() {
		loadImages();
		new Util();
		shineImage = Util.loadImage(shineImage, "/shine.png");
		new Util();
		this.keypressImage = Util.loadImage(this.keypressImage, "/keypress.png");
		new Util();
		itemFrameImage = Util.loadImage(itemFrameImage, "/itemframe.png");
		new Util();
		labelSprite = Util.loadImage(labelSprite, "/letter.png");
		new Util();
		symbolImage = Util.loadImage(symbolImage, "/fuhao.png");
		new Util();
		emotionImage = Util.loadImage(emotionImage, "/emotion.png");
		setUI(5, false);
		new Util();
		shopImage = Util.loadImage(shopImage, "/shop.png");
		new Util();
		mImage = Util.loadImage(mImage, "/m.png");
		new Util();
		yuanImage = Util.loadImage(yuanImage, "/yuan.png");
		new Util();
		questionImage = Util.loadImage(questionImage, "/wenhao.png");
		new Util();
		arrowImage = Util.loadImage(arrowImage, "/arrow.png");
		new Util();
		charsImage = Util.loadImage(charsImage, "/lchars.png");
		new Util();
		moneyImage = Util.loadImage(moneyImage, "/money.png");
		new Util();
		boxImage = Util.loadImage(boxImage, "/box.png");
		setUI(5, false);
		new Util();
		frameImage = Util.loadImage(frameImage, "/frame.png");
		new Util();
		weaponIconImage = Util.loadImage(weaponIconImage, "/item/weaponicon.png");
		setUI(5, false);
		new Util();
		this.expImage = Util.loadImage(expImage, "/exp.png");
	}

	static void addHistoryEntry() {
		// Pushes the current state with an "@0" suffix before switching to state 38, so the
		// previous state can be recovered from history.
		history.addElement(new StringBuffer().append(state).append("@0").toString());
		state = 38;
		rapidTime = 0;
	}

	final void loadGame() {
		// parse init option atributes, to set default values.
		String options = canvas.readResource("/option/init.txt");
		GameCanvas.isDebug = parseDebugFlag(options);
		moveFrame = parseMoveSpeed(options);

		// The file speed is scaled by moveMode here, and the AI below is given moveFrame *
		// moveMode again, so moveMode counts twice in the hero's speed. With moveSpeed=2 and
		// moveMode=1 both are 2.
		moveFrame *= moveMode;
		modeHard = false;

		managementMan.removeAllElements();
		maps.removeAllElements();
		this.name = "";
		currentTask.removeAllElements();
		pendingTasks.removeAllElements();
		terrainManager.removeAllElements();
		mapObjects.removeAllElements();

		// Created before the save is read so that loading can fill in the hero; the position
		// passed here is overwritten after enterLevel.
		TopRolLevel = new AI(this, 0, 0, 0, moveFrame * moveMode, 1, 1, 2);

		// load save game data from record store
		GameSaveStore gameSaveStore = new GameSaveStore(this, canvas);
		try {
			RecordStore record = RecordStore.openRecordStore(
					new StringBuffer().append(GameCanvas.gameName).append(
							"Game").toString(), true);
			// The result is unused; the record is read by fixed id 1.
			record.getNumRecords();
			setUI(3, false);
			byte[] buf = record.getRecord(1);
			gameSaveStore.byteIn = new ByteArrayInputStream(buf);
			gameSaveStore.dataIn = new DataInputStream(
					gameSaveStore.byteIn);
			setUI(3, false);
			gameSaveStore.loadGame();
			setUI(3, false);
			gameSaveStore.loadTasks(true);
			setUI(3, false);
			gameSaveStore.loadTasks(false);
			setUI(3, true);
			record.closeRecordStore();
		} catch (Exception exception) {
		}
		// Reset after loading so the first action after a load is not treated as a repeat of a
		// saved one.
		lastAction = -99;

		loadImages2();

		// The position and level come from moveX, moveY and level as restored from the save. The
		// hero is moved to moveX/moveY after enterLevel, which may update them.
		enterLevel(level, moveX, moveY, TopRolLevel.heroDirection);
		TopRolLevel.x = moveX;
		TopRolLevel.y = moveY;

		// In hard mode the man entry found by findTileIndex(1) gets mapManID 3. This runs only
		// once manInfos has been loaded.
		if (modeHard) {
			if (manInfos != null) {
				manInfos[findTileIndex(1)].mapManID = 3;
			}
		}
		state = 2;
		queueText(VideoStatus);
		showMessage("读取完毕", null);
	}

	private static int parseMoveSpeed(String initOptions) {
		// Needs "@moveSpeed=" followed by an integer ending in "\r\n"; if the key is absent,
		// indexOf finds the first "=" in the file instead.
		int idx = initOptions.indexOf("=", initOptions.indexOf("@moveSpeed=", 0));
		int ret = Integer.parseInt(initOptions.substring(idx + 1, initOptions
				.indexOf("\r\n", idx)));
		return ret;
	}

	/**
	 * Rounds to the nearest tile row boundary, and a remainder of exactly half rounds down. With
	 * tileHeight 16, 24 gives 16 and 25 gives 32. A negative or exact multiple is returned
	 * unchanged.
	 */
	static int snapToTileY(int val) {
		int i = val / TileMap.tileHeight * TileMap.tileHeight;
		int j = val - i;
		if (j > 0) {
			if (j <= TileMap.tileHeight / 2) {
				return i;
			} else {
				return i + TileMap.tileHeight;
			}
		} else {
			return val;
		}
	}

	/**
	 * The same rounding for columns using tileWidth. With tileWidth 16, 8 gives 0 and 9 gives 16.
	 */
	static int snapToTileX(int val) {
		int i = val / TileMap.tileWidth * TileMap.tileWidth;
		int j = val - i;
		if (j > 0) {
			if (j <= TileMap.tileWidth / 2) {
				return i;
			} else {
				return i + TileMap.tileWidth;
			}
		} else {
			return val;
		}
	}

	private static boolean parseDebugFlag(String initOptions) {
		boolean debugFlag;
		String init = initOptions;
		// Matches "isDebug=" anywhere in the file. Any value other than the exact text "true"
		// means false.
		int idx = init.indexOf("isDebug=", 0);
		idx = init.indexOf("=", idx);
		String value = init.substring(idx + 1, init.indexOf("\r\n", idx));
		if (value.equals("true")) {
			debugFlag = true;
		} else {
			debugFlag = false;
		}
		return debugFlag;
	}

	public final void load() {
		mapScripts = new boolean[WorldMap.worlds.length];
		for (int i = 0; i < mapScripts.length; i++) {
			mapScripts[i] = false;
		}
		// Only the entry at index 1 starts enabled, so WorldMap.worlds needs at least two entries.
		mapScripts[1] = true;
		String options = canvas.readResource("/option/init.txt");
		GameCanvas.isDebug = parseDebugFlag(options);
		speedFactor = 5;
		maxHP = 150;
		curHP = 150;
		expCur = 0;
		expMax = 50;
		modeHard = false;
		speedMove = false;

		moveFrame = parseMoveSpeed(options);
		moveFrame *= moveMode;
		for (int i = 0; i < levelFinished.length; i++) {
			levelFinished[i] = false;
		}
		// Level 0 always counts as finished at the start of a new game.
		levelFinished[0] = true;
		lastAction = -99;
		completeLevel = 0;
		for (int i = 0; i < finishedTask.length; i++) {
			finishedTask[i] = 0;
		}
		parentScreenId = 1;
		gameState = 1;
		timeLimit = 2000L;

		TopRolLevel = new AI(this, moveX, moveY, 0, moveFrame * moveMode, 1, 1, 2);
		managementMan.removeAllElements();
		currentTask.removeAllElements();
		setUI(5, false);
		maps.removeAllElements();
		String str = options;
		int idx = str.indexOf("=", str.indexOf("@initScence=", 0));
		level = Integer.parseInt(str.substring(idx + 1, str.indexOf("\r\n",
				idx)));
		str = options;
		// Also matches inside any longer key ending in "initPlace=".
		idx = str.indexOf("=", str.indexOf("initPlace=", 0));
		nextX = Integer.parseInt(str.substring(idx + 1, str.indexOf("\r\n",
				idx)));

		str = options;
		idx = str.indexOf("=", str.indexOf("@attackMaxMan=", 0));
		attackMaxMan = Integer.parseInt(str.substring(idx + 1,
				str.indexOf("\r\n", idx)));

		str = options;
		idx = str.indexOf("=", str.indexOf("@allAttackMaxMan=", 0));
		// Parsed only to fail on a malformed value; the result is discarded.
		Integer.parseInt(str.substring(idx + 1, str.indexOf("\r\n", idx)));

		int[] initXY = new int[2];

		// parse init.txt finds initX , initY ,initDir values .
		idx = options.indexOf("initX=", 0);
		// The value is cut off at the first "\r\n" after the key, so each key needs its own line.
		// The key order in the file does not matter.
		initXY[0] = Integer.parseInt(options.substring(options.indexOf("=", idx) + 1,
				options.indexOf("\r\n", idx)));
		idx = options.indexOf("initY=", 0);
		initXY[1] = Integer.parseInt(options.substring(options.indexOf("=", idx) + 1,
				options.indexOf("\r\n", idx)));

		int x = initXY[0];
		int y = initXY[1];
		// The configured start position is rounded to the nearest tile before entering the level.
		x = snapToTileX(x);
		y = snapToTileY(y);
		setUI(5, false);

		idx = options.indexOf("initDir=", 0);
		String initDir = options.substring(options.indexOf("=", idx) + 1,
				options.indexOf("\r\n", idx));
		// Maps the direction text to the codes passed to enterLevel: up 0, right 1, down 2, left
		// -1. Any other text falls back to 0, the same as up.
		int dirDecode = 0;
		if (initDir.equals("up"))
			dirDecode = 0;
		else if (initDir.equals("down"))
			dirDecode = 2;
		else if (initDir.equals("left"))
			dirDecode = -1;
		else if (initDir.equals("right"))
			dirDecode = 1;
		enterLevel(level, x, y, dirDecode);
		TopRolLevel.x = moveX;
		TopRolLevel.y = moveY;

		loadImages2();

		setUI(5, true);

		state = 2;

		// Queued only when non-empty, whereas loadGame queues VideoStatus unconditionally.
		if (VideoStatus != null && !VideoStatus.equals(""))
			queueText(VideoStatus);
	}

	final void releaseResources(boolean all) {
		// With all false, the background image is kept and only the tile map images are released.
		if (all)
			background = null;
		if (TileM != null)
			TileM.releaseImages();

		System.gc();
	}

	private void releaseOverlay() {
		overlay = null;
		System.gc();
	}

	private Overlay overlay = null;
	static boolean[] mapScripts;
	static GameScreen instance = null;
	static GameCanvas canvas = null;
	private static int attackMaxMan = 1;
	private Image itemFrameImage = null;
	static Renderer renderer = null;
	static boolean paused = false;
	static int tick;
	String message;
	static boolean triggered = false;
	static int moveMode = 1;
	static long timeLimit = 0L;
	int moveFrame = 2;
	static int[] finishedTask = new int[4];
	private TileMap TileM = new TileMap();
	private Image background = null;
	private Image shineImage = null;
	static int completeLevel = 0;
	int nextX = 0;
	private boolean loaded = false;
	private static int tempx = 0;
	private static Vector cachedList = null;
	static String currentName = null;
	private static int doorTableIndex = -1;
	private static int triggerIndex = -1;
	private static int targetIndex = -1;
	private static int selectedIndex = -1;
	static boolean build = false;
	private static String[] resumeStrings = null;
	private static Vector tipList = null;
	private static String tipText = null;
	private boolean showTip = false;
	private static String[] tipLines = null;
	private int delay = 999;
	private boolean waiting = false;
	private int offsetX = 0;
	private int offsetY = 0;
	private static int tempy = 0;
	private static int rapidTime = 0;
	boolean visible;
	private int scrollY = 0;
	static boolean UIEnableFlag = true;
	boolean active = true;
	private int frameIndex;
	private static int txtIndex = 0;
	private static Random random = new Random();
	private int item_xs;
	private int item_ys;
	private static int SPSTable = 8;
	private static int iconDelay = 9;
	private int insNum;
	private int action;
	private int wait_time;
	private int waitCount;
	static int itemActivated = 0;
	int moveX;
	int moveY;
	private int initX;
	private int initY;
	private int initDir;
	private int resumeItemTime;
	private int strengthen;
	private int strengthenTime;
	private int rightAnswer;
	static int state = 0;
	private int lastAction;
	private String text1;
	private int text1Y;
	private int text1X;
	private static String[] textLines = null;
	private static int textIndex = 0;
	private int text1Index;
	Actor sitInfo;
	private static Image titleImage = null;
	private static Image logoImage = null;
	static Image arrowImage2 = null;
	private static Image upArrowImage = null;
	private static Image downArrowImage = null;
	private Image expImage;
	private Image keypressImage;
	private Image chestImg;
	static Image cursorImage = null;
	private Image boxImage;
	static Image iconImage = null;
	private Image emotionImage;
	private Image shopImage;
	private Image mImage;
	private Image symbolImage;
	private Image questionImage;
	private Image yuanImage;
	private Image arrowImage;
	private static Image charsImage = null;
	private static Image moneyImage = null;
	private static Image mHpImg = null;
	private int[] tongueFramePos;
	private int[] tongueTimer;
	private Image frameImage;
	private Image weaponIconImage;
	private static Image labelSprite = null;
	private AnimationData Amin;
	private static ResourceEntry[] mapManInfos = null;
	private static TextPair[] manInfos = null;
	private boolean tipAnimation;
	private int tipX;
	private int tipY;
	private Vector msgQueue;
	private static Vector history = new Vector();
	private String[] mapManInfo;
	private int Ntower_x;
	private int Nobserve_y;
	private int Na;
	Actor[] actors;
	Actor[] sortedActors;
	Vector npcManInfo;
	private Vector currentAnimations;
	private Vector animationQueue;
	static Trigger activeTrigger = null;
	private int battle_y;
	private int startFleeTime;
	AI TopRolLevel;
	private static int triggerLevelId = 0;
	private static int triggerCharId = 0;
	String VideoStatus;
	int level;
	Vector managementMan;
	Vector maps;
	private Vector removedList;
	Vector currentTask;
	String name;
	Vector terrainManager;
	private Vector pendingTasks;
	Vector mapObjects;
	private String[] menuPauseChoice;
	private int menuNum;
	static int gameState = 1;
	static Vector[] current = new Vector[0];
	static boolean saveFile = false;
	static int parentScreenId = 1;
	static int waitTime = 0;
	static boolean[] levelFinished = new boolean[5];
	AnimationData animation;
	private AnimationData flashAnimation;
	private int selectedItem;
	private boolean selecting;
	boolean modeHard;
	boolean speedMove;
	int speedFactor;
	int maxHP;
	int curHP;
	int expCur;
	int expMax;
	private int expTimer;
	private String[] dialogLines;
	private Vector dialogQueue;
	private int dialogPage;
	private boolean dialogShown;
	private int dialogWidth;
	int accomplishTask;
	int currentTaskDirection;
	static int dongHuaOut = 1;
	private int canvasHeight;
	private String[] pageLines;
	private int canvasWidth;
	private AnimationData pageAnimation;
	private Image pageCountImage;
	private int Startpoint;
	private int Tip_x;
	private int optionCount;
	private int textMsg_y;
	private int textMsg_x;
	private boolean textMsgShown;
	private int textMsgIndex;
	private Image zuiImg;
	private int fte;
	private int fto;
	private int xuanshang;
	private static String[] cacheText = null;
	private int pageSize;
	private int pageIndex;
	private int pageCount;
}
