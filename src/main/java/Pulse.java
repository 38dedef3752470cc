/**
 * Counts frames up to 11, then stops advancing.
 */
public final class Pulse {
    int amount = 0;
    int frames = 0;
    boolean active = false;
    boolean energy;

    final void advance() {
        if (frames >= 11) {
            return;
        }
        ++frames;
    }
}
