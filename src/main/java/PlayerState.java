/**
 * Per-player progress values, both starting at zero.
 */
public final class PlayerState {
	int stage = 0; 
	int coins = 0;
	TileInfo target;
	public PlayerState(){

	}
}
