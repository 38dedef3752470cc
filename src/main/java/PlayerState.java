/**
 * A top-layer map tile to draw over the sprites: its column and row, both starting at zero,
 * and its tile info.
 */
public final class PlayerState {
	int column = 0; 
	int row = 0;
	TileInfo info;
	public PlayerState(){

	}
}
