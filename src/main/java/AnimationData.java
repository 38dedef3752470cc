import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation (.ani file): sequences of frames cut from one image.
 *
 * .ani format, big-endian (DataInputStream):
 *   UTF   image       path of the PNG, e.g. "/hero.png"
 *   byte  sequences   at least 1
 *   per sequence: byte frames (at least 1), then per frame 10 shorts:
 *     srcX srcY width height   the frame's rectangle in the image
 *     drawX drawY              where the frame's top-left goes, relative to the sprite position
 *     boxX boxY boxW boxH      the hit box, relative to the sprite position
 * Walking characters use sequences 0-7 as chosen in Sprite.selectAnim/selectStandAnim.
 */
public final class AnimationData {
    /** frames[sequence][frame] holds the 10 values of one frame, in file order. */
    int[][][] frames;
    private String imagePath;
    private Image image;

    /**
     * A missing or broken file is reported and leaves one empty frame, which draws nothing.
     */
    public AnimationData(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            this.imagePath = in.readUTF();
            this.frames = new int[in.readByte()][][];
            for (int seq = 0; seq < this.frames.length; ++seq) {
                this.frames[seq] = new int[in.readByte()][10];
                for (int frame = 0; frame < this.frames[seq].length; ++frame) {
                    for (int v = 0; v < 10; ++v) {
                        this.frames[seq][frame][v] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            this.imagePath = null;
            this.frames = new int[1][1][10];
        }
    }

    static int sequenceCount(AnimationData a) {
        return a.frames.length;
    }

    static int frameCount(AnimationData a, int seq) {
        return sequence(a, seq).length;
    }

    /**
     * Draws a frame with the sprite position at (x, y). flip mirrors it around x. The image is
     * loaded on the first draw, and again after release.
     */
    static void draw(AnimationData a, Graphics g, int x, int y, int seq, int frame, boolean flip) {
        if (a.image == null && a.imagePath != null) {
            try {
                a.image = Image.createImage(a.imagePath);
            } catch (Exception e) {
                // Reported once: the path is dropped so later draws do not retry.
                e.printStackTrace();
                a.imagePath = null;
            }
        }
        if (a.image == null) {
            return;
        }
        int[] f = frameOf(a, seq, frame);
        // Transform 2 is Sprite.TRANS_MIRROR.
        g.drawRegion(a.image, f[0], f[1], f[2], f[3], flip ? 2 : 0, flip ? x - f[4] - f[2] : x + f[4], y + f[5], 0);
    }

    /** The frame's hit box, relative to the sprite position. */
    static Bounds boundsOf(AnimationData a, int seq, int frame) {
        int[] f = frameOf(a, seq, frame);
        Bounds bounds = new Bounds();
        bounds.x = f[6];
        bounds.y = f[7];
        bounds.width = f[8];
        bounds.height = f[9];
        return bounds;
    }

    /** The frame's drawn width and height. */
    static int[] getExtent(AnimationData a, int seq, int frame) {
        int[] f = frameOf(a, seq, frame);
        return new int[] { f[2], f[3] };
    }

    /** Frees the image; the frame table stays. A null animation is ignored. */
    static void release(AnimationData a) {
        if (a != null) {
            a.image = null;
        }
    }

    /**
     * An out-of-range sequence falls back to 0, as in Sequence.setFrame.
     */
    private static int[][] sequence(AnimationData a, int seq) {
        return a.frames[seq >= 0 && seq < a.frames.length ? seq : 0];
    }

    /** Frame numbers past the end of the sequence wrap around. */
    private static int[] frameOf(AnimationData a, int seq, int frame) {
        int[][] frames = sequence(a, seq);
        return frames[frame % frames.length];
    }
}
