import java.util.Vector;

/**
 * Sequence subtype with its own speed and animation selection; the speed parameter overrides the
 * default of 2.
 */
public final class Sprite extends Sequence {
    public Sprite(final GameScreen gameScreen, final int posX, final int posY, final int ignored, final int speed, final int width, final int height, final int layer) {
        super(gameScreen, posX, posY, width, height, null, layer);
        this.path = new Vector();
        this.targetX = 0;
        this.targetY = 0;
        this.speed = 2;
        this.moving = false;
        this.animation = -1;
        this.animationTicks = 0;
        this.waitTicks = 0;
        this.pending = null;
        this.speed = speed;
        this.state = 0;
        this.direction = 0;
        this.moving = false;
    }
    
  static  void setAnimation(final Sprite sprite, final int animation) {
        sprite.animation = animation;
        sprite.animationTicks = 0;
    }
    
  /**
   * The walking sequence for direction: -1, 0, 1 and 2 map to sequences 6, 4, 7 and 5; other values
   * leave the sequence unchanged.
   */
  static  void selectAnim(final Sprite sprite) {
        switch (sprite.direction) {
            case -1: {
                sprite.setFrame(6, sprite.game.getTileData(sprite));
                break;
            }
            case 0: {
                sprite.setFrame(4, sprite.game.getTileData(sprite));
                break;
            }
            case 1: {
                sprite.setFrame(7, sprite.game.getTileData(sprite));
                break;
            }
            case 2: {
                sprite.setFrame(5, sprite.game.getTileData(sprite));
                break;
            }
        }
    }
    
  /**
   * The standing counterpart: -1, 0, 1 and 2 map to sequences 2, 0, 3 and 1.
   */
  static  void selectStandAnim(final Sprite sprite) {
        switch (sprite.direction) {
            case -1: {
                sprite.setFrame(2, sprite.game.getTileData(sprite));
                break;
            }
            case 0: {
                sprite.setFrame(0, sprite.game.getTileData(sprite));
                break;
            }
            case 1: {
                sprite.setFrame(3, sprite.game.getTileData(sprite));
                break;
            }
            case 2: {
                sprite.setFrame(1, sprite.game.getTileData(sprite));
                break;
            }
        }
    }
    
   /**
    * elapsed advances once per two global frames, wrapping at the length of the current frame
    * list; for example frameCounter 9 over 3 entries gives 4 % 3 = 1. An out-of-range currentFrame
    * resets both to 0.
    */
   static void advanceFrame(final Sprite sprite) {
        if (sprite.currentFrame < sprite.game.getTileData(sprite).frames.length) {
            sprite.elapsed = GameScreen.frameCounter / 2 % sprite.game.getTileData(sprite).frames[sprite.currentFrame].length;
            return;
        }
        sprite.currentFrame = 0;
        sprite.elapsed = 0;
    }
    
    /** The hero's path; emptied when a level is entered and when the hero is placed. */
    Vector path;
    /** Where a state 2/3 walk ends. */
    int targetX;
    int targetY;
    int speed;
    boolean moving;
    /** Set by setAnimation: 3 while the actor speaks, -1 after; animationTicks counts from then. */
    int animation;
    int animationTicks;
    /** Ticks left in state 4. */
    int waitTicks;
    private Vector pending;
}
