/*
 * Feeds an autocomplete list of cities. Android's Filter builds a fresh list on its worker thread,
 * and publishResults swaps that list into items, which getCount, getItem, getItemId and getView
 * read. In static mode it matches the given cities by a case-insensitive title prefix; otherwise
 * it asks the server with CitiesRequest for the set country and the typed text. With showNone and
 * empty text, a "not specified" City is put first.
 */
package sova.x.data.database;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.vk.core.util.AppContextHolder;

import sova.api.APIException;
import sova.x.R;
import sova.x.api.c.CitiesRequest;
import sova.x.data.City;

/**
 * The cities of a country (database.getCities) that match the typed text, or in static mode the
 * given cities whose title starts with it; with showNone a first row "not specified" (id 0).
 */
public class CityDatabaseAdapter extends BaseAdapter implements Filterable {

    /**
     * Fixed at construction: it chooses local prefix matching or a server query for every filter
     * pass.
     */
    private final boolean isStatic;
    private int country;
    private boolean showNone;
    /**
     * Never null, because setStaticCities swaps null for an empty list, so the static loop needs
     * no check.
     */
    private List<City> staticCities = new ArrayList<>();
    /**
     * Replaced whole by publishResults, so until the first filter pass completes the adapter shows
     * no rows.
     */
    private List<City> items = new ArrayList<>();

    public CityDatabaseAdapter(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public void setCountry(int country) {
        // Read only when the next filter pass runs, so a change shows up on the next typed text.
        this.country = country;
    }

    public void setShowNone(boolean showNone) {
        this.showNone = showNone;
    }

    public void setStaticCities(List<City> cities) {
        staticCities = cities != null ? cities : new ArrayList<City>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public City getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Reuses convertView as it is; the cast below relies on simple_list_item_1 being a
            // single TextView.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(items.get(position).title);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Null text counts as empty, and spaces are trimmed, so "  Mos " is matched as
                // "Mos".
                String q = constraint != null ? constraint.toString().trim() : "";
                List<City> found = new ArrayList<>();
                // Only an empty query gets the "not specified" row, so it vanishes as soon as the
                // user types.
                if (showNone && q.length() == 0) {
                    City none = new City();
                    none.title = AppContextHolder.appContext.getString(R.string.not_specified);
                    found.add(none);
                }
                if (isStatic) {
                    for (City city : staticCities) {
                        // Both sides are lowercased, so "mos" matches "Moscow"; cities with no
                        // title are skipped, and an empty query matches every titled city.
                        if (city.title != null && city.title.toLowerCase().startsWith(q.toLowerCase())) {
                            found.add(city);
                        }
                    }
                } else {
                    try {
                        // execSync blocks, but performFiltering runs on the Filter's worker thread
                        // rather than the UI thread.
                        List<City> cities = (List<City>) new CitiesRequest(country, q).execSync();
                        if (cities != null) {
                            found.addAll(cities);
                        }
                    } catch (APIException e) {
                        // no connection or an error answer: no cities to offer
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread: the list built above becomes items, then the rows are
                // redrawn.
                items = (List<City>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
