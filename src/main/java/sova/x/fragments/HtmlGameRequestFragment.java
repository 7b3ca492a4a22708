/*
 * Shows a dialog that asks the current user to confirm sending an in-game request to another user,
 * and sends it on confirmation. loadApplication fetches the application and the recipient over the
 * API and passes them to show. show packs them with the message and request key into arguments and
 * launches this fragment in a centered dialog activity for a result. onCreate reads the arguments
 * back, onViewCreated binds views and button handlers, and onActivityCreated then fills the views,
 * so it relies on the views already being bound.
 */
package sova.x.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.dto.common.ImageSize;
import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.FragmentLauncher;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.AppKitFragment;

import sova.api.ApiCallback2;
import sova.x.api.apps.AppGetRequest;
import sova.x.api.apps.GameRequests;
import sova.x.FragmentDialogActivity;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.UserProfile;
import sova.x.auth.AuthSession;
import sova.x.data.ApiApplication;
import sova.x.ui.TextView;

public class HtmlGameRequestFragment extends AppKitFragment
{
    /**
     * The callback is tied to the given fragment and the progress indicator to its activity, so
     * getActivity must be non-null here; show runs only from success, with the fetched application
     * and user.
     */
    public static void loadApplication(int appId, int userTo, final String message, final String requestKey, final Fragment fragment)
    {
        new AppGetRequest(appId, userTo)
                .setCallback(new ApiCallback2<AppGetRequest.AppGetResult>(fragment) {
                    @Override
                    public void success(AppGetRequest.AppGetResult result) {
                        show(result.application, result.user, message, requestKey, fragment);
                    }
                })
                .wrapProgress(fragment.getActivity())
                .exec();
    }

    /**
     * The bundle keys must match those read in onCreate. The dialog is capped at 360dp wide with a
     * 32dp margin, and the result comes back to the calling fragment with request code 1.
     */
    public static void show(ApiApplication app, UserProfile userTo, String message, String requestKey, Fragment fragment)
    {
        final Bundle args = new Bundle();
        args.putParcelable("application", app);
        args.putParcelable("user_to", userTo);
        args.putString("message", message);
        args.putString("request_key", requestKey);

        new FragmentLauncher(HtmlGameRequestFragment.class,
                new TabletDialogActivity.DialogArgs(FragmentDialogActivity.class)
                        .setMaxWidth(Dimens.dp(360))
                        .setMargin(Dimens.dp(32))
                        .setGravity(Gravity.CENTER)
                        .setWindowAnimations(R.style.StickerDialogAnim)
                        .setBackgroundColor(android.R.color.white),
                args)
                .startFragmentForResult(fragment, 1);
    }

    /**
     * Copied from the arguments in onCreate and used both to fill the views and to build the send
     * request.
     */
    private UserProfile userTo;
    private ApiApplication application;
    private String message;
    private String requestKey;

    /**
     * View references set in onViewCreated and cleared in onDestroyView.
     */
    private TextView messageToView;
    private VKImageView photoView;
    private TextView messageFromView;
    private TextView commentView;
    private VKImageView gamePhotoView;
    private TextView positiveButton;
    private TextView negativeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (ApiApplication) getArguments().getParcelable("application");
        userTo = (UserProfile) getArguments().getParcelable("user_to");
        message = getArguments().getString("message");
        requestKey = getArguments().getString("request_key");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The unformatted string still holds the %s placeholder and is used only to find where the
        // name lands in the formatted text.
        String base = getResources().getString(R.string.htmlgame_somebody_will_receive_notification);
        SpannableString str = new SpannableString(getResources().getString(R.string.htmlgame_somebody_will_receive_notification, userTo.fullName));
        // The name's length equals str.length() - base.length() + 2, since the two characters of
        // %s are replaced. For example, a 20-character base with %s at index 5 and the name "Anna
        // Lee" gives a 26-character str, so the span runs from 5 to 5 + 26 - 20 + 2 = 13, exactly
        // the name. This assumes the name replaces the first %s.
        str.setSpan(new ForegroundColorSpan(0xFF2E3033), base.indexOf("%s"), base.indexOf("%s") + str.length() - base.length() + 2, 0);

        messageToView.setText(str);
        // Sender photo and name come from the signed-in session, not from the arguments.
        photoView.load(AuthSession.getCurrent().getPhoto());
        messageFromView.setText(AuthSession.getCurrent().getName());
        commentView.setText(message);
        // The game icon is loaded only when the app has photos and a size near 36dp with a URL
        // exists; otherwise the view keeps its layout default.
        if (application.photo != null) {
            ImageSize img = application.photo.findClosestByWidth(Dimens.dp(36));
            if (img != null && img.getUrl() != null) {
                gamePhotoView.load(img.getUrl());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.htmlgame_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageToView = (TextView) view.findViewById(R.id.tv_game_to);
        photoView = (VKImageView) view.findViewById(R.id.photo);
        messageFromView = (TextView) view.findViewById(R.id.tv_game_from);
        commentView = (TextView) view.findViewById(R.id.tv_game_comment);
        gamePhotoView = (VKImageView) view.findViewById(R.id.iv_game_photo);

        positiveButton = (TextView) view.findViewById(R.id.positive);
        negativeButton = (TextView) view.findViewById(R.id.negative);

        // Sends the request with the app id, recipient uid, message and key. The activity check
        // covers the fragment being detached before the response arrives.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameRequests.send(application.id, userTo.uid, message, requestKey)
                        .setCallback(new ApiCallback2<Boolean>(HtmlGameRequestFragment.this) {
                            @Override
                            public void success(Boolean result) {
                                if (getActivity() != null) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                        })
                        .wrapProgress(getActivity())
                        .exec();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without sending anything, so the caller sees RESULT_CANCELED.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the view references so the destroyed view hierarchy is not held while the fragment
        // instance lives on.
        messageToView = null;
        photoView = null;
        messageFromView = null;
        commentView = null;
        gamePhotoView = null;
        positiveButton = null;
        negativeButton = null;
    }
}
