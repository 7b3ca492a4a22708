/*
 * Builds an "execute.findCity" call from a country name and a city name and turns the JSON reply
 * into a numeric city id and country id. The constructor sends both names as parameters, and parse
 * hands the reply to parseResult, which reads the two ids.
 */
package sova.api.execute;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.app.utils.L;

public final class FindCityRequest extends ApiRequest2 {

    public static final class CityResult {
        public int cityId;
        public int countryId;
    }

    @Override
    public final Object parse(JSONObject json) throws Exception {
        return parseResult(json);
    }

    public FindCityRequest(String country, String city) {
        super("execute.findCity");
        param("country", country);
        param("city", city);
    }

    private static CityResult parseResult(JSONObject json) {
        try {
            JSONObject response = json.optJSONObject("response");
            CityResult cityResult = new CityResult();
            // A missing "response" gives an object with both ids left at 0, not null. Null comes
            // only when a present response lacks an integer "city" or "country" and getInt throws.
            if (response == null) {
                return cityResult;
            }
            cityResult.cityId = response.getInt("city");
            cityResult.countryId = response.getInt("country");
            return cityResult;
        } catch (Exception e) {
            L.d("Vk", e);
            return null;
        }
    }
}
