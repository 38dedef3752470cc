public final class Pulse {
    int level = 0;
    int frames = 0;
    boolean active = false;
    boolean done;

    /**
     * Counts frames up to 11, then holds.
     */
    final void advance() {
        if (frames >= 11) {
            return;
        }
        ++frames;
    }
}
