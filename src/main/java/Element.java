import java.util.Vector;

public final class Element extends Slot {

	int value;
	Sequence target;
	int posX;
	int posY;
	boolean noHint;

	Element(int type, int[] itemIds, int[] itemCounts, int yes, int no) {
		super(type);
		this.noHint = true;
		this.posX = yes;
		this.posY = no;
	}

	/**
	 * The type argument is ignored and the slot type is fixed at 38. noHint ends as given.
	 */
	Element(int type, Vector monsters, int win, int lose, boolean noHint) {
		super(38);
		this.noHint = true;
		this.posX = win;
		this.posY = lose;
		this.noHint = noHint;
	}

	Element(int type, int value) {
		super(type);
		this.noHint = true;
		this.value = value;
	}

	Element(int type, int value, Sequence target) {
		super(type);
		this.noHint = true;
		this.value = value;
		this.target = target;
	}

	Element(int type, int posX, int posY) {
		super(type);
		this.noHint = true;
		this.posX = posX;
		this.posY = posY;
	}

	Element(int type, int value, int yes, int no) {
		super(type);
		this.noHint = true;
		this.value = value;
		this.posX = yes;
		this.posY = no;
	}

	/**
	 * The slot type is fixed at 76. type and count (the item count) are ignored; yes and no are
	 * the yes and no steps.
	 */
	Element(int type, int value, int count, int yes, int no) {
		super(76);
		this.noHint = true;
		this.value = value;
		this.posX = yes;
		this.posY = no;
	}

	/**
	 * The slot type is fixed at 22, and type is ignored.
	 */
	Element(int type, int value, int posX, int posY, Sequence target) {
		super(22);
		this.noHint = true;
		this.value = value;
		this.posX = posX;
		this.posY = posY;
		this.target = target;
	}
}
