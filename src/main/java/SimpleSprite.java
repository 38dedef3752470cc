/**
 * A Slot whose type the caller supplies directly, with no extra state.
 */
public final class SimpleSprite extends Slot {
	SimpleSprite(int k) {
		super(k);
	}
}
