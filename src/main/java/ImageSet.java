import javax.microedition.lcdui.Image;

/**
 * A tile sheet of the map: the image path, and the image once loaded (it may be dropped again).
 */
public final class ImageSet {
    String fileName;
    Image image;
}
