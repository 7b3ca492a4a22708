package sova.x.data;

import com.vk.core.serialize.Serializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Who may see or do something (a video, its comments ...): the rules in force and the values the screen
 * offers; toApiValue() gives the comma list the API takes.
 */
public class PrivacySetting extends Serializer.StreamParcelableAdapter {

    /** The setting's API key ("photos_with", "stories" ...). */
    public String key;
    public String title;
    public List<PrivacyRule> rules = new ArrayList<>();
    public List<String> supportedValues = new ArrayList<>();

    public PrivacySetting() {
    }

    /** A copy that the screen may change without touching the original. */
    public PrivacySetting(PrivacySetting other) {
        key = other.key;
        title = other.title;
        rules = new ArrayList<>(other.rules);
        supportedValues = new ArrayList<>(other.supportedValues);
    }

    /** The rules' keys joined by commas. */
    public String toApiValue() {
        StringBuilder sb = new StringBuilder();
        for (PrivacyRule r : rules) {
            if (sb.length() > 0) sb.append(',');
            sb.append(r.key());
        }
        return sb.toString();
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeString(key);
        s.writeString(title);
        s.writeInt(rules.size());
        for (PrivacyRule r : rules) {
            s.writeString(r.key());
            s.writeString(r.getTitle());
        }
        s.writeInt(supportedValues.size());
        for (String v : supportedValues) s.writeString(v);
    }

    public static final Serializer.Creator<PrivacySetting> CREATOR = new Serializer.CreatorAdapter<PrivacySetting>() {
        @Override
        public PrivacySetting createFromSerializer(Serializer s) {
            PrivacySetting p = new PrivacySetting();
            p.key = s.readString();
            p.title = s.readString();
            int n = s.readInt();
            for (int i = 0; i < n; i++) p.rules.add(new PrivacyRule(s.readString(), s.readString()));
            n = s.readInt();
            for (int i = 0; i < n; i++) p.supportedValues.add(s.readString());
            return p;
        }

        @Override
        public PrivacySetting[] newArray(int size) {
            return new PrivacySetting[size];
        }
    };

    /** One rule: its API key ("all", "friends", "only_me" ...) and the text shown for it. */
    public static class PrivacyRule {
        private final String key;
        private final String title;

        public PrivacyRule(String key, String title) {
            this.key = key;
            this.title = title;
        }

        public String key() {
            return key;
        }

        public String getTitle() {
            return title;
        }
    }
}
