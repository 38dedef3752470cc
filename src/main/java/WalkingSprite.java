/*
 * Moves a sprite on its GameScreen owner. startMove saves the current tick, takes the new speed
 * and calls aimAt, which turns the target into per-tick step sizes and a heading, then sets tick
 * to 3. stepMove shifts posX or posY by a given delta in the direction held in offsetX, but only
 * when the owner allows the step, and it scrolls the owner by the same delta while pushing is set.
 * endMove restores the saved tick and releases the animator. fillPath loads pathList with route
 * points held as strings.
 */
import java.util.Vector;

public final class WalkingSprite extends ActorState {

    /**
     * Resetting stepCount here makes each new phase count its steps from zero.
     */
    static void setPhase(WalkingSprite sprite, int value) {
        sprite.phase = value;
        sprite.stepCount = 0;
    }

    /**
     * The sprite starts at phase -1 with no path list, offsetX 0 and not visible. The speed
     * argument replaces the field default of 2.
     */
    public WalkingSprite(GameScreen owner, int x, int y, int tickIndex, int speed, int width, int height, int layer) {
        super(owner, x, y, width, height, null, layer);
        this.blocked = false;
        this.phase = -1;
        this.stepCount = 0;
        this.waitCount = 0;
        this.pauseCount = 0;
        this.pathList = null;
        this.speed = speed;
        this.tick = tickIndex;
        this.offsetX = 0;
        this.pushing = false;
        this.visible = false;
    }

    /**
     * Maps offsetX to a walking animation: -1 and 1 share animation 7, 0 uses 4 and 2 uses 5. Any
     * other value leaves the current animation in place.
     */
    static void animateWalk(WalkingSprite sprite) {
        switch (sprite.offsetX) {
            case -1:
            case 1:
                sprite.setAnimation(7, sprite.owner.spriteOf(sprite));
                return;
            case 0:
                sprite.setAnimation(4, sprite.owner.spriteOf(sprite));
                return;
            case 2:
                sprite.setAnimation(5, sprite.owner.spriteOf(sprite));
                return;
            default:
                return;
        }
    }

    /**
     * Uses the same offsetX mapping as animateWalk but picks standing animations 3, 0 and 1.
     */
    static void animateStand(WalkingSprite sprite) {
        switch (sprite.offsetX) {
            case -1:
            case 1:
                sprite.setAnimation(3, sprite.owner.spriteOf(sprite));
                return;
            case 0:
                sprite.setAnimation(0, sprite.owner.spriteOf(sprite));
                return;
            case 2:
                sprite.setAnimation(1, sprite.owner.spriteOf(sprite));
                return;
            default:
                return;
        }
    }

    /**
     * The frame follows the global GameScreen.frame and advances once every 4 global frames,
     * wrapping at the sequence length. For example, a global frame of 26 with a 3-frame sequence
     * gives 26/4 = 6, and 6 % 3 = 0. A sequence index beyond the sprite's frames resets both
     * sequence and frame to 0.
     */
    static void advanceFrame(WalkingSprite sprite) {
        if (sprite.sequence < sprite.owner.spriteOf(sprite).frames.length) {
            sprite.frame = (GameScreen.frame / 4) % sprite.owner.spriteOf(sprite).frames[sprite.sequence].length;
            return;
        }
        sprite.sequence = 0;
        sprite.frame = 0;
    }

    /**
     * Restores the tick that startMove saved. The null check means a second call skips the speaker
     * clearing and the queue refresh.
     */
    static void endMove(WalkingSprite sprite) {
        sprite.tick = sprite.savedTick;
        sprite.direction = 0;
        if (sprite.animator != null) {
            GameScreen.clearSpeaker(sprite.animator);
            sprite.animator = null;
            sprite.owner.refreshQueue();
        }
    }

    /**
     * Both axis gaps must be strictly below distance, so the test covers a square. With distance
     * 3, an offset of 2 counts as near and an offset of 3 does not.
     */
    static boolean isNear(int currentX, int currentY, int targetX, int targetY, int distance) {
        return Math.abs(currentX - targetX) < distance && Math.abs(currentY - targetY) < distance;
    }

