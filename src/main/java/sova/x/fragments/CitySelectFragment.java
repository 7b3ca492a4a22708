/*
 * Builds the city picker's adapter from the arguments, which must be set. It passes the country id
 * and the show_none flag, and passes the static_cities list when that key is present.
 */
package sova.x.fragments;

import android.widget.ListAdapter;

import sova.x.data.City;
import sova.x.data.database.CityDatabaseAdapter;

public class CitySelectFragment extends DatabaseSearchFragment<City> {

    public interface CitySelectionListener extends ItemSelectionListener {

    }

    @Override
    public final ListAdapter createAdapter() {
        // Static mode is chosen by whether the static_cities key is present, not by its contents.
        final boolean isStatic = getArguments().containsKey("static_cities");
        final CityDatabaseAdapter adapter = new CityDatabaseAdapter(isStatic);
        adapter.setCountry(getArguments().getInt("country"));
        adapter.setShowNone(getArguments().getBoolean("show_none"));
        if(isStatic) {
            adapter.setStaticCities(getArguments().<City>getParcelableArrayList("static_cities"));
        }
        return adapter;
    }
}
