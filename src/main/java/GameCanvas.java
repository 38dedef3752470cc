/*
 * Runs the game's canvas. The constructor reads the "tt" text resource into static settings and
 * logo names, restores four saved stats from the record store named "score" plus the game name,
 * shows the splash screen and starts a thread that repaints and ticks at most once per 10 ms.
 * Screens request changes by setting pendingAction and pendingArg, and tick applies them on the
 * game thread before updating the current screen. Hiding the canvas raises a pause prompt that
 * blocks ticks and replaces painting until a key is pressed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own Runnable: the thread made in the constructor runs run().
 */
public final class GameCanvas extends Canvas implements Runnable {
    static String gameName;
    static boolean flag;
    static boolean isDebug;
    /**
     * Minimum frame length in milliseconds; run sleeps off whatever part of it a frame did not
     * use.
     */
    private int frameDelay;
    private Thread gameThread;
    /**
     * Volatile so that stopLoop, called from another thread, is seen by the game loop.
     */
    private volatile boolean running;
    GameMidlet midlet;
    Screen screen;
    /**
     * Set to 0 for the game screen by tick and to 1 for the menu by switchScreen; while it is 9,
     * tick skips screen.update.
     */
    public byte screenState;
    public static Font font;
    /**
     * Screen change requested for the next tick; -1 means none. Values 1 and 5 open the menu, 0
     * and 10 the game screen, and tick drops any other value.
     */
    public byte pendingAction;
    /**
     * Picks the menu entry routine in switchScreen; read only for menu changes.
     */
    int pendingArg;
    public static String tickerText;
    public static int tickerX;
    /**
     * Default 0 until set; the constructor writes the score record's bytes into the savedStat
     * fields of the save store's context.
     */
    int savedStat0;
    int savedStat1;
    int savedStat2;
    int savedStat3;
    String[] imageNames;
    static String url;
    static boolean hasUrl;
    /**
     * Set from the control= setting.
     */
    static boolean autoPlay;
    static String version;
    static boolean exitEnabled;
    /**
     * While true, paint shows only the prompt, tick does nothing and the next key press just
     * clears it.
     */
    private static boolean pausePrompt;
    
    static {
        GameCanvas.pausePrompt = false;
        GameCanvas.exitEnabled = true;
        GameCanvas.version = "19";
        GameCanvas.hasUrl = false;
        GameCanvas.autoPlay = false;
        GameCanvas.tickerX = 0;
        GameCanvas.tickerText = " ";
        GameCanvas.url = "";
        GameCanvas.gameName = "";
        GameCanvas.flag = false;
    }
    
    public GameCanvas(final GameMidlet midlet) {
        this.frameDelay = 10;
        this.pendingAction = -1;
        this.pendingArg = -1;
        this.savedStat0 = 0;
        this.savedStat1 = 0;
        this.savedStat2 = 0;
        this.savedStat3 = 0;
        this.running = true;
        // Must run first: gameName names the score record store below, and imageNames feeds the
        // splash screen's load.
        this.loadConfig();
        final GameSaveStore gameSaveStore = new GameSaveStore(null, this);
        // Any failure here, such as a malformed record, is swallowed, and the stats keep whatever
        // was read so far.
        try {
            // Opened with create set, so a missing store is made empty and the record is skipped.
            final RecordStore scoreStore = RecordStore.openRecordStore("score" + GameCanvas.gameName, true);
            if (scoreStore.getNumRecords() > 0) {
                final byte[] record = scoreStore.getRecord(1);
                final ByteArrayInputStream source = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(source);
                // DataInputStream.read returns one unsigned byte, 0 to 255, or -1 once the record
                // runs out, so a short record leaves -1 in the remaining stats.
                gameSaveStore.context.savedStat0 = dataInputStream.read();
                gameSaveStore.context.savedStat1 = dataInputStream.read();
                gameSaveStore.context.savedStat2 = dataInputStream.read();
                gameSaveStore.context.savedStat3 = dataInputStream.read();
                source.close();
                dataInputStream.close();
            }
            scoreStore.closeRecordStore();
        }
        catch (Exception ex) {}
        (GameScreen.canvas = this).setFullScreenMode(true);
        this.midlet = midlet;
        (this.screen = SplashScreen.getInstance(this)).load();
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The thread starts last, after screen, font and GameScreen.menu are set, since run paints
        // and ticks at once.
        this.gameThread = new Thread(this);
        GameScreen.menu = new InputHandler(this);
        this.gameThread.start();
    }
    
