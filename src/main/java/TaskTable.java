/**
 * Holds the saved per-task state. The static tasks table is parsed once and shared by all
 * instances.
 */
public final class TaskTable {

	private static TaskEntry[] tasks = null;
	int id;
	boolean locked;
	boolean hidden;

	/**
	 * Fields are assigned twice. They end as id = i, locked = false, hidden = false.
	 */
	public TaskTable(GameScreen p, int i) {
		super();
		this.id = -1;
		this.locked = false;
		this.hidden = false;
		this.id = i;
		this.locked = false;
		this.hidden = false;
	}

	/**
	 * The TaskHolder is not used. An unknown id makes findTask return null, and then ti.name
	 * throws.
	 */
	static String getTaskName(int i, GameScreen t) {
		TaskHolder task = new TaskHolder(t);
		int i2 = i;
		TaskEntry ti = findTask(i2);

		return ti.name;
	}

	static int getTaskSwitch(int i, GameScreen s) {
		TaskHolder task = new TaskHolder(s);
		int i2 = i;
		TaskEntry ti = findTask(i2);
		return ti.switchValue;
	}

	static void parseTasks(GameCanvas context) {
		String tmp_s = "task.txt";
		String str = context.readResource(new StringBuffer().append(
				"/option/").append(tmp_s).toString());
		tmp_s = "@count";
		int index = str.indexOf(tmp_s, 0);
		String tmp_e = "=";
		int startIndex = str.indexOf(tmp_e, index);
		tmp_e = "\r\n";
		int endIndex = str.indexOf(tmp_e, startIndex);
		tmp_s = str.substring(startIndex + 1, endIndex);
		tasks = new TaskEntry[Integer.parseInt(tmp_s)];

		for (int i = 0; i < tasks.length; i++) {
			tmp_s = "@task|";
			index = str.indexOf(tmp_s, endIndex);
			tmp_s = "@id=";
			index = str.indexOf(tmp_s, index);
			tmp_e = "=";
			startIndex = str.indexOf(tmp_e, index);
			tmp_s = "|";
			endIndex = str.indexOf(tmp_s, startIndex);
			tmp_s = str.substring(startIndex + 1, endIndex);
			int taskId = Integer.parseInt(tmp_s);
			tmp_s = "@sw=";
			index = str.indexOf(tmp_s, endIndex);
			tmp_e = "=";
			startIndex = str.indexOf(tmp_e, index);
			tmp_s = "|";
			endIndex = str.indexOf(tmp_s, startIndex);
			tmp_s = str.substring(startIndex + 1, endIndex);
			int switchId = Integer.parseInt(tmp_s);
			tmp_s = "@name=";
			index = str.indexOf(tmp_s, endIndex);
			tmp_e = "=";
			startIndex = str.indexOf(tmp_e, index);
			tmp_s = "|";
			endIndex = str.indexOf(tmp_s, startIndex);
			tmp_s = str.substring(startIndex + 1, endIndex);
			String name = tmp_s;
			tmp_s = "@intro=";
			index = str.indexOf(tmp_s, endIndex);
			tmp_e = "=";
			startIndex = str.indexOf(tmp_e, index);
			tmp_e = "\r\n";
			endIndex = str.indexOf(tmp_e, startIndex);
			tmp_s = str.substring(startIndex + 1, endIndex);
			tasks[i] = new TaskEntry();
			tasks[i].id = taskId;
			tasks[i].switchValue = switchId;
			tasks[i].name = name;

		}

	}

	/**
	 * Linear scan where the first match wins. Returns null when nothing matches. parseTasks must
	 * run first.
	 */
	static TaskEntry findTask(int i) {
		for (int m = 0; m < tasks.length; m++) {
			if (tasks[m].id == i) {
				return tasks[m];
			}
		}
		return null;
	}

	/**
	 * Ids are returned in file order.
	 */
	static int[] getTaskIds() {
		int[] tmp_b = new int[tasks.length];
		for (int i = 0; i < tasks.length; i++) {
			tmp_b[i] = tasks[i].id;
		}
		return tmp_b;
	}
}
