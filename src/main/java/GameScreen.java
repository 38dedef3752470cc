/*
 * Runs the in-game screen of a tile-map role-playing game as a single object: it starts a new game
 * from text options or restores one from a record store, enters levels by building a wrapping tile
 * buffer, and moves the hero by scrolling that buffer. update() applies the last key to the
 * current numbered state (walking, dialog, message, choice, battle, menus, effects) and advances
 * its timers, and paint() draws the same state. Map scripts arrive as event blocks made of batches
 * of Slot steps; handleEvent runs each step, and releaseAction followed by isDone starts the next
 * batch once every step of the current one is inactive. Screens opened over others push "state@0"
 * entries onto history, and restoreState pops them back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Much of the game's state lives in static fields (state, history, activeAction, the message
 * queue, money, level), so static helpers such as showMessage, restoreState and releaseAction
 * change it without needing a reference to the object.
 */
public final class GameScreen implements Screen {

	/**
	 * Builds the screen on the first call only; later calls return the same object and ignore
	 * their argument. The constructor is what sets the static canvas, so static helpers that read
	 * canvas, such as loadManOptions, need this call to have happened first.
	 */
	public static GameScreen getInstance(GameCanvas canvas) {
		if (instance == null) {
			instance = new GameScreen(canvas);
		}
		return instance;
	}

	/**
	 * Sets defaults for a fresh object; load and loadGame overwrite the play values (stats,
	 * position, level) later. canvasWidth keeps 10 pixels less than the canvas width, and
	 * screenHeight starts at 120 until a scrolling-text step sets it to the canvas height.
	 */
	private GameScreen(GameCanvas gameCanvas) {
		new Vector();
		bufferColumns = 10;
		bufferRows = 11;
		firstColumn = 0;
		firstRow = 0;
		bufferX = 0;
		bufferY = 0;
		heroX = 10;
		heroY = 10;
		strengthen = 0;
		strengthenTime = 0;
		rightAnswer = 0;
		lastInput = -99;
		dialogText = "";
		dialogY = 0;
		dialogIndex = 0;
		speakerRole = null;
		expImage = null;
		keypressImage = null;
		backImage = null;
		boxImage = null;
		emotionImage = null;
		shopImage = null;
		mImage = null;
		symbolImage = null;
		questionImage = null;
		yuanImage = null;
		arrowImage = null;
		// Both arrays take their length from the static attackMaxMan as it stands when the screen
		// is built; a later value read by load does not resize them. initLoad refills every slot
		// from Util.nextRandom with a bound of 10.
		randomIndexesA = new int[attackMaxMan];
		colBuffer = new int[attackMaxMan];
		frameImage = null;
		weaponIconImage = null;
		itemAnim = null;
		int[][] eyeFramePos = { { 0, 0, 33, 33 }, { 33, 0, 33, 33 }, { 66, 0, 21, 21 }, { 66, 21, 11, 11 },
				{ 77, 21, 9, 9 }, { 87, 0, 17, 17 } };
		scriptedBattle = false;
		notices = new Vector();
		gameMenuLabels = null;
		actionCount = 0;
		battleDelay = 0;
		Na = 0;
		items = new Vector();
		currentTask = null;
		currentBatch = null;
		batchIndex = 0;
		startFleeTime = 0;
		player = null;
		caption = "";
		levelId = 0;
		taskList = new Vector();
		entries = new Vector();
		removedList = new Vector();
		doneTasks = new Vector();
		completedTasks = "";
		completedIds = new Vector();
		pending = new Vector();
		completedPositions = new Vector();
		optionLabels = null;
		optionIndex = 0;
		animation = null;
		flashAnimation = null;
		// -1 means no flash frame is counting yet; the flash step sets it to 0 and state 95 counts
		// it up.
		animFrame = -1;
		autoAdvance = false;
		hardMode = false;
		speedMove = false;
		attackPower = 1;
		hp = 50;
		maxHp = 50;
		exp = 0;
		expToNext = 100;
		taskTextLines = null;
		drawables = new Vector();
		encounterMin = 1;
		dialogShown = false;
		screenHeight = 120;
		canvasHeight = gameCanvas.getHeight();
		cachedNames = null;
		canvasWidth = gameCanvas.getWidth() - 10;
		menuAnim = null;
		menuBackImage = null;
		enemyHp = 0;
		enemyMaxHp = 0;
		damage = 0;
		battleChoice = 0;
		battleTicks = 0;
		escaped = false;
		bottomImage = null;
		typedChar = 0;
		typedLine = 0;
		topLine = 0;
		gridStep = 10;
		marginX = 0;
		scrollSpeed = 5;
		// The static canvas is shared by every static helper in this class, so it is written here,
		// inside the one-time construction.
		canvas = gameCanvas;
	}

