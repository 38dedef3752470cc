import java.util.Vector;

public class Sequence
{

    final void setFrame(int index, AnimationData ad)
    {
        // An out-of-range index wraps to frame 0 instead of failing.
        if(index >= AnimationData.sequenceCount(ad))
        {
            animTimer = 0;
            frameNo = 0;
            return;
        }
        // The timer restarts only on a real frame change, so setting the same frame again keeps
        // its progress.
        if(index != frameNo)
            animTimer = 0;
        frameNo = index;
    }

    public Sequence(GameScreen gscr, int posX, int posY, int width, int height, Vector animList, int animationTime)
    {
        type = 0;
        keyHandler = null;
        selectedCharIndex = 0;
        enable = true;
        frameNo = 0;
        animTimer = 0;
        this.gscr = gscr;
        this.posX = posX;
        this.posY = posY;
        // the animList argument is not kept
        this.animList = null;
        this.width = width;
        this.height = height;
        animTime = animationTime;
    }

    final Vector findFrame(int i)
    {
        if(frameList == null)
            return null;
        int size = frameList.size();
        for(int j = 0; j < size; j++)
        {
            Vector vector = (Vector)frameList.elementAt(j);
            if(vector != null)
            {
                int count = vector.size();
                if(count != 0)
                {
                    // Each entry's first element is its numeric id as a string; empty or null
                    // entries are skipped and the first match wins.
                    int i1 = Integer.parseInt((String)vector.elementAt(0));
                    if(i1 == i)
                        return vector;
                }
            }
        }

        return null;
    }

    GameScreen gscr;
    int type;
    int flag;
    KeyHandler keyHandler;
    int mapIndex;
    int selectedCharIndex;
    boolean enable;
    int posX;
    int posY;
    Vector animList;
    Vector frameList;
    int width;
    int height;
    int animTime;
    int frameNo;
    int animTimer;
}
