/*
 * Shows a feed card asking the user to confirm or reject a photo tag placed by another user.
 * applyLayout builds the "tagged you" text from a gendered string and link markup for the user,
 * sets the user's photo, and wires two buttons. The accept and reject buttons send
 * AcceptTagRequest or RemovePhotoTagRequest for the entry's type, postId and targetId. Either
 * request, on success, runs the onConfirmed callback, broadcasts a PHOTO_REMOVED intent with the
 * post id under a permission, and lowers the shared photos counter by one.
 */
package sova.app.ui.posts;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.vk.core.ui.Font;
import com.vk.imageloader.view.VKImageView;

import sova.x.Counters;
import sova.x.GlobalText;
import sova.x.LinkSpan;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.UserProfile;
import sova.api.ApiCallback;
import sova.api.ApiRequest;
import sova.x.api.photos.AcceptTagRequest;
import sova.x.api.photos.RemovePhotoTagRequest;

public final class TagConfirmItem extends FeedItem {
    private UserProfile user;
    private int targetId;
    private Runnable onConfirmed;

    public TagConfirmItem(NewsEntry entry, UserProfile user, int targetId, Runnable onConfirmed) {
        super(entry);
        this.user = user;
        this.targetId = targetId;
        this.onConfirmed = onConfirmed;
    }

    @Override
    public int getViewType() {
        return 16;
    }

    @Override
    public int getImageCount() {
        return 1;
    }

    @Override
    public String getImageURL(int pos) {
        // The one image slot is the tagging user's photo.
        return user.photo;
    }

    public static View createView(Context context) {
        return View.inflate(context, R.layout.post_item_confirm_tag, null);
    }

    @Override
    public void applyLayout(View view, int pos) {
        // The name is wrapped in "[id…|name]" markup so parseLinks turns it into a LinkSpan; the
        // result is cast to Spannable so a span can be added.
        Spannable str = (Spannable) GlobalText.parseLinks(view.getContext().getString(user.female ? R.string.user_tagged_you_f : R.string.user_tagged_you_m,
                "[id" + user.uid + "|" + user.fullName + "]"));
        LinkSpan[] spans = str.getSpans(0, str.length(), LinkSpan.class);
        // The code needs the parsed text to hold at least one LinkSpan; the first one, which
        // covers the user's name, gets the medium typeface.
        int start = str.getSpanStart(spans[0]);
        int end = str.getSpanEnd(spans[0]);
        str.setSpan(new Font.TypefaceSpan(Font.Medium), start, end, 0);
        ((TextView) view.findViewById(R.id.text)).setText(str);
        view.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // wrapProgress ties the request to a progress indicator in the button's context.
                // Only onSuccess is overridden, so failures get the default ApiCallback handling
                // and leave the card and counter unchanged.
                ApiRequest<Boolean> request = new AcceptTagRequest(type, postId, targetId).setCallback(new ApiCallback(v.getContext()) {
                    @Override
                    public void onSuccess() {
                        onConfirmed.run();
                        Intent intent = new Intent("com.vkontakte.android.PHOTO_REMOVED");
                        intent.putExtra("aid", -9000);
                        intent.putExtra("pid", postId);
                        v.getContext().sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
                        decrementTagCount();
                    }
                }).wrapProgress(v.getContext());
                v.getContext();
                request.exec();
            }
        });
        // Reject mirrors accept exactly, except for the request class, so both paths run the same
        // success steps.
        view.findViewById(R.id.reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ApiRequest<Boolean> request = new RemovePhotoTagRequest(type, postId, targetId).setCallback(new ApiCallback(v.getContext()) {
                    @Override
                    public void onSuccess() {
                        onConfirmed.run();
                        Intent intent = new Intent("com.vkontakte.android.PHOTO_REMOVED");
                        intent.putExtra("aid", -9000);
                        intent.putExtra("pid", postId);
                        v.getContext().sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
                        decrementTagCount();
                    }
                }).wrapProgress(v.getContext());
                v.getContext();
                request.exec();
            }
        });
        ((VKImageView) view.findViewById(R.id.photo)).load(getImageURL(0));
    }

    /**
     * Shared by both success paths, so accepting or rejecting a tag each lower the photos counter
     * by exactly one.
     */
    static void decrementTagCount() {
        Counters.setPhotos(Counters.getPhotos() - 1);
    }
}
