/*
 * Parses a titled group of cities from JSON. The primary constructor is private, so JSON is the
 * only way to build one. Each city entry supplies an id and a title, and entries that are not
 * objects are dropped.
 */
package com.vk.poll.entities

import org.json.JSONObject
import sova.x.data.City

class PollCityGroup private constructor(val id: Int, val title: String, val cities: ArrayList<City>) {

    constructor(json: JSONObject) : this(json.getInt("id"),
        json.getString("title"),
        json.getJSONArray("cities")?.let { array ->
            val cities = ArrayList<City>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                if (item != null) {
                    City().also { city ->
                        city.id = item.getInt("id")
                        city.title = item.getString("title")
                        cities.add(city)
                    }
                }
            }
            cities
        } ?: ArrayList())
}
