/**
 * Moves a point upward by small random steps and respawns it below the screen once it reaches the
 * top. Meanwhile it sweeps right until it passes the screen width, then left until it passes zero.
 */
public final class Wanderer {
    int posX;
    int posY;
    private int phase;
    private int width = GameScreen.canvas.getWidth();
    private int height = GameScreen.canvas.getHeight();

    public Wanderer() {
        this.posX = GameUtil.nextRandomInt(GameScreen.random, width);
        // The start can be up to one and a half screen heights down, so some points begin out of
        // view below.
        this.posY = GameUtil.nextRandomInt(GameScreen.random, height * 3 / 2);
        this.phase = GameUtil.nextRandomInt(GameScreen.random, 2);
    }

    final void update() {
        if (posY > 0) {
            posY -= GameUtil.nextRandomInt(GameScreen.random, 3);
        } else {
            // Respawning near twice the screen height makes the point climb back in from below.
            posY = 2 * height - GameUtil.nextRandomInt(GameScreen.random, height / 2);
        }
        if (phase == 0) {
            if (posX < width) {
                posX += 2 + GameUtil.nextRandomInt(GameScreen.random, 3);
            } else {
                phase = 1;
            }
        } else if (phase == 1) {
            if (posX > 0) {
                posX -= 1 + GameUtil.nextRandomInt(GameScreen.random, 3);
            } else {
                phase = 0;
            }
        }
    }
}
