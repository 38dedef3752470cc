import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Screen{
    static Game instance = null;
    static GameCanvas canvas = null;
	static Menu menu = null;

    static boolean ready = false;
	
    String title;

	static boolean loading = false;
	static int stage = 1;
	static long timestamp = 0;
	int moveSpeed = 2;
    private TileMap board = new TileMap();

	private Image background = null;
    static int frame = 0;
	int counter = 0;
	private static int fadeTicks = 0;
	private static Vector messageQueue = null;
	static String currentMessage = null;
	private static int cachedIndexA = -1;
	private static int cachedIndexB = -1;
	private static int cachedIndexC = -1;
	static boolean busy4 = false;
	private static String[] menuItems = null;
	private static Vector pendingTexts = null;
    private boolean busy = false;
    boolean dirty2;
	boolean active = true;
	
	private static Random random = new Random();
	private int cellSize;
	private int cellGap;
	private static int tileW = 8;
	private static int tileH = 9;
	private int rowIndex;


	private int colIndex;
	
	static int frameCounter2 = 0;
	
	int cameraX2;
	private int cameraX;
	private int cameraY;
	private int dragX;
	private int dragY;
	
	static int state = 0;
	private String dialogText;
	private int dialogY;
	
	private int dialogLine;
	private static String[] dialogLines = null;
	private static int dialogPage = 0;
	private int dialogIndex;
	Actor player2;
    private static Image jImage = null;
    private static Image middleImage = null;
    static Image arrowImage2 = null;
	private Image backImage;
    static Image cursorImage = null;
    static Image iconImage = null;
    private static Image arrowButton = null;
    private static RoleInfo[] manInfos = null;
    // entries are "<state>@<flag>"
    private static Vector history = new Vector();
    Actor[] actors;
	Actor[] actorsCopy;
	Vector items;
    private Vector currentTask;
	private Vector currentBatch;
    static Action activeAction = null;
	Walker player;
	int levelId;
	Vector items2;
	Vector entries;
	Vector doneTasks;
	String completedTasks;
	Vector completedIds;
	private Vector pending;
	Vector completedPositions;
	static int level = 0;
    Animation pendingEvent;
	private Vector drawables;
	int count;
    private String[] cachedNames;
	/**
	 * Returns true once the fade colour is fully 255 in every channel; until then each call
	 * advances it one step.
	 */
	static boolean advanceFade() {
		if(!isFadeFull()){
			stepFade(30);
		}else{
			return true;
		}
		return false;
	}
	
	final void queueText(String  text) {
		if(pendingTexts == null)	pendingTexts = new Vector();
		pendingTexts.addElement(text);
		busy = true;
	}
	
	private static void showMessage(String text, Action action) {
		if (action != null) {
			activeAction = action;
		}
		busy4 = false;
		currentMessage = null;
		setFadeColor(0, 0, 200);
		// A history entry and a fade reset happen only when the queue is first created. Further
		// messages queued before it drains just append, so one return point is recorded for the
		// whole batch.
		if (messageQueue == null) {
			messageQueue = new Vector();
			menuItems = null;
			// Nothing is pushed while already in state 7, so restoreState would not return into
			// the message state itself.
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
		// The green argument is ignored and the middle channel always restarts at 0, so every fade
		// begins from a fixed colour.
		cachedIndexA = r;
		cachedIndexB = 0;
		cachedIndexC = b;
	}
	
	private static boolean isFadeFull() {
		if (cachedIndexA == 255 && cachedIndexB == 255 && cachedIndexC == 255) return true;
		return false;
	}
	
	private static void stepFade(int step) {
		// The step argument is ignored; each channel rises by a fixed 30 and is clamped at 255.
		// Starting from (0, 0, 200), all three reach 255 after nine steps, because 0 needs nine
		// steps of 30 to pass 255.
		cachedIndexA += 30;
		if (cachedIndexA > 255) cachedIndexA = 255;
		cachedIndexB += 30;
		if (cachedIndexB > 255) cachedIndexB = 255;
		cachedIndexC += 30;
		if (cachedIndexC > 255) cachedIndexC = 255;
	}

	static void updateMessage() {
		// Messages are shown one at a time. Each fades up to full, then holds for 25 ticks before
		// the next is taken. Once the queue is empty, it and the menu are cleared and the state
		// saved by showMessage is restored.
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
			// fadeTicks counts the hold time only after the fade is full; it is reset so the next
			// message gets the same 25-tick hold.
			if (++fadeTicks >= 25) {
				currentMessage = null;
				fadeTicks = 0;
			}
		} else {
			stepFade(30);
		}
	}
	
	private void updateActors() {
		Walker temp = null;
		if (actors != null && actors.length > 0) {
			for (int idx = 0; idx < actors.length; idx++) {
				temp = (Walker) actors[idx];
				// Actors on layer 3 or above are only updated in state 2, so they freeze while
				// dialogs or messages are open.
				if (temp.layer >= 3 && state != 2) continue;
				Walker walker = temp;
				int facing = 0;
				Walker.tick((Walker)temp);
				if(temp.animation >= 0) {
					temp.animationTicks ++;
					if(temp.animationTicks > 3) {
						// Animation ticks are held between 4 and 1000, so they keep growing
						// without overflowing once past 3.
						if(temp.animationTicks > 1000) {
							temp.animationTicks = 4;
						}
					}
				}
				switch (temp.state) {
				case 2:
				case 3:
					// Reaching the target ends the move. State 3 also holds a script action, which
					// is released so the script can continue; state 2 just returns to idle.
					if (walker.posX == walker.targetX && walker.posY == walker.targetY) {
						walker.moving = false;
						Walker.stand(walker);
						if (walker.state == 3) {
							walker.state = walker.idleState;
							Game g = walker.game;
							Action action = walker.action;
							g.releaseAction(action);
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
					Walker mover = walker;
					// The actor currently in dialog keeps standing and does not move while its
					// target is set.
					if (walker.game.player2 == mover) {
						Walker.stand(mover);
					} else {
						facing = 1;
						Walker.step(mover);
						switch (mover.direction) {
						case 0:
							if (mover.game.checkCollision(0, moveStep, mover.posX, mover.posY, mover) == 0 && mover.game.isPassable(mover.posX, mover.posY - moveStep)) {
								mover.posY -= moveStep;
							} else {
								facing = 0;
							}
							break;
						case 1:
							if (mover.game.checkCollision(1, moveStep, mover.posX, mover.posY, mover) == 0 && mover.game.isPassable(mover.posX + moveStep, mover.posY)) {
								mover.posX += moveStep;
							} else {
								facing = 0;
							}
							break;
						case 2:
							if (mover.game.checkCollision(2, moveStep, mover.posX, mover.posY, mover) == 0 && mover.game.isPassable(mover.posX, mover.posY + moveStep)) {
								mover.posY += moveStep;
							} else {
								facing = 0;
							}
							break;
						case -1:
							if (mover.game.checkCollision(-1, moveStep, mover.posX, mover.posY, mover) == 0 && mover.game.isPassable(mover.posX - moveStep, mover.posY)) {
								mover.posX -= moveStep;
							} else {
								facing = 0;
							}
							break;
						}
					}
					// Snap to the target when closer than one step. Without this, a speed that
					// does not divide the distance would overshoot back and forth forever.
					if (Math.abs(walker.targetX - walker.posX) < walker.speed) {
						walker.posX = walker.targetX;
					}
					if (Math.abs(walker.targetY - walker.posY) < walker.speed) {
						walker.posY = walker.targetY;
					}
					break;
				case 4:
					Walker waiter = walker;
					if (walker.waitTicks > 0) {
						waiter.waitTicks--;
					} else {
						waiter.state = waiter.idleState;
						if (waiter.action != null) {
							Game g = waiter.game;
							Action action = waiter.action;
							g.releaseAction(action);
							waiter.action = null;
							waiter.game.isDone();
						}
					}
					break;
				case 10:
					Game g = walker.game;
					if (frameCounter2 % 2 == 0) {
						walker.frame++;
						Animation animEntry = walker.game.getAnimation();
						int totalFrames = Animation.getFrameCount(animEntry, 0);
						// Every second tick advances one frame. Past the last frame the pending
						// animation is released, and the actor's action is released so the script
						// continues.
						if (walker.frame > totalFrames) {
							Actor playerRef = walker;
							walker.state = walker.idleState;
							if (playerRef.game.pendingEvent != null) {
								Animation.release(playerRef.game.pendingEvent);
							}
							playerRef.game.pendingEvent = null;
							if (playerRef.action != null) {
								Game g2 = playerRef.game;
								Action action2 = playerRef.action;
								g2.releaseAction(action2);
								playerRef.action = null;
								playerRef.game.isDone();
							}
						}
					}
					break;
				case 11:
					Game g3 = walker.game;
					// cycle through the four directions every fifth tick
					if (frameCounter2 % 5 == 0) {
						// The directions cycle -1, 0, 1, 2, then back to -1.
						switch (walker.direction) {
						case -1:
							walker.direction = 0;
							Walker.stand(walker);
							break;
						case 0:
							walker.direction = 1;
							Walker.stand(walker);
							break;
						case 1:
							walker.direction = 2;
							Walker.stand(walker);
							break;
						case 2:
							walker.direction = -1;
							Walker.stand(walker);
							break;
						}
					}
					break;
				}
			}
		}
	}
	
	static void releaseAction(Action a) {
		if (a != null) {
			a.active = false;
			// Clearing activeAction only when it matches keeps a newer action from being dropped
			// when an older one finishes.
			if (a == activeAction) {
				activeAction = null;
			}
		}
	}
	
	private static void restoreState() {
		int size;
		// When the history is empty the state falls back to 2. Otherwise the newest
		// "<state>@<flag>" entry is popped and its state restored. The suffix taken here keeps the
		// '@', so it never equals "1" and the stored state is always restored.
		if ((size = history.size()) == 0) {
			state = 2;
		} else {
			String entry = (String) history.elementAt(history.size() - 1);
			history.removeElement(entry);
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
			// The cache covers cellSize by cellGap tiles starting at (rowIndex, colIndex); the
			// loop stops at the map edge.
			background = Image.createImage(TileMap.tileWidth * cellSize, TileMap.tileHeight * cellGap);
		}
		Graphics g = background.getGraphics();
		for (int x = 0; x < cellSize; x++) {
			for (int y = 0; y < cellGap && x + rowIndex < board.columns && y + colIndex < board.rows; y++) {
				board.render(g, x * TileMap.tileWidth,
						y * TileMap.tileHeight, x + rowIndex, y + colIndex);
			}
		}

		Game g1 = this;
		g1.drawables.removeAllElements();
		// collect the non-empty tiles of the top layer
		for (int row = 0; row < g1.board.rows; row++) {
			for (int col = 0; col < g1.board.columns; col++) {
				// Only the last layer is collected as separate drawables; tile id 0 is treated as
				// empty.
				short tileId = g1.board.layers[g1.board.layers.length - 1][col][row];
				TileInfo info;
				if ((info = g1.board.getTile(tileId)) != null && tileId != 0) {
					MapTile tile = new MapTile();
					tile.info = info;
					tile.column = col;
					tile.row = row;
					g1.drawables.addElement(tile);
				}
			}
		}

		dragX = 0;
		dragY = 0;
	}
	static void resetState2() {
		state = 2;
	}

	private void startDialog(String name, Actor source, boolean flag) {
		backImage = null;
		player2 = source;
		int mapId = source.roleId;
		// findTileIndex must map the role id to a valid manInfos index. A null record or empty
		// portrait leaves the dialog without a portrait.
		RoleInfo record = manInfos[findTileIndex(mapId)];
		if (record != null && record.portrait != null && !record.portrait.equals("")) {
			new Utils();
            backImage = Utils.loadImage(backImage, record.portrait);
		} else {
			backImage = null;
		}

		dialogY = -10;
		if (name != null && name.indexOf("随机对白") != -1) {
			new Utils();
			switch(Utils.nextRandom(random, 5)) {
			case 0:	name = "让我来看看你到底多厉害！";	break;
			case 1:	name = "你想从我这里过吗？那是在做梦";	break;
			case 2:	name = "遇到我算你倒霉！";	break;
			case 3:	name = "我今天心情不好，找人打架！";	break;
			case 4:	name = "要想过此路，留下买路财！";	break;
			}
		}
		if (player2 != null) {
			Walker npc;
			npc = (Walker) source;
			Walker.setState(npc, 3);
		}

		dialogText = name;
		dialogIndex = 0;
		dialogLine = 0;
		dialogLines = null;

		int panelWidth = ((Displayable) canvas).getWidth() - 14;
		if (dialogLines == null) {
			String text = dialogText;
			new Utils();
			// The wrap width is twice the panel width less one full-width glyph, with the panel 14
			// pixels narrower than the canvas. On a 240-wide canvas that is 452 minus the glyph
			// width.
			dialogLines = Utils.wrapText(text, (panelWidth << 1) - GameCanvas.font.stringWidth("一"), canvas);
			dialogPage = 0;
			dialogLine = 0;
			dialogText = null;
		}

		state = 3;
	}

	// filled box with three nested borders
	static void drawFrame(Graphics g, int x, int y, int width, int height) {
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
        new Utils();
        jImage = Utils.loadImage(jImage, "/j.png");
        new Utils();
        middleImage = Utils.loadImage(middleImage, "/middle.png");
        new Utils();
        arrowButton = Utils.loadImage(arrowButton, "/buttons.png");
        new Utils();
        cursorImage = Utils.loadImage(cursorImage, "/finger.png");
    }

	private void cancelMove(MoveRequest b) {
        ((Actor) null).target = null;
		releaseAction(b);
		isDone();
	}

	private void completeMove(Action b) {
		Walker walker = (Walker) ((Command) b).actor;
		walker.direction = ((Command) b).value;
		Walker.stand(walker);
		releaseAction(b);
		isDone();
	}

	private void applyPlacement(Command b) {
		int a = ((Command) b).value;
		int c = ((Command) b).value2;
		int d = ((Command) b).value3;
		Walker walker = (Walker) ((Command) b).actor;
		walker.direction = a;
		Walker.stand(walker);
		walker.posX = c;
		walker.posY = d;
		if (walker == player) {
			player.path.removeAllElements();
		}

		releaseAction(b);
		isDone();
	}

	private void resetLevel(Action b) {
		releaseAction(b);
		isDone();
		int current = counter;

        Game init = this;
		// The current state is pushed so that leaving the world map returns here.
		String entry = "" + state + "@0";
		history.addElement(entry);
		init.board.reset();
		state = 72;
		WorldMap.open(init, current, init.levelId, 1, -1, state);
	}

	private void completeTask(Command b) {
		int a = ((Command) b).value;
		Slot task = null;
		int i = a;
		Game init = this;

		int count = init.items2.size();
		for (int i2 = 0; i2 < count; i2++) {
			Slot item = (Slot) init.items2.elementAt(i2);
			if (item.id == i) {
				task = item;
				item.done = true;
				task.completed = true;
				break;
			}
		}

		if (task == null) {
			int count2 = init.entries.size();
			for (int i2 = 0; i2 < count2; i2++) {
				Slot item = (Slot) init.entries.elementAt(i2);
				if (item.id == i) {
					task = item;
					item.done = true;
					task.completed = true;
					break;
				}
			}
		}

		releaseAction(b);
		// The score is raised before the notice is shown; the notice itself becomes the active
		// action and blocks the script until it is dismissed.
		level += Slot.getTaskSwitch(a, this);
		Notice msg = new Notice(5, "完成任务 [" + Slot.getTaskName(a, this) + "]", null);
		showMessage(msg.text, msg);
	}

    private void findTaskNode(Command b) {
		int taskId = b.value;
		Vector result = null;
		Game init = this;

		// The first script whose leading id matches is run, searching actors first and then items.
		// If none matches, currentTask is set to null before advancing.
		if (actors != null && init.actors.length > 0) {
			Walker actor = null;
			for (int i = 0; i < init.actors.length; i++) {
				actor = (Walker) init.actors[i];
				if (actor.scripts != null) {
					int size = actor.scripts.size();
					for (int i2 = 0; i2 < size; i2++) {
						Vector entry = (Vector) actor.scripts.elementAt(i2);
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
			if (init.items != null && init.items.size() > 0) {
				Item item = null;
				int count = init.items.size();
				for (int i = 0; i < count; i++) {
					item = (Item) init.items.elementAt(i);
					if (item.scripts != null) {
						int size2 = item.scripts.size();
						for (int j = 0; j < size2; j++) {
							Vector entry = (Vector) item.scripts.elementAt(j);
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

	private void setState(Command b) {
		int a = ((Command) b).value;
		releaseAction(b);
		isDone();
		state = a;
	}

	private void reloadLevel(Command b) {
		int nextState;
		// Resources and images are released both before and after the batch is cleared; System.gc
		// runs between loading steps to reduce peak memory.
		releaseResources(true);
		releaseImages();
		nextState = ((Command) b).value;
		releaseAction(b);
		currentBatch.removeAllElements();
		currentBatch = null;
		int levelId;
		Game g;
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
		g.actors = createActors(g.actors, g.player, true);
		g.actorsCopy = null;
		g.items.removeAllElements();
		g.player.scripts = null;
		g.player.action = null;
		System.gc();
		g.getDataHelper().loadRoleScript(levelId);
		g.getDataHelper().loadEventScript(levelId);
		g.releaseCache();
		System.gc();
		g.buildMapCache();
		Command b2;
		buildMapCache();
		// A non-negative value jumps to that script node after reloading; a negative one returns
		// to state 2.
		if (nextState >= 0) {
			b2 = new Command(37, nextState);
			findTaskNode(b2);
		} else {
			state = 2;
		}
	}

	private void branchOnScore(Command b) {
		int a = ((Command) b).value;
		Command b2;
		int c = ((Command) b).value2;
		int d = ((Command) b).value3;
		if (level >= a) {
			b2 = new Command(37, c);
		} else {
			b2 = new Command(37, d);
		}

		releaseAction(b);
		findTaskNode(b2);
	}

	private void branchOnGold(Command b) {
		int a = ((Command) b).value;
		Command b2;
		int c = ((Command) b).value2;
		int d = ((Command) b).value3;
		// Branches on timestamp, not on level, unlike branchOnScore.
		if (timestamp >= a) {
			b2 = new Command(37, c);
		} else {
			b2 = new Command(37, d);
		}
		releaseAction(b);
		findTaskNode(b2);
	}

	final void pushResult(int a, int c, Action b, boolean d) {
		Command r;
		if (d) {
			r = new Command(37, a);
		} else {
			r = new Command(37, c);
		}
		releaseAction(b);
		findTaskNode(r);
	}
	private void markTaskDone(Command b) {
		int a = ((Command) b).value;
		Slot item = null;
		Game g = this;
		int count = g.items2.size();
		for (int i = 0; i < count; i++) {
			item = (Slot) g.items2.elementAt(i);
			if (item.id == a) {
				break;
			}
			item = null;
		}

		if (item == null) {
			count = g.entries.size();
			for (int i = 0; i < count; i++) {
				item = (Slot) g.entries.elementAt(i);
				if (item.id == a) {
					break;
				}
				item = null;
			}
		}

		// The id must exist in items2 or entries, otherwise task is null here.
		Slot task = item;
		task.done = true;
		releaseAction(b);
		isDone();
	}

	private void removeTask(Command b) {
		int a = ((Command) b).value;
		Slot item = null;
		Game g = this;
		int count = g.items2.size();
		for (int i = 0; i < count; i++) {
			item = (Slot) g.items2.elementAt(i);
			if (item.id == a) {
				// Removing inside the loop is done only with an immediate break, so the index
				// shift never matters.
				g.items2.removeElement(item);
				break;
			}
			item = null;
		}

		if (item == null) {
			count = g.entries.size();
			for (int i = 0; i < count; i++) {
				item = (Slot) g.entries.elementAt(i);
				if (item.id == a) {
					g.entries.removeElement(item);
					break;
				}
				item = null;
			}
		}

		releaseAction(b);
		isDone();
	}

	private void closeAction(Action b) {
		releaseAction(b);
		isDone();
	}

    private void cancelAction() {
		restoreState();
        cachedNames = null;
		if (activeAction != null) {
			releaseAction(activeAction);
			isDone();
		}
	}

	private void clearAll(Action b) {
		items2.removeAllElements();
		entries.removeAllElements();
		completedTasks = "";
		completedIds.removeAllElements();
		doneTasks.removeAllElements();
		completedPositions.removeAllElements();
		pending.removeAllElements();
		// frame is bumped so anything comparing it sees that the task lists changed.
		frame++;
		releaseAction(b);
		isDone();
	}
}
