import java.util.Vector;

public final class Element extends Slot {

	int value;
	Sequence target;
	int posX;
	int posY;
	boolean active2;

	Element(int type, int[] a, int[] b, int r, int cy) {
		super(type);
		this.active2 = true;
		this.posX = r;
		this.posY = cy;
	}

	/**
	 * The type argument is ignored and the slot type is fixed at 38. active2 ends as omit.
	 */
	Element(int type, Vector tmp, int cx, int cy, boolean omit) {
		super(38);
		this.active2 = true;
		this.posX = cx;
		this.posY = cy;
		this.active2 = omit;
	}

	Element(int i, int m) {
		super(i);
		this.active2 = true;
		this.value = m;
	}

	Element(int name, int r, Sequence c) {
		super(name);
		this.active2 = true;
		this.value = r;
		this.target = c;
	}

	Element(int i, int cx, int cy) {
		super(i);
		this.active2 = true;
		this.posX = cx;
		this.posY = cy;
	}

	Element(int i, int m, int cx, int cy) {
		super(i);
		this.active2 = true;
		this.value = m;
		this.posX = cx;
		this.posY = cy;
	}

	/**
	 * The slot type is fixed at 76. i and omit (the item count) are ignored; cx and cy are the yes
	 * and no steps.
	 */
	Element(int i, int m, int omit, int cx, int cy) {
		super(76);
		this.active2 = true;
		this.value = m;
		this.posX = cx;
		this.posY = cy;
	}

	/**
	 * The slot type is fixed at 22, and i is ignored.
	 */
	Element(int i, int m, int cx, int cy, Sequence s) {
		super(22);
		this.active2 = true;
		this.value = m;
		this.posX = cx;
		this.posY = cy;
		this.target = s;
	}
}
