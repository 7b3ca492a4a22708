// Stand-in for the static map library (com.maps.staticmap, not served by any registry): the address of a
// map picture of a point, built from its coordinates, zoom and size.
package com.maps.staticmap;

public interface StaticMapUrl {
    void setLatitude(double latitude);

    void setLongitude(double longitude);

    void setZoom(int zoom);

    void setSize(int width, int height);

    /** Appends the picture's address to the builder. */
    void appendUrl(StringBuilder builder);
}
