/**
 * Pushes an offset left and down by random amounts of at least three every fourth frame, and
 * cycles a step counter.
 */
public final class Drift {
    int offsetX = 0;
    int offsetY = 0;
    int step = 0;

    final void move() {
        if (GameScreen.frame % 4 == 0) {
            offsetX -= GameUtil.nextRandomInt(GameScreen.random, 2) + 3;
            offsetY += GameUtil.nextRandomInt(GameScreen.random, 3) + 3;
            ++step;
            int limit = 10;
            if (GameScreen.state == 6) {
                limit = 4;
            }
            // The step wraps to zero, so it stays below the limit: 0 to 9 normally, or 0 to 3 in
            // state 6.
            if (step >= limit) {
                step = 0;
            }
        }
    }
}
