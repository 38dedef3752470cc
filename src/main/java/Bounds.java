/**
 * A rectangle relative to a sprite position, such as a frame's hit box (AnimationData.boundsOf).
 */
public final class Bounds {
    int x;
    int y;
    int width;
    int height;
}
