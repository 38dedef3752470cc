/**
 * A script area. columns and rows come from len and hGrid: the area's size in pixels; width and
 * height hold the script @objID and @id. tmp is unused, and label ends as text.
 */
public final class MessageItem extends Sequence {

	int columns;
	int rows;
	String label;

	public MessageItem(GameScreen p, int name, int value, int len,
			int hGrid, int width, int height, int tmp, String text) {
		super(p, name, value, width, height, null, 50);
		this.label = "";
		this.columns = len;
		this.rows = hGrid;
		this.label = text;
	}
}
