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
	 * Fields are assigned twice. They end as id = taskId, locked = false, hidden = false.
	 */
	public TaskTable(GameScreen game, int taskId) {
		super();
		this.id = -1;
		this.locked = false;
		this.hidden = false;
		this.id = taskId;
		this.locked = false;
		this.hidden = false;
	}

	/**
	 * The TaskHolder is not used. An unknown id makes findTask return null, and then ti.name
	 * throws.
	 */
	static String getTaskName(int taskId, GameScreen game) {
		TaskHolder task = new TaskHolder(game);
		TaskEntry ti = findTask(taskId);

		return ti.name;
	}

	static int getTaskSwitch(int taskId, GameScreen game) {
		TaskHolder task = new TaskHolder(game);
		TaskEntry ti = findTask(taskId);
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
	static TaskEntry findTask(int taskId) {
		for (int m = 0; m < tasks.length; m++) {
			if (tasks[m].id == taskId) {
				return tasks[m];
			}
		}
		return null;
	}

	/**
	 * Ids are returned in file order.
	 */
	static int[] getTaskIds() {
		int[] ids = new int[tasks.length];
		for (int i = 0; i < tasks.length; i++) {
			ids[i] = tasks[i].id;
		}
		return ids;
	}
}
