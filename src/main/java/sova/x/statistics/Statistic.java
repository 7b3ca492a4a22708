/*
 * Lets an item attach statistics addresses and look them up by event type. StatisticHolder is a
 * list-backed implementation of the three methods, plus serialization, that items can delegate to.
 */
package sova.x.statistics;

import com.vk.core.serialize.Serializer;

import java.util.ArrayList;
import java.util.List;

/**
 * An item (an ad, a promoted post) that carries statistics addresses by event type.
 */
public interface Statistic {

    void addStatistic(StatisticUrl url);

    int getStatisticCount(String type);

    List<StatisticUrl> getStatisticByType(String type);

    /** The addresses of one item, kept in the order they came. */
    class StatisticHolder {
        private final ArrayList<StatisticUrl> urls = new ArrayList<>();

        public void addStatistic(StatisticUrl url) {
            // Null addresses are dropped, so none of the methods below meet a null entry.
            if (url != null) urls.add(url);
        }

        public int getStatisticCount(String type) {
            return getStatisticByType(type).size();
        }

        public List<StatisticUrl> getStatisticByType(String type) {
            ArrayList<StatisticUrl> result = new ArrayList<>();
            for (StatisticUrl u : urls) {
                // A fresh list is built on each call, and an address with a null type never
                // matches.
                if (u.type != null && u.type.equals(type)) result.add(u);
            }
            return result;
        }

        public void writeToSerializer(Serializer s) {
            s.writeInt(urls.size());
            for (StatisticUrl u : urls) s.writeStreamParcelable(u);
        }

        public void readFromSerializer(Serializer s) {
            // Reads a count and then that many entries, appending to the addresses already held;
            // entries read as null are skipped.
            int n = s.readInt();
            for (int i = 0; i < n; i++) {
                StatisticUrl u = s.readStreamParcelable(StatisticUrl.CREATOR);
                if (u != null) urls.add(u);
            }
        }
    }
}
