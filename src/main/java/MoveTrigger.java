/**
 * Holds one move request for a Sequence actor: starting coordinates, facing and no-block flags, a
 * mode, an immediate flag and a path of point pairs. The constructor passes 3 to the Slot
 * constructor.
 */
public final class MoveTrigger extends Slot {

    MoveTrigger(int id, int actorX, int actorY, Sequence actor, boolean faceTarget, boolean noBlock, int mode, boolean immediate, int offset, int[][] path) {
        super(3);
        this.x = actorX;
        this.y = actorY;
        this.faceTarget = faceTarget;
        this.noBlock = noBlock;
        this.actor = actor;
        this.mode = mode;
        this.immediate = immediate;
        this.path = path;
    }

    int x;

    int y;

    Sequence actor = null;

    boolean faceTarget = false;

    boolean noBlock = false;

    int mode;

    boolean immediate;

    int[][] path;
}
