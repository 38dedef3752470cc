/*
 * Static helpers for the game: trimming a resource path, lazy image loading, tile and region
 * drawing, bounded random numbers, wrapping and drawing text with inline colour marks, and keeping
 * one string in a record store. wrapText and drawColoredText share one mark convention, where '#',
 * '$' and '*' start a colour and '/' ends it. wrapText keeps the marks inside its lines so that
 * drawColoredText can apply them when each line is drawn. readRecord and writeRecord both use
 * record 1 of the named store, written with writeUTF and read back with readUTF.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Util
{
    /**
     * Scans back from the end for the last '/' and returns what precedes it, so "a/b/c.png" gives
     * "a/b". With no slash, or a slash only at index 0, i ends at 0 and "" is returned. The path
     * must be non-empty.
     */
    static String parentPath(String path)
    {
        String name = "";
        int i = path.length() - 1;
        int j = path.length();
        String filename = path.substring(i, j);
        while(!filename.equals("/"))
        {
            j--;
            i--;
            if(i < 0)
            {
                i = 0;
                break;
            }
            filename = path.substring(i, j);
        }
        if(i > 0)
            name = path.substring(0, i);
        return name;
    }

    public static Image loadImage(Image image, String path)
    {
        // An image that is already loaded is returned as is, so callers can call this every time
        // they need the image.
        if(image != null)
            return image;
        try
        {
            // If loading fails, image stays null and null is returned.
            image = Image.createImage(path);
        }
        catch(Exception exception) { }
        return image;
    }

    public static void drawTile(GameCanvas canvas, Graphics g, Image image, int x, int y, int w, int h, int index)
    {
        // The image is a grid of w by h tiles numbered row by row. With a 64-pixel-wide image and
        // w = 16 there are 4 columns, so index 6 is column 2, row 1, and the image is drawn at (x
        // - 32, y - h) under a clip that shows only that tile.
        int columnCount = image.getWidth() / w;
        g.setClip(x, y, w, h);
        g.drawImage(image, x - index % columnCount * w, y - index / columnCount * h, 0);
        // Resets the clip to the whole canvas for later drawing.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public static int nextRandom(Random random, int n)
    {
        if(random != null)
        {
            // Masking the sign bit keeps the result in 0..n-1. n must be positive.
            return (random.nextInt() & 0x7fffffff) % n;
        } else
        {
            return -1;
        }
    }

    public static void drawRegion(Graphics g, Image sprite, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
    {
        g.drawRegion(sprite, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    static String[] wrapText(String s, int width, GameCanvas gc)
    {
        String activeMark = null;
        GameCanvas.font.stringWidth(s);
        Vector vector = new Vector();
        String leadingMark = null;
        // When s starts with a mark, later lines do not get the open mark prefixed.
        if(s.length() > 0)
        {
            leadingMark = s.substring(0, 1);
            if(!leadingMark.equals("#") && !leadingMark.equals("$") && !leadingMark.equals("*"))
                leadingMark = null;
        }
        do
        {
            String line = "";
            int lineWidth = 0;
            // a colour mark still open from the previous line is carried over
            if(activeMark != null && leadingMark == null)
                line = activeMark + line;
            while(s.length() > 0) 
            {
                // Kept so that a character which overflows the width can be dropped from this line
                // and left in s for the next one.
                String previousLine = line;
                String ch = s.substring(0, 1);
                if(ch.equals("#"))
                {
                    activeMark = ch;
                } else
                if(ch.equals("$"))
                {
                    activeMark = ch;
                } else
                if(ch.equals("*"))
                {
                    activeMark = ch;
                } else
                if(ch.equals("/"))
                    activeMark = null;
                else
                if(ch.equals("&"))
                {
                    // '&' forces a line break
                    s = s.substring(1, s.length());
                    if(!line.equals(""))
                    {
                        vector.addElement(line);
                        line = "";
                        lineWidth = 0;
                    }
                    continue;
                }
                // Mark characters and '/' fall through to here and are appended, so the lines keep
                // them for drawColoredText. They are also measured as text.
                ch = s.substring(0, 1);
                line = line + ch;
                lineWidth += GameCanvas.font.stringWidth(ch);
                if(lineWidth > width)
                {
                    // The overflowing character is not consumed, so it starts the next line.
                    line = previousLine;
                    break;
                }
                s = s.substring(1, s.length());
            }
            if(!line.equals(""))
                vector.addElement(line);
        } while(s.length() > 0);
        int j = vector.size();
        String ret[] = null;
        // An empty input yields no lines, and null is returned rather than an empty array.
        if(j > 0)
        {
            ret = new String[j];
            vector.copyInto(ret);
        }
        return ret;
    }

    /**
     * When s holds any mark, it is drawn one character at a time and dx advances by each glyph's
     * width. Marks only switch the colour and are never drawn. Text is always drawn with anchor 0.
     */
    final void drawColoredText(GameCanvas canvas, Graphics g, String s, int x, int y, int anchor)
    {
        int savedColor = g.getColor();
        if(s.indexOf("#") != -1 || s.indexOf("$") != -1 || s.indexOf("*") != -1 || s.indexOf("/") != -1)
        {
            int len = s.length();
            int dx = x;
            for(int k = 0; k < len; k++)
            {
                String cur = s.substring(k, k + 1);
                boolean modified = false;
                if(cur.equals("#"))
                {
                    g.setColor(0xff0000);
                    modified = true;
                }
                if(!modified)
                    if(cur.equals("$"))
                    {
                        // 65280 is 0x00ff00, pure green.
                        g.setColor(65280);
                        modified = true;
                    } else
                    if(cur.equals("*"))
                    {
                        g.setColor(121, 175, 255);
                        modified = true;
                    } else
                    if(cur.equals("/"))
                    {
                        // '/' returns to the colour that was set on entry.
                        g.setColor(savedColor);
                        modified = true;
                    }
                if(!modified)
                {
                    g.drawString(cur, dx, y, 0);
                    dx += GameCanvas.font.stringWidth(cur);
                }
            }

        } else
        {
            g.drawString(s, x, y, 0);
        }
        g.setColor(savedColor);
    }

    /**
     * Opens the store, creating it if absent, and decodes record 1. Returns null when the store
     * has no records or any step throws.
     */
    static String readRecord(String name)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if(rs.getNumRecords() > 0)
            {
                byte data[] = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                String s = dis.readUTF();
                bais.close();
                dis.close();
                rs.closeRecordStore();
                return s;
            }
            rs.closeRecordStore();
        }
        catch(Exception exception) { }
        return null;
    }

    static void writeRecord(String name, String value)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            int nRecords = rs.getNumRecords();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(value);
            byte data[] = baos.toByteArray();
            dos.close();
            baos.close();
            // A new store's first added record gets id 1, so later writes can overwrite it with
            // setRecord(1, ...).
            if(nRecords == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch(Exception exception) { }
    }
}
