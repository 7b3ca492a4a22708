package sova.x.statistics;

import com.vk.core.serialize.Serializer;

/**
 * A statistics address to call (an ad impression, click ... or a plain url from the server), with the
 * event type it counts and the ad it belongs to.
 */
public class StatisticUrl extends Serializer.StreamParcelableAdapter {

    public final String url;
    public final String type;
    public final int adsId1;
    public final int adsId2;
    /** How many events of this type the holder may send; -1 without a limit. */
    public final int typeCount;
    public transient Statistic holder;

    public StatisticUrl(String url) {
        this(url, "", 0, 0, -1, null);
    }

    public StatisticUrl(String url, String type, int adsId1, int adsId2, int typeCount, Statistic holder) {
        this.url = url;
        this.type = type;
        this.adsId1 = adsId1;
        this.adsId2 = adsId2;
        this.typeCount = typeCount;
        this.holder = holder;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeString(url);
        s.writeString(type);
        s.writeInt(adsId1);
        s.writeInt(adsId2);
        s.writeInt(typeCount);
    }

    public static final Serializer.Creator<StatisticUrl> CREATOR = new Serializer.CreatorAdapter<StatisticUrl>() {
        @Override
        public StatisticUrl createFromSerializer(Serializer s) {
            return new StatisticUrl(s.readString(), s.readString(), s.readInt(), s.readInt(), s.readInt(), null);
        }

        @Override
        public StatisticUrl[] newArray(int size) {
            return new StatisticUrl[size];
        }
    };
}
