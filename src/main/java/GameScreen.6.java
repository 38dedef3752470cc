import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
    static GameScreen instance = null;
    static GameCanvas canvas = null;
    static InputHandler menu = null;
    static boolean paused2 = false;
    String title;
    static boolean busy3 = false;
    static int stage = 1;
    static long timestamp = 0L;
    int moveSpeed = 2;
    private TileMap board = new TileMap();
    static int frame = 0;
    private static int fadeTicks = 0;
    private static Vector messageQueue = null;
    static String currentMessage = null;
    private static int previousScreen = -1;
    static boolean busy4 = false;
    private static String[] menuItems = null;
    private static Vector pendingTexts = null;
    private static String currentText = null;
    private boolean busy = false;
    private static String[] labels = null;
    private int textTimer = 999;
    private static int combo = 0;
    private static int menuIndex = 0;
    boolean dirty2;
    boolean active = true;
    private static int menuCursor = 0;
    private static Random random = new Random();
    static int frameCounter2 = 0;
    int cameraX2;
    int cameraY2;
    private int hitCount;
    private int missCount;
    static int state = 0;
    private int lastInput;
    private int dialogY;
    private int dialogLine;
    private static String[] dialogLines = null;
    private static int dialogPage = 0;
    private int dialogIndex;
    Sequence player2;
    static Image arrowImage2 = null;
    private Image backImage;
    static Image iconImage = null;
    private boolean busy2;
    private static Vector history = new Vector();
    private int actionCount;
    private int eventB;
    Sequence[] actors;
    private Vector currentTask;
    private Vector currentBatch;
    static Slot activeAction = null;
    private int nextState;
    Sprite player;
    private static int idleCount = 0;
    String caption;
    int levelId;
    Vector items2;
    static boolean confirmed = false;
    private AnimationData animation;
    private int animFrame;
    private boolean autoAdvance;
    boolean hardMode;
    int attackPower;
    int boxB;
    int boxC;
    int exp;
    int expToNext;
    private int caretIndex;
    private String[] labelsB;
    private int encounterMin;
    private int screenHeight;
    private String[] cachedNames;
    private int enemyHp;
    private int damage;
    private int battleChoice;
    private int battleTicks;
    private boolean escaped;
    private int bottomY;
    private Image bottomImage;
    public final void update() {
        // The frame counter wraps at 1000 so the modulo checks below (every 3, 14 frames) keep a
        // steady rhythm without overflow.
        frameCounter2++;
        if (frameCounter2 >= 1000)
            frameCounter2 = 0;
        // Input is consumed only when lastInput is not -99, so -99 means no key is waiting this
        // frame. Each handled key is followed by onKeyReleased so one press acts once.
        if (lastInput != -99) {
            int key = lastInput;
            switch (state) {
                default:
                    break;
                case 8:
                    // Menu keys are ignored until the fade has fully covered the screen, so a
                    // press during the fade-in does nothing.
                    if (isFadeFull()) {
                        switch (key) {
                            case -6:
                            case 56:
                                // Down moves the cursor and wraps from the last item back to 0; a
                                // null item list leaves the cursor alone.
                                if ((menuItems != null) && (++menuCursor > menuItems.length - 1))
                                    menuCursor = 0;
                                break;
                            case -1:
                            case 50:
                                // Up wraps from 0 to the last item, the mirror of the down case.
                                if ((menuItems != null) && (--menuCursor < 0))
                                    menuCursor = menuItems.length - 1;
                                break;
                            case -21:
                            case 53:
                            case -20:
                                RegistrationGate.enabled = false;
                                // Confirm returns to the screen that opened this menu and sets
                                // confirmed, then replays the same key there so that screen acts
                                // on the choice.
                                state = previousScreen;
                                confirmed = true;
                                switch (previousScreen) {
                                    case 21:
                                    case 99:
                                        handleKeyAction(key);
                                        break;
                                    case 72:
                                        WorldMap.instance.handleKey(key);
                                }
                                break;
                            case -22:
                                // Back returns to the previous screen without setting confirmed,
                                // so the caller sees a cancel.
                                RegistrationGate.enabled = false;
                                state = previousScreen;
                                break;
                        }
                    }
                    onKeyReleased();
                    break;
                case 3:
                    // While the dialog box is still sliding in, a key snaps it to its resting
                    // offset of 5 instead of acting on the text.
                    if (dialogY < 5) {
                        dialogY = 5;
                        onKeyReleased();
                    } else {
                        String line = dialogLines[dialogPage];
                        int length = line.length();
                        // If the line is still typing, dialogIndex 75 asks the update step to show
                        // it in full; once it is complete, 99 asks to turn the page.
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
                            // Clearing the message ends its display early; the update step then
                            // takes the next queued message or leaves the state.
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
                            ++actionCount;
                            sprite.direction = 2;
                            Sprite.selectAnim(sprite);
                            Sprite.advanceFrame(sprite);
                            // canMove returns 0 when the full step is free and 99 (0x63) when
                            // blocked outright; any other value tries to slide the sprite along
                            // the tile edge.
                            int result = canMove((0x0002), moveSpeed * stage, sprite.posX, sprite.posY, sprite);
                            if (result == 0x0063) {
                                break;
                            }
                            if (result == 0) {
                                int oldX = cameraX2;
                                int oldY = cameraY2;
                                scrollDown(moveSpeed * stage);
                                // The camera may stop at the map edge, so the sprite is moved by
                                // whatever the camera did not absorb; this keeps the sprite and
                                // world in step.
                                sprite.posX = sprite.posX + (oldX - cameraX2);
                                sprite.posY = sprite.posY + (cameraY2 - oldY);
                            } else {
                                AnimationData anim = animationFor(sprite);
                                TileBounds bounds = AnimationData.boundsOf(anim, sprite.hitWidth, sprite.hitHeight);
                                int step = moveSpeed * stage;
                                // The near edge of the hitbox is snapped to its tile column. For
                                // example, posX 37, left 3 and tile width 16 give column 2 and
                                // alignedX 29. If that column is free, the sprite slides left
                                // toward it.
                                int column = (sprite.posX + bounds.left) / TileMap.tileWidth;
                                int alignedX = column * TileMap.tileWidth - bounds.left;
                                if (canMove((0x0002), step, alignedX, sprite.posY, sprite) == 0) {
                                    int oldX = cameraX2;
                                    int oldY = cameraY2;
                                    scrollLeft(moveSpeed * stage);
                                    sprite.posX = sprite.posX - (oldX - cameraX2);
                                    sprite.posY = sprite.posY + (cameraY2 - oldY);
                                } else {
                                    int farStep = moveSpeed * stage;
                                    // Otherwise the far edge of the hitbox (left + right) is
                                    // tested, and if that column is free the sprite slides right
                                    // instead.
                                    int farColumn = (sprite.posX + bounds.left + bounds.right) / TileMap.tileWidth;
                                    int alignedFarX = farColumn * TileMap.tileWidth - bounds.left;
                                    if (canMove((0x0002), farStep, alignedFarX, sprite.posY, sprite) == 0) {
                                        int oldX = cameraX2;
                                        int oldY = cameraY2;
                                        scrollRight(moveSpeed * stage);
                                        sprite.posX = sprite.posX + (cameraX2 - oldX);
                                        sprite.posY = sprite.posY + (cameraY2 - oldY);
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
                                int oldX = cameraX2;
                                int oldY = cameraY2;
                                scrollRight(moveSpeed * stage);
                                sprite.posX = sprite.posX + (cameraX2 - oldX);
                                sprite.posY = sprite.posY + (cameraY2 - oldY);
                            } else {
                                AnimationData anim = animationFor(sprite);
                                TileBounds bounds = AnimationData.boundsOf(anim, sprite.hitWidth, sprite.hitHeight);
                                int step = moveSpeed * stage;
                                int posX = sprite.posX;
                                // For horizontal movement the slide is vertical: first the row
                                // under the top of the hitbox, then the row under its bottom edge.
                                int row = (sprite.posY + bounds.top) / TileMap.tileHeight;
                                int alignedY = row * TileMap.tileHeight - bounds.top;
                                if (canMove((0x0001), step, posX, alignedY, sprite) == 0) {
                                    int oldX = cameraX2;
                                    int oldY = cameraY2;
                                    scrollUp(moveSpeed * stage);
                                    sprite.posX = sprite.posX + (oldX - cameraX2);
                                    sprite.posY = sprite.posY - (oldY - cameraY2);
                                } else {
                                    int farStep = moveSpeed * stage;
                                    int farPosX = sprite.posX;
                                    int farRow = (sprite.posY + bounds.top + bounds.bottom) / TileMap.tileHeight;
                                    int alignedFarY = farRow * TileMap.tileHeight - bounds.top;
                                    if (canMove((0x0001), farStep, farPosX, alignedFarY, sprite) == 0) {
                                        int oldX = cameraX2;
                                        int oldY = cameraY2;
                                        scrollDown(moveSpeed * stage);
                                        sprite.posX = sprite.posX + (oldX - cameraX2);
                                        sprite.posY = sprite.posY + (cameraY2 - oldY);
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
                                int oldX = cameraX2;
                                int oldY = cameraY2;
                                scrollLeft(moveSpeed * stage);
                                sprite.posX = sprite.posX - (oldX - cameraX2);
                                sprite.posY = sprite.posY + (cameraY2 - oldY);
                            } else {
                                AnimationData anim = animationFor(sprite);
                                TileBounds bounds = AnimationData.boundsOf(anim, sprite.hitWidth, sprite.hitHeight);
                                int step = moveSpeed * stage;
                                int posX = sprite.posX;
                                int row = (sprite.posY + bounds.top) / TileMap.tileHeight;
                                int alignedY = row * TileMap.tileHeight - bounds.top;
                                if (canMove(-1, step, posX, alignedY, sprite) == 0) {
                                    int oldX = cameraX2;
                                    int oldY = cameraY2;
                                    scrollUp(moveSpeed * stage);
                                    sprite.posX = sprite.posX + (oldX - cameraX2);
                                    sprite.posY = sprite.posY - (oldY - cameraY2);
                                } else {
                                    int farStep = moveSpeed * stage;
                                    int farPosX = sprite.posX;
                                    int farRow = (sprite.posY + bounds.top + bounds.bottom) / TileMap.tileHeight;
                                    int alignedFarY = farRow * TileMap.tileHeight - bounds.top;
                                    if (canMove(-1, farStep, farPosX, alignedFarY, sprite) == 0) {
                                        int oldX = cameraX2;
                                        int oldY = cameraY2;
                                        scrollDown(moveSpeed * stage);
                                        sprite.posX = sprite.posX + (oldX - cameraX2);
                                        sprite.posY = sprite.posY + (cameraY2 - oldY);
                                    }
                                }
                            }
                            break;
                        }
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
                                int oldX = cameraX2;
                                int oldY = cameraY2;
                                scrollUp(moveSpeed * stage);
                                sprite.posX = sprite.posX + (oldX - cameraX2);
                                sprite.posY = sprite.posY - (oldY - cameraY2);
                            } else {
                                AnimationData anim = animationFor(sprite);
                                TileBounds bounds = AnimationData.boundsOf(anim, sprite.hitWidth, sprite.hitHeight);
                                int step = moveSpeed * stage;
                                int column = (sprite.posX + bounds.left) / TileMap.tileWidth;
                                int alignedX = column * TileMap.tileWidth - bounds.left;
                                if (canMove(0, step, alignedX, sprite.posY, sprite) == 0) {
                                    int oldX = cameraX2;
                                    int oldY = cameraY2;
                                    scrollLeft(moveSpeed * stage);
                                    sprite.posX = sprite.posX - (oldX - cameraX2);
                                    sprite.posY = sprite.posY + (cameraY2 - oldY);
                                } else {
                                    int farStep = moveSpeed * stage;
                                    int farColumn = (sprite.posX + bounds.left + bounds.right) / TileMap.tileWidth;
                                    int alignedFarX = farColumn * TileMap.tileWidth - bounds.left;
                                    if (canMove(0, farStep, alignedFarX, sprite.posY, sprite) == 0) {
                                        int oldX = cameraX2;
                                        int oldY = cameraY2;
                                        scrollRight(moveSpeed * stage);
                                        sprite.posX = sprite.posX + (cameraX2 - oldX);
                                        sprite.posY = sprite.posY + (cameraY2 - oldY);
                                    }
                                }
                            }
                            break;
                        }
                        case 48:
                            // Key 0 records a history entry and does not move the player.
                            addHistoryEntry();
                            onKeyReleased();
                            break;
                        case 53:
                            // Confirm only advances the task queue when a task is active;
                            // otherwise the key stays pending and is not released.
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
                            switch (menuIndex) {
                                case 0:
                                    // A history entry has the form "state@0", so restoreState can
                                    // return to this menu after the item list closes.
                                    String entry = state + "@" + 0;
                                    history.addElement(entry);
                                    state = 39;
                                    // The list cursor is reset on entry, so it is always in range
                                    // for the newly shown list.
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
                    // State 39 lists items2; the other list states take their items from
                    // itemsFor(state). The size is read each frame so the wrap stays in range if
                    // the list changes.
                    if (state == 39) {
                        size = items2.size();
                    } else {
                        size = itemsFor(state).size();
                    }
                    switch (key) {
                        case -22:
                            restoreState();
                            break;
                        case -6:
                        case 56:
                            // The cursor wraps both ways; with an empty list, moving up sets it to
                            // -1.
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
                    handleKeyAction(key);
                    onKeyReleased();
                    break;
                case 41:
                    switch (key) {
                        case -2:
                        case 52:
                            // The caret wraps within labelsB, which must be non-null and non-empty
                            // while in this state.
                            caretIndex = (caretIndex - 1);
                            if (caretIndex < 0) {
                                caretIndex = labelsB.length - 1;
                            }
                            break;
                        case -5:
                        case 54:
                            caretIndex = (caretIndex + 1);
                            if (caretIndex >= labelsB.length) {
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
                    onKeyPressed(key);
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
                                    // Choice 0 leaves the battle outright; choice 1 is a coin flip
                                    // below.
                                    escaped = true;
                                    restoreState();
                                    break;
                                case 1:
                                    new Util();
                                    // A roll of 0 out of 2 ends the encounter via resetState;
                                    // otherwise the player returns with the escaped flag set and a
                                    // failure message.
                                    int roll = Util.nextRandom(random, (0x0002));
                                    if (roll == 0) {
                                        restoreState();
                                        resetState();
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
                    WorldMap.instance.handleKey(key);
                    break;
                case 91:
                    cancelAction();
                    onKeyReleased();
                    break;
                case 98:
                    // The task runs only once the bottom image has scrolled within 50 pixels of
                    // the combined image heights, or when either image is missing.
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
                // The credits scroll up 2 pixels per frame and end once every line, at one font
                // height each, has left the top.
                screenHeight = (screenHeight - 2);
                int lineHeight = GameCanvas.font.getHeight();
                if (screenHeight < -1 * cachedNames.length * lineHeight) {
                    cancelAction();
                }
                return;
            case 3:
                if (dialogY < 5) {
                    dialogY = (dialogY + 3);
                } else {
                    dialogY = 5;
                    if (dialogLines != null && dialogLines.length > 0) {
                        String line = dialogLines[dialogPage];
                        int length = line.length();
                        // Page turn: after the last page, the dialog is cleared and control
                        // returns either to the previous state or to the action that opened it.
                        if (dialogIndex == 99) {
                            dialogLine = length;
                            dialogIndex = 0;
                            if (dialogLine >= length) {
                                dialogPage = (dialogPage + 1);
                                dialogLine = 0;
                                if (dialogPage >= dialogLines.length) {
                                    dialogLines = null;
                                    if (player2 != null) {
                                        Sprite.setAnimation((Sprite) player2, -1);
                                    }
                                    if (activeAction == null) {
                                        restoreState();
                                    } else {
                                        releaseAction(activeAction);
                                        player2 = null;
                                        isDone();
                                    }
                                }
                            }
                        } else if (dialogIndex >= 75 && (dialogLine != length || dialogIndex <= 99)) {
                            // skip the typing effect and show the whole line
                            dialogLine = length;
                        } else {
                            // Typing shows one more character every 4 frames, clamped at the line
                            // length.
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
                        // An empty or null dialog still releases the waiting action, so a script
                        // never stalls on it.
                        if (activeAction != null) {
                            releaseAction(activeAction);
                            isDone();
                        }
                        if (player2 != null) {
                            Sprite.setAnimation((Sprite) player2, -1);
                        }
                        autoAdvance = false;
                    }
                }
                updateActors();
                break;
            case 7:
                if (currentMessage == null) {
                    // Messages are shown one at a time, each over a fresh fade. When the queue is
                    // empty, control goes back to the caller or the pending action.
                    if (messageQueue != null && messageQueue.size() > 0) {
                        currentMessage = (String) messageQueue.elementAt(0);
                        setFadeColor(0x0000, 0x0000, 200);
                        messageQueue.removeElementAt(0);
                        menuItems = null;
                    } else {
                        messageQueue = null;
                        currentMessage = null;
                        menuItems = null;
                        // When busy4 is set, the state is always restored and any pending action
                        // is left untouched.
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
                    // A message stays 25 frames after the fade is full, then is cleared so the
                    // next one can load.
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
                // The camera pans toward (hitCount, missCount) by nextState pixels per frame. A
                // remaining gap smaller than one step is closed exactly first, so the pan never
                // overshoots.
                int step = nextState;
                if ((cameraX2 == hitCount) && (cameraY2 == missCount)) {
                    if (activeAction == null) {
                        restoreState();
                    } else {
                        releaseAction(activeAction);
                        // After the pan, state 4 is set before isDone so the action can move to
                        // its next state.
                        state = 4;
                        isDone();
                    }
                } else {
                    if (Math.abs(hitCount - cameraX2) < step && (hitCount - cameraX2) != 0) {
                        if (cameraX2 < hitCount) {
                            scrollRight(Math.abs(hitCount - cameraX2));
                        } else {
                            scrollLeft(Math.abs(hitCount - cameraX2));
                        }
                    }
                    if (Math.abs(missCount - cameraY2) < step && (missCount - cameraY2) != 0) {
                        if (cameraY2 < missCount) {
                            scrollDown(Math.abs(missCount - cameraY2));
                        } else {
                            scrollUp(Math.abs(missCount - cameraY2));
                        }
                    }
                    if (cameraX2 < hitCount) {
                        scrollRight(step);
                    } else if (cameraX2 > hitCount) {
                        scrollLeft(step);
                    }
                    if (cameraY2 < missCount) {
                        scrollDown(step);
                    } else if (cameraY2 > missCount) {
                        scrollUp(step);
                    }
                }
                break;
            case 95:
                // The effect advances every other group of 3 frames, about 1 frame in 6. It ends
                // after the last frame and frees its animation before handing back control.
                if (frameCounter2 / 3 % 2 == 0) {
                    animFrame = (animFrame + 1);
                    if (animFrame > AnimationData.frameCount(animation, 0)) {
                        if (animation != null)
                            AnimationData.releaseAnimation(animation);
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
                // After 5 idle frames the state drops to 0.
                if (idleCount > 5) {
                    state = 0;
                }
                return;
            case 8:
                advanceFade();
                return;
            case 16:
                battleTicks = (battleTicks + 1);
                // One battle round happens every 14 frames. The player takes damage first, so a
                // player at 0 HP loses even if this round would have killed the enemy.
                if (frameCounter2 % 14 == 0) {
                    boxB = (boxB - damage);
                    if (boxB <= 0) {
                        state = 32;
                        showMessage("战斗失败,游戏结束", null);
                        canvas.pendingAction = 0x0001;
                        canvas.pendingArg = 21;
                    } else {
                        enemyHp = (enemyHp - attackPower);
                        if (enemyHp <= 0) {
                            state = 31;
                            showMessage("战斗胜利", null);
                            // Experience is damage times 3. For example, damage 4 gives 12.
                            // Passing expToNext adds 1 to attack, raises the threshold by 20, and
                            // adds 30 to max HP with a full heal.
                            exp = (exp + damage * 3);
                            if (exp > expToNext) {
                                attackPower = (attackPower + 1);
                                showMessage("升级了！", null);
                                expToNext = (expToNext + 20);
                                exp = 0;
                                boxC = (boxC + 30);
                                boxB = boxC;
                            } else {
                                showMessage("获得经验" + damage * 3 + ",还有" + (expToNext - exp) + "就能升级了！", null);
                            }
                        }
                    }
                }
                // Every 50 ticks of an undecided battle, the state is recorded and the tick count
                // restarts.
                if (battleTicks == 50) {
                    if ((enemyHp > 0) && (boxB > 0)) {
                        battleTicks = 0;
                        recordState();
                    }
                }
                break;
            case 33:
                // A 21-frame delay before loading.
                if (eventB <= 20) {
                    eventB = (eventB + 1);
                } else {
                    initLoad();
                }
                break;
            case 32:
            case 31:
                // Only a win clears the pending texts; a loss keeps them before both reset.
                if (state == 31) {
                    currentText = null;
                    pendingTexts = null;
                    labels = null;
                }
                resetState();
                break;
            case 2:
                // Random encounters are possible only while active is false and after encounterMin
                // moves. The odds are 1 in 13, or 1 in 26 in hard mode.
                if (!active && (actionCount >= encounterMin)) {
                    new Util();
                    int chance = hardMode ? 26 : 13;
                    if (Util.nextRandom(random, chance) == 0) {
                        resetState3();
                    }
                }
                // The ticker scrolls left 1 pixel per frame and re-enters from the right edge once
                // the separator text has fully left the screen.
                if (--GameCanvas.counter < -1 * GameCanvas.font.stringWidth(GameCanvas.separator)) {
                    GameCanvas.counter = canvas.getWidth();
                }
                updateActors();
                advanceAnimations();
                break;
        }
        // While a batch is queued and busy2 is clear, the floating text is frozen.
        if (!busy2 && currentBatch != null && currentBatch.size() > 0)
            return;
        if (currentText == null && pendingTexts == null)
            return;
        // Floating texts play one after another. When the queue runs empty, all text state is
        // cleared and busy is released.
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
                // Negative timers count up by 2 toward the display window; a text is removed once
                // the timer passes 25 (0x19).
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
}
