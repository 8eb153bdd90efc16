/** Accessors for tile data arrays (layers, tile entries, tile properties). */
public class TileHelper {

    /** Reads the first property value of the tile at (layer, row, col). */
    public static int getTileType(int layer, int row, int col) {
        SpriteSet s = SpriteSet.getInstance();
        short[][][] layers = s.getFrames();
        short[][] tiles = s.getFrameParts();
        short[] props = s.getImageInfo();
        // Tile properties are stored as records of 5 shorts. Entry 0 of the tile's part list
        // selects the record, and the record's first short is returned.
        return props[tiles[layers[layer][row][col]][0] * 5];
    }

    /** Writes value into the first property of every tile in the layer. */
    public static void fillTiles(int layer, int value) {
        SpriteSet s = SpriteSet.getInstance();
        short[][][] layers = s.getFrames();
        short[][] tiles = s.getFrameParts();
        short[] props = s.getImageInfo();
        for (int y = 0; y < layers[layer].length; y++) {
            for (int x = 0; x < layers[layer][y].length; x++) {
                short tileId = layers[layer][y][x];
                short[][] tileProps = tiles;
                // The record index here is read from the third-from-last entry of the tile's part
                // list, not entry 0 as in getTileType.
                int offset = tileProps[tileId].length - 3;
                int propIdx = tileProps[tileId][offset];
                props[propIdx * 5] = (short) value;
            }
        }
    }
}