	/**
	 * Loads the flash animation on first use and caches it. State 95 and role state 10 release it
	 * and set the field to null when they finish, so the next flash reads the file again.
	 */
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
		int i = Integer.parseInt(manOton.substring(manOton.indexOf("=", index) + 1, index2));
		// One slot larger than the count: records fill slots 1 to N and slot 0 stays null, which
		// is the index findManIndex returns when no role matches. With @count=3 the array has 4
		// slots.
		manInfos = new TextPair[i + 1];
		for (int j = 1; j < manInfos.length; j++) {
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
			// The name runs to the end of the line, so unlike the other fields it may itself
			// contain '|'.
			String orign_name = manOton.substring(index + 1, index2);
			manInfos[j] = new TextPair();
			manInfos[j].portraitPath = headPath;
			manInfos[j].name = orign_name;
			manInfos[j].roleId = tempInt;
			manInfos[j].animationIndex = mapManID;
		}
	}

	static void loadMapManOptions() {
		String manOton = canvas.readResource("/option/mapman.txt");
		int index = manOton.indexOf("@count=", 0);
		int index2 = manOton.indexOf("\r\n", index);
		int i = Integer.parseInt(manOton.substring(manOton.indexOf("=", index) + 1, index2));
		mapManInfos = new ResourceEntry[i];
		for (int j = 0; j < mapManInfos.length; j++) {
			index = manOton.indexOf("@mapman", index2);
			index = manOton.indexOf("@id=", index);
			index = manOton.indexOf("=", index);
			int idEnd = manOton.indexOf("|", index);
			Integer.parseInt(manOton.substring(index + 1, idEnd));
			index = manOton.indexOf("@src=", idEnd);
			index = manOton.indexOf("=", index);
			index2 = manOton.indexOf("\r\n", index);
			String orign_name = manOton.substring(index + 1, index2);
			mapManInfos[j] = new ResourceEntry();
			mapManInfos[j].path = orign_name;
		}
	}

	/**
	 * Loads the arrow icons kept in static fields for the static painters: drawMenuList,
	 * paintMessage, the task list and the task text screen use them.
	 */
	static void loadIcons() {
		new Util();
		downArrowImage = Util.loadImage(downArrowImage, "/downArrow.png");
		new Util();
		upArrowImage = Util.loadImage(upArrowImage, "/upArrow.png");
		new Util();
		upDownArrowImage = Util.loadImage(upDownArrowImage, "/updown.png");
		new Util();
		iconImage = Util.loadImage(iconImage, "/lrarrow.png");
		new Util();
		upArrowImage = Util.loadImage(upArrowImage, "/upArrow.png");
		new Util();
		downArrowImage = Util.loadImage(downArrowImage, "/downArrow.png");
	}

	/**
	 * Loads the in-game images, after loadImages has loaded the static button and cursor images,
	 * and raises the loading bar by 5 three times on the way. Both new-game and saved-game loading
	 * call it after enterLevel has placed the hero.
	 */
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
		addProgress(5, false);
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
		arrowButton = Util.loadImage(arrowButton, "/money.png");
		new Util();
		boxImage = Util.loadImage(boxImage, "/box.png");
		addProgress(5, false);
		new Util();
		frameImage = Util.loadImage(frameImage, "/frame.png");
		new Util();
		weaponIconImage = Util.loadImage(weaponIconImage, "/item/weaponicon.png");
		addProgress(5, false);
		new Util();
		this.expImage = Util.loadImage(expImage, "/exp.png");
	}

	/**
	 * Pushes "state@0" so restoreState returns here, then opens the two-entry task menu (state 38)
	 * with its cursor on the first entry. menuIndex also holds the loading-bar value, so it has to
	 * be reset here to serve as the menu cursor.
	 */
	static void addHistoryEntry() {
		history.addElement(new StringBuffer().append(state).append("@0").toString());
		state = 38;
		menuIndex = 0;
	}

	/**
	 * Restores a saved game: resets the task lists, reads record 1 of the game's record store
	 * through GameSaveStore, enters levelId at the hero position as they stand after reading, then
	 * queues the map name and shows a done message. Any failure while reading the store is
	 * absorbed, and loading carries on with whatever values were already set.
	 */
	final void loadGame() {
		// parse init option atributes, to set default values.
		String options = canvas.readResource("/option/init.txt");
		GameCanvas.isDebug = parseDebugFlag(options);
		moveSpeed = parseMoveSpeed(options);

		moveSpeed *= stage;
		hardMode = false;

		taskList.removeAllElements();
		entries.removeAllElements();
		this.completedTasks = "";
		doneTasks.removeAllElements();
		pending.removeAllElements();
		completedIds.removeAllElements();
		completedPositions.removeAllElements();

		// A fresh player sprite at the origin; enterLevel keeps it as the first actor, and its
		// position is copied from heroX and heroY once the level has been entered.
		player = new Sprite(this, 0, 0, 0, moveSpeed * stage, 1, 1, 2);

		// load save game data from record store
		GameSaveStore gameSaveStore = new GameSaveStore(this, canvas);
		try {
			// The store name is GameCanvas.gameName followed by "Game"; the true argument creates
			// the store when it does not exist yet.
			RecordStore record = RecordStore.openRecordStore(
					new StringBuffer().append(GameCanvas.gameName).append(
							"Game").toString(), true);
			record.getNumRecords();
			addProgress(3, false);
			// Record ids in a RecordStore start at 1, so this reads the first record; an empty
			// store makes getRecord throw, and the catch below leaves the defaults in place.
			byte[] buf = record.getRecord(1);
			gameSaveStore.byteIn = new ByteArrayInputStream(buf);
			// GameSaveStore reads from this one stream; loadGame and the two loadTasks passes
			// consume it in turn, so their order has to match the order the data was written in.
			gameSaveStore.dataIn = new DataInputStream(
					gameSaveStore.byteIn);
			addProgress(3, false);
			gameSaveStore.loadGame();
			addProgress(3, false);
			gameSaveStore.loadTasks(true);
			addProgress(3, false);
			gameSaveStore.loadTasks(false);
			addProgress(3, true);
			record.closeRecordStore();
		} catch (Exception exception) {
		}
		// -99 means no key is held; update ignores input until a new key arrives.
		lastInput = -99;

		loadImages2();

		// The player's stored direction is passed through, so the hero keeps the facing it had
		// before loading.
		enterLevel(levelId, heroX, heroY, player.direction);
		player.posX = heroX;
		player.posY = heroY;

		// In hard mode the man entry found by findManIndex(1) gets mapManID 3. This runs only
		// once manInfos has been loaded.
		if (hardMode) {
			if (manInfos != null) {
				manInfos[findManIndex(1)].animationIndex = 3;
			}
		}
		// State 2 is walking on the map. The map name is queued as floating text, and the message
		// box pushes state 2 onto history so that closing it returns to walking.
		state = 2;
		queueText(caption);
		showMessage("读取完毕", null);
	}

	private static int parseMoveSpeed(String initOptions) {
		int idx = initOptions.indexOf("=", initOptions.indexOf("@moveSpeed=", 0));
		int ret = Integer.parseInt(initOptions.substring(idx + 1, initOptions
				.indexOf("\r\n", idx)));
		return ret;
	}

	/**
	 * Rounds a pixel coordinate to the nearest multiple of the tile height, with a remainder of
	 * exactly half rounding down. With 16-pixel tiles 24 gives 16 and 25 gives 32; values on a
	 * tile edge and negative values come back unchanged because their remainder is not above 0.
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
	 * Same rounding along x with the tile width: with 16-pixel tiles 40 gives 32 and 41 gives 48.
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

	/**
	 * Starts a new game from /option/init.txt: resets stats, money, level flags and task lists,
	 * reads the start scene, place, attack count, start position and facing, enters that level and
	 * loads the images. mapScripts gets one flag per entry of WorldMap.worlds with entry 1 set, so
	 * that table needs at least two entries.
	 */
	public final void load() {
		mapScripts = new boolean[WorldMap.worlds.length];
		for (int i = 0; i < mapScripts.length; i++) {
			mapScripts[i] = false;
		}
		mapScripts[1] = true;
		String options = canvas.readResource("/option/init.txt");
		GameCanvas.isDebug = parseDebugFlag(options);
		// New-game stats: attack 5, 150 HP, 50 experience to the next level. initLoad derives each
		// enemy from attackPower, so these numbers set the strength of the first battles.
		attackPower = 5;
		hp = 150;
		maxHp = 150;
		exp = 0;
		expToNext = 50;
		hardMode = false;
		speedMove = false;

		moveSpeed = parseMoveSpeed(options);
		moveSpeed *= stage;
		for (int i = 0; i < levelFinished.length; i++) {
			levelFinished[i] = false;
		}
		levelFinished[0] = true;
		lastInput = -99;
		frame = 0;
		for (int i = 0; i < finishedTask.length; i++) {
			finishedTask[i] = 0;
		}
		parentScreenId = 1;
		gameState = 1;
		// Starting money; the gold branch step compares against this value.
		money = 2000L;

		// The sprite is made at whatever heroX and heroY hold now; enterLevel then sets heroX and
		// heroY, and they are copied into the sprite after it.
		player = new Sprite(this, heroX, heroY, 0, moveSpeed * stage, 1, 1, 2);
		taskList.removeAllElements();
		doneTasks.removeAllElements();
		addProgress(5, false);
		entries.removeAllElements();
		String str = options;
		// "@initScence=" names the level entered first; like every option, the value ends at \r\n.
		int idx = str.indexOf("=", str.indexOf("@initScence=", 0));
		levelId = Integer.parseInt(str.substring(idx + 1, str.indexOf("\r\n",
				idx)));
		str = options;
		// The key is searched without '@', so it also matches inside "@initPlace=".
		idx = str.indexOf("=", str.indexOf("initPlace=", 0));
		currentPlace = Integer.parseInt(str.substring(idx + 1, str.indexOf("\r\n",
				idx)));

		str = options;
		idx = str.indexOf("=", str.indexOf("@attackMaxMan=", 0));
		// attackMaxMan is static; arrays sized from it in the constructor keep their earlier
		// length.
		attackMaxMan = Integer.parseInt(str.substring(idx + 1,
				str.indexOf("\r\n", idx)));

		str = options;
		idx = str.indexOf("=", str.indexOf("@allAttackMaxMan=", 0));
		// Parsed only as a format check; the value is not kept.
		Integer.parseInt(str.substring(idx + 1, str.indexOf("\r\n", idx)));

		int[] initXY = new int[2];

		// parse init.txt finds initX , initY ,initDir values .
		idx = options.indexOf("initX=", 0);
		initXY[0] = Integer.parseInt(options.substring(options.indexOf("=", idx) + 1,
				options.indexOf("\r\n", idx)));
		idx = options.indexOf("initY=", 0);
		initXY[1] = Integer.parseInt(options.substring(options.indexOf("=", idx) + 1,
				options.indexOf("\r\n", idx)));

		int x = initXY[0];
		int y = initXY[1];
		// The start position is rounded to the nearest tile edges; initX=40 with 16-pixel tiles
		// becomes 32.
		x = snapToTileX(x);
		y = snapToTileY(y);
		addProgress(5, false);

		idx = options.indexOf("initDir=", 0);
		String initDir = options.substring(options.indexOf("=", idx) + 1,
				options.indexOf("\r\n", idx));
		// Facing codes used throughout the class: 0 up, 2 down, -1 left, 1 right; any other word
		// leaves 0, facing up.
		int dirDecode = 0;
		if (initDir.equals("up"))
			dirDecode = 0;
		else if (initDir.equals("down"))
			dirDecode = 2;
		else if (initDir.equals("left"))
			dirDecode = -1;
		else if (initDir.equals("right"))
			dirDecode = 1;
		enterLevel(levelId, x, y, dirDecode);
		player.posX = heroX;
		player.posY = heroY;

		loadImages2();

		addProgress(5, true);

		state = 2;

		// The map name floats in only when the level defines a non-empty caption.
		if (caption != null && !caption.equals(""))
			queueText(caption);
	}

	/**
	 * Drops the tile buffer image only when all is set; the board's images are released on every
	 * call. initLoad passes false, so the map buffer survives into a battle and paintPortrait can
	 * still draw it behind the battle screen.
	 */
	final void releaseResources(boolean all) {
		if (all)
			background = null;
		if (board != null)
			board.releaseImages();

		System.gc();
	}

	/**
	 * Drops the MapScriptLoader; getDataHelper builds a new one on its next call.
	 */
	private void releaseOverlay() {
		cache = null;
		System.gc();
	}

    /**
     * Loads a level and rebuilds the view around a camera point: clears floating text, resets the
     * actor list to the player, loads the role and event scripts, loads the tile map, sizes the
     * ring buffer, places the hero and the buffer origin, and draws the buffer. A cameraX or
     * cameraY of -99 puts that axis at the map's middle. Errors in the map part are swallowed and
     * the rest still runs; history is cleared at the end, so a restoreState afterwards falls back
     * to state 2.
     */
    final void enterLevel(int levelId, int cameraX, int cameraY, int mode) {
        this.lastInput = -99;
        // 120 walking steps must pass on each newly entered level before a random battle can
        // start.
        this.encounterMin = 120;
        // Steps count from the arrival, so no random battle comes before encounterMin of them.
        this.actionCount = 0;
        // Cleared on every entry; script step 49 sets it again for the level that asks for it.
        this.noEncounters = false;
        this.releaseResources(true);
        this.releaseImages();
        this.levelId = levelId;
        // Floating texts still queued belong to the old level and are discarded with the one on
        // screen; busy is cleared so paint stops drawing the bubble.
        if (pendingTexts != null) {
            pendingTexts.removeAllElements();
            currentText = null;
            pendingTexts = null;
            currentText = null;
            labels = null;
            this.busy = false;
            this.textTimer = 999;
        }

        if (this.board != null) {
            this.board.dispose();
        }

        System.gc();
        this.addProgress(3, false);
        // The player's event blocks and pending script step belong to the old level and are
        // cleared before the new scripts load.
        player.frames = null;
        player.action = null;
        if (actors != null) {
            for(int index = 0; index < actors.length; ++index) {
                actors[index] = null;
            }
        }

        actors = null;
        System.gc();
        // The actor list restarts with the player alone as element 0.
        actors = addSprite(actors, player, true);
        actorsCopy = null;
        this.addProgress(3, false);
        items.removeAllElements();
        this.addProgress(3, false);
        System.gc();
        // The role script loads before the event script, and both before the tile map; the loader
        // is dropped right after to free memory.
        this.getDataHelper().loadRoleScript(levelId);
        System.gc();
        this.addProgress(3, false);
        this.getDataHelper().loadEventScript(levelId);
        System.gc();
        this.addProgress(3, false);
        this.cache = null;
        System.gc();
        this.addProgress(3, false);
        int spare = 1;
        int camY = cameraY;
        int camX = cameraX;

        try {
            this.addProgress(1, false);
            // board.load replaces the tile layers; columns and rows are read from the board just
            // after, so all the sizing below depends on this call succeeding.
            this.board.load(levelId);
            this.addProgress(1, false);
            // Tiles needed to cover the canvas, with a partial tile rounded up: 176 pixels with
            // 16-pixel tiles give 11, 180 pixels give 12.
            int visibleCols = canvas.getWidth() / TileMap.tileWidth;
            this.addProgress(1, false);
            if (canvas.getWidth() % TileMap.tileWidth > 0) {
                ++visibleCols;
            }

            this.addProgress(1, false);
            int visibleRows = canvas.getHeight() / TileMap.tileHeight;
            if (canvas.getHeight() % TileMap.tileHeight > 0) {
                ++visibleRows;
            }

            this.addProgress(1, false);
            // Each axis keeps one spare tile on either side of the visible area. bufferColumns is viewColumns
            // + 2, but it is capped at the full map width when the map is narrower than the
            // screen.
            if (visibleCols > this.board.columns - 2) {
                viewColumns = this.board.columns - 2;
                this.bufferColumns = this.board.columns;
            } else {
                viewColumns = visibleCols;
                this.bufferColumns = viewColumns + 2;
            }

            this.addProgress(1, false);
            if (visibleRows > this.board.rows - 2) {
                viewRows = this.board.rows - 2;
                this.bufferRows = this.board.rows;
            } else {
                viewRows = visibleRows;
                this.bufferRows = viewRows + 2;
            }

            // viewColumns and viewRows are forced to be even so that viewColumns/2 and viewRows/2 centre the view
            // exactly. The buffer grows by one cell along with them to keep the +2 margin.
            if (viewColumns % 2 != 0) {
                ++viewColumns;
                ++this.bufferColumns;
            }

            this.addProgress(1, false);
            if (viewRows % 2 != 0) {
                ++viewRows;
                ++this.bufferRows;
            }

            this.addProgress(1, false);
            // This off-screen buffer holds bufferColumns by bufferRows tiles. The scroll methods treat it
            // as a ring and redraw only the column or row that comes into view.
            this.background = Image.createImage(TileMap.tileWidth * this.bufferColumns, TileMap.tileHeight * this.bufferRows);
            this.addProgress(1, false);
            // With -99 the hero goes to the map's middle: 25 columns of 16 pixels give 200, and
            // the odd count adds 8 for 208.
            if (camX == -99) {
                this.heroX = this.board.columns * TileMap.tileWidth / 2;
                if (this.board.columns % 2 != 0) {
                    this.heroX += TileMap.tileWidth / 2;
                }
            } else {
                this.heroX = camX;
            }

            this.addProgress(1, false);
            if (camY == -99) {
                this.heroY = this.board.rows * TileMap.tileHeight / 2;
                if (this.board.rows % 2 != 0) {
                    this.heroY += TileMap.tileHeight / 2;
                }
            } else {
                this.heroY = camY;
            }

            this.addProgress(1, false);
            this.clampCamera();
            this.addProgress(1, false);
            // firstColumn is the first map column held in the buffer, and firstRow is the first map
            // row.
            this.firstColumn = this.heroX / TileMap.tileWidth - this.bufferColumns / 2;
            this.addProgress(1, false);
            // Same as for columns: heroY 160 with 16-pixel tiles and 12 buffer rows gives 10 - 6 =
            // 4 before the range checks below.
            this.firstRow = this.heroY / TileMap.tileHeight - this.bufferRows / 2;
            this.addProgress(1, false);
            // When the buffer is smaller than the map, the origin stays inside [1, columns -
            // bufferColumns - 1] so the spare border column is never read past the map. Otherwise it is
            // held within [0, columns - bufferColumns], and at 0 when the even rounding above made the
            // buffer one cell bigger than the map.
            if (this.bufferColumns < this.board.columns) {
                if (this.firstColumn <= 0) {
                    this.firstColumn = 1;
                } else if (this.firstColumn > this.board.columns - this.bufferColumns - 1) {
                    this.firstColumn = this.board.columns - this.bufferColumns - 1;
                }
            } else if (this.firstColumn < 0) {
                this.firstColumn = 0;
            } else if (this.firstColumn > this.board.columns - this.bufferColumns) {
                this.firstColumn = Math.max(0, this.board.columns - this.bufferColumns);
            }

            this.addProgress(1, false);
            if (this.bufferRows < this.board.rows) {
                if (this.firstRow <= 0) {
                    this.firstRow = 1;
                } else if (this.firstRow > this.board.rows - this.bufferRows - 1) {
                    this.firstRow = this.board.rows - this.bufferRows - 1;
                }
            } else if (this.firstRow < 0) {
                this.firstRow = 0;
            } else if (this.firstRow > this.board.rows - this.bufferRows) {
                this.firstRow = Math.max(0, this.board.rows - this.bufferRows);
            }

            this.addProgress(1, false);
            // Draws every buffered tile and collects the top layer's tiles; it also resets the
            // ring offsets, so the buffer starts out in plain map order.
            this.buildMapCache();
            this.addProgress(1, false);
            // Screen offset of the tile buffer, depending on whether the camera is near a map edge
            int left = this.heroX - viewColumns * TileMap.tileWidth / 2;
            int top = this.heroY - viewRows * TileMap.tileHeight / 2;
            if (left <= TileMap.tileWidth) {
                // Near the left edge the buffer is centred on the viewColumns-wide view, not on the full
                // bufferColumns buffer, so the edge column stays on screen. With viewColumns 10, a 16-pixel
                // tile and a 176-pixel canvas this gives -(160-176)/2 = 8.
                this.bufferX = -1 * (viewColumns * TileMap.tileWidth - canvas.getWidth()) / 2;
                // A map at most one column wider than the buffer shifts the buffer one more tile
                // left.
                if (this.board.columns <= this.bufferColumns + 1) {
                    this.bufferX -= TileMap.tileWidth;
                }
            } else if (left >= this.board.columns * TileMap.tileWidth - viewColumns * TileMap.tileWidth - TileMap.tileWidth) {
                this.bufferX = -1 * (this.bufferColumns * TileMap.tileWidth - canvas.getWidth() - (viewColumns * TileMap.tileWidth - canvas.getWidth()) / 2);
                if (this.board.columns <= this.bufferColumns + 1) {
                    this.bufferX += TileMap.tileWidth;
                }
            } else {
                // In the middle the buffer's overhang is split evenly between both sides: -(224 -
                // 176) / 2 = -24 with the numbers above. The shift binds after the subtraction, so
                // the whole difference is halved.
                this.bufferX = -1 * (this.bufferColumns * TileMap.tileWidth - canvas.getWidth() >> 1);
            }

            if (top <= TileMap.tileHeight) {
                // Vertical version of the left-edge offset. It uses viewRows and the canvas height in
                // the same way.
                this.bufferY = -1 * (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;
                if (this.board.rows <= this.bufferRows + 1) {
                    this.bufferY -= TileMap.tileHeight;
                }
            } else if (top >= this.board.rows * TileMap.tileHeight - viewRows * TileMap.tileHeight - TileMap.tileHeight) {
                this.bufferY = -1 * (this.bufferRows * TileMap.tileHeight - canvas.getHeight() - (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2);
                if (this.board.rows <= this.bufferRows + 1) {
                    this.bufferY += TileMap.tileHeight;
                }
            } else {
                this.bufferY = -1 * (this.bufferRows * TileMap.tileHeight - canvas.getHeight() >> 1);
            }
        } catch (Exception ignored) {
        }

        // The script loader is released once the scripts are in place.
        this.releaseOverlay();
        System.gc();
        this.addProgress(3, false);
        // Menus and messages opened on the old level can no longer be returned to.
        history.removeAllElements();
        this.addProgress(3, true);
        System.gc();
        player.direction = mode;
        // The stand pose is chosen after the facing is set, so the hero arrives facing the
        // requested way.
        Sprite.selectStandAnim(player);
        if (musicOn) {
            menu.reset(0);
        }

        player.path.removeAllElements();
    }

    /**
     * Stores the key; update acts on lastInput every frame until onKeyReleased resets it to -99.
     * Most states release it themselves after one action, while walking leaves it set, so movement
     * repeats each frame until onKeyReleased is called.
     */
    public final void onKeyPressed(int key) {
        this.lastInput = key;
    }

    /** Returns the manInfos index of the role with the given id, or 0 when none has it. */
    static int findManIndex(int id) {
        // Linear search from slot 1; the first match wins when ids repeat. manInfos must already
        // be loaded.
        for (int j = 1; j < manInfos.length; j++) {
            if (manInfos[j].roleId == id) {
                return j;
            }
        }
        return 0;
    }

    /**
     * Places the view origin as the scroll methods move the tile buffer: the hero at (heroX,
     * heroY) is centred in the viewColumns by viewRows view, which stops one tile inside the map's edges,
     * so the painters draw sprites where the buffer shows their tiles.
     */
    final void clampCamera() {
        // Example with 40 columns, 12 view columns and 16-pixel tiles: heroX 100 gives 100 - 96 =
        // 4, raised to 16; heroX 600 gives 504, lowered to (40 - 12 - 1) * 16 = 432.
        this.cameraX = clamp(this.heroX - viewColumns * TileMap.tileWidth / 2, TileMap.tileWidth, (this.board.columns - viewColumns - 1) * TileMap.tileWidth);
        this.cameraY = clamp(this.heroY - viewRows * TileMap.tileHeight / 2, TileMap.tileHeight, (this.board.rows - viewRows - 1) * TileMap.tileHeight);
    }

    /** A map no bigger than the view gives max below min, and min wins. */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /** Returns the array with the sprite appended; a null array gives a one-element array. */
    static Sequence[] addSprite(Sequence[] sprites, Sequence sprite, boolean role) {
        // Copies into a new array one element longer on each call, so callers have to keep the
        // returned array.
        int n = sprites == null ? 0 : sprites.length;
        Sequence[] grown = new Sequence[n + 1];
        if (n > 0) {
            System.arraycopy(sprites, 0, grown, 0, n);
        }
        grown[n] = sprite;
        return grown;
    }

    /** True when the two rectangles share at least one pixel. */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not count: a box at x 0 with width 16 against one at x 16 gives
        // 16 < 16, which is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** True when the event block with this id was deleted and must not run again. */
    final boolean isTaskDone(int id) {
        // doneTasks holds ids as decimal strings and Vector.contains compares with equals, so id 5
        // matches only the entry "5".
        return this.doneTasks.contains(String.valueOf(id));
    }

    /** The first of the event blocks whose id is not done, or null when there is none. */
    final Vector firstAvailableTask(Vector blocks) {
        // Blocks are tried in list order; element 0 of each must be a numeric id string, or
        // parseInt throws. A null list gives null.
        for (int i = 0; blocks != null && i < blocks.size(); i++) {
            Vector block = (Vector) blocks.elementAt(i);
            if (!isTaskDone(Integer.parseInt((String) block.elementAt(0)))) {
                return block;
            }
        }
        return null;
    }

    /** True when the role with this id was removed from every scene. */
    private boolean hasCompletedId(int id) {
        return this.completedIds.contains(String.valueOf(id));
    }

    /** True when the role with this id was removed from the given scene ("id@scene"). */
    private boolean hasCompletedPosition(int id, int levelId) {
        // Role 12 removed from scene 3, for example, is stored as "12@3".
        return this.completedPositions.contains(id + "@" + levelId);
    }

    /** The event is over: the state from before it comes back. */
    private void resetCurrentTask() {
        restoreState();
    }

	/**
	 * Runs one script step built by MapScriptLoader. A step that waits for the player (dialog,
	 * message, choice, screen effect) becomes activeAction and sets the state that shows it; the
	 * state releases it when done. Every other step is released at once so the script goes on.
	 */
	final void handleEvent(Slot slot) {
		// clearPendingState passes null when a scripted battle is fled (neither state 31 nor 32).
		if (slot == null) {
			return;
		}
		switch (slot.index) {
		case 0: {
			TextEvent speech = (TextEvent) slot;
			// The speaker turns to face the hero unless the script says @isTurn=F.
			if (speech.turn && speech.speaker != player) {
				speech.speaker.direction = directionBetween(player, speech.speaker);
				Sprite.selectStandAnim((Sprite) speech.speaker);
			}
			// A black-screen line makes paintMap fill the map with black behind the dialog while
			// autoAdvance is set.
			autoAdvance = speech.blackScreen;
			activeAction = slot;
			startDialog(speech.text, speech.speaker, speech.blackScreen);
			break;
		}
		case 5:
			showMessage(((TextEvent) slot).text, slot);
			break;
		case 56:
			// Black screen with the text scrolling up; state 91 ends in cancelAction.
			cachedNames = Util.wrapText(((TextEvent) slot).text, canvas.getWidth() - 10, canvas);
			screenHeight = canvas.getHeight();
			activeAction = slot;
			state = 91;
			break;
		case 69: {
			TextEvent poem = (TextEvent) slot;
			poemLines = Util.wrapText(poem.text, canvas.getWidth() - 10, canvas);
			// The state 98 painter draws the picture over backImage, so without one the text shows alone.
			bottomImage = backImage == null ? null : Util.loadImage(null, poem.path);
			scrollSpeed = poem.speed;
			// Resets the picture scroll and the typing position (character, line and first visible
			// line) that paint state 98 advances.
			bottomY = typedChar = typedLine = topLine = 0;
			activeAction = slot;
			state = 98;
			break;
		}
		case 6:
			// The camera pans to the target in state 9.
			panTargetX = ((Bullet) slot).targetX;
			panTargetY = ((Bullet) slot).targetY;
			activeAction = slot;
			state = 9;
			break;
		case 59: {
			// The role plays the flash animation (role state 10), then releases the step.
			Sequence role = ((Element) slot).target;
			role.effectFrame = 0;
			role.action = slot;
			role.state = 10;
			break;
		}
		case 61:
			// Loads the flash animation before state 95 starts counting its frames.
			getAnimation();
			animFrame = 0;
			activeAction = slot;
			state = 95;
			break;
		case 15: {
			Sprite role = (Sprite) ((Element) slot).target;
			// Role state 4 counts waitTicks down once per updateActors pass and releases this step
			// when it reaches 0, so a value of 30 holds the role for 31 passes.
			role.waitTicks = ((Element) slot).value;
			role.action = slot;
			role.state = 4;
			break;
		}
		case 12: {
			ChoiceEvent choice = (ChoiceEvent) slot;
			// The hint becomes the prompt that paintList wraps; menuItems is cleared so it is
			// wrapped afresh for this choice.
			currentMessage = choice.hint;
			menuItems = null;
			optionLabels = choice.labels;
			optionIndex = 0;
			// The text starts at blue (0, 0, 200); state 12 brightens it by 30 per channel each
			// frame until it is white.
			setFadeColor(0, 0, 200);
			activeAction = slot;
			state = 12;
			break;
		}
		case 38:
			// clearPendingState jumps to the win or lose step once the battle is over. The script
			// ends here, so the battle keeps the state it began in, not a finished dialog's 3.
			winStep = ((Element) slot).posX;
			loseStep = ((Element) slot).posY;
			scriptedBattle = true;
			closeAction(slot);
			openMenuState();
			break;
		case 35:
			// checkRegistration reads the yes and no steps from activeAction.
			activeAction = slot;
			RegistrationGate.checkRegistration(this, stage);
			break;
		case 4: {
			StageChangeEvent change = (StageChangeEvent) slot;
			// The step is released before the level changes; enterLevel then clears history and
			// actors, so nothing of the old level remains to return to.
			releaseAction(slot);
			currentBatch = null;
			enterLevel(change.stage, change.posX, change.posY, change.direction);
			player.posX = heroX;
			player.posY = heroY;
			state = 2;
			break;
		}
		case 24:
			resetLevel(slot);
			break;
		case 34:
			// Hands the canvas request 1 with argument 21, the same pair the menu's quit entry
			// sets.
			canvas.pendingAction = 1;
			canvas.pendingArg = 21;
			break;
		case 91: {
			int savedState = state;
			// state is read before saveGame and written back after it, so whatever saveGame does
			// to state, showMessage records the state from before the save.
			new GameSaveStore(this, canvas).saveGame(true);
			state = savedState;
			showMessage("存储完毕", slot);
			break;
		}
		case 14:
			completeMove(slot);
			break;
		case 22:
			applyPlacement((Element) slot);
			break;
		case 37:
			releaseAction(slot);
			findTaskNode((Element) slot);
			break;
		case 39:
			setState((Element) slot);
			break;
		case 41:
			reloadLevel((Element) slot);
			break;
		case 53:
			branchOnScore((Element) slot);
			break;
		case 47:
			branchOnGold((Element) slot);
			break;
		case 42:
		case 46:
		case 54:
		case 57:
		case 75:
		case 76:
		case 79:
			// The core holds no items and no monsters: these checks take the no step.
			pushResult(((Element) slot).posX, ((Element) slot).posY, slot, false);
			break;
		case 21:
			// Adds the task with this id to taskList, the list shown in state 39.
			taskList.addElement(new TaskTable(this, ((Element) slot).value));
			closeAction(slot);
			break;
		case 44:
			markTaskDone((Element) slot);
			break;
		case 26:
			completeTask((Element) slot);
			break;
		case 45:
			removeTask((Element) slot);
			break;
		case 58:
			clearAll(slot);
			break;
		case 11:
			// A done id closes its event block: firstAvailableTask skips it from now on.
			doneTasks.addElement(String.valueOf(((Element) slot).value));
			closeAction(slot);
			break;
		case 70:
			// Listed role ids are skipped by paintMap and paintMarkers in every scene; step 71
			// lists them again.
			completedIds.addElement(String.valueOf(((Element) slot).value));
			closeAction(slot);
			break;
		case 71:
			completedIds.removeElement(String.valueOf(((Element) slot).value));
			closeAction(slot);
			break;
		case 77:
			// posX is the role id and posY the scene, building the "id@scene" key that
			// hasCompletedPosition looks up.
			completedPositions.addElement(((Element) slot).posX + "@" + ((Element) slot).posY);
			closeAction(slot);
			break;
		case 78:
			completedPositions.removeElement(((Element) slot).posX + "@" + ((Element) slot).posY);
			closeAction(slot);
			break;
		// A disabled role is skipped by paintMap's normal drawing, by its head marks and by
		// paintMarkers' triggers.
		case 60:
			((Element) slot).target.enabled = ((Element) slot).value == 1;
			closeAction(slot);
			break;
		case 92:
			// value indexes mapScripts and has to lie within the number of world map entries.
			mapScripts[((Element) slot).value] = true;
			closeAction(slot);
			break;
		case 31:
			// money is a long, so large totals do not wrap at the int limit here.
			money += ((Element) slot).value;
			closeAction(slot);
			break;
		case 48:
			money -= ((Element) slot).value;
			closeAction(slot);
			break;
		case 82:
			// level is the value branchOnScore compares against.
			level += ((Element) slot).value;
			closeAction(slot);
			break;
		case 86:
			exp += ((Element) slot).value;
			closeAction(slot);
			break;
		case 40:
			hp = maxHp;
			closeAction(slot);
			break;
		case 49:
			// No more random encounters on this map, as with @noAttack.
			noEncounters = true;
			closeAction(slot);
			break;
		default:
			// Shop, items, monsters, back men, fly and game start have no place in the core.
			closeAction(slot);
			break;
		}
	}


    /**
     * Handles keys in the choice state. Confirm keys, and also -22 when a script step owns the
     * choice, look up the branch block for the highlighted option, release the step and start that
     * block; up and down move the highlight with wrap-around. -22 with no owning step only returns
     * to the previous state.
     */
    private void handleOptionKey(int key) {
        switch(key) {
            case -22:
                if (activeAction == null) {
                    restoreState();
                } else {
                    // isDone runs while currentTask is still the old block; the chosen branch
                    // replaces it right after, and advanceQueue pushes the state and starts the
                    // branch's first batch.
                    Vector vector = ((ChoiceEvent) activeAction).branches.findFrame(((ChoiceEvent) activeAction).options[this.optionIndex]);
                    releaseAction(activeAction);
                    isDone();
                    this.currentTask = vector;
                    advanceQueue();
                }
                break;
            case -21:
            case -20:
            case 53:
                if (activeAction != null) {
                    Vector vector = ((ChoiceEvent) activeAction).branches.findFrame(((ChoiceEvent) activeAction).options[this.optionIndex]);
                    releaseAction(activeAction);
                    isDone();
                    this.currentTask = vector;
                    advanceQueue();
                }
                break;
            case -6:
            case 56:
                ++this.optionIndex;
                // With three options, index 2 moving down becomes 0, and index 0 moving up becomes
                // 2.
                if (this.optionIndex >= this.optionLabels.length) {
                    this.optionIndex = 0;
                }
                break;
            case -1:
            case 50:
                --this.optionIndex;
                if (this.optionIndex < 0) {
                    this.optionIndex = this.optionLabels.length - 1;
                }
        }

        onKeyReleased();
    }

    /**
     * Leaves a battle: frees the hero's battle animation and the enemy image, restarts the music,
     * then either jumps to the scripted win or lose block or returns to the state that
     * openMenuState saved.
     */
    private void clearPendingState() {
        AnimationData.release(this.menuAnim);
        this.menuAnim = null;
        this.menuBackImage = null;
        System.gc();
        if (GameScreen.musicOn) {
            GameScreen.menu.reset(0);
        }

        System.gc();
        System.gc();
        this.itemAnim = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        // A pending selection made in state 31 or 32 runs as an Element of kind 37 carrying winStep
        // or loseStep. With no pending selection, the saved returnState is put back as the state.
        if (this.scriptedBattle) {
            Element label = null;
            if (state == 31) {
                label = new Element(37, this.winStep);
            } else if (state == 32) {
                label = new Element(37, this.loseStep);
            } else {
                // Fled: no step to jump to, so the battle is left as an unscripted one is.
                state = this.returnState;
            }

            handleEvent(label);
        } else {
            state = this.returnState;
        }

        // Cleared last, after the jump, so the next battle starts unscripted unless step 38 sets
        // it again.
        this.scriptedBattle = false;
    }

    /**
     * Handles the in-game menu. Quit and save ask first: the first press opens a confirmation
     * (state 8) and returns; confirming there sets confirmed, and update hands the same key back
     * here, so the second pass quits or saves. Help, the task menu and the world map open at once;
     * -22 closes the menu.
     */
    private void handleMenuKey(int key) {
        switch(key) {
            case -22:
                restoreState();
                this.gameMenuLabels = null;
                break;
            case -21:
            case -20:
            case 53:
                String label = this.gameMenuLabels[this.gameMenuIndex];
                if (label.equals("游戏帮助")) {
                    MainMenu.openHelp(canvas);
                    return;
                }

                if (label.equals("退出游戏")) {
                    // confirmed is true only right after state 8 has accepted the prompt, and it
                    // is cleared again before acting.
                    if (!confirmed) {
                        String prompt = "是否确定退出游戏？";
                        startMessage("是否确定退出游戏？");
                        return;
                    }

                    confirmed = false;
                    // Frees the screen before the canvas is asked to switch, then ticks the canvas
                    // once straight away.
                    this.release();
                    canvas.pendingAction = 1;
                    canvas.pendingArg = 21;
                    state = 21;
                    canvas.tick();
                    return;
                }

                if (label.equals("查看任务")) {
                    addHistoryEntry();
                    return;
                }

                if (label.equals("世界地图")) {
                    WorldMap.open(this, this.currentPlace, this.levelId, 0, -1, state);
                    return;
                }

                if (label.equals("游戏存储")) {
                    if (!confirmed) {
                        String prompt = "存储游戏将会覆盖之前的进度，是否确定？";
                        startMessage("存储游戏将会覆盖之前的进度，是否确定？");
                        return;
                    }

                    confirmed = false;
                    // state is kept around saveGame so the done message returns to the menu state.
                    int savedState = state;
                    GameSaveStore store;
                    (store = new GameSaveStore(this, canvas)).saveGame(true);
                    state = savedState;
                    showMessage("存储完毕", null);
                    break;
                }

                label.equals("游戏设置");
                break;
            case -6:
            case 56:
                ++this.gameMenuIndex;
                // The menu cursor wraps around over gameMenuLabels.
                if (this.gameMenuIndex >= this.gameMenuLabels.length) {
                    this.gameMenuIndex = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                --this.gameMenuIndex;
                if (this.gameMenuIndex < 0) {
                    this.gameMenuIndex = this.gameMenuLabels.length - 1;
                    return;
                }
        }

    }

    /**
     * Picks from entries the tasks whose id lies in the range of a list state: 105 takes 100 to
     * 117, 106 takes 200 to 232, 107 takes 300 to 307. Any other kind gives an empty list.
     */
    private Vector filterTasks(int kind) {
        int size = this.entries.size();
        Vector vector = new Vector();

        for(int index = 0; index < size; ++index) {
            TaskTable task = (TaskTable)this.entries.elementAt(index);
            switch(kind) {
                case 105:
                    if (task.id >= 100 && task.id <= 117) {
                        vector.addElement(task);
                    }
                    break;
                case 106:
                    if (task.id >= 200 && task.id <= 232) {
                        vector.addElement(task);
                    }
                    break;
                case 107:
                    if (task.id >= 300 && task.id <= 307) {
                        vector.addElement(task);
                    }
            }
        }

        return vector;
    }

    /**
     * Moves the hero left by step and keeps the view in step: the move is undone below x 0 or when
     * the hero's frame would pass the first column plus half the view overhang. In the scrollable
     * middle of the map the buffer slides right by step; once it slides past its limit the ring
     * turns by one column, the new left column is drawn into the freed slot and the buffer jumps
     * back a tile. Near the edges only heroX changes, so the hero moves on screen instead.
     */
    final void scrollLeft(int step) {
        this.heroX -= step;
        if (this.heroX < 0) {
            this.heroX += step;
        } else {
            AnimationData anim;
            Bounds bounds = AnimationData.boundsOf(anim = getTileData(player), player.currentFrame, player.elapsed);
            // Left limit for the frame's left edge: one tile plus half the view overhang. With 12
            // view columns of 16 pixels on a 176-pixel canvas that is 16 + 8 = 24.
            if (this.heroX + bounds.x < TileMap.tileWidth + (viewColumns * TileMap.tileWidth - canvas.getWidth() >> 1)) {
                this.heroX += step;
            } else {
                this.clampCamera();
                int edge;
                if ((edge = this.heroX - viewColumns * TileMap.tileWidth / 2) >= TileMap.tileWidth && edge < this.board.columns * TileMap.tileWidth - viewColumns * TileMap.tileWidth - TileMap.tileWidth) {
                    int shifted;
                    // The threshold (canvas - view) / 2 is -8 in that example. From bufferX -24
                    // with steps of 2, the ring turns on the ninth step, at -6, and bufferX
                    // becomes -22.
                    if ((shifted = this.bufferX + step) > (canvas.getWidth() - viewColumns * TileMap.tileWidth) / 2) {
                        int newCol;
                        // At firstColumn 0 there is no column left to bring in, so bufferX stays
                        // where it was.
                        if ((newCol = this.firstColumn - 1) >= 0) {
                            int col = newCol;
                            this.firstColumn = col;
                            // The tile buffer wraps around; draw the newly exposed column into its slot
                            --this.ringColumn;
                            // ringColumn is the ring position of the buffer's first column. Stepping
                            // back wraps from 0 to bufferColumns - 1.
                            if (this.ringColumn < 0) {
                                this.ringColumn = this.bufferColumns - 1;
                            }

                            Graphics graphics = this.background.getGraphics();
                            int cellSizeCopy = this.bufferColumns;
                            int visibleW = viewColumns;

                            for(int pass = 0; pass <= 0; ++pass) {
                                // The rows are drawn in two runs because the vertical ring is
                                // split at ringRow. Buffer rows below ringRow hold the tail of the
                                // window, and rows from ringRow onward hold its head.
                                for(int row = 0; row < this.ringRow; ++row) {
                                    this.board.render(graphics, this.ringColumn * TileMap.tileWidth, row * TileMap.tileHeight, this.firstColumn, row + this.firstRow + (this.bufferRows - this.ringRow));
                                }
                            }

                            for(int pass = 0; pass <= 0; ++pass) {
                                for(int row = this.ringRow; row < this.bufferRows; ++row) {
                                    this.board.render(graphics, this.ringColumn * TileMap.tileWidth, row * TileMap.tileHeight, this.firstColumn, row - this.ringRow + this.firstRow);
                                }
                            }

                            // bufferColumns - viewColumns is normally 2, so this subtracts one tile width: (2
                            // * tile) / 2.
                            this.bufferX = shifted - (this.bufferColumns - viewColumns) * TileMap.tileWidth / 2;
                        }
                    } else {
                        this.bufferX = shifted;
                    }

                }
            }
        }
    }

    final void scrollUp(int step) {
        this.heroY -= step;
        if (this.heroY < 0) {
            this.heroY += step;
        } else {
            AnimationData anim;
            Bounds bounds = AnimationData.boundsOf(anim = getTileData(player), player.currentFrame, player.elapsed);
            // Top limit, the vertical twin of scrollLeft's: one tile plus half of viewRows *
            // tileHeight minus the canvas height.
            if (this.heroY + bounds.y < TileMap.tileHeight + (viewRows * TileMap.tileHeight - canvas.getHeight() >> 1)) {
                this.heroY += step;
            } else {
                this.clampCamera();
                int edge;
                if ((edge = this.heroY - viewRows * TileMap.tileHeight / 2) >= TileMap.tileHeight && edge < this.board.rows * TileMap.tileHeight - viewRows * TileMap.tileHeight - TileMap.tileHeight) {
                    int shifted;
                    // Once bufferY passes half the view's vertical overhang the ring turns by one
                    // row.
                    if ((shifted = this.bufferY + step) > (canvas.getHeight() - viewRows * TileMap.tileHeight) / 2) {
                        int newRow;
                        if ((newRow = this.firstRow - 1) >= 0) {
                            int row = newRow;
                            this.firstRow = row;
                            // The tile buffer wraps around; draw the newly exposed row into its slot
                            --this.ringRow;
                            if (this.ringRow < 0) {
                                this.ringRow = this.bufferRows - 1;
                            }

                            Graphics graphics = this.background.getGraphics();
                            int cellGapCopy = this.bufferRows;
                            int visibleH = viewRows;

                            // The new row is drawn in two runs split at ringColumn, as scrollLeft
                            // splits its new column at ringRow.
                            for(int col = 0; col < this.ringColumn; ++col) {
                                for(int pass = 0; pass <= 0; ++pass) {
                                    this.board.render(graphics, col * TileMap.tileWidth, this.ringRow * TileMap.tileHeight, col + this.firstColumn + (this.bufferColumns - this.ringColumn), this.firstRow);
                                }
                            }

                            for(int col = this.ringColumn; col < this.bufferColumns; ++col) {
                                for(int pass = 0; pass <= 0; ++pass) {
                                    this.board.render(graphics, col * TileMap.tileWidth, this.ringRow * TileMap.tileHeight, col - this.ringColumn + this.firstColumn, this.firstRow);
                                }
                            }

                            // One tile height is subtracted here, which equals (bufferRows - viewRows) *
                            // tileHeight / 2 when the margin is the usual two tiles.
                            this.bufferY = shifted - TileMap.tileHeight;
                        }
                    } else {
                        this.bufferY = shifted;
                    }

                }
            }
        }
    }

    final void scrollRight(int step) {
        this.heroX += step;
        // The hero cannot pass the start of the last column.
        if (this.heroX > this.board.columns * TileMap.tileWidth - TileMap.tileWidth) {
            this.heroX -= step;
        } else {
            AnimationData anim;
            Bounds bounds = AnimationData.boundsOf(anim = getTileData(player), player.currentFrame, player.elapsed);
            // Right limit, the mirror of scrollLeft's: the frame's right edge may not pass the
            // last column minus half the view overhang.
            if (this.heroX + bounds.x + bounds.width > this.board.columns * TileMap.tileWidth - TileMap.tileWidth - (viewColumns * TileMap.tileWidth - canvas.getWidth() >> 1)) {
                this.heroX -= step;
            } else {
                this.clampCamera();
                int edge;
                if ((edge = this.heroX - viewColumns * TileMap.tileWidth / 2) > TileMap.tileWidth && edge <= this.board.columns * TileMap.tileWidth - viewColumns * TileMap.tileWidth - TileMap.tileWidth) {
                    int shifted;
                    // The ring turns when the buffer's right edge, bufferX plus its width, comes
                    // inside the canvas width minus half the view overhang. A 224-pixel buffer
                    // with a 192-pixel view on 176 pixels gives 176 + 8 = 184, so bufferX below
                    // -40.
                    if ((shifted = this.bufferX - step) + this.bufferColumns * TileMap.tileWidth < canvas.getWidth() - (canvas.getWidth() - viewColumns * TileMap.tileWidth) / 2) {
                        int newCol;
                        // The new origin is accepted only while the buffer still fits inside the
                        // map, which means firstColumn + bufferColumns <= columns.
                        if ((newCol = this.firstColumn + 1) + this.bufferColumns <= this.board.columns) {
                            int col = newCol;
                            this.firstColumn = col;
                            Graphics graphics = this.background.getGraphics();
                            int cellSizeCopy = this.bufferColumns;
                            int visibleW = viewColumns;

                            for(int pass = 0; pass <= 0; ++pass) {
                                for(int row = 0; row < this.ringRow; ++row) {
                                    // The column now at the right end of the window is drawn into
                                    // slot ringColumn, which held the column just scrolled off the
                                    // left. ringColumn is advanced only after drawing.
                                    this.board.render(graphics, this.ringColumn * TileMap.tileWidth, row * TileMap.tileHeight, this.bufferColumns - 1 + this.firstColumn, row + this.firstRow + (this.bufferRows - this.ringRow));
                                }
                            }

                            for(int pass = 0; pass <= 0; ++pass) {
                                for(int row = this.ringRow; row < this.bufferRows; ++row) {
                                    this.board.render(graphics, this.ringColumn * TileMap.tileWidth, row * TileMap.tileHeight, this.bufferColumns - 1 + this.firstColumn, row - this.ringRow + this.firstRow);
                                }
                            }

                            ++this.ringColumn;
                            // The ring index wraps back to 0 after bufferColumns - 1.
                            if (this.ringColumn % this.bufferColumns == 0) {
                                this.ringColumn = 0;
                            }

                            // One tile is added back: the buffer jumps right by a tile as the ring
                            // turns.
                            this.bufferX = shifted + TileMap.tileWidth;
                        }
                    } else {
                        this.bufferX = shifted;
                    }

                }
            }
        }
    }

    final void scrollDown(int step) {
        this.heroY += step;
        // Same outer bound as scrollRight along y; the near-edge test below checks heroY itself,
        // with no frame bounds added.
        if (this.heroY > this.board.rows * TileMap.tileHeight - TileMap.tileHeight) {
            this.heroY -= step;
        } else if (this.heroY > this.board.rows * TileMap.tileHeight - TileMap.tileHeight - (viewRows * TileMap.tileHeight - canvas.getHeight() >> 1)) {
            this.heroY -= step;
        } else {
            this.clampCamera();
            int edge;
            if ((edge = this.heroY - viewRows * TileMap.tileHeight / 2) > TileMap.tileHeight && edge <= this.board.rows * TileMap.tileHeight - viewRows * TileMap.tileHeight - TileMap.tileHeight) {
                int shifted;
                // Vertical twin of scrollRight's test: the buffer's bottom edge has to come inside
                // the canvas height minus half the vertical overhang.
                if ((shifted = this.bufferY - step) + this.bufferRows * TileMap.tileHeight < canvas.getHeight() - (canvas.getHeight() - viewRows * TileMap.tileHeight) / 2) {
                    int newRow;
                    if ((newRow = this.firstRow + 1) + this.bufferRows <= this.board.rows) {
                        int row = newRow;
                        this.firstRow = row;
                        Graphics graphics = this.background.getGraphics();
                        int cellGapCopy = this.bufferRows;
                        int visibleH = viewRows;

                        for(int col = 0; col < this.ringColumn; ++col) {
                            for(int pass = 0; pass <= 0; ++pass) {
                                this.board.render(graphics, col * TileMap.tileWidth, this.ringRow * TileMap.tileHeight, col + this.firstColumn + (this.bufferColumns - this.ringColumn), this.bufferRows - 1 + this.firstRow);
                            }
                        }

                        for(int col = this.ringColumn; col < this.bufferColumns; ++col) {
                            for(int pass = 0; pass <= 0; ++pass) {
                                this.board.render(graphics, col * TileMap.tileWidth, this.ringRow * TileMap.tileHeight, col - this.ringColumn + this.firstColumn, this.bufferRows - 1 + this.firstRow);
                            }
                        }

                        ++this.ringRow;
                        if (this.ringRow % this.bufferRows == 0) {
                            this.ringRow = 0;
                        }

                        // This is the mirror of scrollUp. The new bottom row is drawn into ring
                        // slot ringRow, and then ringRow is advanced and wrapped.
                        this.bufferY = shifted + (this.bufferRows - viewRows) * TileMap.tileHeight / 2;
                    }
                } else {
                    this.bufferY = shifted;
                }

            }
        }
    }
    
    /**
     * Tests whether node may move distance pixels from (oldX, oldY) in the given direction (-1
     * left, 0 up, 1 right, 2 down), returning 1 when blocked and 0 when free. The moved frame box
     * is blocked by any overlap with a role in actorsCopy and by the tiles it covers: the outer
     * ring of the map, an empty tile on layer 0, or a non-zero tile value on any layer below the
     * top, except value 1 for the player in hard mode.
     */
    final int canMove(int action, int distance, int oldX, int oldY, Sprite node) {
        int proposedX = oldX;
        int proposedY = oldY;
        
        switch (action) {
           case -1:
              proposedX = oldX - distance;
              break;
           case 0:
              proposedY = oldY - distance;
              break;
           case 1:
              proposedX = oldX + distance;
              break;
           case 2:
              proposedY = oldY + distance;
        }
        
        AnimationData animationData = getTileData(node);
        Bounds framePosition = AnimationData.boundsOf(animationData, node.currentFrame, node.elapsed);
        // The hit box is the current animation frame's rectangle offset from the proposed
        // position, so the result depends on currentFrame and elapsed at call time.
        int nodeX = proposedX + framePosition.x;
        int nodeY = proposedY + framePosition.y;
        // 角色 vs 角色
        if (this.actorsCopy != null) {
           // Only actorsCopy is checked; when it is null, role collision is skipped.
           for (int i = 0; i < this.actorsCopy.length; ++i) {
              AnimationData spriteAnim2 = getTileData(this.actorsCopy[i]);
              Bounds fp2 = AnimationData.boundsOf(
                    spriteAnim2,
                    this.actorsCopy[i].currentFrame,
                    this.actorsCopy[i].elapsed
              );
              
              int x2 = this.actorsCopy[i].posX + fp2.x;
              int y2 = this.actorsCopy[i].posY + fp2.y;
              
              // AABB 碰撞检测
              if (rectsOverlap(nodeX, nodeY, framePosition.width, framePosition.height,
                    x2, y2, fp2.width, fp2.height)) {
                 return 1;
              }
           }
        }
        // 角色 vs 地图 tile（按包围盒计算 startCol/endRow 等）
       
        {
           int startCol = nodeX / TileMap.tileWidth;
           int endCol;

           // When the box starts exactly on a tile edge, extra columns come from (width - 1) /
           // tileWidth. With tileWidth 16 and width 32 at x 32 this gives columns 2..3.
           if ((nodeX % TileMap.tileWidth) == 0) {
              endCol = startCol;
              if (framePosition.width > TileMap.tileWidth) {
                 endCol += (framePosition.width - 1) / TileMap.tileWidth;
              }
           } else {
              // Off a tile edge the last column is the one holding x + width: x 40 with width 24
              // gives columns 2 to 4, since 64 is the first pixel of column 4.
              endCol = (nodeX + framePosition.width) / TileMap.tileWidth;
           }

           int startRow = nodeY / TileMap.tileHeight;
           int endRow;

           if ((nodeY % TileMap.tileHeight) == 0) {
              endRow = startRow;
              if (framePosition.height > TileMap.tileHeight) {
                 endRow += (framePosition.height - 1) / TileMap.tileHeight;
              }
           } else {
              endRow = (nodeY + framePosition.height) / TileMap.tileHeight;
           }
           // One entry per covered tile, column by column; a box over 2 columns and 2 rows gives
           // four entries.
           int[][] positions = new int[(endCol - startCol + 1) * (endRow - startRow + 1)][2];

           int k = 0;
           for (int i = startCol; i <= endCol; ++i) {
              for (int j = startRow; j <= endRow; ++j) {
                 positions[k][0] = i;
                 positions[k][1] = j;
                 ++k;
              }
           }
           
           // 检查每个涉及的 tile
           for (int i = 0; i < positions.length; i++) {
           	// 越界视为不可通行
           	if (positions[i][0] <= 0 || positions[i][0] >= this.board.columns - 1 ||
           	    positions[i][1] <= 0 || positions[i][1] >= this.board.rows - 1) {
           	    	return 1;
           		}

           	// layers.length - 1 leaves out the top layer, whose tiles buildMapCache collects as
           	// drawables painted over the sprites.
           	for (int n = 0; n < this.board.layers.length - 1; n++) {
           		short tile = this.board.layers[n][positions[i][0]][positions[i][1]];
           		if (n == 0) {
           				if (tile == 0) return 1;
           		
           		}
           				
           			// 普通墙体阻挡
           		if (this.board.getTileValue(tile) != 0) {
           			if (!(node == this.player && this.hardMode && this.board.getTileValue(tile) == 1)) {
           				return 1;
           			}
           		}

           	}
           		
           }
        }
        return 0;
     }
     

    // 标记任务并执行下一批事件
    private void advanceQueue() {
       if (this.currentTask != null && this.currentTask.size() > 0) {
          String marker = String.valueOf(0);
          this.currentTask.removeElementAt(2);
          this.currentTask.insertElementAt(marker, 2);
          
          this.batchIndex = 4;
          this.currentBatch = this.takeNextBatch();
          if (this.currentBatch != null) {
             String record = state + "@" + 0;
          
             history.addElement(record);
             this.runAll(this.currentBatch);
          }
       }
    }
    
    
    
    /**
     * Returns the batch at batchIndex and moves past it, or null when the index has reached the
     * block's end or no block is set.
     */
    private Vector takeNextBatch() {
    	Vector batch = null;
    	if (this.currentTask != null) {
    		int totalBatches = this.currentTask.size();
    		if (this.batchIndex < totalBatches) {
    			batch = (Vector) this.currentTask.elementAt(this.batchIndex);
    			this.batchIndex++;
    	}
    }
    return batch;
}

    /**
     * Returns the facing that turns objB toward objA. When they are farther apart vertically: 2
     * (down) if objB is above objA, else 0 (up); otherwise 1 (right) if objB is left of objA, and
     * -1 (left) when it is right of or level with it. objA at (50, 100) and objB at (50, 60) gives
     * 2.
     */
    private static int directionBetween(Sequence objA, Sequence objB) {
        int dir = -1;
        if (Math.abs(objA.posX - objB.posX) < Math.abs(objA.posY - objB.posY)) {
           if (objB.posY - objA.posY < 0) {
              dir = 2;
           } else {
              dir = 0;
           }
        } else if (objB.posX - objA.posX < 0) {
           dir = 1;
        }
        return dir;
     }
     

    private void runAll(Vector vcBatch) {
       if (vcBatch == null) {
          return;
          
       } else {
          int nCount = vcBatch.size();
          // The steps of one line run together: all are active before the first runs, so a step
          // that ends at once does not find the batch idle (isDone) and start the next one early.
          for (int i = 0; i < nCount; ++i) {
             ((Slot) vcBatch.elementAt(i)).active = true;
          }
    
          for (int i = 0; i < nCount; ++i){
             // Stops partway when the canvas enters screenState 1. The remaining slots are not
             // run.
             if (canvas.screenState == 1) {
                return;
             }
             Slot slot = (Slot) vcBatch.elementAt(i);
             this.handleEvent(slot);
          }
          
       }
    }

    /**
     * Clears the held key; in walking state the player also drops back to its stand pose.
     */
    public final void onKeyReleased() {
        this.lastInput = -99;
        if (this.player != null && GameScreen.state == 2) {
        	Sprite.selectStandAnim(this.player);
        }

    }
   
    /**
     * Draws the message box over the background for states 7 and 8. The wrapped lines are cached
     * in menuItems until a new message clears them. Text taller than the screen goes into a
     * near-full box showing lines from menuCursor onward with up and down hints; shorter text sits
     * in a full-width panel, centred when it is one line and starting at x 15 otherwise, in the
     * fading colour.
     */
    static void paintMessage(Graphics graphics) {
        if (currentMessage == null) return;

        // 背景
        if (instance != null) {
            instance.drawBackground(graphics);
        } else {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }

        int savedColor = graphics.getColor();
        int screenW = canvas.getWidth();
        int screenH = canvas.getHeight();
        int fontH = canvas.font.getHeight();

        
        if (menuItems == null) {
        	Util util = new Util();
        	menuItems = util.wrapText(currentMessage, screenW - 30 ,canvas);
        }
        
        int totalTextHeight = menuItems.length * fontH;
        int maxVisibleHeight = screenH - 10; // 上下各留5像素边距

        // With a 12-pixel font on a 208-pixel screen, 198 pixels are available, so 17 lines or
        // more switch to the scrolling box.
        if (totalTextHeight > maxVisibleHeight) {
            // 启用滚动功能

            int boxWidth  = canvas.getWidth() - 20;
            int boxHeight = canvas.getHeight() - 10;
            int boxX      = (canvas.getWidth()  - boxWidth)  >> 1;
            int boxY      = (canvas.getHeight() - boxHeight) >> 1;

            if (GameScreen.state == 78) {
                // 正方形框
                drawFrame(graphics, boxX, boxY, boxWidth, boxWidth);
            } else {
                drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
            }


            if (menuItems == null) {
            	Util util = new Util();
            	menuItems = util.wrapText(currentMessage, boxWidth - 30 ,canvas);
                menuCursor = 0;
            }
            // 画上下箭头提示可滚动
            if (menuCursor > 0) {
            	Util util1 = new Util();
            	// The arrows bob by 1 px, toggling every 6 frames of frameCounter.
            	util1.drawTile(canvas, graphics, upDownArrowImage,
                        boxX + ((boxWidth - 14) >> 1),
                        boxY + (frameCounter / 6) % 2,
                        14, 8, 0);
            }
            
            if (menuCursor < menuItems.length - 1) {
            	Util util1 = new Util();
            	util1.drawTile(canvas, graphics, upDownArrowImage,
                        boxX + ((boxWidth - 14) >> 1),
                        boxY + boxHeight - 8 - (frameCounter / 6) % 2,
                        14, 8, 1);
            }

            // Lines that fit, with the leftover pixels split above and below: boxHeight 198 with a
            // 12-pixel font gives 16 lines and 3 spare pixels, 1 on top.
            int maxLines = (boxHeight - 3) / fontH;
            int extraSpace = boxHeight - 3 - maxLines * fontH;

            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < maxLines; i++) {
                int idx = menuCursor + i;
                if (idx < menuItems.length) {
                	Util util2 = new Util();
                    util2.drawColoredText(canvas, graphics, menuItems[idx],
                            boxX + 5,
                            boxY + 3 + i * fontH + extraSpace / 2, 0);
                }
            }

            drawScrollArrows(graphics, true, true);
            return; // 滚动处理完毕，直接返回
        }

        // 文本不多时完整显示
        int panelHeight = menuItems.length * fontH + 10;
        int boxY = (canvas.getHeight() - panelHeight) >> 1;
        int textY = boxY + 3;

        int savedState = GameScreen.state;
        drawFrame(graphics, 0, boxY, screenW, totalTextHeight + 5);

        // fadeRed, fadeGreen and fadeBlue climb towards white in states 7 and 8, so the text
        // brightens while the box is up.
        graphics.setColor(fadeRed, fadeGreen, fadeBlue);
        for (int i = 0; i < menuItems.length; i++) {
            int tx = 15;
            if (menuItems.length == 1)
                tx = (canvas.getWidth() - canvas.font.stringWidth(menuItems[i])) >> 1;

            new Util().drawColoredText(canvas, graphics, menuItems[i], tx, textY, 0);
            textY += fontH;
        }

        drawScrollArrows(graphics, true, true);
        graphics.setColor(savedColor);
    }
    
    
    
    
    
    /**
     * Draws the choice state: the wrapped prompt lines centred, then each option with the finger
     * cursor beside the highlighted one, all inside one centred frame. Nothing is drawn while
     * there are no option labels, or no prompt to wrap.
     */
    private void paintList(Graphics g) {
        int width  = canvas.getWidth();
        int lineHeight = canvas.font.getHeight();

        if (this.optionLabels == null) return;

        if (menuItems == null) {
            if (currentMessage == null) return;
            Util util = new Util();
            menuItems = util.wrapText(currentMessage, width - 10,canvas);
        }

        // 计算面板总高度
        int numTextLines = menuItems.length;
        // Height: prompt lines plus 15 pixels of margin and gap, plus one line per option; 2
        // prompt lines and 3 options with a 12-pixel font give 75.
        int panelHeight  = numTextLines * lineHeight + 10 + 5; // 文本+边距+选项间隔
        int numOptions   = optionLabels.length;
        panelHeight     += numOptions * lineHeight;

        int panelWidth = width;
        int boxX       = (canvas.getWidth()  - panelWidth) >> 1;
        int boxY       = (canvas.getHeight() - panelHeight) >> 1;

        drawFrame(g, boxX, boxY, panelWidth, panelHeight);

        int savedColor = g.getColor();
        g.setColor(fadeRed, fadeGreen, fadeBlue);

        int textYStart = boxY + 5;

        // 1) 题干若干行（居中）
        for (int i = 0; i < menuItems.length; i++) {
            String line = menuItems[i];
            int tx = (canvas.getWidth() - canvas.font.stringWidth(menuItems[i])) >> 1;
            g.drawString(line, tx, textYStart, 0);
            textYStart += lineHeight;
        }

        // 2) 选项列表（简单一列，居中，有箭头）
        textYStart += 5;
        for (int i = 0; i < optionLabels.length; i++) {
            // Subtracting 20 before centring places each label 10 pixels right of centre, leaving
            // room for the cursor drawn 20 pixels left of it.
            int optWidth = canvas.font.stringWidth(optionLabels[i]) - 20;
            int tx = (canvas.getWidth() - optWidth) >> 1;

            g.drawString(optionLabels[i], tx, textYStart, 0);

            // optionIndex is the highlighted option. The cursor sits 20 px left of the label and
            // wiggles 1 px every 3 frames.
            if (i == this.optionIndex) {
                g.drawImage(GameScreen.cursorImage,
                        tx - 20 + ((GameScreen.frameCounter / 3) % 2),
                        textYStart, 0);
            }
            textYStart += lineHeight;
        }

        g.setColor(savedColor);
    }

    



    /**
     * In states 21 and 99 a map is painted first as the backdrop for the menu. The menu box is
     * right-bottom aligned and sized from the width of gameMenuLabels[0].
     */
    private void paintOptions(Graphics graphics) {
        // State 21 shows the in-game menu over the map, state 99 the same menu over the world map.
        if (state == 21) {
            paintMap(graphics);
        } else if (state == 99) {
        	/* 世界地图菜单时，背景用大地图 */
        	WorldMap worldMap = WorldMap.instance;
            worldMap.paintWorldMenu(graphics);
        }

        // 再画菜单盒子
        int menuWidth  = canvas.font.stringWidth(gameMenuLabels[0]) + 40;
        int menuHeight = canvas.font.getHeight() * gameMenuLabels.length + 10;
        int menuX      = canvas.getWidth() - menuWidth;
        int menuY      = canvas.getHeight() - menuHeight;

        drawMenuList(graphics,gameMenuLabels,menuX,menuY,menuWidth,menuHeight,this.gameMenuIndex);
        drawScrollArrows(graphics,true,true);
    }

    
    /**
     * Draws the top-layer tiles collected by buildMapCache over the sprites. Each tile's flip
     * flags pick one of four frames, its tileset image is loaded on first use, and tiles wholly
     * outside the canvas are skipped. Positions use the same camera and view overhang as the
     * sprites in paintMap, plus the offsetX and lastTick offsets.
     */
    private void paintSprites(Graphics g) {
        // 摄像机原点（以地图中心为准）
        int originX = (viewColumns * TileMap.tileWidth  - canvas.getWidth())  / 2;
        int originY = (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;

        for (int i = 0; i < drawables.size(); i++) {
            TileInfo node = ((PlayerState) drawables.elementAt(i)).info;
            ImageSet sets  = board.findTileset(node.tileset);

            // ★ 根据 flipX/flipY 选择 0/1/2/3 行
            byte flipX = node.flipX;
            byte flipY = node.flipY;
            int frame = 0;
            if (flipX == 0 && flipY == 0) {
                frame = 0;      // 正常：第一帧
            } else if (flipX == 1 && flipY == 0) {
                frame = 2;      // 左右翻：第三帧
            } else if (flipX == 0 && flipY == 1) {
                frame = 1;      // 上下翻：第二帧
            } else if (flipX == 1 && flipY == 1) {
                frame = 3;      // 上下左右都翻：第四帧
            }

            if (sets.image == null) {
            	Util util = new Util();
            	sets.image = util.loadImage(sets.image, sets.fileName);
            }

            // 换算成屏幕坐标
            int elevX =  ((PlayerState) drawables.elementAt(i)).column * TileMap.tileWidth - originX - cameraX;
            int elevY =  ((PlayerState) drawables.elementAt(i)).row * TileMap.tileHeight - originY - cameraY;

            // 画到屏幕上
            if (elevX + node.width >= 0 &&
                elevX <= canvas.getWidth() &&
                elevY + node.height >= 0 &&
                elevY <= canvas.getHeight()) {
            	Util util1 = new Util();
            	util1.drawRegion(g , sets.image,
                        node.srcX, node.srcY,
                        node.width, node.height,
                        frame,  // 刚刚算出来的行号
                        elevX + offsetX,
                        elevY + lastTick,
                        0);
            }
        }
    }

     

    /**
     * Draws the task menu of state 38 over the background: two entries with the cursor at
     * menuIndex. The width is twice that of a sample label, so both entries fit.
     */
    private void paintMenu(Graphics g) {
    	drawBackground(g);

        // ===== 1. 菜单项 =====
        int screenW = canvas.getWidth();
		String[] labels = new String[]{ "主线任务", "取消" };

        int menuW = canvas.font.stringWidth("收集系任务") << 1;
        int menuH = canvas.font.getHeight() * labels.length + 10;
        int menuX = (canvas.getWidth() - menuW) >> 1;
        int menuY = (canvas.getHeight() - menuH) >> 1;

        this.drawMenuList(g, labels, menuX, menuY, menuW, menuH, GameScreen.menuIndex);

        this.drawScrollArrows(g, true, true);

    }
    
    

    // ================= 任务列表 UI =================
    
    private void paintTaskList(Graphics g) {
    	int saveColor = g.getColor();
    	drawBackground(g);
        g.setColor(0xFFFFFF);

        int fontHeight = canvas.font.getHeight();
        // top bar
        drawFrame(g, 0, 0, canvas.getWidth(), 20);

        String title = "主线任务";
        int tx = (canvas.getWidth() - canvas.font.stringWidth(title)) / 2;
        int ty = (20 - fontHeight) / 2;
        g.drawString(title, tx, ty, 0);
        
        // List area: two thirds of the screen height, placed two thirds of the way down the spare
        // space. A 208-pixel screen gives a 138-pixel list at y 46.
        int listHeight = canvas.getHeight() / 3 << 1;
        int listWidth     = canvas.getWidth() - 20;
        int listX      = (canvas.getWidth()  - listWidth) / 2;
        int listY      = (canvas.getHeight() - listHeight) / 3 << 1;

        drawFrame(g, listX, listY, listWidth, listHeight);
        Vector fruits;
        // State 39 shows taskList. Every other state takes its list from listFor(state).
        if ( state == 39) {
        	fruits = taskList;
        } else {
        	fruits = GameScreen.this.filterTasks(state);
        }
        
        int count = fruits.size();
        
        if (count > 0) {
            // Keeps the selection visible: the list starts at the top while combo is within the
            // first page, otherwise it scrolls so combo is the last visible line. With 11 visible
            // lines and combo 14 it shows items 4 to 14.
            int itemsVisible = listHeight / fontHeight;
            int startIdx = 0;
            int endIdx = count;

            // 简单滚动窗口逻辑（防止 combo 超出可视区）
            if (GameScreen.combo < itemsVisible) {
                startIdx = 0;
                endIdx = itemsVisible + startIdx < count ? itemsVisible + startIdx : count;
            } else {
                startIdx = GameScreen.combo - (itemsVisible - 1);
                endIdx = startIdx + itemsVisible < count ? startIdx + itemsVisible : count;
            }

            int drawY = listY + 3;
            g.setColor(0xFFFFFF);

            for (int i = startIdx; i < endIdx; i++) {
                if (combo == i) {
                    g.drawImage(GameScreen.this.cursorImage,
                    		listX + ((GameScreen.frameCounter / 6) % 2) * 3,
                            drawY + (fontHeight - GameScreen.this.cursorImage.getHeight()) / 2,
                            0);
                }

                TaskTable task = (TaskTable) fruits.elementAt(i);
                String fruitName = TaskTable.getTaskName(task.id, GameScreen.this);
                int nameX = listX + 3
                        + (listWidth - (canvas.font.stringWidth(fruitName) + 12)) / 2;

                g.drawString(fruitName, nameX, drawY, 0);

                // 任务是否已隐藏？画个小图标
                if (task.hidden) {
                	// Tasks that completeTask marked hidden get a small icon right after their
                	// name.
                	Util util = new Util();
                	int iconX = listX + 3
                        + (listWidth - (canvas.font.stringWidth(fruitName) + 8)) / 2;
                	util.drawTile(canvas, g, GameScreen.arrowButton,
                            iconX + canvas.font.stringWidth(fruitName),
                            drawY,
                            12, 12, 1);
                }
                drawY += fontHeight;
            }
            
            if (startIdx > 0) {
            	Util util = new Util();
            	util.drawTile(canvas, g, GameScreen.upDownArrowImage,
                        (canvas.getWidth()  - 14) >> 1,
                        listY - 6 - ((frameCounter / 6) % 2) * 2,
                        14, 8, 0);
            }
            if (endIdx < count) {
            	Util util = new Util();
            	util.drawTile(canvas, g, GameScreen.upDownArrowImage,
                        (canvas.getWidth()  - 14) >> 1,
                        listY + listHeight - ((frameCounter / 6) % 2) * 2,
                        14, 8, 1);
            }
        } else {
            String emptyText = "暂无！";
            int tx2 = (canvas.getWidth()  - canvas.font.stringWidth(emptyText)) >> 1;
            int ty2 = (canvas.getHeight() - canvas.font.getHeight()) >> 1;
            g.drawString(emptyText, tx2, ty2, 0);
        }

        g.setColor(saveColor);
        drawScrollArrows(g, true, true);
    }

    /**
     * Draws the battle screen over the map tiles: the hero's battle animation on the left with its
     * HP and attack bar, and the enemy picture on the right with its own bar. On canvases wider
     * than 200 pixels the hero sits 20 pixels further right once escaped is set.
     */
    private void paintPortrait(Graphics g) {
        // 先画背景地图
        paintTiles(g);
        int shiftX = 0;
        	
        if (this.escaped && canvas.getWidth() > 200) {
        	shiftX = 20;
        }
        int centerX = 40 + shiftX;
        int baseY       = 67;

        	// 立绘动画
            if (!this.escaped) {
            	int fcount = AnimationData.frameCount(this.menuAnim, 0);
            	// One animation frame every 3 update frames, wrapping at the sequence length.
            	int animFrame  = frameCounter / 3 % fcount;
                AnimationData.draw(this.menuAnim, g, centerX, baseY, 0, animFrame, false);
            } else {
            	int fcount = AnimationData.frameCount(this.menuAnim, this.encounterMin);
            	int animFrame  = frameCounter / 3 % fcount;
                AnimationData.draw(this.menuAnim, g, centerX, baseY, this.encounterMin, animFrame, false);
            }
    
            // 玩家数值
            drawStatusBar(g,5,72,this.hp,this.maxHp,this.attackPower);
        
            // Boss 立绘
            int bossX = canvas.getWidth() - 67;
            int bossY = baseY - this.menuBackImage.getHeight();
            Util util = new Util();
            util.drawRegion(g, this.menuBackImage, 0, 0,
            this.menuBackImage.getWidth(),this.menuBackImage .getHeight(), 2, bossX,bossY, 0);
            
            drawStatusBar(g, bossX, bossY + this.menuBackImage.getHeight() + 5,
                    this.enemyHp, this.enemyMaxHp, this.damage);
            
    }

    /**
     * paint methods
     * @param g Graphics context
     */
    public final void paint(Graphics g) {
        // States 7, 8, 12, 15 and 80 return straight from the switch and so are never covered by
        // the floating text; every other state reaches the bubble check at the end.
        switch (state) {
            case 7:
            case 8:
                paintMessage(g);
                return;

            case 12:
                paintList(g);
                return;

            case 15:
                drawLoadingScreen(g);
                return;

            case 16:
                paintPortrait(g);
                break;

            case 21:
            case 99:
                paintOptions(g);
                break;

            case 31:
            case 32:
                break;

            case 33: {
                // flash effect: the map, a white or a black screen at random
                new Util();
                // A new random pick on each paint makes the screen flicker between the three looks
                // during the pause before a battle loads.
                int pick = Util.nextRandom(random, 3);
                int saveColor = g.getColor();
                if (pick == 0) {
                    if (offsetX == 2) {
                        paintMap(g);
                    } else if (WorldMap.instance != null) {
                        WorldMap.instance.paintWorldMenu(g);
                    }
                } else if (pick == 1) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                } else if (pick == 2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                }
                g.setColor(saveColor);
                break;
            }

            case 38:
                paintMenu(g);
                break;

            case 39:
            case 105:
            case 106:
            case 107:
                paintTaskList(g);
                break;

            case 41: {
                drawBackground(g);
                int height = canvas.font.getHeight();
                int boxWidth = canvas.getWidth() - 10;
                int boxHeight = canvas.getHeight() - 20;
                int boxX = canvas.getWidth() - boxWidth >> 1;
                int boxY = canvas.getHeight() - boxHeight >> 1;
                drawFrame(g, boxX, boxY, boxWidth, boxHeight);
                int saveColor = g.getColor();
                g.setColor(255, 255, 255);
                // The task text is loaded and wrapped only on first paint; its first character is
                // dropped. Setting taskTextLines to null forces a reload and resets the scroll position.
                if (taskTextLines == null) {
                    String resource = canvas.readResource("/task/" + 0);
                    String text = resource.substring(1, resource.length());
                    int wrapWidth = canvas.getWidth() - 15;
                    new Util();
                    taskTextLines = Util.wrapText(text, wrapWidth, canvas);
                    caretIndex = 0;
                }
                // blinking arrows when there is more text to the left or right
                if (caretIndex > 0) {
                    new Util();
                    Util.drawTile(canvas, g, iconImage, boxX + (frameCounter / 4 % 2 << 1),
                            boxY + (boxHeight - iconImage.getHeight() >> 1), 8, 14, 0);
                }
                if (caretIndex < taskTextLines.length - 1) {
                    new Util();
                    Util.drawTile(canvas, g, iconImage, canvas.getWidth() - 8 - (frameCounter / 4 % 2 << 1),
                            boxY + (boxHeight - iconImage.getHeight() >> 1), 8, 14, 1);
                }
                // Lines that fit in the box, with the leftover pixels split around them as in
                // paintMessage.
                int visibleLines = (boxHeight - 3) / height;
                int rest = boxHeight - 3 - visibleLines * height;
                for (int i = 0; i < visibleLines; i++) {
                    if (caretIndex + i < taskTextLines.length) {
                        new Util().drawColoredText(canvas, g, taskTextLines[caretIndex + i], boxX + 5,
                                boxY + 3 + i * height + rest / 2, 0);
                    }
                }
                g.setColor(saveColor);
                drawScrollArrows(g, true, true);
                break;
            }

            case 72:
                if (WorldMap.instance != null) {
                    WorldMap.instance.paintWorldMenu(g);
                }
                break;

            case 78:
            case 79:
                MainMenu.drawHelp(g);
                break;

            case 80:
                MainMenu.drawSound(g);
                return;

            case 83:
                RegistrationGate.drawWaitText(g);
                break;

            // Each line is drawn at screenHeight plus its index times the font height; update
            // lowers screenHeight by 2 pixels per frame, so the text rolls upward.
            case 91: {
                int saveColor = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                int height = canvas.font.getHeight();
                g.setColor(255, 255, 255);
                for (int i = 0; i < cachedNames.length; i++) {
                    g.drawString(cachedNames[i], 5, screenHeight + i * height, 0);
                }
                g.setColor(saveColor);
                drawScrollArrows(g, true, true);
                break;
            }

            case 95: {
                int centerX = canvas.getWidth() / 2;
                int centerY = canvas.getHeight() / 2;
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                int saveColor = g.getColor();
                // The background alternates black and red every 2 frames while the flash animation
                // plays.
                if (frameCounter / 2 % 2 == 0) {
                    g.setColor(0, 0, 0);
                } else {
                    g.setColor(255, 0, 0);
                }
                g.fillRect(0, (canvas.getHeight() - height) / 2, width, height);
                AnimationData.draw(animation, g, centerX, centerY, 0, animFrame, false);
                g.setColor(saveColor);
                break;
            }

            case 98: {
                // scrolls the picture in, then types the text out one character per frame
                int saveColor = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                int value2 = canvas.font.getHeight() + 5;
                if (bottomImage == null) {
                    int height = canvas.font.getHeight();
                    marginX = (canvas.getHeight() - poemLines.length * height) / 2;
                    if (marginX < 10) {
                        marginX = 10;
                    }
                } else {
                    int j2 = 0;
                    int k2 = 0;
                    int yTemp2 = 0;
                    // Only a picture exactly 100 pixels wide has placement numbers; any other
                    // width leaves them all at 0.
                    if (bottomImage.getWidth() == 100) {
                        j2 = 71;
                        k2 = 186;
                        yTemp2 = 77;
                    }
                    if (k2 < canvas.getHeight()) {
                        g.setClip(0, 50, canvas.getWidth(), 100);
                    }
                    paintTiles(g);
                    if (bottomY <= k2 + 50) {
                        g.drawImage(backImage, (canvas.getWidth() - backImage.getWidth()) / 2,
                                -k2 + 100 + bottomY, 0);
                    }
                    new Util();
                    Util.drawRegion(g, bottomImage, 0, 0, j2, 99, 0,
                            (canvas.getWidth() - backImage.getWidth()) / 2 + yTemp2,
                            -k2 - 99 + 100 + bottomY, 0);
                    g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                    marginX = 170;
                    // Once the picture's top reaches y 50 the step ends, from within paint,
                    // through runTask.
                    if (-k2 - 99 + 100 + bottomY >= 50) {
                        runTask();
                        break;
                    }
                    // The picture moves down by scrollSpeed pixels each frame.
                    bottomY += scrollSpeed;
                }
                // Lines that fit below marginX: a 208-pixel screen with marginX 170 and a 12-pixel
                // font (17-pixel rows) gives 2.
                int i3 = (canvas.getHeight() - marginX) / value2;
                int l2 = 0;
                // Each visible line shows its typed part: the line being typed up to typedChar,
                // earlier lines in full. Typing advances here in paint, so its speed follows the
                // repaint rate.
                for (int i4 = 0; i4 <= typedLine - topLine; i4++) {
                    int j4;
                    if (i4 == typedLine - topLine && typedLine != poemLines.length - 1) {
                        j4 = typedChar;
                    } else if (poemLines.length == 1) {
                        j4 = typedChar;
                    } else {
                        j4 = poemLines[topLine + i4].length() - 1;
                    }
                    // Characters are set one full-width character apart starting at x 0: with a
                    // 12-pixel character, at 0, 12 and 24.
                    gridStep = -1 * canvas.font.stringWidth("一");
                    for (int j5 = 0; j5 <= j4; j5++) {
                        l2 += canvas.font.stringWidth("一");
                        g.setColor(0, 255, 255);
                        g.drawString(poemLines[i4 + topLine].substring(j5 + 0, j5 + 1),
                                gridStep + l2, marginX + i4 * value2, 0);
                    }
                    l2 = 0;
                }
                if (poemLines.length == 1 && typedChar == poemLines[0].length() - 1) {
                    g.setColor(saveColor);
                    break;
                }
                // Next character; at a line's end typing moves to the next line, and the view
                // scrolls down a line once typing passes the visible count.
                typedChar++;
                if (typedLine == poemLines.length - 1
                        && poemLines.length != 1
                        && typedChar == poemLines[poemLines.length - 1].length() - 1) {
                    typedChar--;
                }
                if (typedChar == poemLines[typedLine].length()) {
                    typedChar = 0;
                    if (typedLine != poemLines.length - 1) {
                        typedLine++;
                    }
                    if (typedLine > i3 - 1 && topLine != poemLines.length - i3) {
                        topLine++;
                    }
                }
                drawScrollArrows(g, false, true);
                g.setColor(saveColor);
                break;
            }

            case 110: {
                paintPortrait(g);
                // Battle menu over the battle screen; battleChoice 0 is the first label and 1 the
                // second.
                String[] options = {"攻击", "逃跑"};
                int boxWidth = canvas.font.stringWidth(options[0]) + 40;
                int boxHeight = canvas.font.getHeight() * options.length + 10;
                drawMenuList(g, options, canvas.getWidth() - boxWidth >> 1, canvas.getHeight() - boxHeight >> 1,
                        boxWidth, boxHeight, battleChoice);
                break;
            }

            default:
                paintMap(g);
                if (state == 2) {
                    int saveColor = g.getColor();
                    g.setColor(255, 255, 255);
                    g.drawString(GameCanvas.tickerText, canvas.tickerX, 4, 0);
                    g.setColor(saveColor);
                }
                break;
        }
        // The queued text bubble is drawn on top of whatever the state painted, but only while
        // busy and either scriptedBattle is set or the current batch is absent or empty, so a running batch
        // hides it.
        if (busy && (scriptedBattle || currentBatch == null || currentBatch.size() <= 0)) {
            drawTextQueue(g);
        }
    }

    /**
     * Draws a number with 6-by-9 tiles from charsImage spaced 8 pixels apart, using the digit
     * itself as the tile index and tile 12 for a leading minus; returns the width used. -45 draws
     * three tiles and returns 24.
     */
    private static int drawNumber(Graphics g, long number, int x, int y) {
        int val = 0;
        if (number < 0L) {
            // minus sign
            new Util();
            Util.drawTile(canvas, g, charsImage, x, y, 6, 9, 12);
            val += 8;
            x += 8;
        }

        number = Math.abs(number);
        String s = "" + number;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            String s2 = s.substring(i, i + 1);
            new Util();
            Util.drawTile(canvas, g, charsImage, x, y, 6, 9, Integer.parseInt(s2));
            val += 8;
            x += 8;
        }
        return val;
    }

    /**
     * Draws the floating text bubble at the top or bottom edge. While textTimer is negative the
     * frame grows from nothing to full height, from 0 the text is shown, and 999 draws nothing.
     * Two 12-pixel lines give a 34-pixel frame: textTimer starts at -34, and update's +2 per frame
     * slides it in over 17 frames.
     */
    private void drawTextQueue(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.font.getHeight();

        if (labels == null) {
            if (currentText == null) {
                return;
            }

            new Util();
            labels = Util.wrapText(currentText, w - 10 - 20, canvas);
            textTimer = -1 * (labels.length * h + 10);
        }

        int frameH = labels.length * h + 10;

        // bubble y position = top or bottom
        int y = heroY > (board.rows * TileMap.tileHeight) / 2 ? 0 : canvas.getHeight();

        if (textTimer < 0) {
            int actualH = frameH - Math.abs(textTimer);
            drawFrame(g, 0, y == 0 ? y : y - actualH, canvas.getWidth(), actualH);
            return;
        }
        if (textTimer != 999) {
            drawFrame(g, 0, y == 0 ? y : y - frameH, canvas.getWidth(), frameH);

            int totalH = h * labels.length;
            int toff = y == 0 ? y : y - frameH;
            int off = (frameH - totalH) >> 1;

            int saveColor = g.getColor();
            g.setColor(255, 255, 255);
            for (int i = 0; i < labels.length; i++) {
                g.drawString(labels[i],
                        canvas.getWidth() - canvas.font.stringWidth(labels[i]) >> 1,
                        toff + off + i * h,
                        0);
            }
            g.setColor(saveColor);
        }
    }

    /**
     * True when (x, y) lies on the map and every tile the point straddles does too: off a column
     * edge the tile to the right is also checked, off a row edge the tile below, and off both the
     * one below-right. -999 marks a neighbour that is not checked. x equal to the map width passes
     * the first test, but its column fails the later one.
     */
    final boolean isInsideBoard(int x, int y) {
        if (x < 0 || x > TileMap.tileWidth * board.columns
                || y < 0 || y > board.rows * TileMap.tileHeight) {
            return false;
        }

        int col = x / TileMap.tileWidth;
        int row = y / TileMap.tileHeight;
        int col2 = -999, row2 = -999;
        int col3 = -999, row3 = -999;
        int col4 = -999, row4 = -999;
        if (x % TileMap.tileWidth > 0) {
            col2 = col + 1;
            row2 = row;
        }
        // On a row boundary miss the tile below is checked, and the one below-right too when x is
        // also off a column boundary.
        if (y % TileMap.tileHeight > 0) {
            col3 = col;
            row3 = row + 1;
            if (x % TileMap.tileWidth > 0) {
                col4 = col + 1;
                row4 = row3;
            }
        }

        boolean result = true;

        if (col != -999 || row != -999) {
            if (col < 0 || col >= board.columns
                    || row < 0 || row >= board.rows) {
                result = false;
            }
        }

        if (col2 != -999 || row2 != -999) {
            if (col2 < 0 || col2 >= board.columns
                    || row2 < 0 || row2 >= board.rows) {
                result = false;
            }
        }

        if (col3 != -999 || row3 != -999) {
            if (col3 < 0 || col3 >= board.columns
                    || row3 < 0 || row3 >= board.rows) {
                result = false;
            }
        }

        if (col4 != -999 || row4 != -999) {
            if (col4 < 0 || col4 >= board.columns
                    || row4 < 0 || row4 >= board.rows) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Draws the dialog at the bottom: a box that grows while dialogY climbs to 5, the speaker's
     * portrait above it, the speaker's name in a small frame at the right, the typed part of the
     * current page and a blinking key hint. drawFrame uses absolute sizes, so the negative sizes
     * of the first opening frames still draw.
     */
    private void drawDialogBox(Graphics g) {
        int h = (canvas.font.getHeight() << 1) + 14;
        // Scale while opening: dialogY 2 on a 176-pixel canvas gives 17 * 7 = 119 pixels wide; at
        // 5 the box spans the whole width.
        int w = dialogY == 5 ? canvas.getWidth() : (canvas.getWidth() / 10) * (10 + dialogY - 5);
        drawFrame(g,
                (canvas.getWidth() - w) >> 1,
                canvas.getHeight() - (dialogY == 5 ? h : (h / 10) * (10 + dialogY - 5)),
                w,
                dialogY == 5 ? h : (h / 10) * (10 + dialogY - 5));

        if (speakerRole != null && backImage != null) {
            if (backImage.getWidth() >= 50) {
                g.drawImage(backImage,
                        dialogY,
                        canvas.getHeight() - h - backImage.getHeight(), 0);
            } else {
                int saveColor = g.getColor();
                g.drawImage(backImage,
                        dialogY,
                        canvas.getHeight() - h - backImage.getHeight(), 0);
                g.setColor(saveColor);
            }
        }

        // An ended dialog whose line still runs has no speaker and no text to draw.
        if (speakerRole == null) {
            return;
        }
        // The speaker's id has to be in manInfos; an unknown id leads to slot 0, which holds no
        // record.
        int speakerIndex = findManIndex(speakerRole.id);
        String speaker = manInfos[speakerIndex].name;

        int speakerWidth = canvas.font.stringWidth(speaker) + 10;
        drawFrame(g, canvas.getWidth() - speakerWidth,
                canvas.getHeight() - h - canvas.font.getHeight() - 8,
                speakerWidth,
                canvas.font.getHeight() + 5);

        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        g.drawString(speaker, (canvas.getWidth() - speakerWidth) + 5,
                (canvas.getHeight() - h - canvas.font.getHeight() - 8) + 3,
                0);
        g.setColor(oldColor);

        int maxWidth = canvas.getWidth() - 14;

        // Pages are wrapped at nearly twice the line width, so each page fills two lines when it
        // is re-wrapped below.
        if (dialogLines == null) {
            // wrap to two text lines per page
            new Util();
            dialogLines = Util.wrapText(dialogText,
                    2 * maxWidth - canvas.font.stringWidth("一"),
                    canvas);

            dialogPage = 0;
            dialogLine = 0;
            dialogText = null;
        }

        if (dialogLines != null && dialogLines.length > 0) {
            g.setColor(255, 255, 255);
            canvas.font.getHeight();

            // dialogLine counts the characters typed so far on this page; that prefix is
            // re-wrapped at one line's width for display.
            if (dialogLine > 0) {
                // the part of the current page typed out so far
                new Util();
                String[] lines = Util.wrapText(
                        dialogLines[dialogPage].substring(0, dialogLine),
                        maxWidth,
                        canvas);

                int y = canvas.getHeight() - h + 7;
                if (lines != null) {
                    for (int k = 0; k < lines.length; k++) {
                        new Util().drawColoredText(canvas, g, lines[k],
                                7, y, 0);
                        y += canvas.font.getHeight();
                    }
                }
            }

            new Util();
            Util.drawTile(canvas, g, keypressImage, canvas.getWidth() - 14,
                    canvas.getHeight() - 21, 14, 21, frameCounter / 5 % 2);
            g.setColor(oldColor);
            return;
        }
    }

    /**
     * Draws the walking view: black fill, tile buffer, debug outlines of the trigger areas, roles
     * sorted by y with their head marks, the top-layer tiles, the map name and the status bar. In
     * state 2 it also checks triggers through paintMarkers, and in state 3 it adds the dialog box.
     */
    private void paintMap(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setColor(color);
        paintTiles(graphics);
        // Half of the view's overhang past the canvas; together with the camera it turns map
        // pixels into screen pixels.
        int marginX = (viewColumns * TileMap.tileWidth - canvas.getWidth()) / 2;
        int marginY = (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;
        // Debug overlay: when GameCanvas.isDebug is set, every layer rectangle is outlined in blue
        // in screen coordinates.
        if (GameCanvas.isDebug) {
            int size = this.items.size();
            for (int i = 0; i < size; i++) {
                MessageItem item = (MessageItem) this.items.elementAt(i);
                graphics.setColor(0, 0, 255);
                graphics.drawRect(item.posX - instance.cameraX - marginX, item.posY - instance.cameraY - marginY,
                        item.width, item.height);
            }
        }
        if (this.actors != null) {
            Sequence[] heroArr = this.actors;
            Sequence[] sorted;
            if (heroArr == null) {
                sorted = heroArr;
            } else {
                // order by posY so that lower sprites are drawn over higher ones
                Vector vector = new Vector();
                for (int i = 0; i < heroArr.length; i++) {
                    Sequence sprite = heroArr[i];
                    int size = vector.size();
                    boolean inserted = false;
                    for (int j = 0; j < size; j++) {
                        Sequence other = (Sequence) vector.elementAt(j);
                        // Insertion by posY: a role is placed before the first already sorted one
                        // at the same or a greater y, and lower roles are drawn later, on top.
                        if (sprite.posY <= other.posY) {
                            vector.insertElementAt(sprite, j);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        vector.addElement(sprite);
                    }
                }
                Sequence[] sequenceArr = new Sequence[vector.size()];
                vector.copyInto(sequenceArr);
                sorted = sequenceArr;
            }
            for (int i = 0; i < sorted.length; i++) {
                Sequence sprite = sorted[i];
                if (!hasCompletedId(sprite.id) && !hasCompletedPosition(sprite.id, this.levelId)) {
                    int x = sprite.posX;
                    int y = sprite.posY;
                    AnimationData animation;
                    if ((animation = getTileData(sprite)) != null) {
                        AnimationData.boundsOf(animation, sprite.currentFrame, sprite.elapsed);
                        int[] extent = AnimationData.getExtent(animation, sprite.currentFrame, sprite.elapsed);
                        // A role is drawn only when the box of its frame extent around its point
                        // reaches into the visible area.
                        if (x + extent[0] > instance.cameraX + marginX
                                && x - extent[0] < instance.cameraX + marginX + canvas.getWidth()
                                && y + extent[1] > instance.cameraY + marginY
                                && y - extent[1] < instance.cameraY + marginY + canvas.getHeight()) {
                            int shiftX = 0;
                            int shiftY = 0;
                            // Roles with an id above 100 take the offsetX and lastTick offsets, as
                            // the top-layer tiles do.
                            if (sprite.id > 100) {
                                shiftX = this.offsetX;
                                shiftY = this.lastTick;
                            }
                            // Kind 10 sprites are drawn from getAnimation() using their effectFrame
                            // value in place of the frame timing; an unset frame (-1) is
                            // forced to 0 before drawing.
                            if (sprite.state == 10) {
                                if (sprite.effectFrame == -1) {
                                    sprite.effectFrame = 0;
                                }
                                AnimationData.draw(getAnimation(), graphics,
                                        x - instance.cameraX - marginX + shiftX, y - instance.cameraY - marginY + shiftY,
                                        0, sprite.effectFrame, false);
                            } else if (sprite.enabled) {
                                AnimationData.draw(animation, graphics,
                                        x - instance.cameraX - marginX + shiftX, y - instance.cameraY - marginY + shiftY,
                                        sprite.currentFrame, sprite.elapsed, false);
                            }
                            Vector fields;
                            int markType;
                            // Element 3 of the role's first open event block picks a mark drawn
                            // above its head: 8, 9 and 12 use their own images, 5 and 6 frames of
                            // symbolImage, 10 and 11 frames of questionImage; 0 and below draw
                            // nothing.
                            if (sprite.enabled && (fields = firstAvailableTask(sprite.frames)) != null
                                    && (markType = Integer.parseInt((String) fields.elementAt(3))) > 0) {
                                int[] markExtent = AnimationData.getExtent(animation, sprite.currentFrame, sprite.elapsed);
                                if (sprite.posX + markExtent[0] + 10 > instance.cameraX + marginX
                                        && sprite.posX - markExtent[0] - 10 < instance.cameraX + marginX + canvas.getWidth()
                                        && sprite.posY + markExtent[1] + 16 > instance.cameraY + marginY
                                        && sprite.posY - markExtent[1] - 16 < instance.cameraY + marginY + canvas.getHeight()) {
                                    int frameIndex = 0;
                                    // The mark sits 16 pixels above the frame's half-height,
                                    // capped at 40, and bobs one pixel every 3 frames.
                                    if (markType != 5 && markType != 6 && markType != 10 && markType != 11) {
                                        if (markType == 8) {
                                            graphics.drawImage(this.shopImage, sprite.posX - 5 - instance.cameraX - marginX,
                                                    sprite.posY - (markExtent[1] <= 40 ? markExtent[1] : 40) - 16
                                                    - instance.cameraY - marginY - frameCounter / 3 % 2, 0);
                                        } else if (markType == 9) {
                                            graphics.drawImage(this.mImage, sprite.posX - 8 - instance.cameraX - marginX,
                                                    sprite.posY - (markExtent[1] <= 40 ? markExtent[1] : 40) - 16
                                                    - instance.cameraY - marginY - frameCounter / 3 % 2, 0);
                                        } else if (markType == 12) {
                                            graphics.drawImage(this.yuanImage, sprite.posX - 8 - instance.cameraX - marginX,
                                                    sprite.posY - (markExtent[1] <= 40 ? markExtent[1] : 40) - 16
                                                    - instance.cameraY - marginY - frameCounter / 3 % 2, 0);
                                        }
                                    } else {
                                        if (markType != 5 && markType != 10) {
                                            if (markType == 6 || markType == 11) {
                                                frameIndex = 1;
                                            }
                                        } else {
                                            frameIndex = 0;
                                        }
                                        new Util();
                                        Util.drawTile(canvas, graphics,
                                                markType != 5 && markType != 6 ? this.questionImage : this.symbolImage,
                                                sprite.posX - 5 - instance.cameraX - marginX,
                                                sprite.posY - (markExtent[1] <= 40 ? markExtent[1] : 40) - 16
                                                - instance.cameraY - marginY - frameCounter / 3 % 2, 10, 16, frameIndex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        paintSprites(graphics);
        int textWidth = GameCanvas.font.stringWidth(this.caption) + 6;
        GameCanvas.font.getHeight();
        // map name drawn with a one-pixel black outline
        graphics.setColor(0);
        graphics.drawString(this.caption, canvas.getWidth() - textWidth + 3 - 1, 3, 0);
        graphics.drawString(this.caption, canvas.getWidth() - textWidth + 3, 2, 0);
        graphics.drawString(this.caption, canvas.getWidth() - textWidth + 3 + 1, 3, 0);
        graphics.drawString(this.caption, canvas.getWidth() - textWidth + 3, 4, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(this.caption, canvas.getWidth() - textWidth + 3, 3, 0);
        // Triggers are checked while painting, once per repaint in state 2, so paintMarkers may
        // start an event block from here.
        if (state == 2) {
            paintMarkers(graphics);
        }
        if (state == 3) {
            if (this.autoAdvance) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            }
            drawDialogBox(graphics);
        } else if (this.dialogShown) {
            new Util();
            Util.drawTile(canvas, graphics, this.keypressImage, canvas.getWidth() - 14 >> 1, canvas.getHeight() - 21,
                    14, 21, frameCounter / 3 % 2);
            this.dialogShown = false;
        }
        if (state != 3) {
            drawScrollArrows(graphics, true, false);
        }
        drawStatusBar(graphics, 0, 0, this.hp, this.maxHp, this.attackPower);
        if (GameCanvas.isDebug) {
            graphics.setColor(16711680);
            graphics.drawString(new StringBuffer().append("currentX:").append(this.heroX).toString(), 0, 100, 0);
            graphics.drawString(new StringBuffer().append("currentY:").append(this.heroY).toString(), 0, 130, 0);
        }
    }

    /**
     * Draws two framed rows: value/max, then the label with the amount. Each content is drawn once
     * to learn its width for the frame, which is then filled over it, and drawn again on top.
     */
    private void drawStatusBar(Graphics graphics, int x, int y, int value, int max, int amount) {
        drawFrame(graphics, x, y, drawValuePair(graphics, x + 3, y + 3, value, max) + 5, 20);
        drawValuePair(graphics, x + 3, y + 3, value, max);
        drawFrame(graphics, x, y + 20, drawLabel(graphics, amount, x, y + 23) + 5, 20);
        drawLabel(graphics, amount, x + 3, y + 24);
    }

    /**
     * Element 1 of an event block: "1" runs it as soon as it is touched or faced; anything else
     * waits for the action key.
     */
    private static boolean isFlagSet(Vector vector) {
        return ((String) vector.elementAt(1)).equals("1");
    }

    /**
     * Checks what the hero triggers in state 2, in order: the player's own first open block, which
     * starts at once; trigger areas whose label is "all" or the hero's facing code; then roles,
     * first by a strip in front of them, then by facing them from within 15 pixels. A match either
     * starts the block or leaves it in currentTask for the action key; with no match currentTask
     * is cleared. Area arrows and shines are drawn here too.
     */
    private void paintMarkers(Graphics graphics) {
        int marginX = (viewColumns * TileMap.tileWidth - canvas.getWidth()) / 2;
        int marginY = (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;
        if (this.player.frames != null && this.player.frames.size() > 0) {
            this.player.activeFrame = firstAvailableTask(this.player.frames);
            if (this.player.activeFrame != null && this.player.activeFrame.size() > 0) {
                this.currentTask = this.player.activeFrame;
                advanceQueue();
                return;
            }
        }
        int size = this.items.size();
        Bounds heroBox = AnimationData.boundsOf(getTileData(this.player), this.player.currentFrame, this.player.elapsed);
        for (int i = 0; i < size; i++) {
            MessageItem item = (MessageItem) this.items.elementAt(i);
            Vector fields;
            int markType;
            if ((fields = firstAvailableTask(item.frames)) != null && fields.size() > 4
                    && (markType = Integer.parseInt((String) fields.elementAt(3))) > 0) {
                // Marks 1 to 4 draw the arrow image in four orientations, centred on the area and
                // bobbing by 1 pixel; 7 draws the 3-frame shine, shown for half of each 30-frame
                // cycle.
                if (markType == 1) {
                    int bob = frameCounter / 3 % 2;
                    int shift = (item.height - this.arrowImage.getHeight()) / 2;
                    new Util();
                    Util.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(),
                            this.arrowImage.getHeight(), 0,
                            item.posX - instance.cameraX - marginX + (item.width - this.arrowImage.getWidth()) / 2,
                            item.posY - instance.cameraY - marginY + (item.height - this.arrowImage.getHeight()) / 2
                            + bob + shift, 0);
                } else if (markType == 4) {
                    int shift = -1 * (item.width - this.arrowImage.getWidth()) / 2;
                    int bob = frameCounter / 3 % 2;
                    new Util();
                    Util.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(),
                            this.arrowImage.getHeight(), 5,
                            item.posX - instance.cameraX - marginX + (item.width - this.arrowImage.getWidth()) / 2
                            + bob + shift,
                            item.posY - instance.cameraY - marginY + (item.height - this.arrowImage.getHeight()) / 2, 0);
                } else if (markType == 2) {
                    int shift = -1 * (item.height - this.arrowImage.getHeight()) / 2;
                    int bob = frameCounter / 3 % 2;
                    new Util();
                    Util.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(),
                            this.arrowImage.getHeight(), 3,
                            item.posX - instance.cameraX - marginX + (item.width - this.arrowImage.getWidth()) / 2,
                            item.posY - instance.cameraY - marginY + (item.height - this.arrowImage.getHeight()) / 2
                            + bob + shift, 0);
                } else if (markType == 3) {
                    int shift = (item.width - this.arrowImage.getWidth()) / 2;
                    int bob = frameCounter / 3 % 2;
                    new Util();
                    Util.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(),
                            this.arrowImage.getHeight(), 6,
                            item.posX - instance.cameraX - marginX + (item.width - this.arrowImage.getWidth()) / 2
                            + bob + shift,
                            item.posY - instance.cameraY - marginY + (item.height - this.arrowImage.getHeight()) / 2, 0);
                } else if (markType == 7) {
                    int shiftX = (item.width - 9) / 2;
                    int shiftY = (item.height - 9) / 2;
                    int shineFrame;
                    if ((shineFrame = frameCounter / 5 % 6) < 3) {
                        new Util();
                        Util.drawTile(canvas, graphics, this.shineImage, item.posX - instance.cameraX - marginX + shiftX,
                                item.posY - instance.cameraY - marginY + shiftY, 9, 9, shineFrame);
                    }
                }
            }
            // An area labelled with a facing code reacts only while the hero faces that way, for
            // example "2" only when facing down.
            if (item.label.equals("all")
                    || item.label.equals(new StringBuffer().append("").append(this.player.direction).toString())) {
                item.activeFrame = firstAvailableTask(item.frames);
                if (rectsOverlap(this.heroX + heroBox.x, this.heroY + heroBox.y, heroBox.width,
                        heroBox.height, item.posX, item.posY, item.width, item.height) && item.activeFrame != null
                        && item.activeFrame.size() > 0) {
                    this.currentTask = item.activeFrame;
                    if (isFlagSet(this.currentTask)) {
                        advanceQueue();
                        return;
                    }
                    this.dialogShown = true;
                    return;
                }
            }
        }
        if (this.actors != null && this.actors.length > 0) {
            for (int i = 0; i < this.actors.length; i++) {
                Sequence other = (Sprite) this.actors[i];
                if (!hasCompletedId(other.id) && !hasCompletedPosition(other.id, this.levelId) && other != this.player
                        && other.enabled) {
                    Vector fields = firstAvailableTask(other.frames);
                    Bounds otherBox = AnimationData.boundsOf(getTileData(other), other.currentFrame, other.elapsed);
                    other.activeFrame = fields;
                    // Element 2 equal to "1" lets a role start its block when the hero enters the
                    // strip in front of it; advanceQueue sets it to "0", so this happens once per
                    // block.
                    if (fields != null && fields.size() > 4 && ((String) fields.elementAt(2)).equals("1")) {
                        int direction = other.direction;
                        int reachX = 0;
                        int reachY = 0;
                        // extend the trigger area in the direction the sprite faces
                        switch (direction) {
                            case -1:
                                reachX = -20;
                                break;
                            case 0:
                                reachY = -20;
                                break;
                            // Facing right shifts the role's box 20 pixels right and widens it by
                            // 20.
                            case 1:
                                reachX = 20;
                                break;
                            case 2:
                                reachY = 20;
                                break;
                            default:
                                break;
                        }
                        if (rectsOverlap(this.heroX + heroBox.x, this.heroY + heroBox.y, heroBox.width,
                                heroBox.height, other.posX + reachX + otherBox.x,
                                other.posY + reachY + otherBox.y, otherBox.width + reachX,
                                otherBox.height + reachY) && other.activeFrame != null && other.activeFrame.size() > 0) {
                            this.currentTask = other.activeFrame;
                            advanceQueue();
                            return;
                        }
                    }
                    if (rectsOverlap(this.heroX + heroBox.x - 15, this.heroY + heroBox.y - 15,
                            heroBox.width + 30, heroBox.height + 30, other.posX + otherBox.x,
                            other.posY + otherBox.y, otherBox.width, otherBox.height)) {
                        // the hero has to face the sprite: take the opposite of the sprite's side
                        int facing;
                        if ((facing = directionBetween(this.player, other)) == -1) {
                            facing = 1;
                        } else if (facing == 1) {
                            facing = -1;
                        } else if (facing == 0) {
                            facing = 2;
                        } else if (facing == 2) {
                            facing = 0;
                        }
                        if (this.player.direction == facing && other.activeFrame != null && other.activeFrame.size() > 0) {
                            this.currentTask = other.activeFrame;
                            if (isFlagSet(this.currentTask)) {
                                advanceQueue();
                                return;
                            }
                            this.dialogShown = true;
                            return;
                        }
                    }
                }
            }
        }
        this.currentTask = null;
    }

    /**
     * Finds a role's animation: role id to its manInfos slot, that slot's animationIndex to
     * mapManInfos, loaded on first use and cached there until releaseImages. Both tables must be
     * loaded.
     */
    final AnimationData getTileData(Sequence sequence) {
        int id = sequence.id;
        int index = manInfos[findManIndex(id)].animationIndex;
        if (mapManInfos[index].cache == null) {
            mapManInfos[index].cache = new AnimationData(mapManInfos[index].path);
        }
        return mapManInfos[index].cache;
    }

    private void paintTiles(Graphics graphics) {
        // The background is a wrapping buffer drawn at the pixel offset (bufferX, bufferY)
        // that enterLevel and the scroll methods keep (firstColumn and firstRow are its first map
        // column and row): ringColumn and ringRow are the buffer column and row where the visible map
        // starts, so up to four clipped pieces are stitched to show it unbroken.
        if (this.ringColumn == 0 && this.ringRow == 0) {
            graphics.drawImage(this.background, this.bufferX, this.bufferY, 0);
            return;
        }
        if (this.ringColumn != 0 && this.ringRow == 0) {
            // With only a horizontal wrap, the right part of the image from ringColumn is drawn
            // first, then columns 0 to ringColumn are placed after it.
            drawClippedImage(graphics, this.background, this.bufferX, this.bufferY, this.ringColumn * TileMap.tileWidth, 0,
                    (this.bufferColumns - this.ringColumn) * TileMap.tileWidth, this.bufferRows * TileMap.tileHeight);
            drawClippedImage(graphics, this.background,
                    this.bufferX + (this.bufferColumns - this.ringColumn) * TileMap.tileWidth, this.bufferY, 0, 0,
                    this.ringColumn * TileMap.tileWidth, this.bufferRows * TileMap.tileHeight);
            return;
        }
        if (this.ringColumn == 0 && this.ringRow != 0) {
            drawClippedImage(graphics, this.background, this.bufferX, this.bufferY, 0, this.ringRow * TileMap.tileHeight,
                    this.bufferColumns * TileMap.tileWidth, (this.bufferRows - this.ringRow) * TileMap.tileHeight);
            drawClippedImage(graphics, this.background, this.bufferX,
                    this.bufferY + (this.bufferRows - this.ringRow) * TileMap.tileHeight, 0, 0,
                    this.bufferColumns * TileMap.tileWidth, this.ringRow * TileMap.tileHeight);
            return;
        }
        // Both wraps set: the four quadrants of the buffer are placed so that tile (ringColumn,
        // ringRow) lands at the origin.
        drawClippedImage(graphics, this.background, this.bufferX, this.bufferY, this.ringColumn * TileMap.tileWidth,
                this.ringRow * TileMap.tileHeight, (this.bufferColumns - this.ringColumn) * TileMap.tileWidth,
                (this.bufferRows - this.ringRow) * TileMap.tileHeight);
        drawClippedImage(graphics, this.background, this.bufferX,
                this.bufferY + (this.bufferRows - this.ringRow) * TileMap.tileHeight, this.ringColumn * TileMap.tileWidth, 0,
                (this.bufferColumns - this.ringColumn) * TileMap.tileWidth, this.ringRow * TileMap.tileHeight);
        drawClippedImage(graphics, this.background,
                this.bufferX + (this.bufferColumns - this.ringColumn) * TileMap.tileWidth, this.bufferY, 0,
                this.ringRow * TileMap.tileHeight, this.ringColumn * TileMap.tileWidth,
                (this.bufferRows - this.ringRow) * TileMap.tileHeight);
        drawClippedImage(graphics, this.background,
                this.bufferX + (this.bufferColumns - this.ringColumn) * TileMap.tileWidth,
                this.bufferY + (this.bufferRows - this.ringRow) * TileMap.tileHeight, 0, 0,
                this.ringColumn * TileMap.tileWidth, this.ringRow * TileMap.tileHeight);
    }

    /**
     * Draws the part of image that starts at (sourceX, sourceY) at (x, y) by clipping to the
     * target rectangle and offsetting the whole image; the clip is set back to the full canvas
     * afterwards.
     */
    private static void drawClippedImage(Graphics graphics, Image image, int x, int y, int sourceX, int sourceY,
            int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - sourceX, y - sourceY, 0);
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Frees every cached role animation; getTileData reloads them on demand.
     */
    final void releaseImages() {
        for (int i = 0; i < mapManInfos.length; i++) {
            if (mapManInfos[i].cache != null) {
                AnimationData.release(mapManInfos[i].cache);
            }
            mapManInfos[i].cache = null;
        }
        System.gc();
    }

    /**
     * Tears the game down before leaving it: world map, tile map, images, actors, queues and all
     * task lists. player becomes null, so the screen needs load or loadGame before walking again.
     */
    public final void release() {
        if (WorldMap.instance != null) {
            WorldMap.instance.clearInstance();
        }
        WorldMap.instance = null;
        this.board.dispose();
        this.background = null;
        menuItems = null;
        pendingTexts = null;
        currentText = null;
        labels = null;
        this.expImage = null;
        this.keypressImage = null;
        this.backImage = null;
        this.boxImage = null;
        this.emotionImage = null;
        charsImage = null;
        arrowButton = null;
        history.removeAllElements();
        this.actors = null;
        this.actorsCopy = null;
        if (this.items != null) {
            this.items.removeAllElements();
        }
        if (this.currentTask != null) {
            this.currentTask.removeAllElements();
        }
        this.currentBatch = null;
        activeAction = null;
        this.player = null;
        releaseImages();
        this.caption = "";
        if (this.taskList != null) {
            this.taskList.removeAllElements();
        }
        if (this.entries != null) {
            this.entries.removeAllElements();
        }
        if (this.removedList != null) {
            this.removedList.removeAllElements();
        }
        if (this.completedIds != null) {
            this.completedIds.removeAllElements();
        }
        if (this.pending != null) {
            this.pending.removeAllElements();
        }
        if (this.completedPositions != null) {
            this.completedPositions.removeAllElements();
        }
        if (this.doneTasks != null) {
            this.doneTasks.removeAllElements();
        }
        this.completedTasks = "";
        this.optionLabels = null;
        for (int i = 0; i < current.length; i++) {
            current[i].removeAllElements();
        }
    }

    private void openMenuState() {
        // returnState keeps the state to return to when the menu closes; the step counters start
        // from zero.
        this.returnState = state;
        this.battleDelay = 0;
        this.actionCount = 0;
        // State 33 shows the flash for 21 frames; on the next one initLoad loads the battle.
        state = 33;
    }

    /**
     * Called after a step is released. With no current batch it fetches the next one without
     * running it and returns true. When every step of the current batch is inactive it runs the
     * next batch or, at the block's end, clears the task and restores the state pushed by
     * advanceQueue, also returning true; it returns false while any step is still active.
     */
    final boolean isDone() {
        if (this.currentBatch == null) {
            this.currentBatch = takeNextBatch();
            return true;
        }
        Vector tasks;
        boolean allIdle;
        if ((tasks = this.currentBatch) == null) {
            allIdle = false;
        } else {
            int size = tasks.size();
            boolean idle = true;
            for (int i = 0; i < size; i++) {
                if (((Slot) tasks.elementAt(i)).active) {
                    idle = false;
                }
            }
            allIdle = idle;
        }
        if (allIdle) {
            if (this.currentTask != null && this.batchIndex < this.currentTask.size()) {
                this.currentBatch = null;
                this.currentBatch = takeNextBatch();
                runAll(this.currentBatch);
                return true;
            }
            this.currentTask = null;
            this.currentBatch = null;
            resetCurrentTask();
            return true;
        }
        return false;
    }

    /**
     * For each role in actorsCopy, elapsed counts up to the length of sequence currentFrame; then
     * the next sequence starts, wrapping to 0 after the last.
     */
    private void advanceAnimations() {
        if (this.actorsCopy != null) {
            for (int i = 0; i < this.actorsCopy.length; i++) {
                AnimationData animation = getTileData(this.actorsCopy[i]);
                this.actorsCopy[i].elapsed++;
                if (this.actorsCopy[i].elapsed >= AnimationData.frameCount(animation, this.actorsCopy[i].currentFrame)) {
                    this.actorsCopy[i].elapsed = 0;
                    this.actorsCopy[i].currentFrame++;
                    if (this.actorsCopy[i].currentFrame >= AnimationData.sequenceCount(animation)) {
                        this.actorsCopy[i].currentFrame = 0;
                    }
                }
            }
        }
    }
    /**
     * Runs one frame: counts frameCounter, applies the held key to the current state, advances
     * that state's timers and effects, then moves the floating text queue.
     */
    public final void update() {
        frameCounter++;
        // Wraps at 1000 to keep it small; the painters use it only through divisions and
        // remainders such as frameCounter / 6 % 2.
        if (frameCounter >= 1000)
            frameCounter = 0;
        if (lastInput != -99) {
            int key = lastInput;
            switch (state) {
                default:
                    break;
                case 8:
                    // Keys count only once the prompt has fully faded in. Confirming returns to
                    // the menu state with confirmed set and hands the same key to that menu, so
                    // the chosen action runs; -22 returns without acting.
                    if (isFadeFull()) {
                        switch (key) {
                            case -6:
                            case 56:
                                if ((menuItems != null) && (++menuCursor > menuItems.length - 1))
                                    menuCursor = 0;
                                break;
                            case -1:
                            case 50:
                                if ((menuItems != null) && (--menuCursor < 0))
                                    menuCursor = menuItems.length - 1;
                                break;
                            case -21:
                            case 53:
                            case -20:
                                RegistrationGate.enabled = false;
                                state = previousScreen;
                                confirmed = true;
                                switch (previousScreen) {
                                    case 21:
                                    case 99:
                                        handleMenuKey(key);
                                        break;
                                    case 72:
                                        WorldMap.instance.handleKey(key);
                                }
                                break;
                            case -22:
                                RegistrationGate.enabled = false;
                                state = previousScreen;
                                break;
                        }
                    }
                    onKeyReleased();
                    break;
                case 3:
                    // A key during the opening only completes the opening.
                    if (dialogY < 5) {
                        dialogY = 5;
                        onKeyReleased();
                    } else if (dialogLines == null || dialogLines.length == 0) {
                        // The dialog has ended while other steps of its line still run: the key
                        // has no text to act on.
                        onKeyReleased();
                    } else {
                        String line = dialogLines[dialogPage];
                        int length = line.length();
                        // A key while typing sets 75, which the frame update turns into the whole
                        // page; a key on a finished page sets 99, which turns the page.
                        if (dialogLine != length)
                            dialogIndex = 75;
                        else
                            dialogIndex = 99;
                        onKeyReleased();
                    }
                    break;
                case 7:
                    switch (key) {
                        case -22:
                        case -21:
                        case -20:
                        case 53:
                            currentMessage = null;
                            break;
                        default:
                            break;
                    }
                    onKeyReleased();
                    break;
                case 2:
                    Sprite sprite = player;
                    // canMove: 0 = free, 99 = blocked outright, otherwise try to slide along the tile edge
                    switch (key) {
                        case -6:
                        case 56: {
                            // Each frame a movement key is held counts as one step towards
                            // encounterMin.
                            ++actionCount;
                            sprite.direction = 2;
                            Sprite.selectAnim(sprite);
                            Sprite.advanceFrame(sprite);
                            // The straight move is tried first; when it is blocked the hero tries
                            // to slide: first aligned to the tile column holding the frame's left
                            // edge, then to the one holding its right edge, moving sideways when
                            // that aligned position is free to go down.
                            int result = canMove((0x0002), moveSpeed * stage, sprite.posX, sprite.posY, sprite);
                            if (result == 0x0063) {
                                break;
                            }
                            if (result == 0) {
                                int oldX = heroX;
                                int oldY = heroY;
                                scrollDown(moveSpeed * stage);
                                // The sprite follows heroX and heroY only by what the scroll
                                // really changed; when scrollDown undoes its move, the sprite
                                // stays in place.
                                sprite.posX = sprite.posX + (oldX - heroX);
                                sprite.posY = sprite.posY + (heroY - oldY);
                            } else {
                                AnimationData anim = getTileData(sprite);
                                Bounds bounds = AnimationData.boundsOf(anim, sprite.currentFrame, sprite.elapsed);
                                int step = moveSpeed * stage;
                                int column = (sprite.posX + bounds.x) / TileMap.tileWidth;
                                int alignedX = column * TileMap.tileWidth - bounds.x;
                                if (canMove((0x0002), step, alignedX, sprite.posY, sprite) == 0) {
                                    int oldX = heroX;
                                    int oldY = heroY;
                                    scrollLeft(moveSpeed * stage);
                                    sprite.posX = sprite.posX - (oldX - heroX);
                                    sprite.posY = sprite.posY + (heroY - oldY);
                                } else {
                                    int farStep = moveSpeed * stage;
                                    int farColumn = (sprite.posX + bounds.x + bounds.width) / TileMap.tileWidth;
                                    int alignedFarX = farColumn * TileMap.tileWidth - bounds.x;
                                    if (canMove((0x0002), farStep, alignedFarX, sprite.posY, sprite) == 0) {
                                        int oldX = heroX;
                                        int oldY = heroY;
                                        scrollRight(moveSpeed * stage);
                                        sprite.posX = sprite.posX + (heroX - oldX);
                                        sprite.posY = sprite.posY + (heroY - oldY);
                                    }
                                }
                            }
                            break;
                        }
                        case -5:
                        case 54: {
                            ++actionCount;
                            sprite.direction = 1;
                            Sprite.selectAnim(sprite);
                            Sprite.advanceFrame(sprite);
                            int result = canMove((0x0001), moveSpeed * stage, sprite.posX, sprite.posY, sprite);
                            if (result == 0x0063) {
                                break;
                            }
                            if (result == 0) {
                                int oldX = heroX;
                                int oldY = heroY;
                                scrollRight(moveSpeed * stage);
                                sprite.posX = sprite.posX + (heroX - oldX);
                                sprite.posY = sprite.posY + (heroY - oldY);
                            } else {
                                AnimationData anim = getTileData(sprite);
                                Bounds bounds = AnimationData.boundsOf(anim, sprite.currentFrame, sprite.elapsed);
                                int step = moveSpeed * stage;
                                int posX = sprite.posX;
                                int row = (sprite.posY + bounds.y) / TileMap.tileHeight;
                                int alignedY = row * TileMap.tileHeight - bounds.y;
                                if (canMove((0x0001), step, posX, alignedY, sprite) == 0) {
                                    int oldX = heroX;
                                    int oldY = heroY;
                                    scrollUp(moveSpeed * stage);
                                    sprite.posX = sprite.posX + (oldX - heroX);
                                    sprite.posY = sprite.posY - (oldY - heroY);
                                } else {
                                    int farStep = moveSpeed * stage;
                                    int farPosX = sprite.posX;
                                    int farRow = (sprite.posY + bounds.y + bounds.height) / TileMap.tileHeight;
                                    int alignedFarY = farRow * TileMap.tileHeight - bounds.y;
                                    if (canMove((0x0001), farStep, farPosX, alignedFarY, sprite) == 0) {
                                        int oldX = heroX;
                                        int oldY = heroY;
                                        scrollDown(moveSpeed * stage);
                                        sprite.posX = sprite.posX + (oldX - heroX);
                                        sprite.posY = sprite.posY + (heroY - oldY);
                                    }
                                }
                            }
                            break;
                        }
                        case -2:
                        case 52: {
                            ++actionCount;
                            sprite.direction = -1;
                            Sprite.selectAnim(sprite);
                            Sprite.advanceFrame(sprite);
                            int result = canMove(-1, moveSpeed * stage, sprite.posX, sprite.posY, sprite);
                            if (result == 0x0063) {
                                break;
                            }
                            if (result == 0) {
                                int oldX = heroX;
                                int oldY = heroY;
                                scrollLeft(moveSpeed * stage);
                                sprite.posX = sprite.posX - (oldX - heroX);
                                sprite.posY = sprite.posY + (heroY - oldY);
                            } else {
                                AnimationData anim = getTileData(sprite);
                                Bounds bounds = AnimationData.boundsOf(anim, sprite.currentFrame, sprite.elapsed);
                                int step = moveSpeed * stage;
                                int posX = sprite.posX;
                                int row = (sprite.posY + bounds.y) / TileMap.tileHeight;
                                int alignedY = row * TileMap.tileHeight - bounds.y;
                                if (canMove(-1, step, posX, alignedY, sprite) == 0) {
                                    int oldX = heroX;
                                    int oldY = heroY;
                                    scrollUp(moveSpeed * stage);
                                    sprite.posX = sprite.posX + (oldX - heroX);
                                    sprite.posY = sprite.posY - (oldY - heroY);
                                } else {
                                    int farStep = moveSpeed * stage;
                                    int farPosX = sprite.posX;
                                    int farRow = (sprite.posY + bounds.y + bounds.height) / TileMap.tileHeight;
                                    int alignedFarY = farRow * TileMap.tileHeight - bounds.y;
                                    if (canMove(-1, farStep, farPosX, alignedFarY, sprite) == 0) {
                                        int oldX = heroX;
                                        int oldY = heroY;
                                        scrollDown(moveSpeed * stage);
                                        sprite.posX = sprite.posX + (oldX - heroX);
                                        sprite.posY = sprite.posY + (heroY - oldY);
                                    }
                                }
                            }
                            break;
                        }
                        // Opens the in-game menu, pushing the walking state first.
                        case -21:
                            initMainMenu();
                            onKeyReleased();
                            break;
                        case -1:
                        case 50: {
                            ++actionCount;
                            sprite.direction = 0;
                            Sprite.selectAnim(sprite);
                            Sprite.advanceFrame(sprite);
                            int result = canMove(0, moveSpeed * stage, sprite.posX, sprite.posY, sprite);
                            if (result == 0x0063) {
                                break;
                            }
                            if (result == 0) {
                                int oldX = heroX;
                                int oldY = heroY;
                                scrollUp(moveSpeed * stage);
                                sprite.posX = sprite.posX + (oldX - heroX);
                                sprite.posY = sprite.posY - (oldY - heroY);
                            } else {
                                AnimationData anim = getTileData(sprite);
                                Bounds bounds = AnimationData.boundsOf(anim, sprite.currentFrame, sprite.elapsed);
                                int step = moveSpeed * stage;
                                int column = (sprite.posX + bounds.x) / TileMap.tileWidth;
                                int alignedX = column * TileMap.tileWidth - bounds.x;
                                if (canMove(0, step, alignedX, sprite.posY, sprite) == 0) {
                                    int oldX = heroX;
                                    int oldY = heroY;
                                    scrollLeft(moveSpeed * stage);
                                    sprite.posX = sprite.posX - (oldX - heroX);
                                    sprite.posY = sprite.posY + (heroY - oldY);
                                } else {
                                    int farStep = moveSpeed * stage;
                                    int farColumn = (sprite.posX + bounds.x + bounds.width) / TileMap.tileWidth;
                                    int alignedFarX = farColumn * TileMap.tileWidth - bounds.x;
                                    if (canMove(0, farStep, alignedFarX, sprite.posY, sprite) == 0) {
                                        int oldX = heroX;
                                        int oldY = heroY;
                                        scrollRight(moveSpeed * stage);
                                        sprite.posX = sprite.posX + (heroX - oldX);
                                        sprite.posY = sprite.posY + (heroY - oldY);
                                    }
                                }
                            }
                            break;
                        }
                        // Opens the task menu.
                        case 48:
                            addHistoryEntry();
                            onKeyReleased();
                            break;
                        // Starts the event block that paintMarkers left in currentTask for the
                        // action key.
                        case 53:
                            if (currentTask != null) {
                                advanceQueue();
                                onKeyReleased();
                            }
                            break;
                        case -20:
                            if (currentTask != null) {
                                advanceQueue();
                                onKeyReleased();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 38:
                    switch (key) {
                        case -1:
                        case 50:
                            if (--menuIndex < 0)
                                menuIndex = 1;
                            break;
                        case -6:
                        case 56:
                            if (++menuIndex > 1)
                                menuIndex = 0;
                            break;
                        case -21:
                        case 53:
                        case -20:
                            // Entry 0 opens the task list (state 39) with its cursor at the top;
                            // entry 1 closes the menu.
                            switch (menuIndex) {
                                case 0:
                                    String entry = state + "@" + 0;
                                    history.addElement(entry);
                                    state = 39;
                                    combo = 0;
                                    break;
                                case 1:
                                    restoreState();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -22:
                            restoreState();
                            break;
                        default:
                            break;
                    }
                    onKeyReleased();
                    break;
                case 39:
                case 105:
                case 106:
                case 107:
                    int size;
                    // State 39 lists taskList; the other list states take their items from
                    // itemsFor(state). The size is read each frame so the wrap stays in range if
                    // the list changes.
                    if (state == 39) {
                        size = taskList.size();
                    } else {
                        size = filterTasks(state).size();
                    }
                    switch (key) {
                        case -22:
                            restoreState();
                            break;
                        case -6:
                        case 56:
                            if (++combo >= size)
                                combo = 0;
                            break;
                        case -1:
                        case 50:
                            if (--combo < 0)
                                combo = size - 1;
                            break;
                        default:
                            break;
                    }
                    onKeyReleased();
                    break;
                case 21:
                case 99:
                    handleMenuKey(key);
                    onKeyReleased();
                    break;
                case 41:
                    switch (key) {
                        case -2:
                        case 52:
                            // The caret wraps within taskTextLines, which must be non-null and non-empty
                            // while in this state.
                            caretIndex = (caretIndex - 1);
                            if (caretIndex < 0) {
                                caretIndex = taskTextLines.length - 1;
                            }
                            break;
                        case -5:
                        case 54:
                            caretIndex = (caretIndex + 1);
                            if (caretIndex >= taskTextLines.length) {
                                caretIndex = 0;
                            }
                            break;
                        case -21:
                        case 53:
                        case -20:
                            restoreState();
                            break;
                        case -22:
                            restoreState();
                            break;
                        default:
                            break;
                    }
                    onKeyReleased();
                    break;
                case 12:
                    handleOptionKey(key);
                    onKeyReleased();
                    break;
                case 78:
                case 79:
                    MainMenu.onHelpKey(key);
                    onKeyReleased();
                    break;
                case 80:
                    MainMenu.onSoundKey(key);
                    onKeyReleased();
                    break;
                case 110:
                    // Choice 0 sets escaped and returns to the battle (state 16, pushed by
                    // recordState). Choice 1 is a coin toss: 0 leaves the battle through
                    // clearPendingState, otherwise the battle goes on and a floating message
                    // appears.
                    switch (key) {
                        case -1:
                        case 50:
                            battleChoice = (battleChoice - 1);
                            if (battleChoice < 0) {
                                battleChoice = 1;
                            }
                            break;
                        case -6:
                        case 56:
                            battleChoice = (battleChoice + 1);
                            if (battleChoice > 1) {
                                battleChoice = 0;
                            }
                            break;
                        case -21:
                        case 53:
                        case -20:
                            switch (battleChoice) {
                                case 0:
                                    escaped = true;
                                    restoreState();
                                    break;
                                case 1:
                                    new Util();
                                    int roll = Util.nextRandom(random, (0x0002));
                                    if (roll == 0) {
                                        restoreState();
                                        clearPendingState();
                                    } else {
                                        escaped = true;
                                        restoreState();
                                        queueText("逃跑失败!");
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    onKeyReleased();
                    break;
                case 72:
                    // The key is not cleared here; the world map receives it every frame until it
                    // is released.
                    WorldMap.instance.handleKey(key);
                    break;
                case 91:
                    cancelAction();
                    onKeyReleased();
                    break;
                case 98:
                    // A key ends the picture step at once when there is no picture, otherwise only
                    // after the picture has scrolled far enough.
                    if ((bottomImage == null) || (backImage == null) || (bottomY >= backImage.getHeight() + bottomImage.getHeight() - 50)) {
                        runTask();
                    }
                    onKeyReleased();
                    break;
            }
        }
        switch (state) {
            case 94:
            case 1:
                updateActors();
                break;
            case 86:
                updateActors();
                break;
            case 91:
                // Moves the lines up 2 pixels per frame and ends the step once the last line is
                // above the top: 10 lines of 12 pixels end when screenHeight drops below -120.
                screenHeight = (screenHeight - 2);
                int lineHeight = GameCanvas.font.getHeight();
                if (screenHeight < -1 * cachedNames.length * lineHeight) {
                    cancelAction();
                }
                return;
            case 3:
                // The box opens in 3-pixel steps from -10: -7, -4, -1, 2, then 5.
                if (dialogY < 5) {
                    dialogY = (dialogY + 3);
                } else {
                    dialogY = 5;
                    if (dialogLines != null && dialogLines.length > 0) {
                        String line = dialogLines[dialogPage];
                        int length = line.length();
                        // 99 turns the page; after the last page the speaker's talk animation is
                        // reset and the step is released, or the saved state comes back for a
                        // dialog no step owns.
                        if (dialogIndex == 99) {
                            dialogLine = length;
                            dialogIndex = 0;
                            if (dialogLine >= length) {
                                dialogPage = (dialogPage + 1);
                                dialogLine = 0;
                                if (dialogPage >= dialogLines.length) {
                                    dialogLines = null;
                                    if (speakerRole != null) {
                                        Sprite.setAnimation((Sprite) speakerRole, -1);
                                    }
                                    if (activeAction == null) {
                                        restoreState();
                                    } else {
                                        releaseAction(activeAction);
                                        speakerRole = null;
                                        isDone();
                                    }
                                }
                            }
                        } else if (dialogIndex >= 75 && (dialogLine != length || dialogIndex <= 99)) {
                            // skip the typing effect and show the whole line
                            dialogLine = length;
                        } else {
                            // Types one more character every 4 frames: a 20-character page takes
                            // 80 frames.
                            dialogIndex = (dialogIndex + 1);
                            if (dialogIndex >= 4) {
                                dialogIndex = 0;
                                dialogLine = (dialogLine + 1);
                                if (dialogLine > length) {
                                    dialogLine = (dialogLine - 1);
                                }
                            }
                        }
                    } else {
                        // No lines left: the dialog ended while its line still runs, so the step
                        // is released now.
                        if (activeAction != null) {
                            releaseAction(activeAction);
                            isDone();
                        }
                        if (speakerRole != null) {
                            Sprite.setAnimation((Sprite) speakerRole, -1);
                        }
                        autoAdvance = false;
                    }
                }
                updateActors();
                break;
            case 7:
                // Fade cycle: from (0, 0, 200) every channel gains 30 per frame until white, 9
                // frames, then the text holds for 25 frames before the next queued message. After
                // the last one the saved state comes back or the owning step is released.
                if (currentMessage == null) {
                    if (messageQueue != null && messageQueue.size() > 0) {
                        currentMessage = (String) messageQueue.elementAt(0);
                        setFadeColor(0x0000, 0x0000, 200);
                        messageQueue.removeElementAt(0);
                        menuItems = null;
                    } else {
                        messageQueue = null;
                        currentMessage = null;
                        menuItems = null;
                        if (!busy4)
                            if (activeAction == null) {
                                restoreState();
                            } else {
                                releaseAction(activeAction);
                                isDone();
                            }
                        else
                            restoreState();
                    }
                } else if (isFadeFull()) {
                    ++fadeTicks;
                    if (fadeTicks >= 25) {
                        currentMessage = null;
                        fadeTicks = 0;
                    }
                } else {
                    stepFade(30);
                }
                return;
            case 9:
                // The camera pans toward (panTargetX, panTargetY) by batchIndex pixels per frame. A
                // remaining gap smaller than one step is closed exactly first, so the pan never
                // overshoots.
                int step = batchIndex;
                if ((heroX == panTargetX) && (heroY == panTargetY)) {
                    if (activeAction == null) {
                        restoreState();
                    } else {
                        releaseAction(activeAction);
                        // State 4 is set before isDone, so a following step can still change it.
                        state = 4;
                        isDone();
                    }
                } else {
                    if (Math.abs(panTargetX - heroX) < step && (panTargetX - heroX) != 0) {
                        if (heroX < panTargetX) {
                            scrollRight(Math.abs(panTargetX - heroX));
                        } else {
                            scrollLeft(Math.abs(panTargetX - heroX));
                        }
                    }
                    if (Math.abs(panTargetY - heroY) < step && (panTargetY - heroY) != 0) {
                        if (heroY < panTargetY) {
                            scrollDown(Math.abs(panTargetY - heroY));
                        } else {
                            scrollUp(Math.abs(panTargetY - heroY));
                        }
                    }
                    if (heroX < panTargetX) {
                        scrollRight(step);
                    } else if (heroX > panTargetX) {
                        scrollLeft(step);
                    }
                    if (heroY < panTargetY) {
                        scrollDown(step);
                    } else if (heroY > panTargetY) {
                        scrollUp(step);
                    }
                }
                break;
            case 95:
                // The animation advances on three frames of every six; once past its last frame it
                // is freed and the step ends.
                if (frameCounter / 3 % 2 == 0) {
                    animFrame = (animFrame + 1);
                    if (animFrame > AnimationData.frameCount(animation, 0)) {
                        if (animation != null)
                            AnimationData.release(animation);
                        animation = null;
                        if (activeAction == null) {
                            restoreState();
                        } else {
                            releaseAction(activeAction);
                            isDone();
                        }
                    }
                }
                break;
            case 12:
                if (!isFadeFull()) {
                    stepFade(30);
                }
                return;
            case 11:
                idleCount = (idleCount + 1);
                // Waits 6 frames, then switches to state 0.
                if (idleCount > 5) {
                    state = 0;
                }
                return;
            case 8:
                advanceFade();
                return;
            case 16:
                battleTicks = (battleTicks + 1);
                // One exchange every 14th frame: the hero loses damage, then, if still alive, the
                // enemy loses attackPower. With attackPower 5 the enemy has 40 HP and falls on the
                // 8th exchange, while the hero loses 2 per exchange.
                if (frameCounter % 14 == 0) {
                    hp = (hp - damage);
                    if (hp <= 0) {
                        state = 32;
                        showMessage("战斗失败,游戏结束", null);
                        // A scripted battle goes on at its lose step (clearPendingState); any
                        // other loss ends the game.
                        if (!scriptedBattle) {
                            canvas.pendingAction = 0x0001;
                            canvas.pendingArg = 21;
                        }
                    } else {
                        enemyHp = (enemyHp - attackPower);
                        if (enemyHp <= 0) {
                            state = 31;
                            showMessage("战斗胜利", null);
                            // Experience gained is three times the enemy's damage; once it passes
                            // expToNext, attack rises by 1 and max HP by 30 with a full heal, and
                            // the next level needs 20 more.
                            exp = (exp + damage * 3);
                            if (exp > expToNext) {
                                attackPower = (attackPower + 1);
                                showMessage("升级了！", null);
                                expToNext = (expToNext + 20);
                                exp = 0;
                                maxHp = (maxHp + 30);
                                hp = maxHp;
                            } else {
                                showMessage("获得经验" + damage * 3 + ",还有" + (expToNext - exp) + "就能升级了！", null);
                            }
                        }
                    }
                }
                // After 50 frames of an undecided fight the battle menu comes back.
                if (battleTicks == 50) {
                    if ((enemyHp > 0) && (hp > 0)) {
                        battleTicks = 0;
                        recordState();
                    }
                }
                break;
            case 33:
                if (battleDelay <= 20) {
                    battleDelay = (battleDelay + 1);
                } else {
                    initLoad();
                }
                break;
            case 32:
            case 31:
                // A win clears any floating text; both outcomes leave the battle through
                // clearPendingState.
                if (state == 31) {
                    currentText = null;
                    pendingTexts = null;
                    labels = null;
                }
                clearPendingState();
                break;
            case 72:
                WorldMap.instance.tick();
                break;
            case 2:
                // Random encounters are possible only while noEncounters is false and after encounterMin
                // moves. The odds are 1 in 13, or 1 in 26 in hard mode.
                if (!noEncounters && (actionCount >= encounterMin)) {
                    new Util();
                    int chance = hardMode ? 26 : 13;
                    if (Util.nextRandom(random, chance) == 0) {
                        openMenuState();
                    }
                }
                // The ticker scrolls left 1 pixel per frame and re-enters from the right edge once
                // the ticker text has fully left the screen.
                if (--GameCanvas.tickerX < -1 * GameCanvas.font.stringWidth(GameCanvas.tickerText)) {
                    GameCanvas.tickerX = canvas.getWidth();
                }
                updateActors();
                advanceAnimations();
                break;
        }
        // While a batch is queued and scriptedBattle is clear, the floating text is frozen.
        if (!scriptedBattle && currentBatch != null && currentBatch.size() > 0)
            return;
        if (currentText == null && pendingTexts == null)
            return;
        // Takes the next queued text and marks it fresh with 999; an empty queue ends the bubble
        // and clears busy.
        if (currentText == null) {
            if (pendingTexts.size() > 0) {
                currentText = (String) pendingTexts.elementAt(0);
                textTimer = 999;
                pendingTexts.removeElementAt(0);
            } else {
                pendingTexts = null;
                currentText = null;
                labels = null;
                busy = false;
                textTimer = 999;
            }
        } else {
            // 999 marks a text that has just been shown
            if (textTimer == 999 || textTimer < 0x0019) {
                // Negative values are the slide-in at 2 pixels a frame; from 0 the text stays up
                // until 25, so it shows for about 25 frames after sliding in.
                if (textTimer < 0) {
                    textTimer += 2;
                } else {
                    textTimer = (textTimer + 1);
                }
            } else {
                currentText = null;
                labels = null;
                textTimer = 999;
            }
        }
    }

    /**
     * Draws the background. If {@link #background} is loaded, the tile and
     * sprite layers are painted; otherwise a 30px checkerboard, scrolled by
     * {@code frameCounter}, is tiled across the screen.
     */
    private void drawBackground(Graphics g)
    {
        if (this.background != null)
        {
            paintTiles(g);
            paintSprites(g);
        }
        else
        {
            // plus2 moves the pattern up and left by 2 pixels every 4 frames, up to 58, and the
            // two extra rows and columns cover the gap this leaves.
            int plus2 = 0;
            int cols = canvas.getWidth() / 30;
            if (canvas.getWidth() % 30 > 0)
            {
                cols++;
            }

            cols += 2;

            int rows = canvas.getHeight() / 30;
            if (canvas.getHeight() % 30 > 0)
            {
                rows++;
            }

            rows += 2;

            int offset = frameCounter / 4 % 30;
            plus2 -= offset << 1;

            for (int j = 0; j < rows; j++)
            {
                int color;
                if (j % 2 == 0)
                {
                    color = 4859164;
                }
                else
                {
                    color = 8470576;
                }

                for (int i = 0; i < cols; i++)
                {
                    g.setColor(color);
                    g.fillRect(plus2 + i * 30, plus2 + j * 30, 30, 30);

                    if (color == 8470576)
                    {
                        color = 4859164;
                    }
                    else
                    {
                        color = 8470576;
                    }
                }
            }
        }

    }

    /**
     * Draws the arrow icons at the bottom-left and bottom-right corners of the screen.
     * Each arrow is only drawn when its corresponding visibility flag is true.
     */
    static void drawScrollArrows(Graphics g, boolean showUp, boolean showDown)
    {
        if (showUp)
        {
            new Util();
            Util.drawTile(canvas, g, arrowButton, 0, canvas.getHeight() - 12, 12, 12, 1);
        }

        if (showDown)
        {
            new Util();
            Util.drawTile(canvas, g, arrowButton, canvas.getWidth() - 12, canvas.getHeight() - 12, 12, 12, 0);
        }

    }

    /**
     * Draws the "加载中" (loading) screen: a black fullscreen rect, a title label,
     * a frame and a progress bar whose inner fill width is
     * {@code menuIndex / combo} of the total.
     */
    static void drawLoadingScreen(Graphics g)
    {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        g.fillRect(0, 0, width, height);
        int barX = 3;
        width -= 6;
        height -= 30;
        height >>= 1;
        int barY = height - 30;
        String str = "\u88c5\u8f7d\u4e2d";
        g.setColor(255, 255, 255);
        g.drawString(str, canvas.getWidth() - GameCanvas.font.stringWidth(str) >> 1, barY - GameCanvas.font.getHeight() - 5, 0);
        drawFrame(g, barX, barY, width, 30);
        width = canvas.getWidth() - 20;
        height = canvas.getHeight() - 10;
        height >>= 1;
        height -= 30;
        g.setColor(0, 0, 0);
        g.fillRect(10, height, width, 10);
        g.setColor(255, 255, 0);
        // Example: a 176-pixel canvas leaves 150 pixels of fill, and 45 of 100 fills 67 of them.
        long fill = (long) ((width - 6) * 100) * menuIndex / combo;
        width = (int) (fill / 100L);
        g.fillRect(13, height + 3, width, 6);
        g.setColor(color);
    }

    /**
     * Adds {@code amount} to the loading progress (or fills it when {@code full}
     * is set), switching to the loading state first if needed, and repaints
     * the screen immediately.
     */
    static void addProgress(int amount, boolean full)
    {
        if (state != 15)
        {
            resetProgress();
        }

        menuIndex += amount;
        if (full)
        {
            menuIndex = combo;
        }

        if (menuIndex > combo)
        {
            menuIndex = combo;
        }

        // serviceRepaints paints before returning, so the bar moves during long loads that keep
        // the thread busy.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Resets the loading progress to 0 of 100, switches to the loading
     * state and repaints the screen immediately.
     */
    private static void resetProgress()
    {
        combo = 100;
        menuIndex = 0;
        state = 15;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Opens the message box state for the given text, remembering the
     * current state so it can be returned to.
     */
    static void startMessage(String msg)
    {
        menuItems = null;
        menuCursor = 0;
        setFadeColor(200, 0, 0);
        // previousScreen is the state that state 8 returns to, and the menu that confirming hands
        // the key back to.
        previousScreen = state;
        state = 8;
        menuItems = null;
        confirmed = false;
        currentMessage = msg;
    }

    /**
     * Draws a framed list of items, with a cursor beside the selected one.
     * Only as many lines as fit in {@code pageHeight} are shown; when the
     * selection lies past the first page, the list is scrolled so that it
     * is on the last visible line. Arrows mark hidden items above or below.
     * The graphics color is restored afterwards.
     */
    static void drawMenuList(Graphics g, String[] items, int x, int y, int pageWidth, int pageHeight, int selected)
    {
        int height2 = GameCanvas.font.getHeight();
        int count = pageHeight / height2;
        int len = items.length;
        int startIndex;
        int endIndex;
        // Example: 3 visible lines, 6 items and selection 4 show items 2 to 4.
        if (selected < count)
        {
            startIndex = 0;
            endIndex = startIndex + count;
            if (endIndex >= len)
            {
                endIndex = len;
            }
        }
        else
        {
            endIndex = len;
            startIndex = selected - (count - 1);
            if (startIndex + count < len)
            {
                endIndex = startIndex + count;
            }
        }

        int iy = y + 3;
        drawFrame(g, x, y, pageWidth, pageHeight);

        int color = g.getColor();
        g.setColor(255, 255, 255);

        for (int i = startIndex; i < endIndex; i++)
        {
            if (i == selected)
            {
                g.drawImage(cursorImage, x + 5 + ((frameCounter / 6 % 2) << 1), iy + (height2 - cursorImage.getHeight()) / 2, 0);
            }

            // One label value is drawn in red; the colour is set back to white after each label.
            if (items[i].equals("\u8d85\u7ea7\u5546\u5e97"))
            {
                g.setColor(255, 0, 0);
            }

            g.drawString(items[i], x + 30 - (i == selected ? 5 : 0), iy, 0);
            g.setColor(255, 255, 255);
            iy += height2;
        }

        if (startIndex > 0)
        {
            new Util();
            Util.drawTile(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, y - 6 - ((frameCounter / 6 % 2) << 1), 14, 8, 0);
        }

        if (endIndex < len)
        {
            new Util();
            Util.drawTile(canvas, g, upDownArrowImage, canvas.getWidth() - 14 >> 1, y + pageHeight - ((frameCounter / 6 % 2) << 1), 14, 8, 1);
        }

        g.setColor(color);
    }

    /**
     * Releases the current resources and loads the monster animation and
     * background while showing the loading progress, then records the
     * state and switches on.
     */
    private void initLoad()
    {
        // Enemy values derive from level; level 5 gives damage 2 and 20 times that, 40, for both
        // enemyMaxHp and enemyHp.
        damage = attackPower - 3;
        enemyMaxHp = damage * 20;
        enemyHp = enemyMaxHp;
        // Each battle counts its ticks from 0: one decided on its 50th tick would otherwise leave a
        // count that never meets 50 again, and the next battle's menu would not come back.
        battleTicks = 0;

        if (musicOn)
        {
            menu.setMode(2);
        }

        releaseResources(false);//释放
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();

        // The fade colours go back to -1, the values the fields start with.
        fadeGreen = -1;
        fadeBlue = -1;
        templateIndex = -1;
        resetProgress();
        addProgress(10, false);
        System.gc();
        int i;
        for (i = 0; i < this.randomIndexesA.length; i++)
        {
            new Util();
            this.randomIndexesA[i] = Util.nextRandom(random, 10);
        }

        for (i = 0; i < this.colBuffer.length; i++)
        {
            new Util();
            this.colBuffer[i] = Util.nextRandom(random, 10);
        }

        canvas.getWidth();
        addProgress(10, false);
        addProgress(10, false);
        // The hero's battle animation, and an enemy picture numbered by Util.nextRandom with bound
        // 4, plus 1.
        this.menuAnim = new AnimationData("/monster/cheng.ani");
        new Util();
        new Util();
        this.menuBackImage = Util.loadImage(this.menuBackImage, "/monster/" + (Util.nextRandom(random, 4) + 1) + ".png");
        addProgress(10, false);
        notices.removeAllElements();
        addProgress(10, true);
        // The battle state is recorded first, so the battle menu (state 110) opens on top of it
        // and returns to 16.
        state = 16;
        recordState();//记录
        escaped = false;
    }

    /**
     * Pushes the current state onto the history and switches to state 110.
     */
    private void recordState()
    {
        battleChoice = 0;
        escaped = false;
        String idx = state + "@" + 0;
        history.addElement(idx);
        state = 110;
    }

    /**
     * Ends the picture-and-text step: clears its data and releases the step, or returns to the
     * saved state when no step owns it.
     */
    private void runTask()
    {
        bottomImage = null;
        poemLines = null;
        backImage = null;
        dialogLine = 0;
        if (activeAction != null) {
            releaseAction(activeAction);
            isDone();
        } else {
            restoreState();
        }
    }

    /**
     * Draws two numbers separated by a 6x9 divider tile and returns the
     * total width drawn.
     */
    private static int drawValuePair(Graphics g, int first, int then, int fromColRow, int toColRow)
    {
        // Example: 150/150 draws 3 digits, the divider and 3 digits: 24 + 6 + 24 = 54 pixels.
        int pix = drawNumber(g, fromColRow, first, then + 2);
        new Util();
        Util.drawTile(canvas, g, charsImage, first + pix, then + 1, 6, 9, 10);
        pix += 6;
        pix += drawNumber(g, toColRow, first + pix, then + 2);
        return pix;
    }

    /**
     * Draws the 23x12 label tile followed by the number and returns the
     * total width drawn.
     */
    private static int drawLabel(Graphics g, int c, int first, int then)
    {
        new Util();
        Util.drawTile(canvas, g, labelSprite, first, then, 23, 12, 7);
        // The number starts 25 pixels in, after the 23-pixel label tile and a 2-pixel gap.
        return 25 + drawNumber(g, c, first + 25, then + 2);
    }

    /**
     * Builds the in-game menu entries and pushes the current state onto
     * the history.
     */
    private void initMainMenu()
    {
        // Pushes the walking state so that closing the menu returns to it; confirmed is reset so
        // save and quit ask first.
        String idx = state + "@" + 0;
        history.addElement(idx);
        Vector vector = new Vector();
        vector.addElement("\u67e5\u770b\u4efb\u52a1");
        vector.addElement("\u6e38\u620f\u5b58\u50a8");
        vector.addElement("\u9000\u51fa\u6e38\u620f");
        vector.addElement("\u6e38\u620f\u5e2e\u52a9");
        int sl = vector.size();
        this.gameMenuLabels = new String[sl];

        for (int i = 0; i < sl; i++)
        {
            this.gameMenuLabels[i] = (String) vector.elementAt(i);
        }

        vector.removeAllElements();
        confirmed = false;
        state = 21;
        gameMenuIndex = 0;
    }

    /**
     * Creates the script loader on demand; enterLevel and reloadLevel drop it again after loading.
     */
    private MapScriptLoader getDataHelper()
    {
        if (cache == null)
        {
            cache = new MapScriptLoader(this);
        }
        return cache;
    }
	/**
	 * Brightens the text one step; returns true once it is fully white.
	 */
	static boolean advanceFade() {
		if(!isFadeFull()){
			stepFade(30);
		}else{
			return true;
		}
		return false;
	}
	
	/**
	 * busy lets paint draw the bubble; update clears it once the queue is empty.
	 */
	final void queueText(String  text) {
		if(pendingTexts == null)	pendingTexts = new Vector();
		pendingTexts.addElement(text);
		busy = true;
	}
	
	/**
	 * Queues a message and switches to state 7. The first message of a new queue also pushes the
	 * current state for restoreState, unless a step owns the message or state 7 is already up;
	 * later messages are only appended. A step passed here becomes activeAction, so state 7
	 * releases it when the last message has gone.
	 */
	static void showMessage(String text, Slot action) {
		if (action != null) {
			activeAction = action;
		}
		busy4 = false;
		currentMessage = null;
		setFadeColor(0, 0, 200);
		if (messageQueue == null) {
			messageQueue = new Vector();
			menuItems = null;
			if (action == null && state != 7) {
				String entry = "" + state + "@0";
				history.addElement(entry);
			}
			fadeTicks = 0;
		}
		messageQueue.addElement(text);
		state = 7;
	}
	
	private static void setFadeColor(int r, int gr, int b) {
		fadeRed = r;
		fadeGreen = 0;
		fadeBlue = b;
	}
	
	private static boolean isFadeFull() {
		if (fadeRed == 255 && fadeGreen == 255 && fadeBlue == 255) return true;
		return false;
	}
	
	/**
	 * Adds 30 to each channel, capping each at 255.
	 */
	private static void stepFade(int step) {
		fadeRed += 30;
		if (fadeRed > 255) fadeRed = 255;
		fadeGreen += 30;
		if (fadeGreen > 255) fadeGreen = 255;
		fadeBlue += 30;
		if (fadeBlue > 255) fadeBlue = 255;
	}

	/**
	 * The same per-frame message cycle as state 7 in update, except that the end only restores the
	 * saved state.
	 */
	static void updateMessage() {
		if (currentMessage == null) {
			if (messageQueue == null || messageQueue.size() <= 0) {
				messageQueue = null;
				currentMessage = null;
				menuItems = null;
				restoreState();
				return;
			}
			currentMessage = (String) messageQueue.elementAt(0);
			setFadeColor(0, 0, 200);
			messageQueue.removeElementAt(0);
			menuItems = null;
		} else if (isFadeFull()) {
			if (++fadeTicks >= 25) {
				currentMessage = null;
				fadeTicks = 0;
			}
		} else {
			stepFade(30);
		}
	}
	
	/**
	 * Steps every role once per frame. Roles on layer 3 or above move only while walking. Roles in
	 * state 2 or 3 walk towards their target one axis at a time, x first, limited by canMove and
	 * isInsideBoard; state 3 releases its step on arrival. State 4 waits, state 10 plays the flash
	 * and state 11 turns in place.
	 */
	private void updateActors() {
		Sprite temp = null;
		if (actors != null && actors.length > 0) {
			for (int idx = 0; idx < actors.length; idx++) {
				temp = (Sprite) actors[idx];
				if (temp.layer >= 3 && state != 2) continue;
				Sprite walker = temp;
				int facing = 0;
				Sprite.advanceFrame(temp);
				if(temp.animation >= 0) {
					temp.animationTicks ++;
					// animationTicks counts up and drops back to 4 once it passes 1000, so it
					// stays small.
					if(temp.animationTicks > 3) {
						if(temp.animationTicks > 1000) {
							temp.animationTicks = 4;
						}
					}
				}
				switch (temp.state) {
				case 2:
				case 3:
					if (walker.posX == walker.targetX && walker.posY == walker.targetY) {
						walker.moving = false;
						Sprite.selectStandAnim(walker);
						if (walker.state == 3) {
							walker.state = walker.idleState;
							walker.game.releaseAction(walker.action);
							walker.action = null;
							walker.game.isDone();
						} else {
							walker.state = walker.idleState;
						}
						break;
					}
					if (walker.posX < walker.targetX) walker.direction = 1;
					else if (walker.posX > walker.targetX) walker.direction = -1;
					else if (walker.posY < walker.targetY) walker.direction = 2;
					else if (walker.posY > walker.targetY) walker.direction = 0;
					
					int moveStep = walker.speed;
					// The current speaker stands still while talking, even when it has a target.
					if (walker.game.speakerRole == walker) {
						Sprite.selectStandAnim(walker);
					} else {
						facing = 1;
						Sprite.selectAnim(walker);
						switch (walker.direction) {
						case 0:
							if (walker.game.canMove(0, moveStep, walker.posX, walker.posY, walker) == 0 && walker.game.isInsideBoard(walker.posX, walker.posY - moveStep)) {
								walker.posY -= moveStep;
							} else {
								facing = 0;
							}
							break;
						case 1:
							if (walker.game.canMove(1, moveStep, walker.posX, walker.posY, walker) == 0 && walker.game.isInsideBoard(walker.posX + moveStep, walker.posY)) {
								walker.posX += moveStep;
							} else {
								facing = 0;
							}
							break;
						case 2:
							if (walker.game.canMove(2, moveStep, walker.posX, walker.posY, walker) == 0 && walker.game.isInsideBoard(walker.posX, walker.posY + moveStep)) {
								walker.posY += moveStep;
							} else {
								facing = 0;
							}
							break;
						case -1:
							if (walker.game.canMove(-1, moveStep, walker.posX, walker.posY, walker) == 0 && walker.game.isInsideBoard(walker.posX - moveStep, walker.posY)) {
								walker.posX -= moveStep;
							} else {
								facing = 0;
							}
							break;
						}
					}
					// A remaining gap smaller than one step snaps to the target, so a speed that
					// does not divide the distance still ends exactly on it.
					if (Math.abs(walker.targetX - walker.posX) < walker.speed) {
						walker.posX = walker.targetX;
					}
					if (Math.abs(walker.targetY - walker.posY) < walker.speed) {
						walker.posY = walker.targetY;
					}
					break;
				case 4:
					if (walker.waitTicks > 0) {
						walker.waitTicks--;
					} else {
						walker.state = walker.idleState;
						if (walker.action != null) {
							walker.game.releaseAction(walker.action);
							walker.action = null;
							walker.game.isDone();
						}
					}
					break;
				case 10:
					if (frameCounter % 2 == 0) {
						walker.effectFrame++;
						AnimationData animEntry = walker.game.getAnimation();
						int totalFrames = AnimationData.frameCount(animEntry, 0);
						if (walker.effectFrame > totalFrames) {
							walker.state = walker.idleState;
							if (walker.game.animation != null) {
								AnimationData.release(walker.game.animation);
							}
							walker.game.animation = null;
							if (walker.action != null) {
								walker.game.releaseAction(walker.action);
								walker.action = null;
								walker.game.isDone();
							}
						}
					}
					break;
				case 11:
					// cycle through the four directions every fifth tick
					if (frameCounter % 5 == 0) {
						switch (walker.direction) {
						case -1:
							walker.direction = 0;
							Sprite.selectStandAnim(walker);
							break;
						case 0:
							walker.direction = 1;
							Sprite.selectStandAnim(walker);
							break;
						case 1:
							walker.direction = 2;
							Sprite.selectStandAnim(walker);
							break;
						case 2:
							walker.direction = -1;
							Sprite.selectStandAnim(walker);
							break;
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Marks a step finished and clears activeAction when it is that step; most callers follow it
	 * with isDone to move the script on.
	 */
	static void releaseAction(Slot a) {
		if (a != null) {
			a.active = false;
			if (a == activeAction) {
				activeAction = null;
			}
		}
	}
	
	/**
	 * Pops the last "state@extra" entry and restores its state; with no entry it falls back to
	 * walking, state 2.
	 */
	private static void restoreState() {
		int size;
		if ((size = history.size()) == 0) {
			state = 2;
		} else {
			String entry = (String) history.elementAt(history.size() - 1);
			history.removeElementAt(history.size() - 1);
			int delimIndex = entry.indexOf("@", 0);
			String stateStr = entry.substring(0, delimIndex);
			String extra = entry.substring(delimIndex, entry.length());
			if (!extra.equals("1")) {
				state = Integer.parseInt(stateStr);
			}
		}
	}

	final void buildMapCache() {
		if (background == null) {
			// The cache covers bufferColumns by bufferRows tiles starting at (firstColumn, firstRow); the
			// loop stops at the map edge.
			background = Image.createImage(TileMap.tileWidth * bufferColumns, TileMap.tileHeight * bufferRows);
		}
		Graphics g = background.getGraphics();
		for (int x = 0; x < bufferColumns; x++) {
			// Tiles past the map's right or bottom edge are left unpainted.
			for (int y = 0; y < bufferRows && x + firstColumn < board.columns && y + firstRow < board.rows; y++) {
				board.render(g, x * TileMap.tileWidth,
						y * TileMap.tileHeight, x + firstColumn, y + firstRow);
			}
		}

		this.drawables.removeAllElements();
		// collect the non-empty tiles of the top layer
		for (int row = 0; row < this.board.rows; row++) {
			for (int col = 0; col < this.board.columns; col++) {
				short tileId = this.board.layers[this.board.layers.length - 1][col][row];
				TileInfo info;
				if ((info = this.board.getTile(tileId)) != null && tileId != 0) {
					PlayerState tile = new PlayerState();
					tile.info = info;
					tile.column = col;
					tile.row = row;
					this.drawables.addElement(tile);
				}
			}
		}

		// The buffer has just been drawn in plain map order, so there is no ring offset.
		ringColumn = 0;
		ringRow = 0;
	}
	static void resetState2() {
		state = 2;
	}

	/**
	 * Opens the dialog state for one line: loads the speaker's portrait, replaces a text holding
	 * the random-line marker with one of five fixed lines, sets the speaker's talk animation (3)
	 * and wraps the text into pages at once. dialogY -10 starts the opening.
	 */
	private void startDialog(String text, Sequence source, boolean flag) {
		backImage = null;
		speakerRole = source;
		int mapId = source.id;
		// findManIndex must map the role id to a valid manInfos index. A null record or empty
		// portrait leaves the dialog without a portrait.
		TextPair record = manInfos[findManIndex(mapId)];
		if (record != null && record.portraitPath != null && !record.portraitPath.equals("")) {
			new Util();
            backImage = Util.loadImage(backImage, record.portraitPath);
		} else {
			backImage = null;
		}

		dialogY = -10;
		if (text != null && text.indexOf("随机对白") != -1) {
			new Util();
			switch(Util.nextRandom(random, 5)) {
			case 0:	text = "让我来看看你到底多厉害！";	break;
			case 1:	text = "你想从我这里过吗？那是在做梦";	break;
			case 2:	text = "遇到我算你倒霉！";	break;
			case 3:	text = "我今天心情不好，找人打架！";	break;
			case 4:	text = "要想过此路，留下买路财！";	break;
			}
		}
		if (speakerRole != null) {
			Sprite npc;
			npc = (Sprite) source;
			Sprite.setAnimation(npc, 3);
		}

		dialogText = text;
		dialogIndex = 0;
		dialogLine = 0;
		dialogLines = null;

		int panelWidth = canvas.getWidth() - 14;
		if (dialogLines == null) {
			new Util();
			dialogLines = Util.wrapText(dialogText, (panelWidth << 1) - GameCanvas.font.stringWidth("一"), canvas);
			dialogPage = 0;
			dialogLine = 0;
			dialogText = null;
		}

		state = 3;
	}

	// filled box with three nested borders
	static void drawFrame(Graphics g, int x, int y, int width, int height) {
		// Fills the inside, then draws four outlines, each one pixel further in and in its own
		// colour.
		g.setColor(6375239);
		int boxWidth = Math.abs(width);
		int boxHeight = Math.abs(height);
		g.fillRect(x + 1, y + 1, boxWidth - 2, boxHeight - 2);

		int color = g.getColor();
		g.drawRect(x, y, boxWidth, boxHeight);
		x++;
		y++;
		boxWidth = boxWidth - 2;
		boxHeight = boxHeight - 2;
		g.setColor(1514508);
		g.drawRect(x, y, boxWidth, boxHeight);
		x++;
		y++;
		boxWidth = boxWidth - 2;
		boxHeight = boxHeight - 2;
		g.setColor(16776919);
		g.drawRect(x, y, boxWidth, boxHeight);
		x++;
		y++;
		boxWidth = boxWidth - 2;
		boxHeight = boxHeight - 2;
		g.setColor(11835519);
		g.drawRect(x, y, boxWidth, boxHeight);
		g.setColor(color);
	}

    static void loadImages() {
        new Util();
        jImage = Util.loadImage(jImage, "/j.png");
        new Util();
        middleImage = Util.loadImage(middleImage, "/middle.png");
        new Util();
        arrowButton = Util.loadImage(arrowButton, "/buttons.png");
        new Util();
        cursorImage = Util.loadImage(cursorImage, "/finger.png");
    }

	private void cancelMove(MoveTrigger b) {
        b.actor.action = null;
		releaseAction(b);
		isDone();
	}

	/**
	 * Turns the role to the step's value, sets its stand pose and releases the step.
	 */
	private void completeMove(Slot b) {
		Sprite walker = (Sprite) ((Element) b).target;
		walker.direction = ((Element) b).value;
		Sprite.selectStandAnim(walker);
		releaseAction(b);
		isDone();
	}

	/**
	 * Places a role at (posX, posY) facing value; placing the player also drops its queued path.
	 */
	private void applyPlacement(Element b) {
		int a = b.value;
		int c = b.posX;
		int d = b.posY;
		Sprite walker = (Sprite) b.target;
		walker.direction = a;
		Sprite.selectStandAnim(walker);
		walker.posX = c;
		walker.posY = d;
		if (walker == player) {
			player.path.removeAllElements();
		}

		releaseAction(b);
		isDone();
	}

	/**
	 * Releases the step, pushes the current state for the return, and opens the world map at the
	 * current place.
	 */
	private void resetLevel(Slot b) {
		releaseAction(b);
		isDone();
		int current = currentPlace;

		String entry = "" + state + "@0";
		history.addElement(entry);
		this.board.releaseImages();
		state = 72;
		WorldMap.open(this, current, this.levelId, 1, -1, state);
	}

	/**
	 * Locks and hides the task with the step's id, searching taskList first and entries second,
	 * adds its reward to level and shows the completion message. The message's own event owns
	 * state 7, so this step is released here, and isDone runs only when the message ends.
	 */
	private void completeTask(Element b) {
		int a = b.value;
		TaskTable task = null;
		int i = a;

		int count = this.taskList.size();
		for (int i2 = 0; i2 < count; i2++) {
			TaskTable item = (TaskTable) this.taskList.elementAt(i2);
			if (item.id == i) {
				task = item;
				item.locked = true;
				task.hidden = true;
				break;
			}
		}

		if (task == null) {
			int count2 = this.entries.size();
			for (int i2 = 0; i2 < count2; i2++) {
				TaskTable item = (TaskTable) this.entries.elementAt(i2);
				if (item.id == i) {
					task = item;
					item.locked = true;
					task.hidden = true;
					break;
				}
			}
		}

		releaseAction(b);
		level += TaskTable.getTaskSwitch(a, this);
		TextEvent msg = new TextEvent(5, "完成任务 [" + TaskTable.getTaskName(a, this) + "]", null);
		showMessage(msg.text, msg);
	}

    /**
     * Jumps to the event block with the given id: searches the roles' blocks, then the trigger
     * areas', and starts the first match. With no match currentTask becomes null and nothing runs.
     */
    private void findTaskNode(Element b) {
		int taskId = b.value;
		Vector result = null;

		if (actors != null && this.actors.length > 0) {
			Sprite actor = null;
			for (int i = 0; i < this.actors.length; i++) {
				actor = (Sprite) this.actors[i];
				if (actor.frames != null) {
					int size = actor.frames.size();
					for (int i2 = 0; i2 < size; i2++) {
						Vector entry = (Vector) actor.frames.elementAt(i2);
						String first = (String) entry.elementAt(0);
						int id = Integer.parseInt(first);
						if (id == taskId) {
							currentTask = entry;
							advanceQueue();
							return;
						}
					}
				}
			}
		}

		if (result == null) {
			if (this.items != null && this.items.size() > 0) {
				MessageItem item = null;
				int count = this.items.size();
				for (int i = 0; i < count; i++) {
					item = (MessageItem) this.items.elementAt(i);
					if (item.frames != null) {
						int size2 = item.frames.size();
						for (int j = 0; j < size2; j++) {
							Vector entry = (Vector) item.frames.elementAt(j);
							String first = (String) entry.elementAt(0);
							int id = Integer.parseInt(first);
							if (id == taskId) {
								currentTask = entry;
								advanceQueue();
								return;
							}
						}
					}
				}
			}
		}

		currentTask = result;
		advanceQueue();
	}

	private void setState(Element b) {
		int a = b.value;
		releaseAction(b);
		isDone();
		// isDone may restore a saved state when the block ends, so the new state is written after
		// it and wins.
		state = a;
	}

	/**
	 * Reloads the current level's scripts without changing level: frees images, resets actors to
	 * the player, clears trigger areas, loads the role and event scripts, redraws the buffer, then
	 * jumps to the block numbered value, or goes to walking when value is negative.
	 */
	private void reloadLevel(Element b) {
		int nextState;
		releaseResources(true);
		releaseImages();
		nextState = b.value;
		releaseAction(b);
		currentBatch.removeAllElements();
		currentBatch = null;
		int levelId;
		GameScreen g;
		levelId = this.levelId;
		g = this;
		g.releaseImages();
		g.releaseResources(true);
		if (g.actors != null) {
			for (int idx = 0; idx < g.actors.length; idx++) {
				g.actors[idx] = null;
			}
		}

		g.actors = null;
		g.actors = addSprite(g.actors, g.player, true);
		g.actorsCopy = null;
		g.items.removeAllElements();
		g.player.frames = null;
		g.player.action = null;
		System.gc();
		g.getDataHelper().loadRoleScript(levelId);
		g.getDataHelper().loadEventScript(levelId);
		g.releaseOverlay();
		System.gc();
		g.buildMapCache();
		Element b2;
		buildMapCache();
		if (nextState >= 0) {
			b2 = new Element(37, nextState);
			findTaskNode(b2);
		} else {
			state = 2;
		}
	}

	/**
	 * level at or above value jumps to block posX, otherwise to block posY; value 3 with level 5
	 * takes posX.
	 */
	private void branchOnScore(Element b) {
		int a = b.value;
		Element b2;
		int c = b.posX;
		int d = b.posY;
		if (level >= a) {
			b2 = new Element(37, c);
		} else {
			b2 = new Element(37, d);
		}

		releaseAction(b);
		findTaskNode(b2);
	}

	private void branchOnGold(Element b) {
		int a = b.value;
		Element b2;
		int c = b.posX;
		int d = b.posY;
		// Branches on money, not on level, unlike branchOnScore.
		if (money >= a) {
			b2 = new Element(37, c);
		} else {
			b2 = new Element(37, d);
		}
		releaseAction(b);
		findTaskNode(b2);
	}

	/**
	 * d selects block a, otherwise block c; the step is released before the jump.
	 */
	final void pushResult(int a, int c, Slot b, boolean d) {
		Element r;
		if (d) {
			r = new Element(37, a);
		} else {
			r = new Element(37, c);
		}
		releaseAction(b);
		findTaskNode(r);
	}
	/**
	 * Locks the task with the step's id, searching taskList first and then entries.
	 */
	private void markTaskDone(Element b) {
		int a = b.value;
		TaskTable item = null;
		int count = this.taskList.size();
		for (int i = 0; i < count; i++) {
			item = (TaskTable) this.taskList.elementAt(i);
			if (item.id == a) {
				break;
			}
			item = null;
		}

		if (item == null) {
			count = this.entries.size();
			for (int i = 0; i < count; i++) {
				item = (TaskTable) this.entries.elementAt(i);
				if (item.id == a) {
					break;
				}
				item = null;
			}
		}

		// The id must exist in taskList or entries, otherwise task is null here.
		TaskTable task = item;
		task.locked = true;
		releaseAction(b);
		isDone();
	}

	/**
	 * Removes the first task with the step's id from taskList, or else from entries; an unknown id
	 * removes nothing.
	 */
	private void removeTask(Element b) {
		int a = b.value;
		TaskTable item = null;
		int count = this.taskList.size();
		for (int i = 0; i < count; i++) {
			item = (TaskTable) this.taskList.elementAt(i);
			if (item.id == a) {
				this.taskList.removeElement(item);
				break;
			}
			item = null;
		}

		if (item == null) {
			count = this.entries.size();
			for (int i = 0; i < count; i++) {
				item = (TaskTable) this.entries.elementAt(i);
				if (item.id == a) {
					this.entries.removeElement(item);
					break;
				}
				item = null;
			}
		}

		releaseAction(b);
		isDone();
	}

	/**
	 * Finishes an instant step and lets the script move on.
	 */
	private void closeAction(Slot b) {
		releaseAction(b);
		isDone();
	}

    /**
     * Ends the scrolling text: restores the state, drops the lines and releases the step if one
     * owns it.
     */
    private void cancelAction() {
		restoreState();
        cachedNames = null;
		if (activeAction != null) {
			releaseAction(activeAction);
			isDone();
		}
	}

	/**
	 * Clears every task list and done marker, and increments frame.
	 */
	private void clearAll(Slot b) {
		taskList.removeAllElements();
		entries.removeAllElements();
		completedTasks = "";
		completedIds.removeAllElements();
		doneTasks.removeAllElements();
		completedPositions.removeAllElements();
		pending.removeAllElements();
		frame++;
		releaseAction(b);
		isDone();
	}

	/**
	 * Script loader, built by getDataHelper and dropped by releaseOverlay.
	 */
	private MapScriptLoader cache = null;
	static boolean[] mapScripts;
	static GameScreen instance = null;
	static GameCanvas canvas = null;
	private static int attackMaxMan = 1;
	private Image itemFrameImage = null;
	static InputHandler menu = null;
	static boolean musicOn = false;
	static int tick;
	String title;
	static boolean busy3 = false;
	/**
	 * Movement scale: moveSpeed is multiplied by it.
	 */
	static int stage = 1;
	static long money = 0L;
	int moveSpeed = 2;
	static int[] finishedTask = new int[4];
	/**
	 * Tile layers of the current level, replaced by board.load in enterLevel.
	 */
	private TileMap board = new TileMap();
	/**
	 * Ring buffer of map tiles, bufferColumns by bufferRows tiles.
	 */
	private Image background = null;
	private Image shineImage = null;
	static int frame = 0;
	int currentPlace = 0;
	private boolean loaded = false;
	private static int fadeTicks = 0;
	/**
	 * Messages waiting for state 7; null when no message session is open.
	 */
	private static Vector messageQueue = null;
	static String currentMessage = null;
	private static int previousScreen = -1;
	private static int fadeRed = -1;
	private static int fadeGreen = -1;
	private static int fadeBlue = -1;
	private static int templateIndex = -1;
	static boolean busy4 = false;
	/**
	 * Wrapped lines of currentMessage, cleared whenever the message changes.
	 */
	private static String[] menuItems = null;
	private static Vector pendingTexts = null;
	/**
	 * Floating text now on screen; pendingTexts holds the ones after it.
	 */
	private static String currentText = null;
	private boolean busy = false;
	private static String[] labels = null;
	/**
	 * Bubble phase: negative while sliding in, 0 to 25 while shown, 999 for a text not yet drawn.
	 */
	private int textTimer = 999;
	private boolean waiting = false;
	private int offsetX = 0;
	private int lastTick = 0;
	/**
	 * Cursor of the task lists and also the loading bar's total, 100 after resetProgress.
	 */
	private static int combo = 0;
	/**
	 * Cursor of the task menu and also the loading bar's value.
	 */
	private static int menuIndex = 0;
	boolean dirty2 = false;
	private int gameMenuIndex = 0;
	static boolean UIEnableFlag = true;
	/**
	 * True blocks random battles; enterLevel clears it.
	 */
	boolean noEncounters = true;
	/**
	 * State to return to after a battle, saved by openMenuState.
	 */
	private int returnState;
	private static int menuCursor = 0;
	static Random random = new Random();
	/**
	 * Ring buffer size in tiles: the view plus a spare tile on each side, up to the map size.
	 */
	private int bufferColumns;
	private int bufferRows;
	/**
	 * Tiles in view, made even by enterLevel; static so the static painters share them.
	 */
	private static int viewColumns = 8;
	private static int viewRows = 9;
	/**
	 * Map column and row held by the buffer's first column and row.
	 */
	private int firstColumn;
	private int firstRow;
	/**
	 * Pixel position of the tile buffer on the canvas.
	 */
	private int bufferX;
	private int bufferY;
	static int frameCounter = 0;
	/**
	 * Hero position in map pixels; the camera follows it.
	 */
	int heroX;
	int heroY;
	/**
	 * Top-left of the view in map pixels, set by clampCamera.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Ring position of the buffer's first column and row; paintTiles stitches the image around
	 * them.
	 */
	private int ringColumn;
	private int ringRow;
	private int strengthen;
	private int strengthenTime;
	private int rightAnswer;
	/**
	 * Current screen state; update and paint switch on it, and history keeps earlier values.
	 */
	static int state = 0;
	/**
	 * Key held now, -99 for none.
	 */
	private int lastInput;
	private String dialogText;
	private int dialogY;
	private int dialogLine;
	/**
	 * Pages of the current dialog; null when none is showing.
	 */
	private static String[] dialogLines = null;
	private static int dialogPage = 0;
	private int dialogIndex;
	Sequence speakerRole;
	private static Image jImage = null;
	private static Image middleImage = null;
	static Image upDownArrowImage = null;
	private static Image upArrowImage = null;
	private static Image downArrowImage = null;
	private Image expImage;
	private Image keypressImage;
	private Image backImage;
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
	private static Image arrowButton = null;
	private static Image mHpImg = null;
	private int[] randomIndexesA;
	private int[] colBuffer;
	private Image frameImage;
	private Image weaponIconImage;
	private static Image labelSprite = null;
	private AnimationData itemAnim;
	/**
	 * Role animation table from mapman.txt, in file order.
	 */
	private static ResourceEntry[] mapManInfos = null;
	/**
	 * Role table from man.txt, with slot 0 empty.
	 */
	private static TextPair[] manInfos = null;
	private boolean scriptedBattle = false;
	private int winStep;
	private int loseStep;
	private Vector notices;
	/**
	 * Stack of "state@0" entries that restoreState pops.
	 */
	private static Vector history = new Vector();
	private String[] gameMenuLabels;
	int actionCount;
	private int battleDelay;
	private int Na;
	/**
	 * Roles on the level, with the player first.
	 */
	Sequence[] actors;
	Sequence[] actorsCopy;
	Vector items = null;
	/**
	 * Event block running or waiting for the action key: id, trigger flag, reach flag, mark type,
	 * then its batches.
	 */
	private Vector currentTask;
	/**
	 * Batch of steps now running.
	 */
	private Vector currentBatch;
	/**
	 * Step that owns the screen now; its state releases it when done.
	 */
	static Slot activeAction = null;
	/**
	 * Index of the next batch in currentTask; state 9 also uses it as the pan speed in pixels per
	 * frame.
	 */
	private int batchIndex;
	private int startFleeTime;
	Sprite player;
	private static int idleCount = 0;
	private static int triggerCharId = 0;
	String caption;
	int levelId;
	Vector taskList;
	Vector entries;
	private Vector removedList;
	Vector doneTasks;
	String completedTasks;
	Vector completedIds;
	private Vector pending;
	Vector completedPositions;
	private String[] optionLabels;
	private int optionIndex = 0;
	static int gameState = 1;
	static Vector[] current = new Vector[0];
	static boolean confirmed = false;
	static int parentScreenId = 1;
	static int level = 0;
	static boolean[] levelFinished = new boolean[5];
	private AnimationData animation;
	private AnimationData flashAnimation;
	private int animFrame;
	private boolean autoAdvance;
	boolean hardMode;
	boolean speedMove;
	int attackPower;
	int hp;
	int maxHp;
	int exp;
	int expToNext;
	private int caretIndex;
	private String[] taskTextLines;
	/**
	 * Top-layer tiles drawn over the sprites.
	 */
	private Vector drawables;
	private int encounterMin;
	private boolean dialogShown;
	private int screenHeight;
	int count;
	int currentTaskDirection;
	static int dongHuaOut = 1;
	private int canvasHeight;
	private String[] cachedNames;
	private int canvasWidth;
	private AnimationData menuAnim;
	private Image menuBackImage;
	private int enemyHp;
	private int enemyMaxHp;
	private int damage;
	private int battleChoice;
	private int battleTicks;
	private boolean escaped;
	private int bottomY;
	private Image bottomImage;
	private int typedChar;
	private int typedLine;
	private int topLine;
	private static String[] poemLines = null;
	private int gridStep;
	private int marginX;
	private int scrollSpeed;
	private int panTargetX;
	private int panTargetY;
}
