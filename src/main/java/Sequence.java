import java.util.Vector;

public class Sequence
{

    final void setFrame(int index, AnimationData ad)
    {
        // An out-of-range index wraps to frame 0 instead of failing.
        if(index >= AnimationData.sequenceCount(ad))
        {
            elapsed = 0;
            currentFrame = 0;
            return;
        }
        // The timer restarts only on a real frame change, so setting the same frame again keeps
        // its progress.
        if(index != currentFrame)
            elapsed = 0;
        currentFrame = index;
    }

    public Sequence(GameScreen game, int posX, int posY, int objectId, int id, Vector items, int layer)
    {
        state = 0;
        action = null;
        effectFrame = 0;
        enabled = true;
        currentFrame = 0;
        elapsed = 0;
        this.game = game;
        this.posX = posX;
        this.posY = posY;
        // the items argument is not kept
        this.activeFrame = null;
        this.objectId = objectId;
        this.id = id;
        this.layer = layer;
    }

    final Vector findFrame(int frameId)
    {
        if(frames == null)
            return null;
        int size = frames.size();
        for(int j = 0; j < size; j++)
        {
            Vector frame = (Vector)frames.elementAt(j);
            if(frame != null)
            {
                int count = frame.size();
                if(count != 0)
                {
                    // Each entry's first element is its numeric id as a string; empty or null
                    // entries are skipped and the first match wins.
                    int entryId = Integer.parseInt((String)frame.elementAt(0));
                    if(entryId == frameId)
                        return frame;
                }
            }
        }

        return null;
    }

    GameScreen game;
    /**
     * What GameScreen.updateActors does with the actor: 2 and 3 walk to targetX/targetY (3 then
     * releases action), 4 waits, 10 plays the screen's animation, 11 turns round.
     */
    int state;
    /** The state to go back to when a walk, wait or animation ends. */
    int idleState;
    /** The script step waiting on this actor, released when its state ends. */
    Slot action;
    /** -1 left, 0 up, 1 right, 2 down. */
    int direction;
    /** Frame of the state-10 animation. */
    int effectFrame;
    boolean enabled;
    int posX;
    int posY;
    /** The frame of frames chosen to run next. */
    Vector activeFrame;
    /** The script frames: Vectors whose first element is the frame id as a string (see findFrame). */
    Vector frames;
    /** Roles and areas: the script @objID. */
    int objectId;
    /** Roles and areas: the script @id, which is the event target id and, for roles, the man.txt id. */
    int id;
    /** The constructor's last argument: 1 roles, 2 the hero, 50 areas. */
    int layer;
    /** The animation sequence (set by setFrame), and the frame within it. */
    int currentFrame;
    int elapsed;
}
