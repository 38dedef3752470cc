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
 * Owns the game loop thread and routes paint, tick and key events to the current Screen; screen
 * changes are requested through pendingAction/pendingArg and applied on the next tick.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static String gameName;
    static boolean flag;
    static boolean isDebug;
    private int frameDelay;
    private Thread gameThread;
    private volatile boolean running;
    GameMidlet midlet;
    Screen screen;
    public byte screenState;
    public static Font font;
    public byte pendingAction;
    int pendingArg;
    public static String separator;
    public static int counter;
    int savedStat0;
    int savedStat1;
    int savedStat2;
    int savedStat3;
    String[] imageNames;
    static String url;
    static boolean hasUrl;
    static boolean autoPlay;
    static String version;
    static boolean exitEnabled;
    private static boolean pausePrompt;
    
    static {
        GameCanvas.pausePrompt = false;
        GameCanvas.exitEnabled = true;
        GameCanvas.version = "19";
        GameCanvas.hasUrl = false;
        GameCanvas.autoPlay = false;
        GameCanvas.counter = 0;
        GameCanvas.separator = " ";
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
        // Must run before the record store is opened, because the store name is built from
        // gameName, which loadConfig sets.
        this.loadConfig();
        final GameSaveStore gameSaveStore = new GameSaveStore(null, this);
        try {
            // The record holds four single bytes read with read(), so each saved stat is 0..255,
            // or -1 if the record is shorter than four bytes.
            final RecordStore scoreStore = RecordStore.openRecordStore("score" + GameCanvas.gameName, true);
            // Only record 1 is read; with no records the saved stats keep their zero defaults.
            if (scoreStore.getNumRecords() > 0) {
                final byte[] record = scoreStore.getRecord(1);
                final ByteArrayInputStream source = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(source);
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
        this.gameThread = new Thread(this);
        GameScreen.menu = new InputHandler(this);
        this.gameThread.start();
    }
    
    /**
     * Reads a class-path resource whole and decodes it as UTF-8; returns "" if the resource is
     * missing or reading fails.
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
                // Stops on -1 at end of stream; a read of 0 would also end the loop early.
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
        final String readResource = this.readResource("tt");
        GameCanvas.gameName = readResource.substring(readResource.indexOf("=", readResource.indexOf("@gamename=", 0)) + 1, readResource.indexOf("\r\n", readResource.indexOf("=", readResource.indexOf("@gamename=", 0))));
        // "@s=" is searched only after the gamename line, so it must come after "@gamename=".
        final int in = readResource.indexOf("=", readResource.indexOf("@s=", readResource.indexOf("\r\n", readResource.indexOf("=", readResource.indexOf("@gamename=", 0)))));
        final String substring = readResource.substring(in + 1, readResource.indexOf("\r\n", in));
        int size = 0;
        final Vector vector = new Vector<String>();
        int n = 0;
        int index;
        while ((index = substring.indexOf("&&", n)) != -1) {
            vector.addElement(substring.substring(n, index));
            n = index + 2;
        }
        // The text after the last "&&" is always added, so an empty value yields one empty
        // element, and "a&&b" yields two.
        vector.addElement(substring.substring(n, substring.length()));
        final String[] array = new String[size = vector.size()];
        for (int i = 0; i < size; ++i) {
            array[i] = (String)vector.elementAt(i);
        }
        vector.removeAllElements();
        final int in2 = readResource.indexOf("=", readResource.indexOf("@c=", 0));
        final String substring2 = readResource.substring(in2 + 1, readResource.indexOf("\r\n", in2));
        final Vector vector2 = new Vector<String>();
        int n2 = 0;
        int index2;
        while ((index2 = substring2.indexOf("&&", n2)) != -1) {
            vector2.addElement(substring2.substring(n2, index2));
            n2 = index2 + 2;
        }
        vector2.addElement(substring2.substring(n2, substring2.length()));
        final String[] array2 = new String[size = vector2.size()];
        for (int i2 = 0; i2 < size; ++i2) {
            array2[i2] = (String)vector2.elementAt(i2);
        }
        vector2.removeAllElements();
        final int in3 = readResource.indexOf("=", readResource.indexOf("@pp=", 0));
        final String substring3 = readResource.substring(in3 + 1, readResource.indexOf("\r\n", in3));
        final Vector vector3 = new Vector<String>();
        int n3 = 0;
        int index3;
        while ((index3 = substring3.indexOf("&&", n3)) != -1) {
            vector3.addElement(substring3.substring(n3, index3));
            n3 = index3 + 2;
        }
        vector3.addElement(substring3.substring(n3, substring3.length()));
        final int size3 = vector3.size();
        // Sized by the "@c=" count, not the "@pp=" count; more "@pp=" entries than "@c=" entries
        // throw ArrayIndexOutOfBoundsException.
        final String[] array3 = new String[array2.length];
        for (int i3 = 0; i3 < size3; ++i3) {
            array3[i3] = (String)vector3.elementAt(i3);
        }
        vector3.removeAllElements();
        final int in4 = readResource.indexOf("=", readResource.indexOf("@onePrice=", 0));
        final String substring4 = readResource.substring(in4 + 1, readResource.indexOf("\r\n", in4));
        final Vector vector4 = new Vector<String>();
        int n4 = 0;
        int index4;
        while ((index4 = substring4.indexOf("&&", n4)) != -1) {
            vector4.addElement(substring4.substring(n4, index4));
            n4 = index4 + 2;
        }
        vector4.addElement(substring4.substring(n4, substring4.length()));
        final int n5 = vector4.size();
        // Also sized by the "@c=" count; unused slots stay 0, and each entry must parse as an int.
        final int[] prices = new int[array2.length];
        for (int i4 = 0; i4 < n5; ++i4) {
            prices[i4] = Integer.parseInt((String)vector4.elementAt(i4));
        }
        vector4.removeAllElements();
        final int in5 = readResource.indexOf("=", readResource.indexOf("@noID=", 0));
        final int indexOf = readResource.indexOf("\r\n", in5);
        Object o = null;
        final String substring5;
        // An empty "@noID=" value skips the block; entries equal to "none" leave that row null,
        // others are comma-separated ints.
        if ((substring5 = readResource.substring(in5 + 1, indexOf)) != null && !substring5.equals("")) {
            final Vector vector5 = new Vector<String>();
            int n6 = 0;
            int index5;
            while ((index5 = substring5.indexOf("&&", n6)) != -1) {
                vector5.addElement(substring5.substring(n6, index5));
                n6 = index5 + 2;
            }
            vector5.addElement(substring5.substring(n6, substring5.length()));
            final int size5 = vector5.size();
            final int[][] array4 = new int[array2.length][];
            for (int i5 = 0; i5 < size5; ++i5) {
                final String s;
                if (!(s = (String)vector5.elementAt(i5)).equals("none")) {
                    final Vector vector6 = new Vector<String>();
                    int n7 = 0;
                    int index6;
                    while ((index6 = s.indexOf(",", n7)) != -1) {
                        vector6.addElement(s.substring(n7, index6));
                        n7 = index6 + 1;
                    }
                    vector6.addElement(s.substring(n7, s.length()));
                    final int size6 = vector6.size();
                    array4[i5] = new int[size6];
                    for (int i6 = 0; i6 < size6; ++i6) {
                        final String s2 = (String)vector6.elementAt(i6);
                        array4[i5][i6] = Integer.parseInt(s2);
                    }
                    vector6.removeAllElements();
                }
            }
            vector5.removeAllElements();
        }
        final String substring6 = readResource.substring(readResource.indexOf("=", readResource.indexOf("@logo=", 0)) + 1, readResource.indexOf("\r\n", readResource.indexOf("=", readResource.indexOf("@logo=", 0))));
        GameCanvas.hasUrl = true;
        if ((GameCanvas.url = readResource.substring(readResource.indexOf("=", readResource.indexOf("@url=", 0)) + 1, readResource.indexOf("\r\n", readResource.indexOf("=", readResource.indexOf("@url=", 0))))) == null || GameCanvas.url.equals("")) {
            GameCanvas.hasUrl = false;
        }
        final Vector vector7 = new Vector<String>();
        int n8 = 0;
        if (substring6 != null && !substring6.equals("")) {
            int n9 = 0;
            int index7;
            while ((index7 = substring6.indexOf("&&", n9)) != -1) {
                final String substring7 = substring6.substring(n9, index7);
                final int n10 = index7 + 2;
                n9 = n10;
                vector7.addElement(substring7);
            }
            vector7.addElement(substring6.substring(n9, substring6.length()));
        }
        this.imageNames = new String[vector7.size()];
        vector7.copyInto(this.imageNames);
        vector7.removeAllElements();
        // Unlike the other keys, "control=" is optional and may be on the last line without a
        // trailing CRLF.
        final int index8 = readResource.indexOf("control=", 0);
        int lineEnd;
        if ((lineEnd = readResource.indexOf("\r\n", index8 + 1)) == -1) {
            lineEnd = readResource.length();
        }
        Object o2 = null;
        final String substring8;
        // Offset 8 is the length of "control="; only "true" or "t" turns autoPlay on.
        if (index8 != -1 && ((substring8 = readResource.substring(index8 + 8, lineEnd)).equals("true") || substring8.equals("t"))) {
            GameCanvas.autoPlay = true;
            return;
        }
        GameCanvas.autoPlay = false;
    }
    
    protected final void paint(final Graphics g) {
        g.setFont(GameCanvas.font);
        // While the pause prompt is up, the current screen is not painted at all; the text is
        // centred using the font metrics.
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
     * Fixed-step loop: paint synchronously, then advance state, then sleep out the rest of
     * frameDelay (10 ms); slow frames get no sleep.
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
        // Reached only after stopLoop clears running, so the midlet is destroyed from the game
        // thread.
        this.exitApp();
    }
    
    final void tick() {
        if (GameCanvas.pausePrompt) {
            return;
        }
        // Actions 1 and 5 go to the main menu; 0 and 10 create the game screen, but only 0 also
        // calls load.
        if (this.pendingAction != -1) {
            switch (this.pendingAction) {
                case 1:
                case 5: {
                    this.switchScreen();
                    break;
                }
                case 0:
                case 10: {
                    if (this.screen != null) {
                        this.screen.release();
                    }
                    this.screenState = 0;
                    this.screen = GameScreen.getInstance(this);
                    switch (this.pendingAction) {
                        case 0: {
                            this.screen.load();
                            break;
                        }
                    }
                    break;
                }
            }
            // Cleared after handling, so an unrecognised action is dropped rather than retried.
            this.pendingAction = -1;
        }
        // State 9 freezes updates of the current screen while painting continues.
        if (this.screenState != 9) {
            this.screen.update();
        }
    }
    
    private void switchScreen() {
        if (this.screen != null) {
            this.screen.release();
        }
        this.screenState = 1;
        this.screen = MainMenu.getInstance(this);
        // pendingArg picks the menu entry point; other values just load the menu.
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
    
    protected final void keyPressed(final int keyCode) {
        // The key that dismisses the pause prompt is consumed and not passed to the screen.
        if (GameCanvas.pausePrompt) {
            GameCanvas.pausePrompt = false;
            if (GameScreen.paused2) {
                GameScreen.menu.onKey(-1);
            }
            return;
        }
        this.screen.onKeyPressed(keyCode);
    }
    
    protected final void keyReleased(final int keyCode) {
        this.screen.onKeyReleased();
    }
    
    public final void showNotify() {
        GameState.initialized = true;
    }
    
    public final void hideNotify() {
        showPausePrompt();
    }
    
    public final void stopLoop() {
        this.running = false;
    }
    
    public final void exitApp() {
        try {
            this.midlet.notifyDestroyed();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Does nothing when exits are disabled, when already prompting, or while GameScreen.state is
     * 83.
     */
    static void showPausePrompt() {
        if (!GameCanvas.exitEnabled) {
            return;
        }
        if (GameCanvas.pausePrompt || GameScreen.state == 83) {
            return;
        }
        GameCanvas.pausePrompt = true;
        if (GameScreen.paused2) {
            GameScreen.menu.onPause();
        }
    }
}
