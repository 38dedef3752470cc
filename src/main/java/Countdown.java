/**
 * Each isExpired call subtracts decrement from remaining and returns true once remaining falls
 * below -threshold: with threshold 0, remaining 1 and decrement 1, it returns false, then true.
 */
public final class Countdown {
    int startValue;
    int endValue;
    int remaining;
    int limit;
    int decrement;
    int tag;
    int threshold = 0;
    int offset = 0;
    int step = 1;
    int maxStep = 3;

    public Countdown(GameCanvas canvas, int tag) {
        this.tag = tag;
    }

    final boolean isExpired() {
        remaining -= decrement;
        if (remaining < -1 * threshold) {
            return true;
        }
        return false;
    }
}
