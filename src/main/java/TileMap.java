import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one map's cell layers, objects and tile sets, read from the packed /maps/tt.map. The tile
 * size is static, so it is shared by every instance.
 */
public final class TileMap {
    /**
     * Loads map mapIndex from /maps/tt.map. Any exception is caught and printed here, so a failed
     * load does not reach the caller and may leave fields partly replaced.
     */
    public final void load(int mapIndex) {
        System.out.println("0");
        InputStream resourceStream = null;
        DataInputStream headerStream = null;

        try {
            // The header (tile size, groups, tile sets) is read only on the first load
            if (this.headerLength == 0) {
                resourceStream = "a".getClass().getResourceAsStream("/maps/tt.map");
                headerStream = new DataInputStream(resourceStream);
                // headerLength comes from the header. If the file stores 0 there, the header is
                // read again on every load.
                this.headerLength = headerStream.readShort();
                tileWidth = headerStream.readByte();
                this.tileHeight = headerStream.readByte();
                byte hasGroups = headerStream.readByte();
                System.out.println("1");
                if (hasGroups == 1) {
                    // Named group properties: nothing in the game reads them, so they are skipped.
                    byte groupCount = headerStream.readByte();

                    for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                        headerStream.readByte();
                        if (headerStream.readByte() == 1) {
                            byte propertyCount = headerStream.readByte();

                            for(int propertyIndex = 0; propertyIndex < propertyCount; ++propertyIndex) {
                                headerStream.readUTF();
                                // The value's encoding depends on the property's type
                                switch(headerStream.readByte()) {
                                    case 1:
                                        headerStream.readByte();
                                        break;
                                    case 2:
                                        headerStream.readShort();
                                        break;
                                    case 3:
                                        headerStream.readInt();
                                        break;
                                    case 4:
                                        headerStream.readUTF();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }

                System.out.println("2");
                // Cells refer to tile sets from 1 upward, so a cell value n uses tiles[n - 1].
                byte tileSetCount = headerStream.readByte();
                this.tiles = new ImageSet[tileSetCount];

                for(int tileSetIndex = 0; tileSetIndex < tileSetCount; ++tileSetIndex) {
                    ImageSet tileSet = new ImageSet();
                    tileSet.fileName = new StringBuffer().append("/maps/").append(headerStream.readUTF()).append(".png").toString();
                    this.tiles[tileSetIndex] = tileSet;
                }

                System.out.println("3");
            }

            System.gc();
            // On loads after the first, both streams are null here. The cache state kept from the
            // previous call is passed back in.
            byte[] mapData = GameUtil.readResource("/maps/tt.map", this.headerLength, mapIndex + "", this.cacheNames, this.cacheOffsets, this.cacheDataStart, headerStream, resourceStream);
            // readResource leaves its cache in GameUtil statics. They are moved here and cleared,
            // so the next call starts from this instance's copy.
            this.cacheNames = GameUtil.resourceNames;
            this.cacheOffsets = GameUtil.resourceOffsets;
            this.cacheDataStart = GameUtil.dataOffset;
            GameUtil.resourceNames = null;
            GameUtil.resourceOffsets = null;
            GameUtil.dataOffset = 0;
            System.out.println("4");
            System.gc();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(mapData);
            DataInputStream dataStream = new DataInputStream(byteStream);
            System.out.println("5");
            this.columns = dataStream.readByte();
            this.rows = dataStream.readByte();
            // For example, 20 columns of 16-pixel tiles give a pixelWidth of 320.
            this.pixelWidth = this.columns * tileWidth;
            this.pixelHeight = this.rows * this.tileHeight;
            byte layerCount = dataStream.readByte();
            this.layers = new short[layerCount][this.columns][this.rows];
            System.out.println("6");

            for(int layer = 0; layer < layerCount; ++layer) {
                for(int column = 0; column < this.columns; ++column) {
                    for(int row = 0; row < this.rows; ++row) {
                        byte set = dataStream.readByte();
                        // An empty cell is stored as one byte. The tile index and the transform
                        // follow only when the set value is nonzero.
                        if (set != 0) {
                            this.layers[layer][column][row] = (short)(set << 10 | (dataStream.readByte() & 127) << 3 | dataStream.readByte() & 7);
                        }
                    }
                }
            }

            System.out.println("7");
            // Messages are fixed 7-byte records that nothing in the game reads, so they are skipped.
            dataStream.skip(7 * dataStream.readShort());

            System.out.println("8");
            byte hasObjects;
            if ((hasObjects = dataStream.readByte()) == 1) {
                byte objectGroupCount = dataStream.readByte();
                this.objects = new short[objectGroupCount][][];

                for(int groupIndex = 0; groupIndex < objectGroupCount; ++groupIndex) {
                    byte objectCount = dataStream.readByte();
                    this.objects[groupIndex] = new short[objectCount][3];

                    for(int objectIndex = 0; objectIndex < objectCount; ++objectIndex) {
                        // Positions are stored in tiles and converted to pixels. For example, tile
                        // column 5 with 16-pixel tiles gives a posX of 80.
                        this.objects[groupIndex][objectIndex][0] = (short)(tileWidth * dataStream.readByte());
                        this.objects[groupIndex][objectIndex][1] = (short)(dataStream.readByte() * tileHeight);
                        this.objects[groupIndex][objectIndex][2] = dataStream.readByte();
                    }
                }
            }

            System.out.println("9");
            byteStream.close();
            dataStream.close();
            resourceStream = null;
            System.gc();
            System.out.println("10");
        } catch (Exception e) {
            System.out.println("error");
            e.printStackTrace();
        } finally {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            System.gc();
        }

    }
    /**
     * Reads the tile values that getTileValue returns from the entry "values" of /maps/tt.map:
     * byte count, then per tile sheet a UTF name, a short n and n value bytes, one per tile index.
     * Without the entry every tile value is 0.
     */
    static void loadMapValues(GameCanvas canvas) {
        try {
            InputStream resourceStream = "a".getClass().getResourceAsStream("/maps/tt.map");
            DataInputStream headerStream = new DataInputStream(resourceStream);
            // The directory follows the header, whose first short is the header length.
            short headerLength = headerStream.readShort();
            headerStream.skip(headerLength - 2);
            byte[] data = GameUtil.readResource("/maps/tt.map", headerLength, "values", null, null, 0, headerStream, resourceStream);
            if (data == null) {
                return;
            }

            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            byte count = dataStream.readByte();
            tileNames = new String[count];
            tileValues = new byte[count][];

            for(int i = 0; i < count; ++i) {
                tileNames[i] = dataStream.readUTF();
                tileValues[i] = new byte[dataStream.readShort()];
                dataStream.readFully(tileValues[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws every layer of cell (column, row) at screen position (x, y), starting with layer 0.
     */
    public final void render(Graphics graphics, int x, int y, int column, int row) {
        for(int layer = 0; layer < this.layers.length; ++layer) {
            short tile = this.layers[layer][column][row];
            // A negative tile set paints the cell black. The caller's colour is restored
            // afterwards.
            if (tile < 0) {
                int color = graphics.getColor();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(x, y, tileWidth, tileHeight);
                graphics.setColor(color);
            } else if (tile != 0) {
                this.currentTile = this.tiles[(tile >> 10) - 1];
                // Images are loaded on first draw, so images dropped by releaseImages come back
                // here.
                this.currentTile.image = GameUtil.loadImageIfNull(this.currentTile.image, this.currentTile.fileName);
                // The tile index counts row by row across the sheet. A 128-pixel-wide sheet holds
                // 8 tiles per row, so index 10 is read from x 32, y 16.
                int perRow = this.currentTile.image.getWidth() / tileWidth;
                int index = tile >> 3 & 127;
                GameUtil.drawImageRegionClipped(graphics, this.currentTile.image, index % perRow * tileWidth, index / perRow * tileHeight, tileWidth, tileHeight, tile & 7, x, y, 0);
            }
        }

    }

    /**
     * The value of a tile from loadMapValues: 0 for an empty cell, when no values are loaded, or
     * when no sheet name matches.
     */
    final int getTileValue(short tile) {
        if (tile <= 0 || tileNames == null) {
            return 0;
        }

        String path = this.tiles[(tile >> 10) - 1].fileName;
        for(int i = 0; i < tileNames.length; ++i) {
            // A name matches when either string contains the other. The first such entry in
            // tileNames wins.
            if (path.indexOf(tileNames[i]) != -1 || tileNames[i].indexOf(path) != -1) {
                return tileValues[i][tile >> 3 & 127];
            }
        }

        return 0;
    }

    /**
     * Describes a tile for drawing on its own: its sheet, source rectangle and flips. Returns null
     * for an empty or black cell. Transforms 4 to 7 (rotations) give flip values other than 0 and
     * 1.
     */
    final TileInfo getTile(short tile) {
        if (tile <= 0) {
            return null;
        }

        TileInfo info = new TileInfo();
        info.tileset = (tile >> 10) - 1;
        ImageSet tileSet = this.tiles[info.tileset];
        tileSet.image = GameUtil.loadImageIfNull(tileSet.image, tileSet.fileName);
        int perRow = tileSet.image.getWidth() / tileWidth;
        int index = tile >> 3 & 127;
        info.srcX = index % perRow * tileWidth;
        info.srcY = index / perRow * tileHeight;
        info.width = tileWidth;
        info.height = tileHeight;
        // Transform 2 is the horizontal mirror, 1 the vertical one and 3 both.
        info.flipX = (byte)((tile & 7) >> 1);
        info.flipY = (byte)(tile & 1);
        return info;
    }

    final ImageSet findTileset(int tileset) {
        return this.tiles[tileset];
    }

    /**
     * Drops the map's cells and objects and the tile images. The header (tile sets) stays, so the
     * next load can reuse it.
     */
    final void dispose() {
        this.releaseImages();
        this.layers = null;
        this.objects = null;
    }

    /**
     * Drops only the images and keeps the paths, so render can reload them when needed.
     */
    final void releaseImages() {
        if (this.tiles != null) {
            for(int i = 0; i < this.tiles.length; ++i) {
                this.tiles[i].image = null;
            }
        }

    }

    public TileMap() {
    }

    /**
     * This is static, so each header read changes the tile width for every TileMap.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /** Tile sheet names and, per name, the value of each tile index (loadMapValues). */
    static String[] tileNames = null;
    static byte[][] tileValues = null;
    private int headerLength = 0;
    public int pixelWidth;
    public int pixelHeight;
    public int columns;
    public int rows;
    public ImageSet[] tiles;
    /**
     * Indexed as [layer][column][row]. 0 is an empty cell; otherwise the cell is
     * set << 10 | tileIndex << 3 | transform, set counting the tile sets from 1 (negative: black).
     */
    public short[][][] layers;
    /** [group][object] = {posX, posY, type}, positions in pixels. */
    public short[][][] objects;
    private Vector cacheNames = null;
    private long[] cacheOffsets;
    private int cacheDataStart = 0;
    private ImageSet currentTile = null;
}