    /**
     * Reads a class-path resource whole and decodes it as UTF-8. Returns the empty string when the
     * resource is missing or a read fails; in the latter case it also prints the error.
     */
    public final String readResource(final String path) {
        String text = "";
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        final byte[] buffer = new byte[1024];
        try {
            final InputStream resourceAsStream;
            if ((resourceAsStream = this.getClass().getResourceAsStream(path)) != null) {
                int read = 0;
                // Copies in 1024-byte chunks until read reports end of stream with -1.
                while ((read = resourceAsStream.read(buffer)) > 0) {
                    dataOutputStream.write(buffer, 0, read);
                }
                final byte[] bytes = byteArrayOutputStream.toByteArray();
                text = new String(bytes, "UTF-8");
                resourceAsStream.close();
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("getTextByUTF Error:").append(ex.toString()).toString());
        }
        System.gc();
        return text;
    }
    
    // Parses the "tt" resource: "@key=value" lines whose values are separated by "&&".
    private void loadConfig() {
        // Each value runs from the first '=' after its key up to the next CRLF, so every key line
        // read here needs a CRLF ending; only control= may end the text without one.
        final String config = this.readResource("tt");
        GameCanvas.gameName = config.substring(config.indexOf("=", config.indexOf("@gamename=", 0)) + 1, config.indexOf("\r\n", config.indexOf("=", config.indexOf("@gamename=", 0))));
        // The @s key is searched only after the end of the @gamename line, while the other keys
        // are searched from the start of the text.
        final int sAt = config.indexOf("=", config.indexOf("@s=", config.indexOf("\r\n", config.indexOf("=", config.indexOf("@gamename=", 0)))));
        final String sValue = config.substring(sAt + 1, config.indexOf("\r\n", sAt));
        int size = 0;
        final Vector sParts = new Vector<String>();
        int sFrom = 0;
        int sEnd;
        // Splits on "&&": "a&&b&&c" gives a, b and c. A value without the separator gives one
        // element, and an empty value gives one empty string.
        while ((sEnd = sValue.indexOf("&&", sFrom)) != -1) {
            sParts.addElement(sValue.substring(sFrom, sEnd));
            sFrom = sEnd + 2;
        }
        sParts.addElement(sValue.substring(sFrom, sValue.length()));
        final String[] sValues = new String[size = sParts.size()];
        for (int i = 0; i < size; ++i) {
            sValues[i] = (String)sParts.elementAt(i);
        }
        sParts.removeAllElements();
        final int cAt = config.indexOf("=", config.indexOf("@c=", 0));
        final String cValue = config.substring(cAt + 1, config.indexOf("\r\n", cAt));
        final Vector cParts = new Vector<String>();
        int cFrom = 0;
        int cEnd;
        while ((cEnd = cValue.indexOf("&&", cFrom)) != -1) {
            cParts.addElement(cValue.substring(cFrom, cEnd));
            cFrom = cEnd + 2;
        }
        cParts.addElement(cValue.substring(cFrom, cValue.length()));
        final String[] cValues = new String[size = cParts.size()];
        for (int i = 0; i < size; ++i) {
            cValues[i] = (String)cParts.elementAt(i);
        }
        cParts.removeAllElements();
        final int ppAt = config.indexOf("=", config.indexOf("@pp=", 0));
        final String ppValue = config.substring(ppAt + 1, config.indexOf("\r\n", ppAt));
        final Vector ppParts = new Vector<String>();
        int ppFrom = 0;
        int ppEnd;
        while ((ppEnd = ppValue.indexOf("&&", ppFrom)) != -1) {
            ppParts.addElement(ppValue.substring(ppFrom, ppEnd));
            ppFrom = ppEnd + 2;
        }
        ppParts.addElement(ppValue.substring(ppFrom, ppValue.length()));
        final int ppCount = ppParts.size();
        // Both this array and prices below take their length from the @c count.
        final String[] ppValues = new String[cValues.length];
        for (int i = 0; i < ppCount; ++i) {
            ppValues[i] = (String)ppParts.elementAt(i);
        }
        ppParts.removeAllElements();
        final int priceAt = config.indexOf("=", config.indexOf("@onePrice=", 0));
        final String priceValue = config.substring(priceAt + 1, config.indexOf("\r\n", priceAt));
        final Vector priceParts = new Vector<String>();
        int priceFrom = 0;
        int priceEnd;
        while ((priceEnd = priceValue.indexOf("&&", priceFrom)) != -1) {
            priceParts.addElement(priceValue.substring(priceFrom, priceEnd));
            priceFrom = priceEnd + 2;
        }
        priceParts.addElement(priceValue.substring(priceFrom, priceValue.length()));
        final int priceCount = priceParts.size();
        final int[] prices = new int[cValues.length];
        for (int i = 0; i < priceCount; ++i) {
            // Each @onePrice entry must parse as an int; otherwise NumberFormatException
            // propagates out of loadConfig and the constructor.
            prices[i] = Integer.parseInt((String)priceParts.elementAt(i));
        }
        priceParts.removeAllElements();
        final int noIdAt = config.indexOf("=", config.indexOf("@noID=", 0));
        final int noIdLineEnd = config.indexOf("\r\n", noIdAt);
        final String noIdValue;
        // An empty @noID value skips this whole block.
        if ((noIdValue = config.substring(noIdAt + 1, noIdLineEnd)) != null && !noIdValue.equals("")) {
            final Vector noIdParts = new Vector<String>();
            int noIdFrom = 0;
            int noIdEnd;
            while ((noIdEnd = noIdValue.indexOf("&&", noIdFrom)) != -1) {
                noIdParts.addElement(noIdValue.substring(noIdFrom, noIdEnd));
                noIdFrom = noIdEnd + 2;
            }
            noIdParts.addElement(noIdValue.substring(noIdFrom, noIdValue.length()));
            final int noIdCount = noIdParts.size();
            final int[][] noIds = new int[cValues.length][];
            for (int i = 0; i < noIdCount; ++i) {
                final String entry;
                // An entry of "none" leaves its row null; any other entry is a comma list, so
                // "3,7&&none" gives rows {3, 7} and null.
                if (!(entry = (String)noIdParts.elementAt(i)).equals("none")) {
                    final Vector idParts = new Vector<String>();
                    int idFrom = 0;
                    int idEnd;
                    while ((idEnd = entry.indexOf(",", idFrom)) != -1) {
                        idParts.addElement(entry.substring(idFrom, idEnd));
                        idFrom = idEnd + 1;
                    }
                    idParts.addElement(entry.substring(idFrom, entry.length()));
                    final int idCount = idParts.size();
                    noIds[i] = new int[idCount];
                    for (int j = 0; j < idCount; ++j) {
                        final String id = (String)idParts.elementAt(j);
                        noIds[i][j] = Integer.parseInt(id);
                    }
                    idParts.removeAllElements();
                }
            }
            noIdParts.removeAllElements();
        }
        final String logoValue = config.substring(config.indexOf("=", config.indexOf("@logo=", 0)) + 1, config.indexOf("\r\n", config.indexOf("=", config.indexOf("@logo=", 0))));
        // Assumed true, then cleared when the @url value is empty.
        GameCanvas.hasUrl = true;
        if ((GameCanvas.url = config.substring(config.indexOf("=", config.indexOf("@url=", 0)) + 1, config.indexOf("\r\n", config.indexOf("=", config.indexOf("@url=", 0))))) == null || GameCanvas.url.equals("")) {
            GameCanvas.hasUrl = false;
        }
        final Vector logoNames = new Vector<String>();
        if (logoValue != null && !logoValue.equals("")) {
            int logoFrom = 0;
            int logoEnd;
            while ((logoEnd = logoValue.indexOf("&&", logoFrom)) != -1) {
                final String logoName = logoValue.substring(logoFrom, logoEnd);
                logoFrom = logoEnd + 2;
                logoNames.addElement(logoName);
            }
            logoNames.addElement(logoValue.substring(logoFrom, logoValue.length()));
        }
        // Holds zero names when @logo is empty, which sends the splash screen straight to loading.
        this.imageNames = new String[logoNames.size()];
        logoNames.copyInto(this.imageNames);
        logoNames.removeAllElements();
        // Unlike the other keys, this one needs no '@' and no CRLF: the value runs to the next
        // CRLF or the end of the text, and 8 skips the length of "control=". Only "true" or "t"
        // turns autoPlay on; a missing key or any other value turns it off.
        final int controlAt = config.indexOf("control=", 0);
        int lineEnd;
        if ((lineEnd = config.indexOf("\r\n", controlAt + 1)) == -1) {
            lineEnd = config.length();
        }
        final String control;
        if (controlAt != -1 && ((control = config.substring(controlAt + 8, lineEnd)).equals("true") || control.equals("t"))) {
            GameCanvas.autoPlay = true;
            return;
        }
        GameCanvas.autoPlay = false;
    }
    