    // Picks per-tick step sizes and heading so the sprite moves towards (x, y).
    static void aimAt(WalkingSprite sprite, int x, int y) {
        // The target is recorded even when the sprite is not moving. In that case the step sizes
        // and heading keep their earlier values.
        sprite.targetX = x;
        sprite.targetY = y;
        if (!sprite.moving) {
            return;
        }
        int deltaX = Math.abs(x - sprite.posX);
        int deltaY = Math.abs(y - sprite.posY);
        // Purely vertical move. The positive stepY is negated when the target has a larger y, so a
        // positive stepY points toward smaller y.
        if (deltaX == 0) {
            sprite.stepX = 0;
            sprite.stepY = (byte) sprite.speed;
            if (y > sprite.posY) {
                sprite.heading = 2;
                sprite.stepY = (byte) (-sprite.stepY);
            } else {
                sprite.heading = 0;
            }
            return;
        }
        // Purely horizontal move. A positive stepX points toward larger x, and heading is 1 or -1
        // to match.
        if (deltaY == 0) {
            sprite.stepY = 0;
            sprite.stepX = (byte) sprite.speed;
            if (x > sprite.posX) {
                sprite.heading = 1;
            } else {
                sprite.heading = -1;
                sprite.stepX = (byte) (-sprite.stepX);
            }
            return;
        }
        // deltaY cannot be zero here, because that case already returned. For example, with speed
        // 4, deltaX 10 and deltaY 3, the ratio is 3. That fails 3 >= 4 but passes 3 >= 2, so stepX
        // = 4 and stepY = 2.
        if (deltaX > deltaY) {
            int ratio = deltaX / deltaY;
            if (ratio >= sprite.speed) {
                sprite.stepX = (byte) sprite.speed;
                sprite.stepY = 1;
            } else if (ratio >= sprite.speed / 2) {
                sprite.stepX = (byte) sprite.speed;
                sprite.stepY = 2;
            } else if (ratio >= sprite.speed / 4) {
                sprite.stepX = (byte) sprite.speed;
                sprite.stepY = 4;
            }
            // On a mostly horizontal move the heading comes from x alone. stepY follows the same
            // sign rule as the vertical case.
            if (x > sprite.posX) {
                sprite.heading = 1;
            } else {
                sprite.heading = -1;
                sprite.stepX = (byte) (-sprite.stepX);
            }
            if (y > sprite.posY) {
                sprite.stepY = (byte) (-sprite.stepY);
            }
            return;
        }
        // Mirror of the horizontal case with the axes swapped: the heading comes from y, and stepX
        // is negated when the target lies at smaller x.
        if (deltaX < deltaY) {
            int ratio = deltaY / deltaX;
            if (ratio >= sprite.speed) {
                sprite.stepY = (byte) sprite.speed;
                sprite.stepX = 1;
            } else if (ratio >= sprite.speed / 2) {
                sprite.stepY = (byte) sprite.speed;
                sprite.stepX = 2;
            } else if (ratio >= sprite.speed / 4) {
                sprite.stepY = (byte) sprite.speed;
                sprite.stepX = 4;
            }
            if (y > sprite.posY) {
                sprite.heading = 2;
                sprite.stepY = (byte) (-sprite.stepY);
            } else {
                sprite.heading = 0;
            }
            if (x < sprite.posX) {
                sprite.stepX = (byte) (-sprite.stepX);
            }
            return;
        }
        // On an exact diagonal both steps equal speed and the heading is taken from the vertical
        // direction.
        if (deltaX == deltaY) {
            sprite.stepX = (byte) sprite.speed;
            sprite.stepY = (byte) sprite.speed;
            if (y > sprite.posY) {
                sprite.heading = 2;
                sprite.stepY = (byte) (-sprite.stepY);
            } else {
                sprite.heading = 0;
            }
            if (x < sprite.posX) {
                sprite.stepX = (byte) (-sprite.stepX);
            }
        }
    }

    // Stores the points as "x&y" strings, in the given or reversed order.
    public static void fillPath(WalkingSprite sprite, int[][] points, boolean forward) {
        // A null array leaves any existing pathList untouched.
        if (points == null) {
            return;
        }
        // An existing vector is reused and emptied so that points from an earlier path do not
        // remain.
        if (sprite.pathList == null) {
            sprite.pathList = new Vector();
        } else {
            sprite.pathList.removeAllElements();
        }
        // For example, points {{3,4},{5,6}} give "3&4","5&6" when forward and "5&6","3&4"
        // otherwise. An empty array leaves an empty list.
        if (forward) {
            for (int i = 0; i <= points.length - 1; i++) {
                sprite.pathList.addElement(points[i][0] + "&" + points[i][1]);
            }
        } else {
            for (int i = points.length - 1; i >= 0; i--) {
                sprite.pathList.addElement(points[i][0] + "&" + points[i][1]);
            }
        }
    }

