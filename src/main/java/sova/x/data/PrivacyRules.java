package sova.x.data;

/** Privacy rules the app checks by name; a rule compares by its API key. */
public final class PrivacyRules {
    /** Everyone may see it. */
    public static final PrivacySetting.PrivacyRule ALL = new PrivacySetting.PrivacyRule("all", "All users");
    /** A public album or video: the same rule as {@link #ALL}. */
    public static final PrivacySetting.PrivacyRule PUBLIC = ALL;

    private PrivacyRules() {
    }
}
