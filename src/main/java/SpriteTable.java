/**
 * The constructor leaves sprites null until something assigns it.
 */
public final class SpriteTable {
	Inventory[] sprites;

	public SpriteTable() {
	}
}