    static void startMove(WalkingSprite sprite, int x, int y, Command animator, boolean pushing, int loops, int speed) {
        // Ticks 2 and 3 are not saved. If startMove is called again while tick is already 3,
        // savedTick still holds the earlier value, which endMove then restores.
        if (sprite.tick != 3 && sprite.tick != 2) {
            sprite.savedTick = sprite.tick;
        }
        sprite.pushing = pushing;
        // The new speed is stored before aimAt, which takes the step sizes from it.
        sprite.speed = speed;
        aimAt(sprite, x, y);
        sprite.tick = 3;
        sprite.animator = animator;
        sprite.loopCount = loops;
    }

    /**
     * When this sprite is the owner's activeNpc, it only takes the standing animation and reports
     * success without moving. Otherwise a move needs canStep to return 0 and the destination cell
     * to be valid. When either check fails, the position stays and false is returned. An offsetX
     * outside -1..2 moves nothing and still returns true.
     */
    static boolean stepMove(WalkingSprite sprite, int delta) {
        if (sprite.owner.activeNpc == sprite) {
            animateStand(sprite);
            return true;
        }
        boolean moved = true;
        animateWalk(sprite);
        switch (sprite.offsetX) {
            case -1:
                if (sprite.owner.canStep(-1, delta, sprite.posX, sprite.posY, sprite) != 0 || !sprite.owner.isValidCell(sprite.posX - delta, sprite.posY)) {
                    moved = false;
                    break;
                } else {
                    sprite.posX -= delta;
                    if (sprite.pushing) {
                        sprite.owner.scrollLeft(delta);
                    }
                    break;
                }
            case 0:
                if (sprite.owner.canStep(0, delta, sprite.posX, sprite.posY, sprite) != 0 || !sprite.owner.isValidCell(sprite.posX, sprite.posY - delta)) {
                    moved = false;
                    break;
                } else {
                    sprite.posY -= delta;
                    if (sprite.pushing) {
                        sprite.owner.scrollUp(delta);
                    }
                    break;
                }
            case 1:
                if (sprite.owner.canStep(1, delta, sprite.posX, sprite.posY, sprite) != 0 || !sprite.owner.isValidCell(sprite.posX + delta, sprite.posY)) {
                    moved = false;
                    break;
                } else {
                    sprite.posX += delta;
                    if (sprite.pushing) {
                        sprite.owner.scrollRight(delta);
                    }
                    break;
                }
            case 2:
                if (sprite.owner.canStep(2, delta, sprite.posX, sprite.posY, sprite) != 0 || !sprite.owner.isValidCell(sprite.posX, sprite.posY + delta)) {
                    moved = false;
                    break;
                } else {
                    sprite.posY += delta;
                    if (sprite.pushing) {
                        sprite.owner.scrollDown(delta);
                    }
                    break;
                }
        }
        return moved;
    }

    Vector route = new Vector();

    int targetX;

    int targetY;

    /**
     * The constructor always replaces this default.
     */
    int speed = 2;

    /**
     * Starts at -1. setPhase changes it and also resets stepCount.
     */
    int phase;

    int stepCount;

    int waitCount;

    int pauseCount;

    /**
     * Holds "x&y" strings. It stays null until the first fillPath call with a non-null array.
     */
    Vector pathList;

    boolean moving;

    /**
     * Set by aimAt: a positive stepX points toward larger x, and a positive stepY points toward
     * smaller y.
     */
    byte stepX;

    byte stepY;

    /**
     * Set by aimAt: 0 means toward smaller y, 2 toward larger y, 1 toward larger x and -1 toward
     * smaller x.
     */
    byte heading;

    boolean blocked;

    /**
     * While true, every successful stepMove also scrolls the owner by the same delta in the same
     * direction.
     */
    boolean pushing = false;

    int lastAction;
}
