package sova.x.api.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A donation widget ("data": {"text", "goal", "collected", "backers", "currency"}): how much of the goal the backers
 * gave. Its button is the widget's "more" button ("more_target": where its link opens).
 */
public final class WidgetDonation extends Widget {
    private final String text;
    private final int goal;
    private final int collected;
    private final int backersCount;
    private final String currency;
    private final String buttonLinkTarget;

    public WidgetDonation(JSONObject json) throws JSONException {
        super(json);
        JSONObject data = json.getJSONObject("data");
        text = data.optString("text");
        goal = data.optInt("goal");
        collected = data.optInt("collected");
        backersCount = data.optInt("backers");
        currency = data.optString("currency");
        buttonLinkTarget = json.optString("more_target", null);
    }

    public String getText() {
        return text;
    }

    public int getGoal() {
        return goal;
    }

    public int getCollected() {
        return collected;
    }

    public int getBackersCount() {
        return backersCount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getButtonLink() {
        return getButtonUrl();
    }

    public String getButtonLinkTarget() {
        return buttonLinkTarget;
    }
}
