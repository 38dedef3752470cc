public final class Bullet extends Slot {

	int startX;
	int startY;
	int angle;
	boolean flipped;

	/**
	 * The slot type is fixed at 6, and type is ignored. name is stored as the start X.
	 */
	Bullet(int type, int name, int posY, int value, boolean isEnemy) {
		super(6);
		this.flipped = false;
		this.startX = name;
		this.startY = posY;
		this.angle = value;
		this.flipped = isEnemy;
	}

}
