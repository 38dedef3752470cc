/**
 * A script area. width and height are the area's size in pixels; objectId and id hold the script
 * @objID and @id. layer is unused, and label ends as text.
 */
public final class MessageItem extends Sequence {

	int width;
	int height;
	String label;

	public MessageItem(GameScreen game, int posX, int posY, int width,
			int height, int objectId, int id, int layer, String text) {
		super(game, posX, posY, objectId, id, null, 50);
		this.label = "";
		this.width = width;
		this.height = height;
		this.label = text;
	}
}
