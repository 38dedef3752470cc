/**
 * cache stays null until getResource first builds the AnimationData from path.
 */
public final class ResourceEntry {
    AnimationData fallback;
    String path;
    byte id;
    AnimationData cache;
}
