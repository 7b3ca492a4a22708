// Stand-in for the static map library (com.maps.staticmap, not served by any registry): a map picture from a
// public static map service (650x450 at most; size 0 means the service's default).
package com.maps.staticmap;

import java.util.Locale;

public class DefaultStaticMapUrl implements StaticMapUrl {
    private double latitude;
    private double longitude;
    private int zoom = 15;
    private int width;
    private int height;

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void appendUrl(StringBuilder builder) {
        builder.append(String.format(Locale.US, "https://static-maps.yandex.ru/1.x/?l=map&ll=%.6f,%.6f&z=%d&pt=%.6f,%.6f",
                longitude, latitude, zoom, longitude, latitude));
        if (width > 0 && height > 0) {
            builder.append("&size=").append(Math.min(width, 650)).append(',').append(Math.min(height, 450));
        }
    }
}
