package sova.x.data;

/** Privacy rules the app checks by name; a rule compares by its API key. */
public final class PrivacyRules {
    /** Everyone may see it. */
    public static final PrivacySetting.PrivacyRule ALL = new PrivacySetting.PrivacyRule("all", "All users");
    /** A public album or video: the same rule as {@link #ALL}. */
    public static final PrivacySetting.PrivacyRule PUBLIC = ALL;
    /** The rule a new setting starts from: everyone. */
    public static final PrivacySetting.PrivacyRule DEFAULT_RULE = ALL;

    private PrivacyRules() {
    }

    /** The setting's rules as the screen shows them: their titles joined by commas. */
    public static String getDescription(PrivacySetting setting) {
        StringBuilder sb = new StringBuilder();
        for (PrivacySetting.PrivacyRule r : setting.rules) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(r.getTitle());
        }
        return sb.toString();
    }
}
