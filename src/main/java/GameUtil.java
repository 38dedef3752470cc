/*
 * Static helpers for reading named entries from a packed resource file, storing one string per
 * record store, wrapping text and drawing colour-marked text, and clipped drawing of image tiles,
 * rows and regions. The first header parse of a resource file is kept in static fields, so callers
 * can pass it back and skip reparsing. Both text drawers use applyMarkupColor, which switches the
 * colour for a marker character and reports that the marker must not be drawn. The image helpers
 * reset the clip to the full GameScreen.canvas afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
	static Vector resourceNames;
	static long[] resourceOffsets;
	static int dataOffset;

	/**
	 * Reads one named entry from a packed resource file whose header lists the
	 * entry names with their offsets.
	 */
	public static byte[] readResource(String path, int headerSkip, String name, Vector nameList, long[] offsetList, int dataStart,
			DataInputStream stream, InputStream inputStream) {
		try {
			boolean usingOwnStream = false;
			InputStream resourceStream = null;
			// Without a caller's stream the file is opened from the classpath; a missing resource
			// yields null before anything is parsed.
			if (stream == null) {
				usingOwnStream = true;
				if ((resourceStream = "a".getClass().getResourceAsStream(path)) == null) {
					return null;
				}

				stream = new DataInputStream(resourceStream);
			}

			boolean headerRead = false;
			// Header layout: a short entry count, an int data start, then for each entry a UTF
			// name followed by a long offset. headerSkip bytes are skipped first, but only when
			// this method opened the stream itself.
			if (nameList == null) {
				headerRead = true;
				nameList = new Vector();

				if (usingOwnStream) {
					stream.skip(headerSkip);
				}

				short count = stream.readShort();
				offsetList = new long[count];
				dataStart = stream.readInt();
				dataOffset = dataStart;

				for (int entry = 0; entry < count; ++entry) {
					nameList.addElement(stream.readUTF());
					offsetList[entry] = stream.readLong();
				}

				// Cache the parsed header so later calls can pass resourceNames, resourceOffsets
				// and dataOffset back in and skip the parse.
				resourceOffsets = offsetList;
				resourceNames = nameList;
			}

			int index;
			if ((index = nameList.indexOf(name)) == -1) {
				return null;
			}

			long offset = offsetList[index];
			// After a fresh parse the stream already sits at the end of the header, so only the
			// offset is skipped. With a cached header it sits at the start, so dataStart (plus
			// headerSkip for its own stream) is skipped too. Both land on the same byte only when
			// dataStart equals the header's length.
			if (headerRead) {
				stream.skip(offset);
			} else {
				stream.skip(dataStart + offset + (usingOwnStream ? headerSkip : 0));
			}

			int size = 0;
			byte[] data = null;
			// An entry's size is the gap to the next offset. For offsets {0, 120, 300}, entry 1 is
			// 180 bytes long. The last entry has no next offset, so it takes whatever available()
			// reports, or when that is 0 or less it is read to end of stream in 256-byte chunks.
			if (index == offsetList.length - 1) {
				int available;
				if ((available = stream.available()) <= 0) {
					ByteArrayOutputStream output = new ByteArrayOutputStream(256);
					byte[] buffer = new byte[256];
					int read;

					while ((read = stream.read(buffer)) != -1) {
						output.write(buffer, 0, read);
					}

					data = output.toByteArray();
				} else {
					size = available;
				}
			} else {
				size = (int) (offsetList[index + 1] - offsetList[index]);
			}

			if (data == null) {
				data = new byte[size];
				stream.readFully(data);
			}

			// Only the extra inputStream argument and a stream this method opened are closed; a
			// DataInputStream passed in by the caller stays open.
			if (inputStream != null) {
				inputStream.close();
			}

			if (resourceStream != null) {
				resourceStream.close();
			}

			System.gc();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the text before the last "/". For "/img/a.png" the scan stops at index 4 and gives
	 * "/img". A path with no slash, or whose only slash is at index 0, gives "".
	 */
	static String parentPath(String path) {
		int slash = path.length() - 1;

		int end;
		// slash and end move back together, so each check compares exactly one character against
		// "/".
		for (end = path.length(); !path.substring(slash, end).equals("/") && --slash >= 0; --end) {
		}

		String parent = "";
		if (slash > 0) {
			parent = path.substring(0, slash);
		}

		return parent;
	}

	static final void drawTiledRow(Graphics graphics, Image image, int ignoredX, int ignoredY, int offsetX, int offsetY, int width,
			int height, int scroll, int ignoredFlag) {
		graphics.setClip(0, 0, width, height);
		// Two tiles beyond the ones that fit in the width cover the partial tiles at both edges
		// once the row is shifted. Example: a width of 176 with 32-pixel tiles draws 5 + 2 = 7
		// tiles.
		int count = width / image.getWidth() + 2;
		int startX = 16 - offsetX;
		int startY = 16 - offsetY;

		for (byte tile = 0; tile < count; ++tile) {
			// Every tile moves left by 3 pixels per unit of scroll from a base of 16 - offsetX.
			graphics.drawImage(image, startX - scroll * 3 + tile * image.getWidth(), startY, 0);
		}

		graphics.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
	}

	static String readRecordString(String storeName) {
		try {
			RecordStore store;
			// The store is created if it is absent. The value is read back from record 1, the ID
			// that writeRecordString's first addRecord receives in a new store. An empty store or
			// any exception yields null.
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream byteInput;
				DataInputStream dataInput;
				String value = (dataInput = new DataInputStream(byteInput = new ByteArrayInputStream(record))).readUTF();
				byteInput.close();
				dataInput.close();
				store.closeRecordStore();
				return value;
			} else {
				store.closeRecordStore();
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	static void writeRecordString(String storeName, String value) {
		try {
			RecordStore store;
			int recordCount = (store = RecordStore.openRecordStore(storeName, true)).getNumRecords();
			ByteArrayOutputStream byteOutput;
			DataOutputStream dataOutput;
			(dataOutput = new DataOutputStream(byteOutput = new ByteArrayOutputStream())).writeUTF(value);
			byte[] data = byteOutput.toByteArray();
			dataOutput.close();
			byteOutput.close();
			// The first write adds the record, and later writes overwrite record 1, so the store
			// holds at most this one string. Failures are silently dropped.
			if (recordCount == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	public static Image loadImageIfNull(Image image, String path) {
		if (image == null) {
			try {
				image = Image.createImage(path);
			} catch (Exception e) {
			}
		}

		return image;
	}

	public static void drawImageTile(Graphics graphics, Image image, int x, int y, int tileWidth, int tileHeight, int tileIndex) {
		// Tiles are numbered row by row across the image. For a 64-pixel-wide image with 16x16
		// tiles there are 4 columns, so tile 6 is column 2, row 1, and the image is drawn at (x -
		// 32, y - 16) so that only that tile shows through the clip.
		int columns = image.getWidth() / tileWidth;
		graphics.setClip(x, y, tileWidth, tileHeight);
		graphics.drawImage(image, x - tileIndex % columns * tileWidth, y - tileIndex / columns * tileHeight, 0);
		graphics.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
	}

	public static int nextRandomInt(Random random, int bound) {
		int value;
		if (random != null) {
			// Clearing the sign bit keeps the remainder non-negative, giving 0 to bound - 1. bound
			// must be positive. A null Random gives -1, the value isNoValue tests for.
			value = (random.nextInt() & Integer.MAX_VALUE) % bound;
		} else {
			value = -1;
		}

		return value;
	}

	public static void drawImageRegionAt(Graphics graphics, int transform, Image image, int x, int y, int ignoredX, int ignoredY, int width, int height, int ignoredAnchor) {
		// Draws the width x height region from the image's top-left corner at (x, y) with anchor
		// 0; the other position arguments and the anchor argument are not used.
		drawImageRegionClipped(graphics, image, 0, 0, width, height, transform, x, y, 0);
	}

	/**
	 * Splits text into lines no wider than maxWidth. "#", "$" and "*" switch the
	 * colour, "/" resets it and "&" forces a line break.
	 */
	static String[] wrapText(String text, int maxWidth, int ignored) {
		Vector lines = new Vector();
		String activeColor = null;
		String leadingColor = null;
		// leadingColor stays non-null only when the text starts with a colour marker, and it is
		// cleared at the first width break.
		if (text.length() > 0 && !(leadingColor = text.substring(0, 1)).equals("#") && !leadingColor.equals("$") && !leadingColor.equals("*")) {
			leadingColor = null;
		}

		// Each pass builds one line. A pass ends only on a width break or when the text runs out;
		// "&" flushes a line inside the same pass.
		do {
			String line = "";
			int lineWidth = 0;
			// carry the current colour over to the new line
			if (activeColor != null && leadingColor == null) {
				line = activeColor + line;
			}

			while (text.length() > 0) {
				String previousLine = line;
				String character = text.substring(0, 1);
				boolean isMarker = false;
				if (character.equals("#")) {
					activeColor = character;
					isMarker = true;
				} else if (character.equals("$")) {
					activeColor = character;
					isMarker = true;
				} else if (character.equals("*")) {
					activeColor = character;
					isMarker = true;
				} else if (character.equals("/")) {
					activeColor = null;
					isMarker = true;
				} else if (character.equals("&")) {
					// A forced break on an empty line adds nothing, so "&&" never produces a blank
					// line.
					text = text.substring(1, text.length());
					if (!line.equals("")) {
						lines.addElement(line);
						line = "";
						lineWidth = 0;
					}

					continue;
				}

				line = line + character;
				// Markers are kept in the line string but add no width, because the drawing code
				// consumes them instead of drawing them.
				if (!isMarker) {
					lineWidth += GameCanvas.font.stringWidth(character);
				}

				// Reaching maxWidth, not just going past it, rejects the character, so every line
				// stays narrower than maxWidth. The character is left in the text to start the
				// next line. With 6-pixel characters and maxWidth 20, "abcd" gives "abc" (18) and
				// "d".
				if (lineWidth >= maxWidth) {
					line = previousLine;
					leadingColor = null;
					break;
				}

				text = text.substring(1, text.length());
			}

			if (!line.equals("")) {
				lines.addElement(line);
			}
		} while (text.length() > 0);

		int size = lines.size();
		String[] result = null;
		// An empty input produces no lines, so the result is null rather than an empty array.
		if (size > 0) {
			result = new String[size];
			lines.copyInto(result);
		}

		return result;
	}

	static void drawMarkupText(Graphics graphics, String text, int x, int y, int ignored, Font font) {
		// The base colour, set here as white (0xFFFFFF), is what "/" restores and what is left set
		// at the end.
		graphics.setColor(16777215);
		int baseColor = graphics.getColor();
		// Plain text is drawn in one call, offset by one pixel, while marked text is drawn
		// character by character at (x, y) so that colours can change between characters.
		if (text.indexOf("#") == -1 && text.indexOf("$") == -1 && text.indexOf("*") == -1 && text.indexOf("/") == -1 && text.indexOf("^") == -1) {
			graphics.drawString(text, x + 1, y + 1, 0);
		} else {
			int length = text.length();
			int drawX = x;

			for (int index = 0; index < length; ++index) {
				String character = text.substring(index, index + 1);
				if (!applyMarkupColor(graphics, character, baseColor)) {
					// "^" draws a literal "/", because "/" itself is taken as the colour-reset
					// marker.
					if (character.equals("^")) {
						graphics.drawString("/", drawX, y, 0);
					} else {
						graphics.drawString(character, drawX, y, 0);
					}

					drawX += font.stringWidth(character);
				}
			}
		}

		graphics.setColor(baseColor);
	}

	static void drawMarkupTextBuffered(Graphics graphics, String text, int x, int y, int ignored, Font font) {
		// Behaves like drawMarkupText but takes the caller's current colour as the base instead of
		// forcing white.
		int baseColor = graphics.getColor();
		if (text.indexOf("#") == -1 && text.indexOf("$") == -1 && text.indexOf("*") == -1 && text.indexOf("/") == -1 && text.indexOf("^") == -1) {
			graphics.drawString(text, x + 1, y + 1, 0);
		} else {
			int length = text.length();
			int drawX = x;

			for (int index = 0; index < length; ++index) {
				String character = text.substring(index, index + 1);
				if (!applyMarkupColor(graphics, character, baseColor)) {
					if (character.equals("^")) {
						graphics.drawString("/", drawX, y, 0);
					} else {
						graphics.drawString(character, drawX, y, 0);
					}

					drawX += font.stringWidth(character);
				}
			}
		}

		graphics.setColor(baseColor);
	}

	/**
	 * Returns true when the character is a marker, after setting its colour; "/" returns to
	 * baseColor. Callers skip drawing and advancing for any character that gives true.
	 */
	private static boolean applyMarkupColor(Graphics graphics, String marker, int baseColor) {
		if (marker.equals("#")) {
			graphics.setColor(12976128);
			return true;
		} else if (marker.equals("$")) {
			graphics.setColor(65526);
			return true;
		} else if (marker.equals("*")) {
			graphics.setColor(15088895);
			return true;
		} else if (marker.equals("/")) {
			graphics.setColor(baseColor);
			return true;
		} else {
			return false;
		}
	}

	public static final boolean isNoValue(int value) {
		return value == -1;
	}

	public static final boolean isBlockedCode(int code) {
		// Plain linear membership test over a fixed set of codes; the array is rebuilt on every
		// call.
		int[] codes = new int[]{13, 37, 25, 42, 43, 48, 51, 52, 53, 54};

		for (byte index = 0; index < codes.length; ++index) {
			if (code == codes[index]) {
				return true;
			}
		}

		return false;
	}

	public static void drawImageRegionClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		// The region is trimmed to fit inside the image, because drawRegion throws
		// IllegalArgumentException for a source area outside it. Example: on a 50-pixel-wide
		// image, srcX 40 with width 30 becomes width 10.
		if (width <= 0 || height <= 0) {
			return;
		}

		if (width > image.getWidth()) {
			width = image.getWidth();
		}

		if (height > image.getHeight()) {
			height = image.getHeight();
		}

		if (srcX + width > image.getWidth()) {
			width = image.getWidth() - srcX;
		}

		if (srcY + height > image.getHeight()) {
			height = image.getHeight() - srcY;
		}

		graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}
}
