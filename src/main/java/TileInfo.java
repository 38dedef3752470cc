/**
 * One map tile for drawing on its own (TileMap.getTile): the sheet index for
 * TileMap.findTileset, the source rectangle in the sheet, and the flips (0 or 1 each).
 */
public final class TileInfo {
    int tileset;
    int srcX;
    int srcY;
    int width;
    int height;
    byte flipX;
    byte flipY;
}
