/*
 * Holds one actor's position, sprite size, draw layer, visibility and animation sequence and
 * frame, plus a list of entries. Each entry is a Vector whose first element is a numeric id
 * string. setAnimation checks the requested sequence against an AnimationData's sequence count,
 * and findEntryById looks up entries by that id.
 */
import java.util.Vector;

public class ActorState {
	GameScreen owner;
	int tick;
	int savedTick;
	boolean active;
	Element animator;
	int offsetX;
	int offsetY;
	int state;
	byte direction;
	boolean shown;
	int posX;
	int posY;
	Vector tags;
	Vector entries;
	int spriteWidth;
	int spriteHeight;
	int layer;
	int sequence;
	int frame;
	int loopCount;
	int[] frameSequence;
	boolean paused;
	boolean looping;

	/**
	 * An index past the animation's sequence count wraps to sequence 0. frame resets only when the
	 * sequence actually changes.
	 */
	final void setAnimation(final int sequence, final AnimationData animation) {
		if (sequence >= AnimationData.sequenceCount(animation)) {
			this.frame = 0;
			this.sequence = 0;
		} else {
			// Selecting the sequence that is already playing keeps the current frame, so repeated
			// calls do not restart the animation.
			if (sequence != this.sequence) {
				this.frame = 0;
			}

			this.sequence = sequence;
		}
	}

	public ActorState(GameScreen owner, final int x, final int y, final int width, final int height, final Vector tags, final int layer) {
		this.loopCount = 0;
		this.paused = false;
		this.looping = false;
		this.owner = null;
		this.tick = 0;
		this.animator = null;
		this.state = 0;
		this.shown = true;
		this.posX = 0;
		this.posY = 0;
		this.sequence = 0;
		this.frame = 0;
		this.owner = owner;
		this.posX = x;
		this.posY = y;
		this.tags = null;
		this.spriteWidth = width;
		this.spriteHeight = height;
		this.layer = layer;
	}

	/**
	 * The entries list is created on the first add, so it stays null until then; findEntryById
	 * treats null as having no entries.
	 */
	final void addEntry(final Vector vector) {
		if (this.entries == null) {
			this.entries = new Vector();
		}

		this.entries.addElement(vector);
	}

	final Vector findEntryById(final int id) {
		if (this.entries == null) {
			return null;
		} else {
			int count = this.entries.size();

			for (int index = 0; index < count; ++index) {
				Vector entry;
				if ((entry = (Vector) this.entries.elementAt(index)) != null) {
					int size = entry.size();
					if (size != 0) {
						// The first element of each non-empty entry must be a String holding an
						// integer, or the cast or parseInt throws. The first match in insertion
						// order is returned.
						if (Integer.parseInt((String) entry.elementAt(0)) == id) {
							return entry;
						}
					}
				}
			}

			return null;
		}
	}
}
