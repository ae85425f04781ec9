// Stand-in for Google Maps' Tile: one image of a tile overlay, its size in pixels and its encoded
// bytes (PNG or JPEG), as a TileProvider hands it to the map.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
