public final class LevelData {
	int kind;
	int side;
	int amount;
	int[] amounts;
	BadgeDrawer[] statuses;
	int skillId;
	int skillLevel;
	BattleUnit actor;
	BattleUnit[] targets;
	boolean visible;
	boolean critical;

	/**
	 * Starts hidden and not critical, and other fields keep Java defaults.
	 */
	public LevelData() {
		this.visible = false;
		this.critical = false;
	}
}
