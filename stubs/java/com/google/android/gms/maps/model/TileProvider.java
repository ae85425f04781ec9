// Stand-in for Google Maps' TileProvider: the source a tile overlay asks for the image of tile
// (x, y) at a zoom level, numbered as Web Mercator tiles (x east, y south, 2^zoom per side).
package com.google.android.gms.maps.model;

public interface TileProvider {
    /**
     * Returned when there is no tile at that place; the map then draws nothing there.
     */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
