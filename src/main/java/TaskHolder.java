/**
 * Keeps nothing: its constructor takes a GameScreen and stores none of it.
 */
public final class TaskHolder {

	public TaskHolder(GameScreen game) {
		super();
	}
}
