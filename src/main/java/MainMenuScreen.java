/*
 * Runs the front-end menus as a singleton screen whose paint, update and key callbacks branch on
 * GameScreen.mode. The branches cover the opening yes/no prompt, the bubble-animated main menu,
 * three save slots, the help and about pager, a volume dialog, a wiped-in scrolling text and a
 * final screen that scrolls a randomly chosen item text. Key handlers mostly change
 * GameScreen.mode or canvas.nextState, and the next paint picks the matching drawing branch. State
 * is shared through statics here and on GameScreen, notably archiveIndex, archiveLabels,
 * confirmPending and mode3, which holds the volume. init must run before the menu is painted,
 * because it builds the bubbles, their animation and menuImages; destroy releases them and clears
 * the singleton.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainMenuScreen implements Renderable
{
	/**
	 * Upper clamp for the volume in handleSettingsKey; set to 100 by the static initializer.
	 */
	private static int maxVolume;
	private Animation bubbleAnim;
	private Vector bubbles;
	private Image background = null;
	private GameCanvas canvas;
	/**
	 * Parallel arrays filled elsewhere; when the names array is non-empty, confirming quit picks
	 * one random index and reads the same index from all three.
	 */
	static String[] menuItemNames = null;
	static String[] menuItemUrls = null;
	static String[] menuItemTexts = null;
	private String platformUrl = "";
	/**
	 * Top y of textLines in mode 93; update moves it up one pixel per tick and puts it back at
	 * screen height once the last line passes the 60 px top band.
	 */
	private int textY = 0;
	private String[] textLines = null;
	static MainMenuScreen instance = null;
	/**
	 * Shared frame counter that update wraps above 1000. drawSaveSlots also uses it as the upward
	 * scroll offset of the selected label, so handleSaveSlot zeroes it on every key.
	 */
	static int tick = 0;
	private int menuIndex = 0;
	/**
	 * Wrapped lines of GameScreen.currentText, built lazily by drawHelp while null; setting it to
	 * null forces a rewrap and a scroll reset. The mode 81/82 scroller reads it too.
	 */
	static String[] helpLines = null;
	/**
	 * Index of the first visible help line; scrollHelp wraps it within the line count.
	 */
	static int helpScroll;
	/**
	 * Width of the wipe bars in modes 81/82; counts down from 10 to -1 before the text starts
	 * scrolling.
	 */
	private int wipeStep;
	private int scrollY;
	/**
	 * Selected row of the volume dialog: 0 is the volume row, 1 the return row.
	 */
	private static int soundSelected;
	private int animTick;
	/**
	 * Number of selectable menu entries. Seven on small screens makes entry 6 (the platform
	 * request) reachable; otherwise indexes stop at 5.
	 */
	private int itemCount;
	private int scrollSpeed;
	/**
	 * Mode restored when the help or about pager closes.
	 */
	private static int savedScreen;

	private Image[] menuImages;

	private MainMenuScreen(GameCanvas canvas)
	{
		this.animTick = 0;
		this.itemCount = 6;
		this.scrollSpeed = 20;
		this.canvas = canvas;
		if (GameCanvas.smallScreen)
		{
			this.itemCount = 7;
			return;
		}
		this.itemCount = 6;
	}

	/**
	 * Builds the screen on the first call only, so later canvas arguments are ignored until
	 * destroy clears the instance.
	 */
	public static MainMenuScreen getInstance(GameCanvas canvas)
	{
		if (instance == null)
			instance = new MainMenuScreen(canvas);
		return instance;
	}

	public final void onShow()
	{
	}

	/**
	 * Any of the closing keys drops the text and returns to savedScreen. Up and down move
	 * helpScroll with wraparound, e.g. with 5 lines, down from 4 gives 0 and up from 0 gives 4.
	 * Nothing moves while helpLines is null.
	 */
	static void scrollHelp(int key)
	{
		switch (key)
		{
		case 53:
		case -7:
		case -5:
		case -6:
			GameScreen.currentText = null;
			helpLines = null;
			GameScreen.mode = savedScreen;
			break;
		case 56:
		case -2:
			if ((helpLines != null) && (++helpScroll > helpLines.length - 1))
			{
				helpScroll = 0;
				return;
			}
			break;
		case 50:
		case -1:
			if ((helpLines != null) && (--helpScroll < 0))
			{
				helpScroll = helpLines.length - 1;
				return;
			}
			break;
		}
	}

	public final void onKeyPressed(int key)
	{
		switch (GameScreen.mode)
		{
		// Stores the volume answer in mode3 (0 for three keys, 40 for -6) before init, which
		// starts music only when mode3 is above 0.
		case 0:
			switch (key)
			{
			case 53:
			case -5:
			case -7:
				GameScreen.mode3 = 0;
				init();
				break;
			case -6:
				GameScreen.mode3 = 40;
				init();
				break;
			}
			return;
		// Mode 8 is the confirmation box. Select sets confirmPending and resends the key to the
		// handler of the screen that raised it (lastSelected 21 or 122), so that handler now takes
		// its confirmed branch; -7 simply returns to that screen.
		case 8:
			switch (key)
			{
			case 53:
			case -5:
			case -6:
				GameScreen.confirmPending = true;
				switch (GameScreen.lastSelected)
				{
				case 21:
					handleMenuKey(key);
					break;
				case 122:
					handleSaveSlot(key);
					break;
				}
				return;
			case -7:
				GameScreen.mode = GameScreen.lastSelected;
				break;
			}
			break;
		case 21:
			handleMenuKey(key);
			return;
		case 79:
		case 78:
			scrollHelp(key);
			return;
		case 80:
			handleSettingsKey(key);
			return;
		// Select exits the canvas and then asks the platform to open platformUrl; -7 only exits.
		// The empty catch lets platformRequest still run if exit throws.
		case 93:
			switch (key)
			{
			case 53:
			case -5:
			case -6:
				try
				{
					this.canvas.exit();
				}
				catch (Exception e)
				{
				}
				try
				{
					((MIDlet) this.canvas.midlet).platformRequest(this.platformUrl);
				}
				catch (ConnectionNotFoundException e)
				{
				}
				break;
			case -7:
				try
				{
					this.canvas.exit();
				}
				catch (Exception e)
				{
				}
			}
			break;
		case 122:
			handleSaveSlot(key);
			return;
		}
	}

	/**
	 * Up/left and down/right cycle archiveIndex over 0..2, e.g. up from 0 gives 2.
	 */
	private void handleSaveSlot(int key)
	{
		tick = 0;
		switch (key)
		{
		case 52:
		case -3:
		case 50:
		case -1:
			GameScreen.archiveIndex -= 1;
			if (GameScreen.archiveIndex < 0)
			{
				GameScreen.archiveIndex = 2;
				return;
			}
			break;
		case 54:
		case -4:
		case 56:
		case -2:
			GameScreen.archiveIndex += 1;
			if (GameScreen.archiveIndex >= 3)
			{
				GameScreen.archiveIndex = 0;
				return;
			}
			break;
		case 53:
		case -5:
		case -6:
			// A non-empty label marks a stored save, so nextState 10 is requested. An empty slot
			// first raises a question through enterScene; once the confirm box has set
			// confirmPending, a new game starts at slot 0 and the flag is cleared.
			if (!GameScreen.archiveLabels[GameScreen.archiveIndex].equals(""))
			{
				this.canvas.nextState = 10;
				return;
			}

			if (!GameScreen.confirmPending)
			{
				GameScreen.enterScene("没有记录，是否开始新游戏？");
				return;
			}

			GameScreen.archiveIndex = 0;
			GameScreen.confirmPending = false;
			GameScreen.injectCount = 0;
			this.canvas.nextState = 0;
			return;
		case -7:
			GameScreen.archiveIndex = 0;
			GameScreen.mode = 21;
			break;
		}
	}

	/**
	 * Up/left and down/right move menuIndex with wraparound over itemCount, e.g. with 6 entries up
	 * from 0 gives 5. The select keys act on the highlighted entry.
	 */
	private void handleMenuKey(int key)
	{
		switch (key)
		{
		case 52:
		case -3:
		case 50:
		case -1:
			this.menuIndex -= 1;
			if (this.menuIndex < 0)
			{
				this.menuIndex = (this.itemCount - 1);
				return;
			}
			break;
		case 54:
		case -4:
		case 56:
		case -2:
			this.menuIndex += 1;
			if (this.menuIndex >= this.itemCount)
			{
				this.menuIndex = 0;
				return;
			}
			break;
		case 53:
		case -5:
		case -6:
			switch (this.menuIndex)
			{
			// Reads the slot labels before switching to the slot list; the boolean from loadSaves
			// is not used.
			case 0:
				loadSaves();
				GameScreen.mode = 122;
				GameScreen.archiveIndex = 0;
				return;
			case 1:
				GameScreen.archiveIndex = 0;
				loadSaves();
				GameScreen.injectCount = 0;
				this.canvas.nextState = 0;
				return;
			case 2:
				openSettings(GameScreen.mode);
				return;
			case 3:
				openHelp(this.canvas);
				return;
			// Takes the text after the first '=' following "@about=" up to the next CRLF, e.g.
			// "@about=Hi\r\n" yields "Hi", and shows it in the help pager as mode 79.
			case 4:
				savedScreen = GameScreen.mode;
				String text = this.canvas.readText("/tt");
				int tagPos = text.indexOf("@about=", 0);
				int valuePos = text.indexOf("=", tagPos);
				GameScreen.currentText = text.substring(valuePos + 1, text.indexOf("\r\n", valuePos));
				GameScreen.mode = 79;
				helpLines = null;
				return;
			case 5:
				// First press asks through enterScene; the resent key after confirmation reaches
				// the branch below.
				if (!GameScreen.confirmPending)
				{
					GameScreen.enterScene("是否退出游戏?");
					return;
				}
				if ((menuItemNames != null) && (menuItemNames.length > 0))
				{
					int choice = GameUtil.nextRandomInt(GameScreen.random, menuItemNames.length);
					// The random item text starts just below the screen and scrolls up in update.
					this.textY = GameCanvas.height;
					// menuItemUrls and menuItemTexts must be at least as long as menuItemNames,
					// since choice indexes all three.
					this.platformUrl = menuItemUrls[choice];
					String itemText = menuItemTexts[choice];
					// Text is drawn at x = 5, so a width of screen minus 10 leaves 5 px on each
					// side; the width of "一" is passed to wrapText as the character width.
					int wrapWidth = GameCanvas.width - 10;
					this.textLines = GameUtil.wrapText(itemText, wrapWidth, GameCanvas.font.stringWidth("一"));
					GameScreen.mode = 93;
					return;
				}
				this.canvas.exit();
				return;
			case 6:
				// Only reachable when itemCount is 7.
				try
				{
					((MIDlet) this.canvas.midlet).platformRequest(GameCanvas.platformUrl);
				}
				catch (ConnectionNotFoundException e)
				{
				}
				return;
			}
		}
	}

	/**
	 * Opens Game0, Game1 and Game2 (created if absent) and notes which hold records. It then reads
	 * three UTF labels from record 1 of the "save" store. Returns whether the slot at archiveIndex
	 * holds records; any exception outside the label read gives false.
	 */
	private static boolean loadSaves()
	{
		try
		{
			int[] found = { 0, 0, 0 };
			RecordStore store = null;

			store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.storePrefix).append("Game0").toString(), true);
			// Each store is closed once: here when it has records, otherwise by the found check
			// below.
			if (store.getNumRecords() > 0)
			{
				store.closeRecordStore();
				store = null;
				found[0] += 1;
			}
			if (found[0] == 0)
			{
				store.closeRecordStore();
			}

			store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.storePrefix).append("Game1").toString(), true);
			if (store.getNumRecords() > 0)
			{
				store.closeRecordStore();
				store = null;
				found[1] += 1;
			}
			if (found[1] == 0)
			{
				store.closeRecordStore();
			}

			store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.storePrefix).append("Game2").toString(), true);
			if (store.getNumRecords() > 0)
			{
				store.closeRecordStore();
				store = null;
				found[2] += 1;
			}
			if (found[2] == 0)
			{
				store.closeRecordStore();
			}

			// Labels are cleared first, so a missing or short "save" record leaves the unread
			// slots empty and therefore shown as empty.
			for (int i = 0; i < 3; ++i)
			{
				GameScreen.archiveLabels[i] = "";
			}
			store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.storePrefix).append("save").toString(), true);
			try
			{
				byte[] record = store.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				DataInputStream dataStream = new DataInputStream(byteStream);
				for (int j = 0; j < 3; ++j)
				{
					GameScreen.archiveLabels[j] = dataStream.readUTF();
				}
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				store.closeRecordStore();
			}
			return found[GameScreen.archiveIndex] == 1;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public final void onKeyReleased(int key)
	{
	}

	/**
	 * substring over the full length keeps the whole help text. openStep is set to 1 here, but
	 * drawHelp never reads it.
	 */
	static void openHelp(GameCanvas canvas)
	{
		savedScreen = GameScreen.mode;
		String text = canvas.readText("help");
		String helpText = text.substring(0, text.length());
		GameScreen.currentText = helpText;
		GameScreen.mode = 78;
		helpLines = null;
		GameScreen.openStep = 1;
	}

	/**
	 * Draws a 176x208 panel centred on screen, with a title that differs between help (78) and
	 * about (79). The blinking arrows move one pixel every 6 ticks and appear only when more lines
	 * lie above or below. It shows 164 / lineH lines, e.g. 10 lines at a 16 px font.
	 */
	static void drawHelp(Graphics g)
	{
		int screenW = GameCanvas.width;
		int screenH = GameCanvas.height;
		int panelW = 176;
		int panelH = 208;
		// Subtraction binds before the shift, so a 240 px wide screen gives (240 - 176) >> 1 = 32.
		int left = screenW - panelW >> 1;
		int top = screenH - panelH >> 1;
		int lineH = GameCanvas.font.getHeight();
		GameScreen.drawDialogFrame(g, left, top, panelW, panelH);
		GameScreen.drawPanel(g, left + 15, top + 30, 146, 166);
		g.drawImage(GameScreen.uiImages[2], screenW - 95 >> 1, top + 7, 0);
		if (GameScreen.mode == 78)
		{
			GameUtil.drawImageRegionClipped(g, GameScreen.tabImages[6], 0, 36, 64, 12, 0, (screenW - 64) / 2, top + 11, 0);
		}
		else
		{
			g.drawImage(instance.menuImages[3], (screenW - 63) / 2, top + 11, 0);
		}
		if (helpLines == null)
		{
			String text = GameScreen.currentText;
			// The first character of currentText is not drawn.
			String body = text.substring(1, text.length());
			helpLines = GameUtil.wrapText(body, 142, GameCanvas.font.stringWidth("一"));
			helpScroll = 0;
		}
		if (helpScroll > 0)
		{
			GameUtil.drawImageRegionClipped(g, GameScreen.uiImages[5], 0, 0, 11, 14, 5, left + 81, (top + 30) - 11 + tick / 6 % 2, 0);
		}
		if (helpScroll < helpLines.length - 1)
		{
			GameUtil.drawImageRegionClipped(g, GameScreen.uiImages[5], 0, 0, 11, 14, 6, left + 81, top + 208 - 12 - tick / 6 % 2, 0);
		}

		int visibleLines = 164 / lineH;
		g.setColor(0);
		for (int line = 0; line < visibleLines; ++line)
		{
			if (helpScroll + line < helpLines.length)
			{
				GameUtil.drawMarkupTextBuffered(g, helpLines[(helpScroll + line)], left + 17, top + 31 + line * lineH, 0, GameCanvas.font);
			}
		}
		GameScreen.paintNavButtons(g, true, true);
	}

	public final void paint(Graphics g)
	{
		switch (GameScreen.mode)
		{
		// Draws /es.png, so restoreBackground must have loaded background before this mode is
		// painted.
		case 0:
		{
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(4801660);
			int lineH = GameCanvas.font.getHeight();
			g.drawImage(this.background, GameCanvas.width - this.background.getWidth() >> 1, GameCanvas.height - this.background.getHeight() >> 1, 0);
			String label = "是";
			g.drawString(label, 0, GameCanvas.height - lineH, 0);
			label = "否";
			g.drawString(label, GameCanvas.width - GameCanvas.font.stringWidth(label), this.canvas.getHeight() - lineH, 0);
			label = "默认否";
			g.drawString(label, GameCanvas.width - GameCanvas.font.stringWidth(label) >> 1, GameCanvas.height - lineH, 0);
			return;
		}
		case 7:
			GameScreen.drawMessageBox(g);
			return;
		case 83:
			return;
		case 8:
			GameScreen.drawMessageBox(g);
			return;
		case 15:
			new GameScreen(this.canvas).paintLoading(g);
			return;
		case 21:
			drawBubbles(g);
			break;
		case 78:
		case 79:
			drawHelp(g);
			return;
		// Runs the wipe for 11 frames, then moves helpLines up 2 px per paint and expects them to
		// be filled by then. Once the last line passes the top, it requests nextState 1 with
		// nextScreen 21.
		case 81:
		case 82:
		{
			int oldColor = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			int lineH = GameCanvas.font.getHeight();
			int textW = GameCanvas.width - 10;
			// Rounds up so a partial last column is covered, e.g. a width of 176 gives 18 columns.
			int columns = GameCanvas.width / 10;
			if (GameCanvas.width % 10 != 0)
				++columns;
			if (this.wipeStep >= 0)
			{
				for (int col = 0; col < columns; ++col)
					g.fillRect(col * 10, 0, this.wipeStep, 5);
				--this.wipeStep;
			}
			else
			{
				int clipH = GameCanvas.height - 5;
				int textX = GameCanvas.width - textW >> 1;
				if (this.scrollY > -900)
				{
					g.setClip(0, 5, GameCanvas.width, clipH);
					g.setColor(255, 255, 255);
					for (int line = 0; line < helpLines.length; ++line)
					{
						int lineY = this.scrollY + line * lineH;
						// Lines wholly outside the clipped band are skipped.
						if ((lineY <= 5 - lineH) || (lineY >= GameCanvas.height + lineH))
							continue;
						g.drawString(helpLines[line], textX, this.scrollY + line * lineH, 0);
					}
					g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
				}
				this.scrollY -= 2;
				// Ends when the block is fully above the band, e.g. 50 lines of 16 px end once
				// scrollY drops below -795.
				if (this.scrollY < 5 - helpLines.length * lineH)
				{
					helpLines = null;
					this.canvas.nextState = 1;
					this.canvas.nextScreen = 21;
				}
				GameScreen.paintNavButtons(g, true, true);
				g.setColor(oldColor);
			}
			return;
		}
		case 122:
			drawSaveSlots(g);
			return;
		// The scrolling text passes under black bands covering the top 60 px and the bottom line,
		// so the two labels stay readable. The left label matches the select keys and the right
		// label matches -7 in onKeyPressed.
		case 93:
		{
			int oldColor = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(255, 255, 255);
			int lineH = GameCanvas.font.getHeight();
			for (int line = 0; line < this.textLines.length; ++line)
			{
				g.drawString(this.textLines[line], 5, this.textY + line * lineH, 0);
			}
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, GameCanvas.width, 60);
			g.fillRect(0, GameCanvas.height - lineH, GameCanvas.width, lineH);
			g.setColor(255, 255, 255);
			String label = "去看看";
			g.drawString(label, 0, GameCanvas.height - lineH, 0);
			label = "退出";
			g.drawString(label, GameCanvas.width - GameCanvas.font.stringWidth("退出"), GameCanvas.height - lineH, 0);
			g.setColor(oldColor);
			return;
		}
		case 80:
			drawMusicMenu(g);
		}
	}

	/**
	 * Draws three 132x41 slot boxes spaced 46 px apart, starting 44 px below the panel top; the
	 * selected slot gets the shadow box and the light text colour. An empty slot shows "自动存档" for
	 * slot 2 and "空" otherwise. A filled label is wrapped, clipped to its box and, when selected,
	 * scrolled up one pixel per paint through tick.
	 */
	static void drawSaveSlots(Graphics g)
	{
		GameScreen.drawFade(g);

		int screenW = GameCanvas.width;
		int screenH = GameCanvas.height;
		int lineH = GameCanvas.font.getHeight();
		int panelW = 176;
		int panelH = 208;
		int left = screenW - panelW >> 1;
		int top = screenH - panelH >> 1;
		GameScreen.drawDialogFrame(g, left, top, panelW, panelH);
		g.drawImage(GameScreen.uiImages[2], screenW - 95 >> 1, top + 7, 0);
		GameUtil.drawImageRegionClipped(g, GameScreen.tabImages[6], 0, 0, 64, 12, 0, (screenW - 64) / 2, top + 11, 0);
		for (int slot = 0; slot < 3; ++slot)
		{
			if (slot == GameScreen.archiveIndex)
			{
				GameScreen.drawShadowRect(g, left + 22, top + 44 + slot * 46, 132, 41);
			}
			else
			{
				GameScreen.drawPanel(g, left + 22, top + 44 + slot * 46, 132, 41);
			}
			g.setColor(8279354);
			if ((GameScreen.archiveLabels[slot] == null) || (GameScreen.archiveLabels[slot].equals("")))
			{
				if (slot == GameScreen.archiveIndex)
				{
					g.setColor(16774862);
				}
				else
				{
					g.setColor(3085340);
				}

				if (slot == 2)
				{
					g.drawString("自动存档", (screenW - GameCanvas.font.stringWidth("自动存档")) / 2, top + 44 + slot * 46 + (41 - lineH >> 1), 0);
				}
				else
				{
					g.drawString("空", (screenW - GameCanvas.font.stringWidth("空")) / 2, top + 44 + slot * 46 + (41 - lineH >> 1), 0);
				}
			}
			else
			{
				String label = GameScreen.archiveLabels[slot];
				String[] lines = GameUtil.wrapText(label, screenW - 50, GameCanvas.font.stringWidth("一"));
				g.setClip(left + 23, top + 45 + slot * 46, 130, 39);
				if (slot == GameScreen.archiveIndex)
				{
					g.setColor(16774862);
				}
				else
				{
					g.setColor(3085340);
				}
				for (int line = 0; line < lines.length; ++line)
				{
					GameUtil.drawMarkupTextBuffered(g, lines[line], left + 25, top + 49 + slot * 46 + line * lineH - ((slot == GameScreen.archiveIndex) ? tick : 0), 0, GameCanvas.font);
				}
				if (slot == GameScreen.archiveIndex)
				{
					++tick;
				}
				// Once the selected text has fully scrolled out, tick restarts at -41 so the text
				// re-enters from below the 41 px box.
				if ((slot == GameScreen.archiveIndex) && (tick > lines.length * lineH))
				{
					tick = -41;
				}
				g.setClip(0, 0, screenW, screenH);
			}
		}
	}

	/**
	 * Draws the background, the selector bar built from m1 (drawn plainly at the centre and once
	 * more through a region draw), the highlighted label row of m2 (18 px per row), and the
	 * bubbles.
	 */
	void drawBubbles(Graphics g)
	{
		int oldColor = g.getColor();
		g.setColor(260);

		int screenW = GameCanvas.width;
		int screenH = GameCanvas.height;

		g.fillRect(0, 0, screenW, screenH);

		g.drawImage(this.menuImages[0], 0, 0, 0);

		// The first two entries are swapped in the label strip image
		int labelRow = this.menuIndex;
		if (this.menuIndex == 0)
			labelRow = 1;
		else if (this.menuIndex == 1)
			labelRow = 0;

		int barY = screenH - 36;
		g.drawImage(this.menuImages[1], screenW >> 1, barY, 0);
		GameUtil.drawImageRegionClipped(g, this.menuImages[1], 0, 0, 82, 32, 2, screenW - 164 >> 1, barY, 0);

		GameUtil.drawImageRegionClipped(g, this.menuImages[2], 0, labelRow * 18, 74, 18, 0, screenW - 74 >> 1, barY + 7, 0);

		// Bubbles step every third tick. One that passes the right or bottom edge respawns with
		// even odds at the top at a random x, or at the right edge at a random y.
		boolean moveNow = tick % 3 == 0;
		GameScreen.frame = 0;

		int count = bubbles.size();
		for (int index = 0; index < count; ++index)
		{
			Drift drift = (Drift)this.bubbles.elementAt(index);
			if (moveNow)
				drift.move();
			if ((drift.offsetX > screenW) || (drift.offsetY > screenH))
			{
				if (GameUtil.nextRandomInt(GameScreen.random, 2) == 0)
				{
					drift.offsetX = (GameUtil.nextRandomInt(GameScreen.random, screenW - 10) + 5);
					drift.offsetY = -10;
				}
				else
				{
					drift.offsetX = (screenW - 5);
					drift.offsetY = GameUtil.nextRandomInt(GameScreen.random, screenH - 10) + 5;
				}
			}
			// Bubbles more than 10 px outside the screen are not drawn.
			if ((drift.offsetX <= -10) || (drift.offsetX >= screenW + 10) || (drift.offsetY <= -10) || (drift.offsetY >= screenH + 10))
				continue;
			Animation.draw(this.bubbleAnim, g, drift.offsetX, drift.offsetY, 0, drift.step, false);
		}
		g.setColor(oldColor);
	}

	/**
	 * Clears the singleton so the next getInstance builds a new screen. Expects init to have run,
	 * since bubbles is dereferenced.
	 */
	public final void destroy()
	{
		System.gc();

		this.menuImages = null;
		helpLines = null;

		instance = null;
		this.bubbles.removeAllElements();
		this.bubbles = null;
		Animation.unload(this.bubbleAnim);
		this.bubbleAnim = null;
		System.gc();
	}

	public final void update()
	{
		if (++tick > 1000)
			tick = 0;
		switch (GameScreen.mode)
		{
		default:
			return;
		case 7:
			GameScreen.updateMessages();
			return;
		case 8:
			GameScreen.tickFade();
			return;
		case 21:
			++this.animTick;
			if (this.animTick > 1000)
				this.animTick = 0;
			break;
		// With 10 lines of 16 px, textY goes back to the bottom once it falls below 60 - 160 =
		// -100.
		case 93:
			--this.textY;
			int lineH = GameCanvas.font.getHeight();
			if (this.textY < 60 - this.textLines.length * lineH)
				this.textY = GameCanvas.height;
			return;
		case 80:
			if (++GameScreen.frame > 1000)
				GameScreen.frame = 0;
			return;
		}
	}

	/**
	 * Parses the "pay" record as count&mode, e.g. "3&2" sets pendingCount 3 and mode 2. With no
	 * '&', the count stays 0 and the whole string is parsed as the mode; "5&" sets only the count.
	 */
	private void init()
	{
		this.background = null;
		String payData = GameUtil.readRecordString(new StringBuffer().append(GameCanvas.storePrefix).append("pay").toString());
		if ((payData != null) && (!payData.equals("")))
		{
			int separator = payData.indexOf("&");
			String countText = "0";
			if (separator > 0)
				countText = payData.substring(0, separator);
			PromoMenu.pendingCount = Integer.parseInt(countText);
			int modeStart = separator + 1;
			int length = payData.length();
			if (length > modeStart)
			{
				String modeText = payData.substring(modeStart, length);
				PromoMenu.mode = Integer.parseInt(modeText);
			}
		}
		this.bubbles = new Vector();
		this.bubbleAnim = new Animation("/tao.ani");

		// One bubble per 5000 px², e.g. 240x320 gives 15.
		int bubbleCount = GameCanvas.width * GameCanvas.height / 5000;
		for (int k = 0; k < bubbleCount; ++k)
		{
			Drift drift = new Drift();
			drift.offsetX = (GameUtil.nextRandomInt(GameScreen.random, GameCanvas.width) + 5);
			drift.offsetY = (GameUtil.nextRandomInt(GameScreen.random, GameCanvas.height - 10) + 5);
			drift.step = GameUtil.nextRandomInt(GameScreen.random, 10);
			this.bubbles.addElement(drift);
		}
		this.menuImages = new Image[4];
		for (int k = 0; k < this.menuImages.length; ++k)
		{
			// Loads /mainmenu/m0.png to m3.png; m3 is the about title used by drawHelp.
			this.menuImages[k] = GameUtil.loadImageIfNull(this.menuImages[k], new StringBuffer().append("/mainmenu/m").append(k).append(".png").toString());
		}
		this.menuIndex = 0;

		GameScreen.showLoading(false);

		GameScreen.loadStep = 5;

		if (GameScreen.mode3 > 0)
		{
			GameScreen.audio.playMusic(3);
			GameScreen.audio.setVolume(GameScreen.mode3);

			GameScreen.audio.resumeMusic();
		}
		else
		{
			GameScreen.audio.stopMusic();
		}
	}

	final void start()
	{
		init();
	}

	/**
	 * Returns to the opening prompt and loads its background only if it is not already loaded.
	 */
	final void restoreBackground()
	{
		GameScreen.mode = 0;
		this.background = GameUtil.loadImageIfNull(this.background, "/es.png");
	}

	/**
	 * The frame grows from the centre by one fifth per paint while openStep goes from 1 to 5, e.g.
	 * step 2 gives a box 56 px wide. Contents appear at step 5. Five bars, the i-th 6i px right
	 * and 4i px tall, share a bottom edge 20 px below barTop; volume / 20 of them are filled, e.g.
	 * 60 fills 3.
	 */
	static void drawMusicMenu(Graphics g)
	{
		int oldColor = g.getColor();

		int lineH = GameCanvas.font.getHeight();
		int boxW = 140;
		int boxH = (lineH << 1) + 30;
		int left = GameCanvas.width - boxW >> 1;
		int top = GameCanvas.height - boxH >> 1;
		GameScreen.drawDialogFrame(g, left + (boxW - boxW * GameScreen.openStep / 5) / 2, top + (boxH - boxH * GameScreen.openStep / 5) / 2, boxW * GameScreen.openStep / 5, boxH * GameScreen.openStep / 5);

		if (GameScreen.openStep < 5)
			++GameScreen.openStep;

		if (GameScreen.openStep >= 5)
		{
			g.setColor(16729444);
			g.drawString("音乐", left + 20, top + 13, 0);

			int x = left + 20 + 50;
			if (soundSelected == 0)
			{
				GameUtil.drawImageRegionClipped(g, GameScreen.uiImages[5], 0, 0, 11, 14, 0, x + GameScreen.frame / 5 % 2, top + 13 + (20 - GameScreen.uiImages[5].getHeight() >> 1), 0);
			}
			x += 10;

			int volume = GameScreen.mode3;
			int barTop = top + 14;
			int barLeft = x;
			int filledBars = volume / 20;

			int barColor = g.getColor();
			for (int bar = 1; bar < 6; ++bar)
			{
				if (bar <= filledBars)
				{
					g.setColor(16729444);
					g.fillRect(barLeft + (bar * 3 << 1), barTop + (5 - bar << 2), 4, bar << 2);
				}
				else
				{
					g.setColor(16729444);
					g.drawRect(barLeft + (bar * 3 << 1), barTop + (5 - bar << 2), 4, bar << 2);
				}
			}
			g.setColor(barColor);
			x += 42;
			if (soundSelected == 0)
				GameUtil.drawImageRegionClipped(g, GameScreen.uiImages[5], 0, 0, 11, 14, 2, x - GameScreen.frame / 5 % 2, top + 13 + (20 - GameScreen.uiImages[5].getHeight() >> 1), 0);

			g.setColor(16729444);
			g.drawString("返回", left + 20, top + 13 + lineH, 0);

			// The cursor sits on the row given by soundSelected.
			g.drawImage(GameScreen.cursorImage2, left, top + 14 + soundSelected * lineH + (lineH - 12 >> 1), 0);
		}
		GameScreen.paintNavButtons(g, true, false);

		g.setColor(oldColor);
	}

	/**
	 * Keeps the mode to return to in GameScreen.lastTick and opens the dialog with the volume row
	 * selected.
	 */
	static void openSettings(int returnMode)
	{
		GameScreen.lastTick = returnMode;

		soundSelected = 0;
		GameScreen.mode = 80;
		GameScreen.openStep = 1;
	}

	/**
	 * Confirm and back apply the volume: above 0, music -1 plays when GameScreen.background is set
	 * and music 3 otherwise, then resumes; at 0, music stops. Up and down toggle the row. Left and
	 * right change the volume by 20 only on row 0, clamped to 0..maxVolume, e.g. 100 + 20 gives
	 * 120, which is set back to 100.
	 */
	static void handleSettingsKey(int key)
	{
		switch (key)
		{
		case -7:
		case -6:
		case -5:
		case 53:
			if (GameScreen.mode3 > 0)
			{
				if (GameScreen.background != null)
					GameScreen.audio.playMusic(-1);
				else
					GameScreen.audio.playMusic(3);

				GameScreen.audio.setVolume(GameScreen.mode3);
				GameScreen.audio.resumeMusic();
			}
			else
			{
				GameScreen.audio.stopMusic();
			}
			GameScreen.mode = GameScreen.lastTick;
			break;
		case 50:
		case -1:
			--soundSelected;
			if (soundSelected >= 0) break;
			soundSelected = 1; break;
		case 56:
		case -2:
			++soundSelected;
			if (soundSelected <= 1) break;
			soundSelected = 0; break;
		case 52:
		case -3:
			if ((soundSelected == 0) && (((GameScreen.mode3 = (byte)(GameScreen.mode3 - 20)) < 0)))
			{
				GameScreen.mode3 = 0; return;
			}
			break;
		case 54:
		case -4:
			if ((soundSelected == 0) && (((GameScreen.mode3 = (byte)(GameScreen.mode3 + 20)) > maxVolume)))
			{
				GameScreen.mode3 = (byte)maxVolume; return;
			}
			break;
		}
	}

	/**
	 * Starts mode 82 with an 11-frame wipe and the text at the top.
	 */
	final void openScroll()
	{
		GameScreen.mode = 82;
		helpLines = null;
		this.scrollY = 0;
		this.wipeStep = 10;
	}

	/**
	 * Same reset as openScroll, but sets mode 1.
	 */
	final void openCredits()
	{
		GameScreen.mode = 1;
		helpLines = null;
		this.scrollY = 0;
		this.wipeStep = 10;
	}

	static
	{
		maxVolume = 100;
	}
}
