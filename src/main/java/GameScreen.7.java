import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen
{
    private MapScriptLoader cache = null;
    static GameScreen instance = null;

    static GameCanvas canvas = null;

    static MenuHandler menu = null;

    static boolean paused2 = false;

    String text;

    static long timestamp = 0L;

    int moveSpeed = 2;

    private Image background = null;

    int count = 0;

    static String currentMessage = null;

    private static int previousScreen = -1;

    private static int bgMusicIndex = -1;

    private static int musicIndex = -1;

    private static int templateIndex = -1;

    private static String[] menuItems = null;

    private static int combo = 0;

    private static int menuIndex = 0;

    private int alpha = 0;

    private static int menuCursor = 0;

    private static Random random = new Random();

    static int frameCounter2 = 0;

    static int state = 0;

    static Image arrowImage2 = null;

    private Image image;

    static Image cursorImage = null;

    static Image iconImage = null;

    private static Image charsImage = null;

    private static Image arrowButton = null;

    private int[] randomIndexesA;

    private int[] colBuffer;

    private static Image labelSprite = null;

    private Vector notices;

    private static Vector history = new Vector();

    private String[] events;

    Vector items;

    static GameAction activeAction = null;

    Entity entity;

    String name;

    int index;

    Vector entries;

    static boolean confirmed = false;

    int level;

    private AnimationData menuAnim;

    private Image menuBackImage;

    private int enemyHp;

    private int hudB;

    private int damage;

    private int battleChoice;

    private boolean escaped;

    private Image dialogImage;

    private static String[] dialogLines2 = null;

    private int dialogLine;

    /**
     * Draws the background. If {@link #background} is loaded, the tile and
     * sprite layers are painted; otherwise a 30px checkerboard, scrolled by
     * {@code frameCounter2}, is tiled across the screen.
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
            int plus2 = 0;
            int cols = canvas.getWidth() / 30;
            if (canvas.getWidth() % 30 > 0)
            {
                cols++;
            }

            // Two extra columns (and rows below) cover the gap left when the grid is shifted
            // up-left by the scroll offset.
            cols += 2;

            int rows = canvas.getHeight() / 30;
            if (canvas.getHeight() % 30 > 0)
            {
                rows++;
            }

            rows += 2;

            // The offset advances one pixel every 4 frames and wraps at 30, so the pattern repeats
            // seamlessly; it is doubled and applied to both axes, giving a diagonal drift of up to
            // 58 px.
            int offset = frameCounter2 / 4 % 30;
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

                // Color toggles per cell and each row starts from the opposite color, forming a
                // checkerboard; with an odd column count the row pattern still alternates because
                // the start color is set per row.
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
        // Scales by 100 before dividing so the fill keeps precision; with width 220, menuIndex 50
        // and combo 100 the inner bar is (214*100*50/100)/100 = 107 px. The cast to long happens
        // after the int multiply, and combo must be nonzero.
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
        // Entering the loading state resets progress to 0 of 100, so the first call from another
        // state starts a fresh bar.
        if (state != 15)
        {
            resetProgress();
        }

        menuIndex += amount;
        if (full)
        {
            menuIndex = combo;
        }

        // Clamps so the bar never exceeds its frame.
        if (menuIndex > combo)
        {
            menuIndex = combo;
        }

        // serviceRepaints forces the paint to finish before returning, so progress is visible
        // during blocking loads on the same thread.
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
        // menuItems is cleared both before and after the state change; either assignment leaves it
        // null when the message opens.
        menuItems = null;
        menuCursor = 0;
        setFadeColor(200, 0, 0);
        // previousScreen holds the state to return to once the message closes.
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
        // count is zero when pageHeight is smaller than one font line, so nothing is listed and
        // only the scroll arrows may show.
        int count = pageHeight / height2;
        int len = items.length;
        int startIndex;
        int endIndex;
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
            // Keeps the selection on the last visible line; e.g. count 5 and selected 7 shows
            // items 3 to 7.
            startIndex = selected - (count - 1);
            // When fewer than count items remain past startIndex, endIndex stays at len.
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
                // The cursor bobs 2 px every 6 frames and is centered vertically on the text line.
                g.drawImage(cursorImage, x + 5 + ((frameCounter2 / 6 % 2) << 1), iy + (height2 - cursorImage.getHeight()) / 2, 0);
            }

            // This entry is drawn in red; the color is reset to white after every line.
            if (items[i].equals("\u8d85\u7ea7\u5546\u5e97"))
            {
                g.setColor(255, 0, 0);
            }

            // The selected entry is shifted 5 px left to sit next to the bobbing cursor.
            g.drawString(items[i], x + 30 - (i == selected ? 5 : 0), iy, 0);
            g.setColor(255, 255, 255);
            iy += height2;
        }

        if (startIndex > 0)
        {
            new Util();
            Util.drawTile(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, y - 6 - ((frameCounter2 / 6 % 2) << 1), 14, 8, 0);
        }

        if (endIndex < len)
        {
            new Util();
            Util.drawTile(canvas, g, arrowImage2, canvas.getWidth() - 14 >> 1, y + pageHeight - ((frameCounter2 / 6 % 2) << 1), 14, 8, 1);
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
        // hudB and enemyHp.
        damage = level - 3;
        hudB = damage * 20;
        enemyHp = hudB;

        if (paused2)
        {
            menu.setMode(2);
        }

        // Resources are freed and collected before the new animation and background are loaded, to
        // lower peak memory use.
        releaseResources(false);//释放
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();

        // Cleared so the next music or template request is not skipped as already active.
        bgMusicIndex = -1;
        musicIndex = -1;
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
        this.menuAnim = new AnimationData("/monster/cheng.ani");
        new Util();
        new Util();
        // Picks one of the backgrounds numbered 1 to 4.
        this.menuBackImage = Util.loadImage(this.menuBackImage, "/monster/" + (Util.nextRandom(random, 4) + 1) + ".png");
        addProgress(10, false);
        notices.removeAllElements();
        // Passing full fills the bar to combo regardless of the running total.
        addProgress(10, true);
        // The state is set to 16 before recordState, so 16 is what gets pushed onto the history
        // before switching to 110.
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
        // History entries have the form "state@0"; the part after "@" is always 0 here.
        String idx = state + "@" + 0;
        history.addElement(idx);
        state = 110;
    }

    private void runTask()
    {
        dialogImage = null;
        dialogLines2 = null;
        image = null;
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
        // Returned widths let callers place following items; the divider is 6 px wide and the
        // numbers are drawn 2 px lower than the given y.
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
        // The 25 px advance leaves a 2 px gap after the 23 px label.
        return 25 + drawNumber(g, c, first + 25, then + 2);
    }

    /**
     * Builds the in-game menu entries and pushes the current state onto
     * the history.
     */
    private void initMainMenu()
    {
        // The state is saved before switching to 21 so the menu can return to it.
        String idx = state + "@" + 0;
        history.addElement(idx);
        Vector vector = new Vector();
        vector.addElement("\u67e5\u770b\u4efb\u52a1");
        vector.addElement("\u6e38\u620f\u5b58\u50a8");
        vector.addElement("\u9000\u51fa\u6e38\u620f");
        vector.addElement("\u6e38\u620f\u5e2e\u52a9");
        int sl = vector.size();
        this.events = new String[sl];

        for (int i = 0; i < sl; i++)
        {
            this.events[i] = (String) vector.elementAt(i);
        }

        vector.removeAllElements();
        confirmed = false;
        state = 21;
        alpha = 0;
    }

    private MapScriptLoader getDataHelper()
    {
        // Created lazily and reused on later calls.
        if (cache == null)
        {
            cache = new MapScriptLoader(this);
        }
        return cache;
    }
}
