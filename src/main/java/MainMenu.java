/*
 * Runs the game's front-end screens as a state machine keyed on the shared GameScreen.state: the
 * main menu (21), the scrolling intro and other scrolling texts (77, 81, 82), the paged help and
 * about boxes (78, 79) and the music settings box (80), and hands states 7, 8, 15 and 83 to
 * GameScreen or RegistrationGate. update moves state 0 into the menu by loading the background and
 * music, paint draws whichever state is current, and onKeyPressed routes keys to the menu logic or
 * to the static onHelpKey and onSoundKey handlers. The help, about and scroll screens share the
 * static pageLines and pageIndex, and setting pageLines to null makes the next paint rewrap the
 * text. savedState records where help, about and settings go back to.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//主菜单
public final class MainMenu implements Screen {
    /**
     * Supplies screen size, resources, the midlet, the URL flag and the pendingAction fields
     * through which this screen hands control back to the canvas.
     */
    private GameCanvas canvas;      // 存储引用
    /**
     * Holds the intro text with its first character dropped; it is set by menu item 0 and cleared
     * once the intro has scrolled off.
     */
    private String currentText = null; // 当前显示的文本内容
    /**
     * Indexed by selected; the array holds seven labels, but only the first itemCount can be
     * reached, so index 6 shows only when a URL is configured.
     */
    private String[] menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e\u6211\u4eec", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f", "\u66f4\u591a\u6e38\u620f"};
    private static MainMenu instance = null; // 单例实例
    private Image background = null;
    /**
     * Counts update calls and wraps from 1001 to 0; drawHelp divides it by 6 so its arrows shift
     * by one pixel every six updates.
     */
    private static int animTick = 0; // 动画计时
    private int selected = 0; // 当前选中项
    /**
     * Shared by the help, about and scrolling screens; null means the next paint must wrap the
     * source text again.
     */
    private static String[] pageLines = null;
    /**
     * Index of the first wrapped line drawn: help scrolls one line per key press, and the
     * scrolling screens keep it at 0.
     */
    private static int pageIndex;
    /**
     * Countdown for the opening wipe: each paint draws strips wipeStep pixels wide and decrements
     * it, so a start value of 10 gives 11 wipe frames before any text scrolls.
     */
    private int wipeStep;
    /**
     * Top of the first scrolling line: it starts at the screen height and falls 2 pixels per
     * paint; any value at or below -900 hides the text.
     */
    private int textY; // 文本 Y 坐标

     /**
      * Row selected in the settings box: 0 is music, 1 is back.
      */
     private static int optionIndex;

    private int spare=0;
    /**
     * Number of reachable menu items, 6 or 7; the key handler wraps selected within 0 to
     * itemCount-1.
     */
    private int itemCount=6;
    /**
     * State to return to when a help or about page is closed by onHelpKey, or the settings page
     * by onSoundKey.
     */
    private static int savedState;

    /**
     * Private, so instances come only from getInstance; the URL flag is read once here, so
     * itemCount does not follow later changes to canvas.hasUrl.
     */
    private MainMenu(GameCanvas canvas) {
        this.canvas = canvas;
        if(canvas.hasUrl){
            itemCount=7;
        }
    }
    
    // 获取单例实例
    public static MainMenu getInstance(GameCanvas canvas) {
        // The canvas argument is used only when no instance exists; later calls ignore it until
        // release sets instance back to null.
        if (instance == null) {
            instance = new MainMenu(canvas);
        }
        return instance;
    }

    // 空实现
    public final void load() {
    }

    /**
     * Shared by the help (78) and about (79) boxes; by the MIDP Canvas constants 50, 53 and 56 are
     * number keys 2, 5 and 8. Scrolling moves one line at a time and wraps, and does nothing while
     * pageLines is still null before the first paint.
     */
    static void onHelpKey(int keyCode) {
        switch (keyCode) {
            case -22:
            case -21:
            case -20:
            case 53: {
                // Clearing both fields makes the next help or about box wrap its own text from
                // scratch.
                GameScreen.currentMessage = null;
                MainMenu.pageLines= null;
                GameScreen.state=savedState;
                break;
            }

            case -1:
            case 50: {
                if (MainMenu.pageLines!= null) {
                    // Moving above the first line wraps to the last: with 20 lines, pageIndex 0
                    // becomes 19, which shows only the final line.
                    --MainMenu.pageIndex;
                    if (MainMenu.pageIndex < 0) {
                        MainMenu.pageIndex = MainMenu.pageLines.length-1;
                        return;
                    }
                }
                break;
            }

            case -6:
            case 56: {
                if (MainMenu.pageLines != null) {
                    // Moving past the last line wraps back to the first: with 20 lines, pageIndex
                    // 19 becomes 0.
                    ++MainMenu.pageIndex;
                    if (MainMenu.pageIndex > MainMenu.pageLines.length-1) {
                        MainMenu.pageIndex = 0;
                        return;
                    }
                }
                break;
            }

        }
    }

    // 按键按下处理
    public final void onKeyPressed(int keyCode) {

        // State 0 ignores keys because update has not yet built the menu; states not listed here
        // also ignore keys.
        switch (GameScreen.state) {
            case 0: {
                return;
            }
            case 21: {

                switch (keyCode) {
                    case -6:
                    case -5:
                    case 54:
                    case 56: {
                        // Index 2 is skipped going down: from 1 the value goes to 2 and then to 3,
                        // and from 5 with itemCount 6 it goes to 6 and wraps to 0.
                        ++selected;
                        // 2 is hidden in middle
                        if (selected == 2) {
                            selected++;
                        }
                        if (selected >= itemCount) {
                            selected = 0;
                        }
                        break;
                    }
                    case -2:
                    case -1:
                    case 50:
                    case 52: {
                        // Going up also skips 2: from 3 the value goes to 2 and then to 1, and
                        // from 0 it wraps to itemCount-1.
                        --selected;
                        // 2 is hidden in middle
                        if (selected == 2) {
                            selected--;
                        }
                        if (selected < 0) {
                            selected = itemCount-1;
                        }
                        break;
                    }
                    case -21:
                    case -20:
                    case 53: {
                        switch (selected) {
                            case 0: {
                                // The result of hasRecords is discarded here; the call opens the
                                // store with create set to true, which creates it if it is absent.
                                GameScreen.confirmed = true;
                                hasRecords();
                                GameScreen.frame = 0;
                                currentText = canvas.readResource("/intro");
                                // readResource must return text of at least one character, since
                                // substring(1, length) throws on an empty string.
                                currentText = currentText.substring(1, currentText.length());
                                GameScreen.state = 77;
                                MainMenu.pageLines = null; //强制重新加载文本
                                textY = 0;
                                // pageLines is null and wipeStep is 10, so paint first runs the
                                // 11-frame wipe and then wraps currentText and starts the scroll
                                // at the screen height.
                                wipeStep= 10;
                                break;
                            }
                            case 1: {
                                // Continue acts only when the save store holds at least one
                                // record; otherwise the menu stays as it is.
                                if (hasRecords()) {
                                    canvas.pendingAction = 10;
                                    // canvas.tick runs with pendingAction 10 before canvas.screen
                                    // is cast, and the cast throws ClassCastException if
                                    // canvas.screen is not a GameScreen at that point.
                                    canvas.tick();
                                    ((GameScreen) canvas.screen).loadGame();
                                }
                                break;
                            }
                            case 2: {
                                // savedState keeps the state to return to when the settings page
                                // is left.
                                savedState = GameScreen.state;
                                optionIndex = 0;
                                GameScreen.state = 80;
                                break;
                            }
                            case 3: {
                                savedState= GameScreen.state;
                                String settings = canvas.readResource("/tt");
                                // Extracts the value after the first "=" following "@about" up to
                                // the next CRLF; for "@about=Hi\r\n" the result is "Hi". A line
                                // with no CRLF after it makes substring throw.
                                int startIndex = settings.indexOf("@about", 0);
                                int equalsIndex = settings.indexOf("=", startIndex);
                                String aboutText = settings.substring(equalsIndex + 1, settings.indexOf("\r\n", equalsIndex));
                                GameScreen.currentMessage = aboutText;
                                GameScreen.state = 79;
                                MainMenu.pageLines = null;
                                break;
                            }
                            case 4: {
                                // openHelp saves the current state itself, so closing help returns
                                // to the menu.
                                MainMenu.openHelp(this.canvas);
                                break;
                            }
                            case 5: {
                                // Quit leaves the state unchanged and defers to the canvas loop.
                                canvas.stopLoop();
                                break;
                            }
                            case 6: {
                                try {
                                    // Reachable only when itemCount is 7; a
                                    // ConnectionNotFoundException is swallowed and the menu stays
                                    // as it is.
                                    this.canvas.midlet.platformRequest(canvas.url);
                                } catch (ConnectionNotFoundException e) {
                                    // 忽略
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 78: {
                MainMenu.onHelpKey(keyCode);
                break;
            }
            case 79: {
                MainMenu.onHelpKey(keyCode);
                break;
            }
            case 80: {
                MainMenu.onSoundKey(keyCode);
                break;
            }
            case 77:
            case 81:
            case 82:
            {
                // Confirm skips the scroll: textY -9999 hides the text, and the end test in paint
                // then passes for any text shorter than about 10000 pixels. During the wipe of
                // state 77 the skip is lost, because the first wrap resets textY to the screen
                // height.
                switch (keyCode) {
                    case -22:
                    case -21:
                    case -20:
                    case 53: {
                        textY=-9999;
                        break;
                    }
                }
                break;
            }

        }
    }

    // 检查是否存在游戏记录
    private static boolean hasRecords() {
        try {
            // The store name is gameName plus "Game"; any RecordStoreException or other exception
            // makes the result false.
            RecordStore store = RecordStore.openRecordStore(GameCanvas.gameName + "Game", true);
            int recordCount = store.getNumRecords();
            if (recordCount > 0) {
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // 忽略
        }
        return false;
    }

    // 按键释放处理（空实现）
    public final void onKeyReleased() {
    }

    static void openHelp(GameCanvas canvas) {
        savedState= GameScreen.state;
        // Unlike the intro and about resources, this path has no leading slash; the first
        // character of the text is dropped as with the intro.
        String rawHelp = canvas.readResource("help");
        String helpContent = rawHelp.substring(1, rawHelp.length());
        GameScreen.currentMessage = helpContent;
        GameScreen.state = 78;
        MainMenu.pageLines = null; //强制重新加载文本
    }

    static void drawHelp(Graphics g) {
        // The box is inset 5 pixels on each side: on a 176 by 208 screen w is 166, h is 198 and
        // boxX = (176 - 166) >> 1 = 5, because minus binds tighter than the shift.
        int screenHeight = GameScreen.canvas.getHeight();
        int screenWidth = GameScreen.canvas.getWidth();
        int h = screenHeight - 10;
        int w = screenWidth - 10;
        int boxX = screenWidth - w >> 1;
        int boxY = screenHeight - h >> 1;
        int lineHeight = GameCanvas.font.getHeight();

        GameScreen.drawFrame(g, boxX, boxY, w, h);

        // Text is wrapped 10 pixels narrower than the box, leaving the 5-pixel side margins used
        // by drawColoredText below.
        if (MainMenu.pageLines == null) {
            MainMenu.pageLines = (new Util()).wrapText(GameScreen.currentMessage, w - 10, GameScreen.canvas);
            MainMenu.pageIndex = 0;
        }

        // The arrows use tile frames 0 (up) and 1 (down) and move one pixel as animTick/6
        // alternates between even and odd.
        if (MainMenu.pageIndex > 0) {
            (new Util()).drawTile(GameScreen.canvas, g, GameScreen.upDownArrowImage, boxX + (w - 14 >> 1), (boxY + (animTick / 6) % 2), 14, 8, 0);
        }

        if (MainMenu.pageIndex < MainMenu.pageLines.length - 1) {
            (new Util()).drawTile(GameScreen.canvas, g, GameScreen.upDownArrowImage, boxX + (w - 14 >> 1), (boxY + h - 8 - 1 * (animTick / 6) % 2), 14, 8, 1);
        }

        // With h 198 and a 16-pixel font, 12 lines fit; the 3 pixels left over give a 1-pixel top
        // padding through extra / 2.
        int linesPerPage = (h - 3) / lineHeight;
        int extra = h - 3 - linesPerPage * lineHeight;
        g.setColor(255, 255, 255);
        for (int i = 0; i < linesPerPage; i++) {
            if (MainMenu.pageIndex + i < MainMenu.pageLines.length) {
                (new Util()).drawColoredText(GameScreen.canvas, g, MainMenu.pageLines[MainMenu.pageIndex + i], (boxX + 5), (boxY + 3) + i * lineHeight + extra / 2, 0);
            }
        }

        GameScreen.drawScrollArrows(g, true, true);
    }


    public final void paint(Graphics g) {
        switch (GameScreen.state) {
            case 0: {
                return;
            }
            case 15: {
                GameScreen.drawLoadingScreen(g);
                break;
            }
            case 21: {
                // The background is loaded by showMainMenu in state 0, so this branch needs update
                // to have run first; a null background throws here.
                int cs = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

                g.drawImage(this.background, (this.canvas.getWidth() - this.background.getWidth()) / 2, (this.canvas.getHeight() - this.background.getHeight()) / 2, 0);

                // The box width comes from a fixed reference string rather than the selected
                // label, so the frame stays the same size while the selection changes.
                int boxW = GameCanvas.font.stringWidth("QQ\u6e38\u620f\u4e2d\u5fc3") + 10;
                int boxH = GameCanvas.font.getHeight() + 10;
                // The box sits 10 pixels above the bottom edge.
                int boxY = this.canvas.getHeight() - boxH - 10;
                int boxX = this.canvas.getWidth() - boxW >> 1;
                GameScreen.drawFrame(g, boxX, boxY, boxW, boxH);

                (new Util()).drawTile(this.canvas, g, GameScreen.iconImage, boxX - 5 - 8, boxY + 5, 8, 14, 0);

                g.setColor(255, 255, 255);
                String menuText = this.menuItems[this.selected];
                int screenWidth = this.canvas.getWidth();
                // The label is centred on the screen, which matches the box centre because the box
                // is centred the same way.
                int textX = screenWidth - GameCanvas.font.stringWidth(this.menuItems[this.selected]) >> 1;
                int itemY = boxY + 5;
                g.drawString(menuText, textX, itemY, 0);
                g.setColor(cs);

                (new Util()).drawTile(this.canvas, g, GameScreen.iconImage, boxX + boxW + 5, boxY + 5, 8, 14, 1);
                g.setColor(cs);
                break;
            }
            case 77: {
                int cs = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

                int lineHeight = GameCanvas.font.getHeight();
                int textWidth = this.canvas.getWidth() - 10;

                // 绘制顶部黑色条纹的擦除动画 (wipeOnAnimation)
                int SEG_WIDTH = 10;
                int SLIT_HEIGHT = 5;
                int TOTAL_WIDTH = this.canvas.getWidth();
                // Strips are 10 pixels apart and the count rounds up: a 176-pixel width gives 17
                // full strips plus one more for the remaining 6 pixels.
                int segmentCount = TOTAL_WIDTH / SEG_WIDTH;
                int remainder = TOTAL_WIDTH % SEG_WIDTH;
                if (remainder != 0) {
                    segmentCount += 1;
                }
                // Each wipe frame returns before any text is drawn, so scrolling begins only after
                // wipeStep has gone from 10 down to -1.
                if (this.wipeStep >= 0) {
                    for (int i = 0; i < segmentCount; ++i) {
                        g.fillRect(i * SEG_WIDTH, 0, this.wipeStep, SLIT_HEIGHT);
                    }
                    --this.wipeStep;
                    return;
                }

                // 文本滚动逻辑
                int clipHeight = this.canvas.getHeight() - SLIT_HEIGHT;
                // Wrapping happens once, on the first frame after the wipe, and puts the first
                // line just below the bottom edge.
                if (MainMenu.pageLines == null) {
                    MainMenu.pageLines = (new Util()).wrapText(this.currentText, textWidth, GameScreen.canvas);
                    MainMenu.pageIndex = 0;
                    this.textY = this.canvas.getHeight();
                }
                int textX = this.canvas.getWidth() - textWidth >> 1;

                // 裁剪区域，只绘制条纹下方的文本
                if (this.textY > -900) {
                    // The clip keeps text out of the top 5-pixel strip band and is reset to the
                    // full screen afterwards.
                    g.setClip(0, SLIT_HEIGHT, this.canvas.getWidth(), clipHeight);
                    g.setColor(255, 255, 255);

                    for (int i = 0; i < MainMenu.pageLines.length; ++i) {
                        // Only lines that are at least partly inside the area from the strip band
                        // to one line below the screen are drawn, so long texts do not draw every
                        // line each frame.
                        if (this.textY + i * lineHeight > SLIT_HEIGHT - lineHeight && this.textY + i * lineHeight < this.canvas.getHeight() + lineHeight) {
                            int textLineY = this.textY + i * lineHeight;
                            g.drawString(MainMenu.pageLines[MainMenu.pageIndex + i], textX, textLineY, 0);
                        }
                    }
                    g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                }

                this.textY -= 2;

                // The scroll ends when the last line has passed above the band: with 20 lines of
                // 16 pixels that is when textY drops below 5 - 320 = -315, roughly 318 paints from
                // a 320-pixel start.
                if (this.textY < SLIT_HEIGHT - MainMenu.pageLines.length * lineHeight) {
                    MainMenu.pageLines = null;
                    this.currentText = null;
                    // pendingAction 0 hands control back to the canvas; currentText is cleared so
                    // the intro must be read again next time.
                    this.canvas.pendingAction = 0;
                }

                GameScreen.drawScrollArrows(g, true, true);
                g.setColor(cs);
                break;
            }

            case 78:
            case 79:
            {
                drawHelp(g);
                break;
            }
            case 80: {
                drawSound(g);
                break;
            }

            case 81:
            case 82:
            {
                // Unlike state 77, this branch never wraps text itself, so pageLines must already
                // hold lines by the time the wipe ends.
                int cs = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

                int lineHeight = GameCanvas.font.getHeight();
                int textWidth = this.canvas.getWidth() - 10;

                // 绘制顶部黑色条纹的擦除动画 (wipeOnAnimation)
                int SEG_WIDTH = 10;
                int SLIT_HEIGHT = 5;
                int TOTAL_WIDTH = this.canvas.getWidth();
                int segmentCount = TOTAL_WIDTH / SEG_WIDTH;
                int remainder = TOTAL_WIDTH % SEG_WIDTH;
                if (remainder != 0) {
                    segmentCount += 1;
                }
                if (this.wipeStep >= 0) {
                    for (int i = 0; i < segmentCount; ++i) {
                        g.fillRect(i * SEG_WIDTH, 0, this.wipeStep, SLIT_HEIGHT);
                    }
                    --this.wipeStep;
                    return;
                }

                // 文本滚动逻辑
                int clipHeight = this.canvas.getHeight() - SLIT_HEIGHT;

                int textX = this.canvas.getWidth() - textWidth >> 1;

                // 裁剪区域，只绘制条纹下方的文本
                if (this.textY > -900) {
                    g.setClip(0, SLIT_HEIGHT, this.canvas.getWidth(), clipHeight);
                    g.setColor(255, 255, 255);

                    for (int i = 0; i < MainMenu.pageLines.length; ++i) {
                        if (this.textY + i * lineHeight > SLIT_HEIGHT - lineHeight && this.textY + i * lineHeight < this.canvas.getHeight() + lineHeight) {
                            int textLineY = this.textY + i * lineHeight;
                            g.drawString(MainMenu.pageLines[MainMenu.pageIndex + i], textX, textLineY, 0);
                        }
                    }
                    g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                }

                this.textY -= 2;

                if (this.textY < SLIT_HEIGHT - MainMenu.pageLines.length * lineHeight) {
                    MainMenu.pageLines = null;
                    // When the scroll ends, pendingAction 1 and pendingArg 21 are passed to the
                    // canvas, unlike the intro's pendingAction 0.
                    this.canvas.pendingAction = 1;
                    this.canvas.pendingArg = 21;
                }

                GameScreen.drawScrollArrows(g, true, true);
                g.setColor(cs);
                break;
            }

            case 8: {
                GameScreen.paintMessage(g);
                break;
            }

            case 7: {
                GameScreen.paintMessage(g);
                break;
            }

            case 83: {
                RegistrationGate.drawWaitText(g);
                break;
            }
        }
    }

    // 资源释放
    public final void release() {
        // Clearing instance makes the next getInstance build a new menu and read hasUrl again; the
        // static animTick, pageIndex, optionIndex and savedState keep their values.
        this.background = null;
        MainMenu.pageLines = null;
        instance = null;
        System.gc();
    }

    // 更新逻辑
    public final void update() {

        // animTick advances on every update, whatever the state, so the help arrows animate while
        // help is open.
        if (++animTick > 1000) {
            animTick = 0;
        }
        switch (GameScreen.state) {
            case 0:{
                // musicOn is cleared before showMainMenu, so entering the menu from state 0 always
                // stops the menu music.
                GameScreen.musicOn = false;
                this.showMainMenu();
                break;
            }
            case 80:
            {
                // frameCounter drives the one-pixel bob of the settings arrows and cursor through
                // frameCounter / 5 % 2.
                if (++GameScreen.frameCounter > 1000) {
                    GameScreen.frameCounter = 0;
                }
                break;
            }
            case 8: {
                GameScreen.advanceFade();
                break;
            }

            case 7: {
                GameScreen.updateMessage();
                break;
            }

        }
    }

    private void showMainMenu() {
        String paid;
        // A stored non-empty value is parsed into RegistrationGate.state; text that is not a
        // decimal integer makes parseInt throw NumberFormatException.
        if ((paid = Util.readRecord(GameCanvas.gameName + "pay")) != null && !paid.equals("")) {
            RegistrationGate.state = Integer.parseInt(paid);
            System.out.println(paid);
        }
        // Each entry into the menu starts on item 0 and reloads the background before state 21 is
        // set, so paint never reaches state 21 without an image.
        this.selected = 0;
        this.background = (new Util()).loadImage(this.background, "/mainmenu/main.png");
        // GameScreen.release frees the scroll-arrow image that the intro and help pages draw.
        GameScreen.loadImages();
        // musicOn true means music on; it is flipped by the sound option.
        if (GameScreen.musicOn) {
            GameScreen.menu.play(1);
        } else {
            GameScreen.menu.stop();
        }
        GameScreen.state = 21;
    }

    /**
     * Like backToMenu, this only reruns showMainMenu, so the selection resets and the pay record
     * is read again.
     */
    final void returnToMenu() {
        showMainMenu();
    }

    final void backToMenu() {
        showMainMenu();
    }

    /**
     * The box is 140 pixels wide and two lines plus 10 pixels tall, centred; on the first row the
     * label sits at left+20, the left arrow at left+90 and the on or off text at left+100.
     */
    static void drawSound(Graphics g) {
        int cs = g.getColor();
        int lineH = GameCanvas.font.getHeight();
        int h = (lineH << 1) + 10;
        int w = 140;
        int x = GameScreen.canvas.getWidth() - w >> 1;
        int y = GameScreen.canvas.getHeight() - h >> 1;
        GameScreen.drawFrame(g, x, y, w, h);
        int left = x;
        x += 20;
        g.setColor(255, 255, 255);
        g.drawString("\u97f3\u4e50", x, y + 5, 0);
        x += 70;
        // The two arrows move in opposite directions by one pixel, so they pulse toward and away
        // from the on or off text, and they are drawn only while the music row is selected.
        if (optionIndex == 0) {
            (new Util()).drawTile(GameScreen.canvas, g, GameScreen.iconImage, x + GameScreen.frameCounter / 5 % 2, y + 5 + (lineH - GameScreen.iconImage.getHeight() >> 1), 8, 14, 0);
        }
        x += 10;
        String onOff = GameScreen.musicOn ? "\u5f00\u542f" : "\u5173\u95ed";
        g.drawString(onOff, x, y + 5, 0);
        x += GameCanvas.font.stringWidth(onOff);
        x += 2;
        if (optionIndex == 0) {
            (new Util()).drawTile(GameScreen.canvas, g, GameScreen.iconImage, x - GameScreen.frameCounter / 5 % 2, y + 5 + (lineH - GameScreen.iconImage.getHeight() >> 1), 8, 14, 1);
        }
        g.drawString("\u8fd4\u56de", left + 20, y + 5 + lineH, 0);
        // The cursor is shifted down by optionIndex line heights, putting it beside the music row
        // at 0 and the back row at 1.
        g.drawImage(GameScreen.cursorImage, left + 3 + GameScreen.frameCounter / 5 % 2, y + 5 + (lineH - GameScreen.cursorImage.getHeight() >> 1) + optionIndex * lineH, 0);
        GameScreen.drawScrollArrows(g, true, true);
        g.setColor(cs);
    }

    /**
     * Confirm on the music row toggles music; confirm on the back row, or key -22, returns to the
     * state saved in savedState. Left and right also toggle music. Up and down wrap between the
     * two rows.
     */
    static void onSoundKey(int keyCode) {
        // Toggling returns at once and leaves the box open; only the back row or key -22 leaves
        // it.
        switch (keyCode) {
            case -21:
            case -20:
            case 53: {
                switch (MainMenu.optionIndex) {
                    case 0: {
                        GameScreen.musicOn = !GameScreen.musicOn;
                        if (GameScreen.musicOn) {
                            GameScreen.menu.play(-1);
                        } else {
                            GameScreen.menu.stop();
                        }
                        return;
                    }

                    case 1: {
                        GameScreen.state = savedState;
                        break;
                    }

                }
                break;
            }
            case -5:
            case -2:
            case 52:
            case 54: {
                // Left and right act only on the music row; on the back row they do nothing.
                switch (MainMenu.optionIndex) {
                    case 0: {
                        GameScreen.musicOn = !GameScreen.musicOn;
                        if (GameScreen.musicOn) {
                            GameScreen.menu.play(-1);
                        } else {
                            GameScreen.menu.stop();
                        }
                        return;
                    }
                }
                break;
            }

            case -6:
            case 56: {
                // Two rows wrap: from 1 the index goes back to 0, and up from 0 goes to 1.
                if (++MainMenu.optionIndex > 1) {
                    MainMenu.optionIndex = 0;
                }
                return;
            }

            case -1:
            case 50: {
                if (--MainMenu.optionIndex < 0) {
                    MainMenu.optionIndex = 1;
                }
                return;
            }

            case -22: {
                GameScreen.state = savedState;
                break;
            }

        }
    }

     /**
      * State 82 uses the text already in pageLines, yet this sets pageLines to null, so that text
      * must be assigned again before the 11-frame wipe finishes.
      */
     final void startScrollText() {
        GameScreen.state = 82;
        MainMenu.pageLines = null;
        textY = 0;
        wipeStep= 10;
    }

    // 切换到状态 1 并重置滚动文本
    final void showTitle() {
         // Sets state 1 and resets the same scroll fields as startScrollText, so any later scroll
         // starts with a fresh wipe from textY 0.
         GameScreen.state=1;
         MainMenu.pageLines = null;
         textY = 0;
         wipeStep = 10;
    }
}
