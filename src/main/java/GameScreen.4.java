import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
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
    private TileMap board = new TileMap();  // This class handles the tiles
    int counter = 0;
    static String currentMessage = null;
    private static String currentText = null;
    private boolean busy = false;
    private static String[] labels = null;
    private int textTimer = 999;
    private int sceneMode;
    private static Random random = new Random();
    static int frameCounter2 = 0;
    int cameraX2;
    int cameraY2;
    static int state = 0;
    private String dialogText;
    private int dialogY;
    private int dialogLine;
    private static String[] dialogLines = null;
    private static int dialogPage = 0;
    Sequence player2;
    private Image keypressImage;
    private Image backImage;
    static Image iconImage = null;
    private static Image charsImage = null;
    private static TextPair[] manInfos = null;
    private boolean busy2;
    private Vector currentBatch;
    String caption;
    private AnimationData animation;
    private int animFrame;
    private int caretIndex; // line index is top item on display
    private String[] labelsB;
    private int screenHeight;
    private String[] cachedNames;
    private int battleChoice;
    private int bottomY;
    private Image bottomImage;
    private int lineIndex;
    private int charIndex;
    private int pageIndex;
    private static String[] dialogLines2 = null;
    private int gridStep;
    private int marginX;
    private int dirtyCount;

    /**
     * paint methods
     * @param g Graphics context
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 7:
            case 8:
                paintMenuScreen(g);
                return;

            case 12:
                paintInfo(g);
                return;

            case 15:
                drawLoadingScreen(g);
                return;

            case 16:
                paintBattleScene(g);
                break;

            case 21:
            case 99:
                paintEvent(g);
                break;

            case 31:
            case 32:
                break;

            case 33: {
                // flash effect: the map, a white or a black screen at random
                new Util();
                // Each frame picks one of three views at random, so the screen flickers between
                // the map and solid white or black.
                int pick = Util.nextRandom(random, 3);
                int saveColor = g.getColor();
                if (pick == 0) {
                    if (sceneMode == 2) {
                        paintMap(g);
                    } else if (WorldMap.instance != null) {
                        WorldMap.paintWorldMenu(g);
                    }
                } else if (pick == 1) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                } else if (pick == 2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                }
                // The colour is restored so later drawing this frame is not tinted by the fill.
                g.setColor(saveColor);
                break;
            }

            case 38:
                paintConfirm(g);
                break;

            case 39:
            case 105:
            case 106:
            case 107:
                paintItemEffects(g);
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
                // dropped. Setting labelsB to null forces a reload and resets the scroll position.
                if (labelsB == null) {
                    String resource = canvas.readResource("/task/" + 0);
                    String text = resource.substring(1, resource.length());
                    int wrapWidth = canvas.getWidth() - 15;
                    new Util();
                    labelsB = Util.wrapText(text, wrapWidth, canvas);
                    caretIndex = 0;
                }
                // blinking arrows when there is more text to the left or right
                if (caretIndex > 0) {
                    new Util();
                    // The arrow tile shifts 2 px every 4 frames to blink, and only shows when
                    // scrolling that way is possible.
                    Util.drawTile(canvas, g, iconImage, boxX + (frameCounter2 / 4 % 2 << 1),
                            boxY + (boxHeight - iconImage.getHeight() >> 1), 8, 14, 0);
                }
                if (caretIndex < labelsB.length - 1) {
                    new Util();
                    Util.drawTile(canvas, g, iconImage, canvas.getWidth() - 8 - (frameCounter2 / 4 % 2 << 1),
                            boxY + (boxHeight - iconImage.getHeight() >> 1), 8, 14, 1);
                }
                int visibleLines = (boxHeight - 3) / height;
                // Leftover pixels below the last full line are split to centre the text
                // vertically.
                int rest = boxHeight - 3 - visibleLines * height;
                for (int i = 0; i < visibleLines; i++) {
                    if (caretIndex + i < labelsB.length) {
                        new Util().drawColoredText(canvas, g, labelsB[caretIndex + i], boxX + 5,
                                boxY + 3 + i * height + rest / 2, 0);
                    }
                }
                g.setColor(saveColor);
                drawScrollArrows(g, true, true);
                break;
            }

            case 72:
                if (WorldMap.instance != null) {
                    WorldMap.paintWorldMenu(g);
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
                // The background alternates black and red every 2 frames behind the animation.
                if (frameCounter2 / 2 % 2 == 0) {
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
                    // Without a picture the text block is centred vertically, but never nearer
                    // than 10 px to the top.
                    marginX = (canvas.getHeight() - dialogLines2.length * height) / 2;
                    if (marginX < 10) {
                        marginX = 10;
                    }
                } else {
                    int j2 = 0;
                    int k2 = 0;
                    int yTemp2 = 0;
                    // Offsets for the picture are set only for a 100 px wide image; other widths
                    // use zero.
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
                    // Once the picture has scrolled to 50 px or lower the scene ends via runTask
                    // and the text is not drawn this frame.
                    if (-k2 - 99 + 100 + bottomY >= 50) {
                        runTask();
                        break;
                    }
                    // The picture moves down by dirtyCount pixels each frame.
                    bottomY += dirtyCount;
                }
                // Number of text lines that fit below marginX with 5 px line spacing.
                int i3 = (canvas.getHeight() - marginX) / value2;
                int l2 = 0;
                for (int i4 = 0; i4 <= charIndex - pageIndex; i4++) {
                    int j4;
                    if (i4 == charIndex - pageIndex && charIndex != dialogLines2.length - 1) {
                        j4 = lineIndex;
                    } else if (dialogLines2.length == 1) {
                        j4 = lineIndex;
                    } else {
                        j4 = dialogLines2[pageIndex + i4].length() - 1;
                    }
                    // Starting one glyph width left makes the first character land at x 0, since
                    // the advance is added before drawing.
                    gridStep = -1 * canvas.font.stringWidth("一");
                    for (int j5 = 0; j5 <= j4; j5++) {
                        l2 += canvas.font.stringWidth("一");
                        g.setColor(0, 255, 255);
                        g.drawString(dialogLines2[i4 + pageIndex].substring(j5 + 0, j5 + 1),
                                gridStep + l2, marginX + i4 * value2, 0);
                    }
                    l2 = 0;
                }
                // A one-line text stops advancing once its last character is shown.
                if (dialogLines2.length == 1 && lineIndex == dialogLines2[0].length() - 1) {
                    g.setColor(saveColor);
                    break;
                }
                lineIndex++;
                if (charIndex == dialogLines2.length - 1
                        && dialogLines2.length != 1
                        && lineIndex == dialogLines2[dialogLines2.length - 1].length() - 1) {
                    // On the last line of a multi-line text the cursor stops one before the end,
                    // so the full line is drawn by the length - 1 index and the typing halts.
                    lineIndex--;
                }
                if (lineIndex == dialogLines2[charIndex].length()) {
                    lineIndex = 0;
                    if (charIndex != dialogLines2.length - 1) {
                        charIndex++;
                    }
                    // Once more lines are typed than fit, the view scrolls by one line, but never
                    // past the last full screen.
                    if (charIndex > i3 - 1 && pageIndex != dialogLines2.length - i3) {
                        pageIndex++;
                    }
                }
                drawScrollArrows(g, false, true);
                g.setColor(saveColor);
                break;
            }

            case 110: {
                paintBattleScene(g);
                // Two fixed choices, attack and flee; the box width is sized from the first label
                // only.
                String[] options = {"攻击", "逃跑"};
                int boxWidth = canvas.font.stringWidth(options[0]) + 40;
                int boxHeight = canvas.font.getHeight() * options.length + 10;
                drawMenuBox(g, options, canvas.getWidth() - boxWidth >> 1, canvas.getHeight() - boxHeight >> 1,
                        boxWidth, boxHeight, battleChoice);
                break;
            }

            default:
                paintMap(g);
                if (state == 2) {
                    int saveColor = g.getColor();
                    g.setColor(255, 255, 255);
                    g.drawString(canvas.statusText, canvas.counter, 4, 0);
                    g.setColor(saveColor);
                }
                break;
        }
        // The queued text bubble is drawn on top of whatever the state painted, but only while
        // busy and either busy2 is set or the current batch is absent or empty, so a running batch
        // hides it.
        if (busy && (busy2 || currentBatch == null || currentBatch.size() <= 0)) {
            drawTextQueue(g);
        }
    }

    /**
     * Draws a signed number with glyphs from charsImage, 8 px apart, and returns the width used;
     * e.g. -25 draws the minus glyph (index 12) then 2 and 5, returning 24.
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

        // Math.abs of Long.MIN_VALUE stays negative, so its "-" character would reach parseInt
        // below and throw.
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

    private void drawTextQueue(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.font.getHeight();

        if (labels == null) {
            if (currentText == null) {
                return;
            }

            new Util();
            labels = Util.wrapText(currentText, w - 10 - 20, canvas);
            // A negative timer means the frame is still growing in; it starts at minus the full
            // frame height, e.g. 3 lines of 12 px give -46, and the shown height is frameH minus
            // its absolute value.
            textTimer = -1 * (labels.length * h + 10);
        }

        int frameH = labels.length * h + 10;

        // bubble y position = top or bottom
        int y = cameraY2 > (board.rows * TileMap.tileHeight) / 2 ? 0 : canvas.getHeight();

        if (textTimer < 0) {
            // While growing, the frame is anchored to the chosen edge, so at the bottom its top
            // moves up as actualH grows.
            int actualH = frameH - Math.abs(textTimer);
            drawFrame(g, 0, y == 0 ? y : y - actualH, canvas.getWidth(), actualH);
            return;
        }
        // 999 is the idle value set at construction; in that state no frame or text is drawn.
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
     * Returns true only when every tile the point touches lies on the board; a point off a tile
     * boundary also touches the next column or row, so the point must be inside the board area and
     * the neighbouring tiles must exist too.
     */
    final boolean isInsideBoard(int x, int y) {
        // Coordinates equal to the full board width or height pass this test but then map to an
        // index one past the last tile and fail below.
        if (x < 0 || x > TileMap.tileWidth * board.columns
                || y < 0 || y > board.rows * TileMap.tileHeight) {
            return false;
        }

        int col = x / TileMap.tileWidth;
        int row = y / TileMap.tileHeight;
        // -999 marks a neighbour that is not touched; such entries are skipped by the checks
        // below.
        int col2 = -999, row2 = -999;
        int col3 = -999, row3 = -999;
        int col4 = -999, row4 = -999;
        if (x % TileMap.tileWidth > 0) {
            col2 = col + 1;
            row2 = row;
        }
        // On a row boundary miss, both the tile below and the one below-right are checked, even
        // when x sits exactly on a column boundary.
        if (y % TileMap.tileHeight > 0) {
            col3 = col;
            row3 = row + 1;
            col4 = col + 1;
            row4 = row3;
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

    private void drawDialogBox(Graphics g) {
        // The box holds two text lines plus 14 px padding.
        int h = (canvas.font.getHeight() << 1) + 14;
        // When dialogY is not 5 the width and height scale by (10 + dialogY - 5) tenths, e.g.
        // dialogY 3 gives 8/10 of full size, for an opening effect.
        int w = dialogY == 5 ? canvas.getWidth() : (canvas.getWidth() / 10) * (10 + dialogY - 5);
        drawFrame(g,
                (canvas.getWidth() - w) >> 1,
                canvas.getHeight() - (dialogY == 5 ? h : (h / 10) * (10 + dialogY - 5)),
                w,
                dialogY == 5 ? h : (h / 10) * (10 + dialogY - 5));

        if (player2 != null && backImage != null) {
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

        // This dereferences player2 without the null check used above, so the speaker block needs
        // player2 set.
        int speakerIndex = findTileIndex(player2.height);
        String speaker = manInfos[speakerIndex].label;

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

        // The text is wrapped once into pages two lines wide, with one character's width held back
        // as slack; dialogText is then cleared, so a new text must reset dialogLines to null to be
        // wrapped.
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

            // dialogLine counts characters of the current page shown so far; that prefix is
            // rewrapped to the real line width each frame.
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
                    canvas.getHeight() - 21, 14, 21, frameCounter2 / 5 % 2);
            g.setColor(oldColor);
            return;
        }
    }
}
