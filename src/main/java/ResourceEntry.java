/**
 * cache stays null until getResource first builds the Animation from path.
 */
public final class ResourceEntry {
    Animation fallback;
    String path;
    byte id;
    Animation cache;
}
