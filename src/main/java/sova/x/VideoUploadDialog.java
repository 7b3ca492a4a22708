/*
 * Runs a bare activity whose only visible UI is an alert dialog asking for a video title and
 * description, then queues an upload of the video passed in. The static launcher puts the owner id
 * and video Uri into the intent as extras, and the OK handler reads them back to build a
 * VideoUploadTask from the trimmed inputs and hand it to UploadManager. The task carries a
 * completion notification that opens the owner's videos page. Any dismissal of the dialog finishes
 * the activity, and the typed text survives recreation through the saved-state keys "title" and
 * "desc".
 */
package sova.x;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.ui.Font;
import com.vk.core.util.Screen;

import sova.x.auth.AuthSession;
import sova.api.video.VideoSave;
import sova.x.media.video.VideoEncoderSettings;
import sova.x.upload.VideoUploadTask;
import sova.x.upload.UploadManager;

public final class VideoUploadDialog extends AppCompatActivity {

    public static final String CLASS_NAME = "com.vkontakte.android.VideoUploadDialog";

    /**
     * Both fields are created in onCreate and read later by the OK handler and the save and
     * restore callbacks, so onCreate must run before any of them.
     */
    EditText titleInput;
    EditText descriptionInput;

    /**
     * The extra keys "ownerId" and "videoUri" must match the keys read in the OK handler.
     */
    public static void launch(@NonNull Context context, int ownerId, @NonNull Uri videoUri) {
        Intent intent = new Intent(context, VideoUploadDialog.class);
        intent.putExtra("ownerId", ownerId);
        intent.putExtra("videoUri", videoUri);
        context.startActivity(intent);
    }

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the enter animation so only the dialog seems to appear; finish turns off the
        // exit animation the same way.
        overridePendingTransition(0, 0);

        TextView titleView = new TextView(this);
        titleView.setIncludeFontPadding(false);
        titleView.setText(R.string.share_video_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setTypeface(Font.Medium.getTypeface());
        titleView.setTextColor(ContextCompat.getColor(this, R.color.gray_title));
        // The same 24dp inset is used for the title's sides and top and for the content's sides
        // and bottom, so the fields line up with the title text.
        int titlePadding = Screen.dp(24);

        //noinspection SuspiciousNameCombination
        titleView.setPadding(titlePadding, titlePadding, titlePadding, 0);

        LinearLayout contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(titlePadding, Screen.dp(20), titlePadding, titlePadding);

        titleInput = new EditText(this);
        titleInput.setTypeface(Font.Regular.getTypeface());
        titleInput.setIncludeFontPadding(false);
        titleInput.setHint(R.string.share_video_name);
        titleInput.setMaxLines(1);
        titleInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLP.bottomMargin = Screen.dp(8);
        contentView.addView(titleInput, titleLP);

        descriptionInput = new EditText(this);
        descriptionInput.setTypeface(Font.Regular.getTypeface());
        descriptionInput.setIncludeFontPadding(false);
        descriptionInput.setHint(R.string.share_video_description);
        descriptionInput.setMaxLines(4);
        descriptionInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        LinearLayout.LayoutParams descriptionLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView.addView(descriptionInput, descriptionLP);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCustomTitle(titleView);
        dialog.setView(contentView);
        // A dialog closed by either button, the back key or an outside tap calls this listener, so
        // the activity always closes along with it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                int ownerId = getIntent().getIntExtra("ownerId", AuthSession.getCurrent().getUserId());
                Intent videosIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/videos" + ownerId));
                PendingIntent goToVideosIntent = PendingIntent.getActivity(VideoUploadDialog.this, 0, videosIntent, 0);

                // The video Uri extra set by launch is required here, because it is turned into a
                // string with no null check.
                VideoUploadTask task = new VideoUploadTask(getIntent().getParcelableExtra("videoUri").toString(),
                        trimmedText(titleInput),
                        trimmedText(descriptionInput),
                        VideoEncoderSettings.DEFAULT,
                        VideoSave.Target.VIDEO,
                        ownerId,
                        true);
                task.setNotificationInfo(getString(R.string.video_upload_ok),
                        getString(R.string.video_upload_ok_long),
                        goToVideosIntent);

                // The positive button then dismisses the dialog, and the dismiss listener finishes
                // the activity.
                UploadManager.enqueue(VideoUploadDialog.this, task);
            }
        });
        // Cancel queues nothing; the dialog still dismisses, which finishes the activity.
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // do nothing
            }
        });
        dialog.show();
    }

    @Override
    public final void finish() {
        super.finish();
        // Called after super.finish so that closing shows no exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected final void onSaveInstanceState(@NonNull Bundle outState) {
        // The saved values are trimmed, so leading and trailing spaces are lost when the activity
        // is recreated.
        outState.putString("title", trimmedText(titleInput));
        outState.putString("desc", trimmedText(descriptionInput));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // This runs after onCreate has rebuilt the dialog with empty inputs, so the fields exist
        // and receive the saved text.
        super.onRestoreInstanceState(savedInstanceState);
        titleInput.setText(savedInstanceState.getString("title"));
        descriptionInput.setText(savedInstanceState.getString("desc"));
    }

    @NonNull
    private static String trimmedText(@NonNull EditText editText) {
        // For example, "  My clip " becomes "My clip", and a field holding only spaces gives an
        // empty string.
        return editText.getText().toString().trim();
    }
}
