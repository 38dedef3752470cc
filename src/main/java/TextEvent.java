/**
 * A script step that shows a text: speech (kind 0, said by speaker), hint (5), black screen (56)
 * or a poem effect (69, with an image path and a speed).
 */
public final class TextEvent extends Slot {

	String text;
	Sequence speaker;
	String path;
	int speed;
	boolean turn = true;
	boolean blackScreen = false;

	TextEvent(int kind, String text, Sequence speaker) {
		super(kind);
		this.text = text;
		this.speaker = speaker;
	}

	TextEvent(int kind, String text, String path, int speed) {
		super(kind);
		this.text = text;
		this.path = path;
		this.speed = speed;
	}
}