    /**
     * While the pause prompt is up it replaces the screen: the text is centred on black, so a
     * width of 240 and text 84 wide gives x = 78.
     */
    protected final void paint(final Graphics g) {
        g.setFont(GameCanvas.font);
        if (GameCanvas.pausePrompt) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            final String s = "任意键继续游戏";
            final int stringWidth = GameCanvas.font.stringWidth(s);
            final int height = GameCanvas.font.getHeight();
            g.setColor(255, 255, 255);
            g.drawString(s, (this.getWidth() - stringWidth) / 2, (this.getHeight() - height) / 2, 0);
            return;
        }
        this.screen.paint(g);
    }
    
    /**
     * Each frame repaints and waits for painting to finish before ticking, then sleeps the rest of
     * frameDelay: a frame that took 4 ms sleeps 6, and one of 10 ms or more does not sleep. Once
     * stopLoop clears running, the loop ends and exitApp is called.
     */
    public final void run() {
        while (this.running) {
            final long frameStart = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            this.tick();
            final long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < this.frameDelay) {
                try {
                    Thread.sleep(this.frameDelay - elapsed);
                }
                catch (InterruptedException ex) {}
            }
        }
        this.exitApp();
    }
    
    /**
     * Applies at most one pending screen change per call and clears it, then updates the screen
     * unless screenState is 9. Nothing runs while the pause prompt is up.
     */
    final void tick() {
        if (GameCanvas.pausePrompt) {
            return;
        }
        if (this.pendingAction != -1) {
            switch (this.pendingAction) {
                case 1:
                case 5: {
                    this.switchScreen();
                    break;
                }
                case 0:
                case 10: {
                    // The old screen is released before the new one is fetched.
                    if (this.screen != null) {
                        this.screen.release();
                    }
                    this.screenState = 0;
                    this.screen = GameScreen.getInstance(this);
                    // Only action 0 loads the game screen; action 10 swaps it in without calling
                    // load.
                    switch (this.pendingAction) {
                        case 0: {
                            this.screen.load();
                            break;
                        }
                    }
                    break;
                }
            }
            this.pendingAction = -1;
        }
        if (this.screenState != 9) {
            this.screen.update();
        }
    }
    
    /**
     * Releases the current screen and fetches the menu. It then runs the entry routine chosen by
     * pendingArg (0, 21, 81 or 82; any other value runs none) and calls load last.
     */
    private void switchScreen() {
        if (this.screen != null) {
            this.screen.release();
        }
        this.screenState = 1;
        this.screen = MainMenu.getInstance(this);
        switch (this.pendingArg) {
            case 0: {
                ((MainMenu) this.screen).backToMenu();
                break;
            }
            case 21: {
                ((MainMenu) this.screen).returnToMenu();
                break;
            }
            case 81: {
                ((MainMenu) this.screen).showTitle();
                break;
            }
            case 82: {
                ((MainMenu) this.screen).startScrollText();
                break;
            }
        }
        this.screen.load();
    }
    
    /**
     * A press while the prompt is showing only dismisses it and is not passed to the screen; with
     * music on, the menu handler gets onKey(-1).
     */
    protected final void keyPressed(final int keyCode) {
        if (GameCanvas.pausePrompt) {
            GameCanvas.pausePrompt = false;
            if (GameScreen.musicOn) {
                GameScreen.menu.onKey(-1);
            }
            return;
        }
        this.screen.onKeyPressed(keyCode);
    }
    
    /**
     * Forwarded even while the prompt is up, and without the key code.
     */
    protected final void keyReleased(final int keyCode) {
        this.screen.onKeyReleased();
    }
    
    public final void showNotify() {
        GameState.initialized = true;
    }
    
    /**
     * Losing visibility raises the pause prompt, subject to the checks in showPausePrompt.
     */
    public final void hideNotify() {
        showPausePrompt();
    }
    
    /**
     * Takes effect after the current frame finishes; run then calls exitApp.
     */
    public final void stopLoop() {
        this.running = false;
    }
    
    /**
     * Exceptions from notifyDestroyed are ignored.
     */
    public final void exitApp() {
        try {
            this.midlet.notifyDestroyed();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Does nothing when exits are disabled, when the prompt is already up or when GameScreen.state
     * is 83. Otherwise it shows the prompt and, with music on, calls the menu handler's onPause.
     */
    static void showPausePrompt() {
        if (!GameCanvas.exitEnabled) {
            return;
        }
        if (GameCanvas.pausePrompt || GameScreen.state == 83) {
            return;
        }
        GameCanvas.pausePrompt = true;
        if (GameScreen.musicOn) {
            GameScreen.menu.onPause();
        }
    }
}
