public final class Bullet extends Slot {

	int targetX;
	int targetY;
	int speed;
	boolean flipped;

	/**
	 * The slot type is fixed at 6, and type is ignored.
	 */
	Bullet(int type, int targetX, int targetY, int speed, boolean flipped) {
		super(6);
		this.flipped = false;
		this.targetX = targetX;
		this.targetY = targetY;
		this.speed = speed;
		this.flipped = flipped;
	}

}
