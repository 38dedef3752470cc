import java.util.Vector;

/**
 * Sequence subtype with its own speed and animation selection; the speed parameter overrides the
 * default of 2.
 */
public final class Sprite extends Sequence {
    public Sprite(final GameScreen gameScreen, final int n, final int n2, final int n3, final int speed, final int n4, final int n5, final int n6) {
        super(gameScreen, n, n2, n4, n5, null, n6);
        this.frames2 = new Vector();
        this.startX = 0;
        this.startY = 0;
        this.speed = 2;
        this.looping = false;
        this.animId = -1;
        this.frameIndex = 0;
        this.nextState = 0;
        this.pending = null;
        this.speed = speed;
        this.counter = 0;
        this.total = 0;
        this.looping = false;
    }
    
  static  void setAnimation(final Sprite sprite, final int animId) {
        sprite.animId = animId;
        sprite.frameIndex = 0;
    }
    
  /**
   * total selects the facing frame: -1, 0, 1 and 2 map to frames 6, 4, 7 and 5; other values leave
   * the frame unchanged.
   */
  static  void selectRightAnim(final Sprite sprite) {
        switch (sprite.total) {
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
   * Left-facing counterpart: -1, 0, 1 and 2 map to frames 2, 0, 3 and 1.
   */
  static  void selectLeftAnim(final Sprite sprite) {
        switch (sprite.total) {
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
    * list; for example counter 9 over 3 entries gives 4 % 3 = 1. An out-of-range currentFrame
    * resets both to 0.
    */
   static void advanceFrame(final Sprite sprite) {
        if (sprite.currentFrame < sprite.game.getTileData(sprite).frames.length) {
            final GameScreen game = sprite.game;
            sprite.elapsed = GameScreen.frameCounter2 / 2 % sprite.game.getTileData(sprite).frames[sprite.currentFrame].length;
            return;
        }
        sprite.currentFrame = 0;
        sprite.elapsed = 0;
    }
    
    Vector frames2;
    int startX;
    int startY;
    int speed;
    boolean looping;
    int animId;
    int frameIndex;
    int nextState;
    private Vector pending;
}
