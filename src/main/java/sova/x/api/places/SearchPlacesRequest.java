/*
 * Builds a places.search request around a point and a radius. ParsedRequest uses GeoPlace.PARSER
 * to turn each result into a GeoPlace.
 */
package sova.x.api.places;

import sova.x.GeoPlace;
import sova.api.ParsedRequest;

public final class SearchPlacesRequest extends ParsedRequest<GeoPlace> {

    public SearchPlacesRequest(double latitude, double longitude, int radius, String q) {
        this(latitude, longitude, radius, q, 0, 0);
    }
    private SearchPlacesRequest(double latitude, double longitude, int radius, String q, int offset, int count) {
        super("places.search", GeoPlace.PARSER);
        param("latitude", String.valueOf(latitude))
                .param("longitude", String.valueOf(longitude))
                .param("radius", radius)
                .param("offset", 0)
                ;
        // The q parameter is sent only for a non-null, non-empty query, so a null or empty query
        // searches by location alone.
        if (q != null && q.length() > 0) {
            param("q", q);
        }
    }
}
