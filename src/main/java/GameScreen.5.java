import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
    static GameScreen instance = null;
    static MainCanvas canvas = null;
    static InputHandler menu = null;
    static boolean paused = false;
    String mapId;
    static boolean complete = false;
    static int level = 1;
    static long lastTime = 0L;
    int speed = 2;
    private TileMap board = new TileMap();
    private Image background = null;
    private Image shineImage = null;
    static int stage = 0;
    int stepIndex = 0;
    static String pendingMapName = null;
    static boolean loading = false;
    private static String[] menuItems = null;
    private static Vector menuElementsA = null;
    private static String menuElementB = null;
    private static String[] menuTitles = null;
    private int npcOffsetX = 0;
    private int npcOffsetY = 0;
    boolean loaded;
    boolean doImreset = true;
    private int previousState;
    private int mapColumns;
    private int mapRows;
    private static int viewColumns = 8;
    private static int viewRows = 9;
    private int originX;
    private int originY;
    static int counter = 0;
    int mainxx;
    int mainyy;
    private int cameraX;
    private int cameraY;
    private int offsetX;
    private int offsetY;
    static int state = 0;
    Sequence focusSequence;
    static Image frameImage = null;
    private Image jiugongImage;
    private Image talkHintImage;
    private Image typeImage;
    private Image arrowImage;
    static Image cursorImage = null;
    private Image emotionImage;
    private Image shopImage;
    private Image mImage;
    private Image calcImage;
    private Image openImage;
    private Image yuanImage;
    private Image exitArrowImage;
    private static Image charsImage = null;
    private static Image moneyImage = null;
    private static ResourceEntry[] mapManInfos = null;
    private static TextPair[] manInfos = null;
    private static Vector mapheroInfos = new Vector();
    private int stepTimer;
    private int stepCount;
    Sequence[] mapHeroes;
    Sequence[] mapMenus;
    Vector layers;
    private Vector eventTask;
    private Vector npcTasks;
    static Slot currentSlot = null;
    private int taskIndex;
    Sprite hero;
    String mapName;
    int sceneId;
    Vector taskList;
    Vector questList;
    private Vector dialogQueue;
    Vector messageList;
    String messageText;
    Vector shopItems;
    private Vector shopPrices;
    Vector rewardList;
    private String[] optionLabels;
    static Vector[] groups = new Vector[0];
    private boolean huichengFlag;
    int counterValue;
    int barValue;
    int barMax;
    private boolean pauseDialog;
    int frame;

    private void paintMap(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setColor(color);
        paintTiles(graphics);
        // Half of the amount by which the nine-by-eight tile view overhangs the canvas; world
        // positions are shifted by this so the view is centred, e.g. 8 columns of 32 px on a 240
        // px canvas gives (256 - 240) / 2 = 8.
        int marginX = (viewColumns * TileMap.tileWidth - canvas.getWidth()) / 2;
        int marginY = (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;
        // Debug overlay: when MainCanvas.inited is set, every layer rectangle is outlined in blue
        // in screen coordinates.
        if (MainCanvas.inited) {
            int size = this.layers.size();
            for (int i = 0; i < size; i++) {
                MessageItem item = (MessageItem) this.layers.elementAt(i);
                graphics.setColor(0, 0, 255);
                graphics.drawRect(item.posX - instance.cameraX - marginX, item.posY - instance.cameraY - marginY,
                        item.width, item.height);
            }
        }
        if (this.mapHeroes != null) {
            Sequence[] heroArr = this.mapHeroes;
            Sequence[] sorted;
            // This branch cannot be taken here because the enclosing test already rules out null;
            // the sort below always runs.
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
                        // Insertion before the first sprite with an equal or greater posY keeps
                        // the draw order ascending by posY, so sprites lower on screen paint last.
                        // Sprites with equal posY end up in reverse array order.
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
                // Sprites whose id is already recorded as completed, either globally or for this
                // scene, are neither drawn nor marked.
                if (!hasCompletedId(sprite.id) && !hasCompletedPosition(sprite.id, this.sceneId)) {
                    int x = sprite.posX;
                    int y = sprite.posY;
                    AnimationData animation;
                    if ((animation = getTileData(sprite)) != null) {
                        AnimationData.getBounds(animation, sprite.currentFrame, sprite.elapsed);
                        int[] extent = AnimationData.getExtent(animation, sprite.currentFrame, sprite.elapsed);
                        // Cull against the visible window, widened on each side by the animation
                        // extent, so a sprite partly on screen is still drawn.
                        if (x + extent[0] > instance.cameraX + marginX
                                && x - extent[0] < instance.cameraX + marginX + canvas.getWidth()
                                && y + extent[1] > instance.cameraY + marginY
                                && y - extent[1] < instance.cameraY + marginY + canvas.getHeight()) {
                            int shiftX = 0;
                            int shiftY = 0;
                            // Only sprites with an id above 100 take the shared NPC offset; lower
                            // ids are drawn at their plain position.
                            if (sprite.id > 100) {
                                shiftX = this.npcOffsetX;
                                shiftY = this.npcOffsetY;
                            }
                            // Kind 10 sprites are drawn from getAnimation() using their selected
                            // value in place of the frame timing; an unset selection (-1) is
                            // forced to 0 before drawing.
                            if (sprite.kind == 10) {
                                if (sprite.selected == -1) {
                                    sprite.selected = 0;
                                }
                                AnimationData.drawAnimation(getAnimation(), graphics,
                                        x - instance.cameraX - marginX + shiftX, y - instance.cameraY - marginY + shiftY,
                                        0, sprite.selected, false);
                            } else if (sprite.enabled) {
                                AnimationData.drawAnimation(animation, graphics,
                                        x - instance.cameraX - marginX + shiftX, y - instance.cameraY - marginY + shiftY,
                                        sprite.currentFrame, sprite.elapsed, false);
                            }
                            Vector fields;
                            int markType;
                            // Field 3 of the sprite's parsed data selects the marker drawn over
                            // it; 0 or less means no marker. A non-numeric field 3 throws
                            // NumberFormatException.
                            if (sprite.enabled && (fields = parseFields(sprite.data)) != null
                                    && (markType = Integer.parseInt((String) fields.elementAt(3))) > 0) {
                                int[] markExtent = AnimationData.getExtent(animation, sprite.currentFrame, sprite.elapsed);
                                // The marker culling box is wider than the sprite's by 10 px
                                // across and 16 px up and down, so a marker above a sprite near
                                // the edge is not cut off early.
                                if (sprite.posX + markExtent[0] + 10 > instance.cameraX + marginX
                                        && sprite.posX - markExtent[0] - 10 < instance.cameraX + marginX + canvas.getWidth()
                                        && sprite.posY + markExtent[1] + 16 > instance.cameraY + marginY
                                        && sprite.posY - markExtent[1] - 16 < instance.cameraY + marginY + canvas.getHeight()) {
                                    int frameIndex = 0;
                                    // Types 5, 6, 10 and 11 use a two-frame strip; 8, 9 and 12
                                    // draw a single image; any other positive type draws nothing.
                                    if (markType != 5 && markType != 6 && markType != 10 && markType != 11) {
                                        if (markType == 8) {
                                            graphics.drawImage(this.shopImage, sprite.posX - 5 - instance.cameraX - marginX,
                                                    sprite.posY - (markExtent[1] <= 40 ? markExtent[1] : 40) - 16
                                                    - instance.cameraY - marginY - counter / 3 % 2, 0);
                                        } else if (markType == 9) {
                                            graphics.drawImage(this.mImage, sprite.posX - 8 - instance.cameraX - marginX,
                                                    sprite.posY - (markExtent[1] <= 40 ? markExtent[1] : 40) - 16
                                                    - instance.cameraY - marginY - counter / 3 % 2, 0);
                                        } else if (markType == 12) {
                                            graphics.drawImage(this.yuanImage, sprite.posX - 8 - instance.cameraX - marginX,
                                                    sprite.posY - (markExtent[1] <= 40 ? markExtent[1] : 40) - 16
                                                    - instance.cameraY - marginY - counter / 3 % 2, 0);
                                        }
                                    } else {
                                        // Types 5 and 10 show frame 0 and types 6 and 11 frame 1;
                                        // 5 and 6 take calcImage, 10 and 11 take openImage.
                                        if (markType != 5 && markType != 10) {
                                            if (markType == 6 || markType == 11) {
                                                frameIndex = 1;
                                            }
                                        } else {
                                            frameIndex = 0;
                                        }
                                        new Util();
                                        Util.drawTile(canvas, graphics,
                                                markType != 5 && markType != 6 ? this.openImage : this.calcImage,
                                                sprite.posX - 5 - instance.cameraX - marginX,
                                                sprite.posY - (markExtent[1] <= 40 ? markExtent[1] : 40) - 16
                                                - instance.cameraY - marginY - counter / 3 % 2, 10, 16, frameIndex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Sprites from paintSprites are drawn after the map heroes and markers, so they sit on
        // top.
        paintSprites(graphics);
        // Six pixels of padding keep the name, drawn at textWidth - 3 from the right edge, three
        // pixels clear of that edge.
        int textWidth = MainCanvas.font.stringWidth(this.mapName) + 6;
        MainCanvas.font.getHeight();
        // map name drawn with a one-pixel black outline
        graphics.setColor(0);
        // The four black copies offset by one pixel left, up, right and down form the outline; the
        // white copy drawn last must stay last to sit on top.
        graphics.drawString(this.mapName, canvas.getWidth() - textWidth + 3 - 1, 3, 0);
        graphics.drawString(this.mapName, canvas.getWidth() - textWidth + 3, 2, 0);
        graphics.drawString(this.mapName, canvas.getWidth() - textWidth + 3 + 1, 3, 0);
        graphics.drawString(this.mapName, canvas.getWidth() - textWidth + 3, 4, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(this.mapName, canvas.getWidth() - textWidth + 3, 3, 0);
        if (state == 2) {
            paintMarkers(graphics);
        }
        if (state == 3) {
            // While a dialog is open with huichengFlag set, the whole map is blacked out behind
            // it.
            if (this.huichengFlag) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            }
            paintDialog(graphics);
        } else if (this.pauseDialog) {
            new Util();
            // The hint is a 14x21 tile centred at the bottom edge, alternating two frames every
            // three ticks.
            Util.drawTile(canvas, graphics, this.talkHintImage, canvas.getWidth() - 14 >> 1, canvas.getHeight() - 21,
                    14, 21, counter / 3 % 2);
            this.pauseDialog = false;
        }
        if (state != 3) {
            drawScrollArrows(graphics, true, false);
        }
        // The status bar is drawn last among the regular overlays so it stays above the map and
        // dialogs.
        drawStatusBar(graphics, 0, 0, this.barValue, this.barMax, this.counterValue);
        if (MainCanvas.inited) {
            graphics.setColor(16711680);
            graphics.drawString(new StringBuffer().append("currentX:").append(this.mainxx).toString(), 0, 100, 0);
            graphics.drawString(new StringBuffer().append("currentY:").append(this.mainyy).toString(), 0, 130, 0);
        }
    }

    private void drawStatusBar(Graphics graphics, int x, int y, int value, int max, int amount) {
        // The value pair is drawn twice: first to measure its width so the frame can be sized to
        // it, then again on top of the frame, which would otherwise cover the first drawing.
        drawFrame(graphics, x, y, drawValuePair(graphics, x + 3, y + 3, value, max) + 5, 20);
        drawValuePair(graphics, x + 3, y + 3, value, max);
        // Same measure, frame, redraw order for the amount label in the second 20 px row.
        drawFrame(graphics, x, y + 20, drawLabel(graphics, amount, x, y + 23) + 5, 20);
        drawLabel(graphics, amount, x + 3, y + 24);
    }

    /**
     * Field 1 of a parsed event equal to "1" means the event runs at once; otherwise the player is
     * only shown the talk hint.
     */
    private static boolean isFlagSet(Vector vector) {
        return ((String) vector.elementAt(1)).equals("1");
    }

    /**
     * Runs while state is 2. At most one event is chosen per call, in this priority: the hero's
     * own data, then layer triggers, then facing-based sprite triggers. eventTask is cleared when
     * none matches.
     */
    private void paintMarkers(Graphics graphics) {
        int marginX = (viewColumns * TileMap.tileWidth - canvas.getWidth()) / 2;
        int marginY = (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;
        // Data attached to the hero takes priority and starts immediately, skipping every layer
        // and sprite check.
        if (this.hero.data != null && this.hero.data.size() > 0) {
            this.hero.items = parseFields(this.hero.data);
            if (this.hero.items != null && this.hero.items.size() > 0) {
                this.eventTask = this.hero.items;
                advanceQueue();
                return;
            }
        }
        int size = this.layers.size();
        BoundingBox heroBox = AnimationData.getBounds(getTileData(this.hero), this.hero.currentFrame, this.hero.elapsed);
        for (int i = 0; i < size; i++) {
            MessageItem item = (MessageItem) this.layers.elementAt(i);
            Vector fields;
            int markType;
            // Only entries with more than four fields are marked; types 1 to 4 draw the exit arrow
            // with different transforms, and type 7 a blinking shine.
            if ((fields = parseFields(item.data)) != null && fields.size() > 4
                    && (markType = Integer.parseInt((String) fields.elementAt(3))) > 0) {
                if (markType == 1) {
                    int bob = counter / 3 % 2;
                    // Types 1 and 2 bob vertically, types 3 and 4 horizontally; each shift pushes
                    // the arrow half the free space toward one side of the area.
                    int shift = (item.height - this.exitArrowImage.getHeight()) / 2;
                    new Util();
                    Util.drawRegion(graphics, this.exitArrowImage, 0, 0, this.exitArrowImage.getWidth(),
                            this.exitArrowImage.getHeight(), 0,
                            item.posX - instance.cameraX - marginX + (item.width - this.exitArrowImage.getWidth()) / 2,
                            item.posY - instance.cameraY - marginY + (item.height - this.exitArrowImage.getHeight()) / 2
                            + bob + shift, 0);
                } else if (markType == 4) {
                    int shift = -1 * (item.width - this.exitArrowImage.getWidth()) / 2;
                    int bob = counter / 3 % 2;
                    new Util();
                    Util.drawRegion(graphics, this.exitArrowImage, 0, 0, this.exitArrowImage.getWidth(),
                            this.exitArrowImage.getHeight(), 5,
                            item.posX - instance.cameraX - marginX + (item.width - this.exitArrowImage.getWidth()) / 2
                            + bob + shift,
                            item.posY - instance.cameraY - marginY + (item.height - this.exitArrowImage.getHeight()) / 2, 0);
                } else if (markType == 2) {
                    int shift = -1 * (item.height - this.exitArrowImage.getHeight()) / 2;
                    int bob = counter / 3 % 2;
                    new Util();
                    Util.drawRegion(graphics, this.exitArrowImage, 0, 0, this.exitArrowImage.getWidth(),
                            this.exitArrowImage.getHeight(), 3,
                            item.posX - instance.cameraX - marginX + (item.width - this.exitArrowImage.getWidth()) / 2,
                            item.posY - instance.cameraY - marginY + (item.height - this.exitArrowImage.getHeight()) / 2
                            + bob + shift, 0);
                } else if (markType == 3) {
                    int shift = (item.width - this.exitArrowImage.getWidth()) / 2;
                    int bob = counter / 3 % 2;
                    new Util();
                    Util.drawRegion(graphics, this.exitArrowImage, 0, 0, this.exitArrowImage.getWidth(),
                            this.exitArrowImage.getHeight(), 6,
                            item.posX - instance.cameraX - marginX + (item.width - this.exitArrowImage.getWidth()) / 2
                            + bob + shift,
                            item.posY - instance.cameraY - marginY + (item.height - this.exitArrowImage.getHeight()) / 2, 0);
                } else if (markType == 7) {
                    int shiftX = (item.width - 9) / 2;
                    int shiftY = (item.height - 9) / 2;
                    int shineFrame;
                    // The shine cycles through six phases of five ticks and is visible only in
                    // phases 0 to 2, so it blinks on and off.
                    if ((shineFrame = counter / 5 % 6) < 3) {
                        new Util();
                        Util.drawTile(canvas, graphics, this.shineImage, item.posX - instance.cameraX - marginX + shiftX,
                                item.posY - instance.cameraY - marginY + shiftY, 9, 9, shineFrame);
                    }
                }
            }
            // A layer triggers only when its label is "all" or equals the hero's current direction
            // as a decimal string.
            if (item.label.equals("all")
                    || item.label.equals(new StringBuffer().append("").append(this.hero.direction).toString())) {
                item.items = parseFields(item.data);
                // Overlap uses the hero's logical position (mainxx, mainyy) plus its current
                // bounding box offset, not the sprite's drawn position.
                if (rectsOverlap(this.mainxx + heroBox.offsetX, this.mainyy + heroBox.offsetY, heroBox.width,
                        heroBox.height, item.posX, item.posY, item.width, item.height) && item.items != null
                        && item.items.size() > 0) {
                    this.eventTask = item.items;
                    if (isFlagSet(this.eventTask)) {
                        advanceQueue();
                        return;
                    }
                    this.pauseDialog = true;
                    return;
                }
            }
        }
        if (this.mapHeroes != null && this.mapHeroes.length > 0) {
            for (int i = 0; i < this.mapHeroes.length; i++) {
                // The cast to Sprite throws ClassCastException for any map hero that is not a
                // Sprite.
                Sequence other = (Sprite) this.mapHeroes[i];
                if (!hasCompletedId(other.id) && !hasCompletedPosition(other.id, this.sceneId) && other != this.hero
                        && other.enabled) {
                    Vector fields = parseFields(other.data);
                    BoundingBox otherBox = AnimationData.getBounds(getTileData(other), other.currentFrame, other.elapsed);
                    other.items = fields;
                    // Field 2 equal to "1" marks a sprite that triggers on proximity, without the
                    // hero having to face it.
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
                            case 1:
                                reachX = 20;
                                break;
                            case 2:
                                reachY = 20;
                                break;
                            default:
                                break;
                        }
                        if (rectsOverlap(this.mainxx + heroBox.offsetX, this.mainyy + heroBox.offsetY, heroBox.width,
                                heroBox.height, other.posX + reachX + otherBox.offsetX,
                                other.posY + reachY + otherBox.offsetY, otherBox.width + reachX,
                                otherBox.height + reachY) && other.items != null && other.items.size() > 0) {
                            this.eventTask = other.items;
                            advanceQueue();
                            return;
                        }
                    }
                    // Facing triggers test the hero box grown by 15 px on every side, so the hero
                    // need not touch the sprite.
                    if (rectsOverlap(this.mainxx + heroBox.offsetX - 15, this.mainyy + heroBox.offsetY - 15,
                            heroBox.width + 30, heroBox.height + 30, other.posX + otherBox.offsetX,
                            other.posY + otherBox.offsetY, otherBox.width, otherBox.height)) {
                        // the hero has to face the sprite: take the opposite of the sprite's side
                        int facing;
                        // directionBetween gives the sprite's side relative to the hero; it is
                        // mirrored here, e.g. -1 becomes 1. Values outside -1 to 2 pass through
                        // unchanged and will never match a direction.
                        if ((facing = directionBetween(this.hero, other)) == -1) {
                            facing = 1;
                        } else if (facing == 1) {
                            facing = -1;
                        } else if (facing == 0) {
                            facing = 2;
                        } else if (facing == 2) {
                            facing = 0;
                        }
                        if (this.hero.direction == facing && other.items != null && other.items.size() > 0) {
                            this.eventTask = other.items;
                            if (isFlagSet(this.eventTask)) {
                                advanceQueue();
                                return;
                            }
                            this.pauseDialog = true;
                            return;
                        }
                    }
                }
            }
        }
        this.eventTask = null;
    }

    /**
     * Animations are loaded lazily and cached in mapManInfos, so every sprite sharing an animation
     * index shares one AnimationData until releaseImages clears it.
     */
    final AnimationData getTileData(Sequence sequence) {
        int id = sequence.id;
        int index = manInfos[findTileIndex(id)].animationIndex;
        if (mapManInfos[index].data == null) {
            mapManInfos[index].data = new AnimationData(mapManInfos[index].key);
        }
        return mapManInfos[index].data;
    }

    private void paintTiles(Graphics graphics) {
        // The background is a wrapping buffer: offsetX and offsetY are the tile column and row
        // where the visible map starts, so up to four clipped pieces are stitched to show it
        // unbroken.
        if (this.offsetX == 0 && this.offsetY == 0) {
            graphics.drawImage(this.background, this.originX, this.originY, 0);
            return;
        }
        if (this.offsetX != 0 && this.offsetY == 0) {
            // With only a horizontal wrap, the right part of the image from offsetX is drawn
            // first, then columns 0 to offsetX are placed after it.
            drawClippedImage(graphics, this.background, this.originX, this.originY, this.offsetX * TileMap.tileWidth, 0,
                    (this.mapColumns - this.offsetX) * TileMap.tileWidth, this.mapRows * TileMap.tileHeight);
            drawClippedImage(graphics, this.background,
                    this.originX + (this.mapColumns - this.offsetX) * TileMap.tileWidth, this.originY, 0, 0,
                    this.offsetX * TileMap.tileWidth, this.mapRows * TileMap.tileHeight);
            return;
        }
        if (this.offsetX == 0 && this.offsetY != 0) {
            drawClippedImage(graphics, this.background, this.originX, this.originY, 0, this.offsetY * TileMap.tileHeight,
                    this.mapColumns * TileMap.tileWidth, (this.mapRows - this.offsetY) * TileMap.tileHeight);
            drawClippedImage(graphics, this.background, this.originX,
                    this.originY + (this.mapRows - this.offsetY) * TileMap.tileHeight, 0, 0,
                    this.mapColumns * TileMap.tileWidth, this.offsetY * TileMap.tileHeight);
            return;
        }
        // Both wraps set: the four quadrants of the buffer are placed so that tile (offsetX,
        // offsetY) lands at the origin.
        drawClippedImage(graphics, this.background, this.originX, this.originY, this.offsetX * TileMap.tileWidth,
                this.offsetY * TileMap.tileHeight, (this.mapColumns - this.offsetX) * TileMap.tileWidth,
                (this.mapRows - this.offsetY) * TileMap.tileHeight);
        drawClippedImage(graphics, this.background, this.originX,
                this.originY + (this.mapRows - this.offsetY) * TileMap.tileHeight, this.offsetX * TileMap.tileWidth, 0,
                (this.mapColumns - this.offsetX) * TileMap.tileWidth, this.offsetY * TileMap.tileHeight);
        drawClippedImage(graphics, this.background,
                this.originX + (this.mapColumns - this.offsetX) * TileMap.tileWidth, this.originY, 0,
                this.offsetY * TileMap.tileHeight, this.offsetX * TileMap.tileWidth,
                (this.mapRows - this.offsetY) * TileMap.tileHeight);
        drawClippedImage(graphics, this.background,
                this.originX + (this.mapColumns - this.offsetX) * TileMap.tileWidth,
                this.originY + (this.mapRows - this.offsetY) * TileMap.tileHeight, 0, 0,
                this.offsetX * TileMap.tileWidth, this.offsetY * TileMap.tileHeight);
    }

    private static void drawClippedImage(Graphics graphics, Image image, int x, int y, int sourceX, int sourceY,
            int width, int height) {
        // The clip limits drawing to the target rectangle; the image is shifted so its source
        // point lands at (x, y). The clip is reset to the full canvas afterwards, so callers must
        // not rely on a clip of their own.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - sourceX, y - sourceY, 0);
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Every cached animation is dropped so getTileData reloads it on next use.
     */
    final void releaseImages() {
        for (int i = 0; i < mapManInfos.length; i++) {
            if (mapManInfos[i].data != null) {
                AnimationData.releaseAnimation(mapManInfos[i].data);
            }
            mapManInfos[i].data = null;
        }
        System.gc();
    }

    /**
     * Clears everything belonging to the current map. groups keeps its length; only each group's
     * contents are emptied.
     */
    public final void release() {
        if (WorldMap.instance != null) {
            WorldMap.instance.clearInstance();
        }
        WorldMap.instance = null;
        this.board.dispose();
        this.background = null;
        menuItems = null;
        menuElementsA = null;
        menuElementB = null;
        menuTitles = null;
        this.jiugongImage = null;
        this.talkHintImage = null;
        this.typeImage = null;
        this.arrowImage = null;
        this.emotionImage = null;
        charsImage = null;
        moneyImage = null;
        mapheroInfos.removeAllElements();
        this.mapHeroes = null;
        this.mapMenus = null;
        if (this.layers != null) {
            this.layers.removeAllElements();
        }
        if (this.eventTask != null) {
            this.eventTask.removeAllElements();
        }
        this.npcTasks = null;
        currentSlot = null;
        this.hero = null;
        releaseImages();
        this.mapName = "";
        if (this.taskList != null) {
            this.taskList.removeAllElements();
        }
        if (this.questList != null) {
            this.questList.removeAllElements();
        }
        if (this.dialogQueue != null) {
            this.dialogQueue.removeAllElements();
        }
        if (this.shopItems != null) {
            this.shopItems.removeAllElements();
        }
        if (this.shopPrices != null) {
            this.shopPrices.removeAllElements();
        }
        if (this.rewardList != null) {
            this.rewardList.removeAllElements();
        }
        if (this.messageList != null) {
            this.messageList.removeAllElements();
        }
        this.messageText = "";
        this.optionLabels = null;
        for (int i = 0; i < groups.length; i++) {
            groups[i].removeAllElements();
        }
    }

    private void openMenuState() {
        // previousState keeps the state to return to when the menu closes; the step counters start
        // from zero.
        this.previousState = state;
        this.stepCount = 0;
        this.stepTimer = 0;
        state = 33;
    }

    /**
     * Returns true when the current batch of NPC tasks is finished or a new batch was started.
     * With no batch, the first one is fetched and true is returned without running it.
     */
    final boolean isDone() {
        if (this.npcTasks == null) {
            this.npcTasks = takeNextBatch();
            return true;
        }
        Vector tasks;
        boolean allIdle;
        // This test is never true, since npcTasks was checked above.
        if ((tasks = this.npcTasks) == null) {
            allIdle = false;
        } else {
            int size = tasks.size();
            boolean idle = true;
            // A batch is idle only once every slot in it has turned inactive.
            for (int i = 0; i < size; i++) {
                if (((Slot) tasks.elementAt(i)).active) {
                    idle = false;
                }
            }
            allIdle = idle;
        }
        if (allIdle) {
            // taskIndex below the event size means steps remain: the next batch is fetched and all
            // its tasks are started together.
            if (this.eventTask != null && this.taskIndex < this.eventTask.size()) {
                this.npcTasks = null;
                this.npcTasks = takeNextBatch();
                runAll(this.npcTasks);
                return true;
            }
            // The event is finished, so the event, the batch and the current task are all cleared.
            this.eventTask = null;
            this.npcTasks = null;
            resetCurrentTask();
            return true;
        }
        return false;
    }

    /**
     * Advances each map menu's animation by one tick: after a frame's duration the next frame
     * starts, wrapping to 0 after the last.
     */
    private void advanceAnimations() {
        if (this.mapMenus != null) {
            for (int i = 0; i < this.mapMenus.length; i++) {
                AnimationData animation = getTileData(this.mapMenus[i]);
                this.mapMenus[i].elapsed++;
                if (this.mapMenus[i].elapsed >= AnimationData.getFrameDuration(animation, this.mapMenus[i].currentFrame)) {
                    this.mapMenus[i].elapsed = 0;
                    this.mapMenus[i].currentFrame++;
                    if (this.mapMenus[i].currentFrame >= AnimationData.getFrameCount(animation)) {
                        this.mapMenus[i].currentFrame = 0;
                    }
                }
            }
        }
    }
}
