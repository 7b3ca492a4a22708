package sova.x;

import com.vk.api.users.UsersGetRequest;

import org.json.JSONObject;

import sova.api.ApiCallback2;
import sova.x.auth.AuthSession;

/**
 * Runs after a sign-in: loads the signed-in user's name and photo into the session, which the
 * menu header shows.
 */
public final class PostLoginTasks {

	public static void run() {
		new UsersGetRequest().setCallback(new ApiCallback2<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				JSONObject user = result.optJSONArray("response").optJSONObject(0);
				AuthSession.getInstance()
						.setName(user.optString("first_name") + " " + user.optString("last_name"))
						.setPhoto(user.optString("photo_100"))
						.save();
			}
		}).exec();
	}
}
