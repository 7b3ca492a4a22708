/*
 * Asks "database.getCities" for the cities of one country, parsed with City.PARSER.
 */
package sova.x.api.c;

import sova.api.ParsedRequest;
import sova.x.data.City;

public final class CitiesRequest extends ParsedRequest<City> {

    public CitiesRequest(int countryId, String query) {
        super("database.getCities", City.PARSER);
        param("country_id", countryId);
        // The search text and a count of 100 are added only for a non-empty query; otherwise only
        // country_id is sent.
        if (query != null && query.length() > 0) {
            param("q", query);
            param("count", 100);
        }
    }
}
