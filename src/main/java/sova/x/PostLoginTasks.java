package sova.x;

import com.vk.api.users.UsersGetRequest;

import org.json.JSONObject;

import sova.api.ApiCallback2;
import sova.x.auth.AuthSession;
import sova.x.ui.widget.LeftMenuView;

/**
 * Runs after a sign-in: loads the signed-in user's name and photo into the session, which the
 * menu header shows; the drawer's header shows them as they arrive.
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
				// the drawer's header, built at the start without them, shows the name and photo now
				if (LeftMenuView.instance != null) {
					LeftMenuView.instance.rebuildMenu();
				}
			}
		}).exec();
	}
}
