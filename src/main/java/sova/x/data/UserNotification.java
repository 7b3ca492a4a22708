package sova.x.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.dto.common.Image;
import com.vk.dto.common.ImageSize;
import com.vk.core.serialize.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.api.apps.HideNotificationRequest;

/**
 * A notice the server puts at the top of a screen (the sticker store, the gift catalog): a picture,
 * a title, a line of text and the link it opens. The user hides it by its id.
 */
public class UserNotification extends Serializer.StreamParcelableAdapter {
    public final int id;
    @Nullable public final String title;
    @Nullable public final String subtitle;
    @Nullable public final String link;
    /** The text of the notice's action button (it opens link). */
    @Nullable public final String buttonText;
    private final Image image;

    public UserNotification(JSONObject o) throws JSONException {
        id = o.optInt("id");
        title = o.optString("title", null);
        subtitle = o.optString("message", null);
        link = o.optString("link", null);
        buttonText = o.optString("button", null);
        image = new Image(o.optJSONArray("image"));
    }

    private UserNotification(Serializer s) {
        id = s.readInt();
        title = s.readString();
        subtitle = s.readString();
        link = s.readString();
        buttonText = s.readString();
        image = s.readStreamParcelable(Image.CREATOR);
    }

    @Override
    public void serializeTo(@NonNull Serializer s) {
        s.writeInt(id);
        s.writeString(title);
        s.writeString(subtitle);
        s.writeString(link);
        s.writeString(buttonText);
        s.writeStreamParcelable(image);
    }

    public static final Serializer.Creator<UserNotification> CREATOR = new Serializer.CreatorAdapter<UserNotification>() {
        @Override
        public UserNotification createFromSerializer(@NonNull Serializer s) {
            return new UserNotification(s);
        }

        @Override
        public UserNotification[] newArray(int size) {
            return new UserNotification[size];
        }
    };

    /** The user closed the notice: the server stops sending it. */
    public void onDismiss(Context context) {
        new HideNotificationRequest(false, id).exec();
    }

    /** The user followed the notice; with hide the server stops sending it. */
    public void onAction(Context context, boolean hide) {
        if (hide) new HideNotificationRequest(false, id).exec();
    }

    /** The picture size whose width is closest to width, or null when there is no picture. */
    @Nullable
    public ImageSize getImage(int width) {
        return image.findClosestByWidth(width);
    }
}
