import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
    private MapScriptLoader cache = null;
    static GameScreen instance = null;
    static GameCanvas canvas = null;
    private static int attackMaxMan = 1;
    static InputHandler menu = null;
    static boolean paused2 = false;
    String title;
    static boolean busy3 = false;
    static int stage = 1;
    static long timestamp = 0L;
    int moveSpeed = 2;
    private TileMap board = new TileMap();
    private Image background = null;
    static int frame = 0;
    int counter = 0;
    static String currentMessage = null;
    private static Vector pendingTexts = null;
    private static String currentText = null;
    private boolean busy = false;
    private static String[] labels = null;
    private int textTimer = 999;
    boolean dirty2 = false;
    private int alpha = 0;
    boolean active = true;
    private int rowCount;
    private int cellSize;
    private int cellGap;
    private static int tileW = 8;
    private static int tileH = 9;
    private int rowIndex;
    private int colIndex;
    private int frameIndex;
    private int waitTicks;
    static int frameCounter2 = 0;
    int cameraX2;
    int cameraY2;
    private int dragX;
    private int dragY;
    static int state = 0;
    private int lastInput;
    Sequence player2;
    static Image iconImage = null;
    private AnimationData itemAnim;
    private boolean busy2 = false;
    private int dataA;
    private int dataB;
    private static Vector history = new Vector();
    private String[] events;
    Sequence[] actors;
    Sequence[] actorsCopy;
    Vector items = null;
    private Vector currentTask;
    static Slot activeAction = null;
    Sprite player;
    int levelId;
    Vector items2;
    Vector entries;
    private String[] optionLabels;
    private int countA = 0;
    static boolean confirmed = false;
    private int encounterMin;
    private AnimationData menuAnim;
    private Image menuBackImage;

    final void enterLevel(int levelId, int cameraX, int cameraY, int mode) {
        // -99 marks "no key pressed yet", which is the same sentinel used for missing camera
        // coordinates.
        this.lastInput = -99;
        this.encounterMin = 120;
        this.active = false;
        // Old level resources, text queues and the map go before the new level's scripts and map
        // load. This keeps peak memory low, and that is also why System.gc() is called between
        // steps.
        this.releaseResources(true);
        this.releaseImages();
        this.levelId = levelId;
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
        // Each addProgress call advances the loading indicator. Only the last call, which passes
        // true, signals completion.
        this.addProgress(3, false);
        player.data = null;
        player.owner = null;
        if (actors != null) {
            for(int index = 0; index < actors.length; ++index) {
                actors[index] = null;
            }
        }

        actors = null;
        System.gc();
        // The actor list is rebuilt with the player as its first and only entry before the role
        // script loads the other actors.
        actors = addSprite(actors, player, true);
        actorsCopy = null;
        this.addProgress(3, false);
        items.removeAllElements();
        this.addProgress(3, false);
        System.gc();
        this.getDataHelper().loadRoleScript(levelId);
        System.gc();
        this.addProgress(3, false);
        this.getDataHelper().loadEventScript(levelId);
        System.gc();
        this.addProgress(3, false);
        this.cache = null;
        System.gc();
        this.addProgress(3, false);
        String mapPath = "/maps/" + levelId + ".map";
        int spare = 1;
        int camY = cameraY;
        int camX = cameraX;
        String path = mapPath;
        GameScreen self = this;

        try {
            this.addProgress(1, false);
            self.board.load(self, path, true);
            this.addProgress(1, false);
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
            // Each axis keeps one spare tile on either side of the visible area. cellSize is tileW
            // + 2, but it is capped at the full map width when the map is narrower than the
            // screen.
            if (visibleCols > self.board.columns - 2) {
                tileW = self.board.columns - 2;
                self.cellSize = self.board.columns;
            } else {
                tileW = visibleCols;
                self.cellSize = tileW + 2;
            }

            this.addProgress(1, false);
            if (visibleRows > self.board.rows - 2) {
                tileH = self.board.rows - 2;
                self.cellGap = self.board.rows;
            } else {
                tileH = visibleRows;
                self.cellGap = tileH + 2;
            }

            // tileW and tileH are forced to be even so that tileW/2 and tileH/2 centre the view
            // exactly. The buffer grows by one cell along with them to keep the +2 margin.
            if (tileW % 2 != 0) {
                ++tileW;
                ++self.cellSize;
            }

            this.addProgress(1, false);
            if (tileH % 2 != 0) {
                ++tileH;
                ++self.cellGap;
            }

            this.addProgress(1, false);
            // This off-screen buffer holds cellSize by cellGap tiles. The scroll methods treat it
            // as a ring and redraw only the column or row that comes into view.
            self.background = Image.createImage(TileMap.tileWidth * self.cellSize, TileMap.tileHeight * self.cellGap);
            this.addProgress(1, false);
            // -99 means "no camera position given", so the map centre is used instead. For odd
            // column counts an extra half tile is added so the camera lands mid-tile.
            if (camX == -99) {
                self.cameraX2 = self.board.columns * TileMap.tileWidth / 2 + TileMap.tileWidth;
                if (self.board.columns % 2 != 0) {
                    self.cameraX2 += TileMap.tileWidth / 2;
                }
            } else {
                self.cameraX2 = camX;
            }

            this.addProgress(1, false);
            if (camY == -99) {
                self.cameraY2 = self.board.rows * TileMap.tileHeight / 2;
                if (self.board.rows % 2 != 0) {
                    self.cameraY2 += TileMap.tileHeight / 2;
                }
            } else {
                self.cameraY2 = camY;
            }

            this.addProgress(1, false);
            self.clampCamera();
            this.addProgress(1, false);
            // rowIndex is the first map column held in the buffer, and colIndex is the first map
            // row. Despite their names they are column and row origins respectively.
            self.rowIndex = self.cameraX2 / TileMap.tileWidth - self.cellSize / 2;
            this.addProgress(1, false);
            self.colIndex = self.cameraY2 / TileMap.tileHeight - self.cellGap / 2;
            this.addProgress(1, false);
            // When the buffer is smaller than the map, the origin stays inside [1, columns -
            // cellSize - 1] so the spare border column is never read past the map. Otherwise it is
            // held within [0, columns - cellSize].
            if (self.cellSize < self.board.columns) {
                if (self.rowIndex <= 0) {
                    self.rowIndex = 1;
                } else if (self.rowIndex > self.board.columns - self.cellSize - 1) {
                    self.rowIndex = self.board.columns - self.cellSize - 1;
                }
            } else if (self.rowIndex < 0) {
                self.rowIndex = 0;
            } else if (self.rowIndex > self.board.columns - self.cellSize) {
                self.rowIndex = self.board.columns - self.cellSize;
            }

            this.addProgress(1, false);
            if (self.cellGap < self.board.rows) {
                if (self.colIndex <= 0) {
                    self.colIndex = 1;
                } else if (self.colIndex > self.board.rows - self.cellGap - 1) {
                    self.colIndex = self.board.rows - self.cellGap - 1;
                }
            } else if (self.colIndex < 0) {
                self.colIndex = 0;
            } else if (self.colIndex > self.board.rows - self.cellGap) {
                self.colIndex = self.board.rows - self.cellGap;
            }

            this.addProgress(1, false);
            self.buildMapCache();
            this.addProgress(1, false);
            // Screen offset of the tile buffer, depending on whether the camera is near a map edge
            int left = self.cameraX2 - tileW * TileMap.tileWidth / 2;
            int top = self.cameraY2 - tileH * TileMap.tileHeight / 2;
            if (left <= TileMap.tileWidth) {
                // Near the left edge the buffer is centred on the tileW-wide view, not on the full
                // cellSize buffer, so the edge column stays on screen. With tileW 10, a 16-pixel
                // tile and a 176-pixel canvas this gives -(160-176)/2 = 8.
                self.frameIndex = -1 * (tileW * TileMap.tileWidth - canvas.getWidth()) / 2;
                // When the map is at most one column wider than the buffer there is no spare
                // column to scroll into, so the buffer is shifted one more tile to the left.
                if (self.board.columns <= self.cellSize + 1) {
                    self.frameIndex -= TileMap.tileWidth;
                }
            } else if (left >= self.board.columns * TileMap.tileWidth - tileW * TileMap.tileWidth - TileMap.tileWidth) {
                // At the right edge the offset lines up the buffer's right end with the canvas,
                // less half the spare width of the visible tiles, which mirrors the left-edge
                // case.
                self.frameIndex = -1 * (self.cellSize * TileMap.tileWidth - canvas.getWidth() - (tileW * TileMap.tileWidth - canvas.getWidth()) / 2);
                if (self.board.columns <= self.cellSize + 1) {
                    self.frameIndex += TileMap.tileWidth;
                }
            } else {
                // In the middle of the map the buffer, with its two spare tiles, is centred on the
                // canvas. ">> 1" binds after the subtraction, so the whole difference is halved.
                self.frameIndex = -1 * (self.cellSize * TileMap.tileWidth - canvas.getWidth() >> 1);
            }

            if (top <= TileMap.tileHeight) {
                // Vertical version of the left-edge offset. It uses tileH and the canvas height in
                // the same way.
                self.waitTicks = -1 * (tileH * TileMap.tileHeight - canvas.getHeight()) / 2;
                if (self.board.rows <= self.cellGap + 1) {
                    self.waitTicks -= TileMap.tileHeight;
                }
            } else if (top >= self.board.rows * TileMap.tileHeight - tileH * TileMap.tileHeight - TileMap.tileHeight) {
                self.waitTicks = -1 * (self.cellGap * TileMap.tileHeight - canvas.getHeight() - (tileH * TileMap.tileHeight - canvas.getHeight()) / 2);
                if (self.board.rows <= self.cellGap + 1) {
                    self.waitTicks += TileMap.tileHeight;
                }
            } else {
                self.waitTicks = -1 * (self.cellGap * TileMap.tileHeight - canvas.getHeight() >> 1);
            }
        } catch (Exception ignored) {
        }

        this.releaseCache();
        System.gc();
        this.addProgress(3, false);
        history.removeAllElements();
        this.addProgress(3, true);
        System.gc();
        player.mode = mode;
        Sprite.selectLeftAnim(player);
        GameScreen screen = this;
        if (paused2) {
            int count = screen.counter;
            menu.reset(0);
        }

        player.frames2.removeAllElements();
    }

    public final void setLastInput(int key) {
        this.lastInput = key;
    }

    private void handleOptionKey(int key) {
        switch(key) {
            case -22:
                if (activeAction == null) {
                    restoreState();
                } else {
                    // The selected option picks a branch Vector. The active action has to be
                    // released before that branch becomes the current task queue.
                    Vector vector = ((SlotAction) activeAction).branches.pick(((SlotAction) activeAction).options[this.countA]);
                    releaseAction(activeAction);
                    isDone();
                    this.currentTask = vector;
                    advanceQueue();
                }
                break;
            case -21:
            case -20:
            // The keys -20, -21 and 53 confirm, but unlike -22 they do nothing when no action is
            // active.
            case 53:
                if (activeAction != null) {
                    Vector vector = ((SlotAction) activeAction).branches.pick(((SlotAction) activeAction).options[this.countA]);
                    releaseAction(activeAction);
                    isDone();
                    this.currentTask = vector;
                    advanceQueue();
                }
                break;
            case -6:
            case 56:
                ++this.countA;
                // The option cursor wraps around in both directions across optionLabels.
                if (this.countA >= this.optionLabels.length) {
                    this.countA = 0;
                }
                break;
            case -1:
            case 50:
                --this.countA;
                if (this.countA < 0) {
                    this.countA = this.optionLabels.length - 1;
                }
        }

        onKeyReleased();
    }

    private void clearPendingState() {
        AnimationData.recycle(this.menuAnim);
        this.menuAnim = null;
        this.menuBackImage = null;
        System.gc();
        GameScreen self = this;
        if (GameScreen.paused2) {
            GameScreen.menu.reset(0);
        }

        System.gc();
        System.gc();
        self.itemAnim = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        // A pending selection made in state 31 or 32 runs as an Element of kind 37 carrying dataA
        // or dataB. With no pending selection, the saved rowCount is put back as the state.
        if (self.busy2) {
            Element label = null;
            if (state == 31) {
                label = new Element(37, self.dataA);
            } else if (state == 32) {
                label = new Element(37, self.dataB);
            }

            runSlot((Slot) label);
        } else {
            state = self.rowCount;
        }

        self.busy2 = false;
    }

    private void handleMenuKey(int key) {
        switch(key) {
            case -22:
                restoreState();
                this.events = null;
                break;
            case -21:
            case -20:
            case 53:
                String label = this.events[this.alpha];
                GameScreen self = this;
                if (label.equals("游戏帮助")) {
                    MainMenu.openHelp(canvas);
                    return;
                }

                if (label.equals("退出游戏")) {
                    // Quit and save both ask for confirmation first. The message dialog is
                    // expected to set confirmed before this same key path runs again.
                    if (!confirmed) {
                        String prompt = "是否确定退出游戏？";
                        startMessage("是否确定退出游戏？");
                        return;
                    }

                    confirmed = false;
                    self.release();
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
                    WorldMap.open(self, self.counter, self.levelId, 0, -1, state);
                    return;
                }

                if (label.equals("游戏存储")) {
                    if (!confirmed) {
                        String prompt = "存储游戏将会覆盖之前的进度，是否确定？";
                        startMessage("存储游戏将会覆盖之前的进度，是否确定？");
                        return;
                    }

                    confirmed = false;
                    // Saving may change state, so it is captured first and put back afterwards.
                    int savedState = state;
                    GameSaveStore store;
                    (store = new GameSaveStore(self, canvas)).saveGame(true);
                    state = savedState;
                    showMessage("存储完毕", null);
                    break;
                }

                label.equals("游戏设置");
                break;
            case -6:
            case 56:
                ++this.alpha;
                // The menu cursor wraps around over events.
                if (this.alpha >= this.events.length) {
                    this.alpha = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                --this.alpha;
                if (this.alpha < 0) {
                    this.alpha = this.events.length - 1;
                    return;
                }
        }

    }

    /**
     * Only tasks whose id falls in the band for the given kind are kept. The bands are 100–117 for
     * 105, 200–232 for 106 and 300–307 for 107. Any other kind gives an empty Vector.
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

    final void scrollLeft(int step) {
        this.cameraX2 -= step;
        if (this.cameraX2 < 0) {
            this.cameraX2 += step;
        } else {
            AnimationData anim;
            TileBounds bounds = AnimationData.boundsOf(anim = animationFor(player), player.tileX, player.tileY);
            // The camera is not moved if that would push the player's bounds past the left margin
            // of the visible area. In that case the step is undone.
            if (this.cameraX2 + bounds.x < TileMap.tileWidth + (tileW * TileMap.tileWidth - canvas.getWidth() >> 1)) {
                this.cameraX2 += step;
            } else {
                this.clampCamera();
                int edge;
                // The buffer only needs to scroll while the view is away from both horizontal
                // edges of the map. Near an edge only the camera moves.
                if ((edge = this.cameraX2 - tileW * TileMap.tileWidth / 2) >= TileMap.tileWidth && edge < this.board.columns * TileMap.tileWidth - tileW * TileMap.tileWidth - TileMap.tileWidth) {
                    int shifted;
                    // Once the offset has moved more than the spare space allows, the buffer
                    // origin moves one column left. The offset is then rewound by the spare width
                    // so the picture does not jump.
                    if ((shifted = this.frameIndex + step) > (canvas.getWidth() - tileW * TileMap.tileWidth) / 2) {
                        int newCol;
                        if ((newCol = this.rowIndex - 1) >= 0) {
                            int col = newCol;
                            GameScreen self = this;
                            this.rowIndex = col;
                            // The tile buffer wraps around; draw the newly exposed column into its slot
                            --self.dragX;
                            // dragX is the ring position of the buffer's first column. Stepping
                            // back wraps from 0 to cellSize - 1.
                            if (self.dragX < 0) {
                                self.dragX = self.cellSize - 1;
                            }

                            Graphics graphics = self.background.getGraphics();
                            int cellSizeCopy = self.cellSize;
                            int visibleW = tileW;

                            for(int pass = 0; pass <= 0; ++pass) {
                                // The rows are drawn in two runs because the vertical ring is
                                // split at dragY. Buffer rows below dragY hold the tail of the
                                // window, and rows from dragY onward hold its head.
                                for(int row = 0; row < self.dragY; ++row) {
                                    self.board.render(graphics, self.dragX * TileMap.tileWidth, row * TileMap.tileHeight, self.rowIndex, row + self.colIndex + (self.cellGap - self.dragY));
                                }
                            }

                            for(int pass = 0; pass <= 0; ++pass) {
                                for(int row = self.dragY; row < self.cellGap; ++row) {
                                    self.board.render(graphics, self.dragX * TileMap.tileWidth, row * TileMap.tileHeight, self.rowIndex, row - self.dragY + self.colIndex);
                                }
                            }

                            // cellSize - tileW is normally 2, so this subtracts one tile width: (2
                            // * tile) / 2.
                            this.frameIndex = shifted - (this.cellSize - tileW) * TileMap.tileWidth / 2;
                        }
                    } else {
                        this.frameIndex = shifted;
                    }

                }
            }
        }
    }

    final void scrollUp(int step) {
        this.cameraY2 -= step;
        if (this.cameraY2 < 0) {
            this.cameraY2 += step;
        } else {
            AnimationData anim;
            TileBounds bounds = AnimationData.boundsOf(anim = animationFor(player), player.tileX, player.tileY);
            if (this.cameraY2 + bounds.y < TileMap.tileHeight + (tileH * TileMap.tileHeight - canvas.getHeight() >> 1)) {
                this.cameraY2 += step;
            } else {
                this.clampCamera();
                int edge;
                if ((edge = this.cameraY2 - tileH * TileMap.tileHeight / 2) >= TileMap.tileHeight && edge < this.board.rows * TileMap.tileHeight - tileH * TileMap.tileHeight - TileMap.tileHeight) {
                    int shifted;
                    // This is the vertical counterpart of the left-scroll threshold. Crossing it
                    // moves the row origin up by one.
                    if ((shifted = this.waitTicks + step) > (canvas.getHeight() - tileH * TileMap.tileHeight) / 2) {
                        int newRow;
                        if ((newRow = this.colIndex - 1) >= 0) {
                            int row = newRow;
                            GameScreen self = this;
                            this.colIndex = row;
                            // The tile buffer wraps around; draw the newly exposed row into its slot
                            --self.dragY;
                            if (self.dragY < 0) {
                                self.dragY = self.cellGap - 1;
                            }

                            Graphics graphics = self.background.getGraphics();
                            int cellGapCopy = self.cellGap;
                            int visibleH = tileH;

                            for(int col = 0; col < self.dragX; ++col) {
                                for(int pass = 0; pass <= 0; ++pass) {
                                    self.board.render(graphics, col * TileMap.tileWidth, self.dragY * TileMap.tileHeight, col + self.rowIndex + (self.cellSize - self.dragX), self.colIndex);
                                }
                            }

                            for(int col = self.dragX; col < self.cellSize; ++col) {
                                for(int pass = 0; pass <= 0; ++pass) {
                                    self.board.render(graphics, col * TileMap.tileWidth, self.dragY * TileMap.tileHeight, col - self.dragX + self.rowIndex, self.colIndex);
                                }
                            }

                            // One tile height is subtracted here, which equals (cellGap - tileH) *
                            // tileHeight / 2 when the margin is the usual two tiles.
                            this.waitTicks = shifted - TileMap.tileHeight;
                        }
                    } else {
                        this.waitTicks = shifted;
                    }

                }
            }
        }
    }

    final void scrollRight(int step) {
        this.cameraX2 += step;
        if (this.cameraX2 > this.board.columns * TileMap.tileWidth - TileMap.tileWidth) {
            this.cameraX2 -= step;
        } else {
            AnimationData anim;
            TileBounds bounds = AnimationData.boundsOf(anim = animationFor(player), player.tileX, player.tileY);
            if (this.cameraX2 + bounds.x + bounds.width > this.board.columns * TileMap.tileWidth - TileMap.tileWidth - (tileW * TileMap.tileWidth - canvas.getWidth() >> 1)) {
                this.cameraX2 -= step;
            } else {
                this.clampCamera();
                int edge;
                if ((edge = this.cameraX2 - tileW * TileMap.tileWidth / 2) > TileMap.tileWidth && edge <= this.board.columns * TileMap.tileWidth - tileW * TileMap.tileWidth - TileMap.tileWidth) {
                    int shifted;
                    // This checks whether the buffer's right end has moved inside the right spare
                    // margin. If so, the next map column has to be drawn into the buffer.
                    if ((shifted = this.frameIndex - step) + this.cellSize * TileMap.tileWidth < canvas.getWidth() - (canvas.getWidth() - tileW * TileMap.tileWidth) / 2) {
                        int newCol;
                        // The new origin is accepted only while the buffer still fits inside the
                        // map, which means rowIndex + cellSize <= columns.
                        if ((newCol = this.rowIndex + 1) + this.cellSize <= this.board.columns) {
                            int col = newCol;
                            GameScreen self = this;
                            this.rowIndex = col;
                            Graphics graphics = self.background.getGraphics();
                            int cellSizeCopy = self.cellSize;
                            int visibleW = tileW;

                            for(int pass = 0; pass <= 0; ++pass) {
                                for(int row = 0; row < self.dragY; ++row) {
                                    // The column now at the right end of the window is drawn into
                                    // slot dragX, which held the column just scrolled off the
                                    // left. dragX is advanced only after drawing.
                                    self.board.render(graphics, self.dragX * TileMap.tileWidth, row * TileMap.tileHeight, self.cellSize - 1 + self.rowIndex, row + self.colIndex + (self.cellGap - self.dragY));
                                }
                            }

                            for(int pass = 0; pass <= 0; ++pass) {
                                for(int row = self.dragY; row < self.cellGap; ++row) {
                                    self.board.render(graphics, self.dragX * TileMap.tileWidth, row * TileMap.tileHeight, self.cellSize - 1 + self.rowIndex, row - self.dragY + self.colIndex);
                                }
                            }

                            ++self.dragX;
                            // The ring index wraps back to 0 after cellSize - 1.
                            if (self.dragX % self.cellSize == 0) {
                                self.dragX = 0;
                            }

                            this.frameIndex = shifted + TileMap.tileWidth;
                        }
                    } else {
                        this.frameIndex = shifted;
                    }

                }
            }
        }
    }

    final void scrollDown(int step) {
        this.cameraY2 += step;
        if (this.cameraY2 > this.board.rows * TileMap.tileHeight - TileMap.tileHeight) {
            this.cameraY2 -= step;
        } else if (this.cameraY2 > this.board.rows * TileMap.tileHeight - TileMap.tileHeight - (tileH * TileMap.tileHeight - canvas.getHeight() >> 1)) {
            this.cameraY2 -= step;
        } else {
            this.clampCamera();
            int edge;
            if ((edge = this.cameraY2 - tileH * TileMap.tileHeight / 2) > TileMap.tileHeight && edge <= this.board.rows * TileMap.tileHeight - tileH * TileMap.tileHeight - TileMap.tileHeight) {
                int shifted;
                if ((shifted = this.waitTicks - step) + this.cellGap * TileMap.tileHeight < canvas.getHeight() - (canvas.getHeight() - tileH * TileMap.tileHeight) / 2) {
                    int newRow;
                    if ((newRow = this.colIndex + 1) + this.cellGap <= this.board.rows) {
                        int row = newRow;
                        GameScreen self = this;
                        this.colIndex = row;
                        Graphics graphics = self.background.getGraphics();
                        int cellGapCopy = self.cellGap;
                        int visibleH = tileH;

                        for(int col = 0; col < self.dragX; ++col) {
                            for(int pass = 0; pass <= 0; ++pass) {
                                self.board.render(graphics, col * TileMap.tileWidth, self.dragY * TileMap.tileHeight, col + self.rowIndex + (self.cellSize - self.dragX), self.cellGap - 1 + self.colIndex);
                            }
                        }

                        for(int col = self.dragX; col < self.cellSize; ++col) {
                            for(int pass = 0; pass <= 0; ++pass) {
                                self.board.render(graphics, col * TileMap.tileWidth, self.dragY * TileMap.tileHeight, col - self.dragX + self.rowIndex, self.cellGap - 1 + self.colIndex);
                            }
                        }

                        ++self.dragY;
                        if (self.dragY % self.cellGap == 0) {
                            self.dragY = 0;
                        }

                        // This is the mirror of scrollUp. The new bottom row is drawn into ring
                        // slot dragY, and then dragY is advanced and wrapped.
                        this.waitTicks = shifted + (this.cellGap - tileH) * TileMap.tileHeight / 2;
                    }
                } else {
                    this.waitTicks = shifted;
                }

            }
        }
    }
}
