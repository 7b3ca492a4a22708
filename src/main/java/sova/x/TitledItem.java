/*
 * Holds an item's id and title. An item whose id is a string keeps it as stringId and also gets a
 * generated int id from a shared counter that starts at -10 and counts down: -10, then -11, and so
 * on. resetIdCounter restarts that sequence, so ids generated after a reset repeat earlier ones.
 */
package sova.x;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class TitledItem {

	private static final AtomicInteger ID_COUNTER = new AtomicInteger(-10);

	private int id;
	private String stringId;
	private String title;

	public TitledItem() {
		// empty
	}

	public TitledItem(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public TitledItem(String stringId, String title) {
		this.id = ID_COUNTER.getAndDecrement();
		this.stringId = stringId;
		this.title = title;
	}

	public TitledItem(JSONObject o) throws JSONException {
		Object id = o.get("id");
		if (id instanceof String) {
			this.stringId = (String) id;
			this.id = ID_COUNTER.getAndDecrement();
		} else {
			// A numeric id that is not an Integer makes this cast throw ClassCastException.
			this.id = (Integer) id;
		}
		title = o.getString("title");
	}

	public final int getId() {
		return id;
	}

	public final String getStringId() {
		return stringId;
	}

	public final String getTitle() {
		return title;
	}

	public final boolean hasStringId() {
		// A null or empty stringId counts as absent.
		return !TextUtils.isEmpty(stringId);
	}

	public static void resetIdCounter() {
		ID_COUNTER.set(-10);
	}
}
