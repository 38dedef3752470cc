import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one map's cell layers, objects and tile sets. The tile size is static, so it is shared by
 * every instance.
 */
public final class TileMap {
    /**
     * Loads map mapIndex from /maps/tt.map. Any exception is caught and printed here, so a failed
     * load does not reach the caller and may leave fields partly replaced.
     */
    public final void loadMap(int mapIndex) {
        System.out.println("0");
        InputStream resourceStream = null;
        DataInputStream headerStream = null;

        try {
            // The header (tile size, groups, tile sets) is read only on the first load
            if (this.mapId == 0) {
                resourceStream = "a".getClass().getResourceAsStream("/maps/tt.map");
                headerStream = new DataInputStream(resourceStream);
                // mapId comes from the header. If the file stores 0 there, the header is read
                // again on every load.
                this.mapId = headerStream.readShort();
                tileWidth = headerStream.readByte();
                this.tileHeight = headerStream.readByte();
                byte hasGroups = headerStream.readByte();
                System.out.println("1");
                if (hasGroups == 1) {
                    byte groupCount;
                    if ((groupCount = headerStream.readByte()) > 0) {
                        this.groups = new SpriteTable[groupCount];
                    }

                    for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                        this.groups[groupIndex] = new SpriteTable();
                        headerStream.readByte();
                        byte hasSprites;
                        if ((hasSprites = headerStream.readByte()) == 1) {
                            byte spriteCount;
                            if ((spriteCount = headerStream.readByte()) > 0) {
                                this.groups[groupIndex].sprites = new Inventory[spriteCount];

                                for(int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
                                    this.groups[groupIndex].sprites[spriteIndex] = new Inventory();
                                    this.groups[groupIndex].sprites[spriteIndex].name = headerStream.readUTF();
                                    this.groups[groupIndex].sprites[spriteIndex].type = (short)headerStream.readByte();
                                    Inventory sprite = this.groups[groupIndex].sprites[spriteIndex];

                                    // The value's encoding depends on the sprite's type
                                    switch(sprite.type) {
                                        case 1:
                                            // The value is masked to 0–255, so a stored byte -1
                                            // yields "255". The other numeric types stay signed.
                                            sprite.value = String.valueOf(headerStream.readByte() & 255);
                                            break;
                                        case 2:
                                            sprite.value = String.valueOf(headerStream.readShort());
                                            break;
                                        case 3:
                                            sprite.value = String.valueOf(headerStream.readInt());
                                            break;
                                        case 4:
                                            sprite.value = String.valueOf(headerStream.readUTF());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }

                System.out.println("2");
                // Cells refer to tile sets from 1 upward, so a cell value n uses tiles[n - 1].
                byte tileSetCount = headerStream.readByte();
                this.tiles = new Display2[tileSetCount];

                for(int tileSetIndex = 0; tileSetIndex < tileSetCount; ++tileSetIndex) {
                    Display2 tileSet = new Display2();
                    tileSet.path = new StringBuffer().append("/maps/").append(headerStream.readUTF()).append(".png").toString();
                    this.tiles[tileSetIndex] = tileSet;
                }

                System.out.println("3");
            }

            System.gc();
            // On loads after the first, both streams are null here. The cache state kept from the
            // previous call is passed back in.
            byte[] mapData = GameUtil.readResource("/maps/tt.map", this.mapId, mapIndex + "", this.cacheData, this.cacheOffsets, this.cacheIndex, headerStream, resourceStream);
            // readResource leaves its cache in GameUtil statics. They are moved here and cleared,
            // so the next call starts from this instance's copy.
            this.cacheData = GameUtil.resourceNames;
            this.cacheOffsets = GameUtil.resourceOffsets;
            this.cacheIndex = GameUtil.dataOffset;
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
            // Indexed as [layer][column][row]. Each cell holds the tile set (0 means empty), the
            // tile index within that set, and a value passed on when drawing.
            this.layers = new short[layerCount][this.columns][this.rows][3];
            System.out.println("6");

            for(int layer = 0; layer < layerCount; ++layer) {
                for(int column = 0; column < this.columns; ++column) {
                    for(int row = 0; row < this.rows; ++row) {
                        this.layers[layer][column][row][0] = (short)dataStream.readByte();
                        // An empty cell is stored as one byte. The two further bytes are present
                        // only when the set value is nonzero.
                        if (this.layers[layer][column][row][0] != 0) {
                            this.layers[layer][column][row][1] = (short)dataStream.readByte();
                            this.layers[layer][column][row][2] = (short)dataStream.readByte();
                        }
                    }
                }
            }

            System.out.println("7");
            // Messages from the previous map are dropped before this map's messages are queued.
            GameScreen.pendingMessages.removeAllElements();
            short messageCount = dataStream.readShort();

            for(int messageIndex = 0; messageIndex < messageCount; ++messageIndex) {
                // Each message is a fixed 7-byte record.
                byte[] message = new byte[7];

                for(byte b = 0; b < 7; ++b) {
                    message[b] = dataStream.readByte();
                }

                GameScreen.pendingMessages.addElement(message);
            }

            System.out.println("8");
            byte hasObjects;
            if ((hasObjects = dataStream.readByte()) == 1) {
                byte objectGroupCount = dataStream.readByte();
                this.objects = new MapObject[objectGroupCount][];

                for(int groupIndex = 0; groupIndex < objectGroupCount; ++groupIndex) {
                    byte objectCount = dataStream.readByte();
                    this.objects[groupIndex] = new MapObject[objectCount];

                    for(int objectIndex = 0; objectIndex < objectCount; ++objectIndex) {
                        this.objects[groupIndex][objectIndex] = new MapObject();
                        // Positions are stored in tiles and converted to pixels. For example, tile
                        // column 5 with 16-pixel tiles gives a posX of 80.
                        this.objects[groupIndex][objectIndex].posX = (short)(tileWidth * dataStream.readByte());
                        this.objects[groupIndex][objectIndex].posY = (short)(dataStream.readByte() * this.tileHeight);
                        this.objects[groupIndex][objectIndex].type = (short)dataStream.readByte();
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
     * Draws every layer of cell (column, row) at screen position (x, y), starting with layer 0.
     */
    public final void drawLayers(Graphics graphics, int x, int y, int column, int row) {
        for(int layer = 0; layer < this.layers.length; ++layer) {
            // A value of -1 on layer 0 paints the cell black first. The caller's colour is
            // restored afterwards.
            if (layer == 0 && this.layers[layer][column][row][0] == -1) {
                int color = graphics.getColor();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(x, y, tileWidth, this.tileHeight);
                graphics.setColor(color);
            }

            short[] cell;
            if ((cell = this.layers[layer][column][row])[0] != 0) {
                this.currentTile = this.tiles[cell[0] - 1];
                // Images are loaded on first draw, so images dropped by releaseTiles come back
                // here.
                if (this.currentTile.image == null) {
                    this.currentTile.image = GameUtil.loadImageIfNull(this.currentTile.image, this.currentTile.path);
                }

                // The source position counts cell[1] row by row across the sheet. A 128-pixel-wide
                // sheet holds 8 tiles per row, so index 10 is read from x 32, y 16.
                GameUtil.drawImageRegionClipped(graphics, this.currentTile.image, cell[1] % (this.currentTile.image.getWidth() / tileWidth) * tileWidth, cell[1] / (this.currentTile.image.getWidth() / tileWidth) * this.tileHeight, tileWidth, this.tileHeight, cell[2], x, y, 0);
            }
        }

    }

    /**
     * Maps a cell to a frame through frameIndex. Returns 0 for an empty cell, when tileNames is
     * unset, or when no name matches.
     */
    final int findTileIndex(short[] cell) {
        if (cell[0] == 0) {
            return 0;
        } else if (tileNames == null) {
            return 0;
        } else {
            Display2 tileSet = this.tiles[cell[0] - 1];
            int nameIndex = -1;

            for(int i = 0; i < tileNames.length; ++i) {
                // A name matches when either string contains the other. The first such entry in
                // tileNames wins.
                if (tileSet.path.indexOf(tileNames[i]) != -1 || tileNames[i].indexOf(tileSet.path) != -1) {
                    nameIndex = i;
                    break;
                }
            }

            if (nameIndex == -1) {
                return 0;
            } else {
                return frameIndex[nameIndex][cell[1]];
            }
        }
    }

    final void unload() {
        if (this.tiles != null) {
            for(int i = 0; i < this.tiles.length; ++i) {
                this.tiles[i].image = null;
            }

            this.tiles = null;
        }

        this.layers = null;
        this.groups = null;
        this.objects = null;
    }

    /**
     * Drops only the images and keeps the paths, so drawLayers can reload them when needed.
     */
    final void releaseTiles() {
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
    static String[] tileNames = null;
    static byte[][] frameIndex = null;
    private int mapId = 0;
    public int pixelWidth;
    public int pixelHeight;
    public int columns;
    public int rows;
    public Display2[] tiles;
    public short[][][][] layers;
    public MapObject[][] objects;
    public SpriteTable[] groups;
    private Vector cacheData = null;
    private long[] cacheOffsets;
    private int cacheIndex = 0;
    private Display2 currentTile = null;
}
