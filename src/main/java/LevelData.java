public final class LevelData {
	int frameCount;
	int frameIndex;
	int flags;
	int[] offsets;
	BadgeDrawer[] animations;
	int width;
	int height;
	BattleUnit rootBone;
	BattleUnit[] bones;
	boolean visible;
	boolean enabled;

	/**
	 * Starts hidden and disabled, and other fields keep Java defaults.
	 */
	public LevelData() {
		this.visible = false;
		this.enabled = false;
	}
}
