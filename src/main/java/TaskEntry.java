/**
 * One parsed task definition: id, switch value, and a name that starts empty.
 */
public final class TaskEntry {

	int id;
	String name;
	int switchValue;

	public TaskEntry() {
		super();
		this.name = "";
	}
}
