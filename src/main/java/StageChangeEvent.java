/**
 * A script step that moves the hero to another map: the map id, the facing and the position.
 */
public final class StageChangeEvent extends Slot {

	int stage;
	int direction;
	int posX;
	int posY;

	StageChangeEvent(int kind, int stage, int direction, int x, int y) {
		super(kind);
		this.stage = stage;
		this.direction = direction;
		this.posX = x;
		this.posY = y;
	}
}
