/*
 * Produces one image file inside the app's files directory and returns its path. For the camera,
 * the file's content Uri is passed to the capture intent, and the camera app writes the photo
 * there. For the gallery, the chosen content is copied into the same file when the result comes
 * back. Either way the answer is RESULT_OK with the "file" extra only if the file ended up
 * non-empty. The path survives recreation through the saved state, so a result that arrives after
 * the activity was rebuilt still checks the file that was handed out.
 */
package sova.x;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks one image and returns its local file path as the "file" extra. Type 1 takes a photo with
 * the camera; any other type picks one from the gallery.
 */
public class ImagePickerActivity extends Activity {
    /**
     * These codes tell onActivityResult which launch a result belongs to. Only REQ_GALLERY needs a
     * copy step.
     */
    private static final int REQ_GALLERY = 1;
    private static final int REQ_CAMERA = 2;

    /**
     * The file both paths fill. It is named pick_ plus the current milliseconds, so each picker
     * gets its own file.
     */
    private File target;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Bundle args = new Bundle();

        public Builder setSingleMode(boolean single) {
            args.putBoolean("single", single);
            return this;
        }

        public Builder setMode(int mode) {
            args.putInt("type", mode);
            return this;
        }

        /**
         * The result goes back to the fragment's own onActivityResult under requestCode.
         */
        public void startForResult(Fragment fragment, int requestCode) {
            fragment.startActivityForResult(new Intent(fragment.getActivity(), ImagePickerActivity.class).putExtras(args), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = new File(getFilesDir(), ".hidden");
        // Creates the .hidden directory if it is missing, since FileOutputStream and the camera
        // cannot create parent directories.
        dir.mkdirs();
        target = new File(dir, "pick_" + System.currentTimeMillis() + ".jpg");
        // On recreation, the fresh name from above is replaced with the saved one, and nothing is
        // launched again. The pending camera or gallery result then lands on the file it was meant
        // for.
        if (savedInstanceState != null) {
            target = new File(savedInstanceState.getString("target"));
            return;
        }
        if (getIntent().getIntExtra("type", 0) == 1) {
            // FileProvider gives the camera app a content Uri for a private file, together with
            // write permission through the flag below.
            Uri output = FileProvider.getUriForFile(this, "sova.x.files", target);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, REQ_CAMERA);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_GALLERY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("target", target.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result has already written into target. Only a gallery Uri has to be copied
        // into it.
        if (resultCode == RESULT_OK && requestCode == REQ_GALLERY && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB blocks until read returns -1, the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A failed open, read or write is reported to the caller as a cancel. A partly
                // written file still fails the length check when nothing was written.
                resultCode = RESULT_CANCELED;
            }
        }
        // The length check makes an OK without a photo count as a cancel. For example, a camera
        // that returned RESULT_OK but wrote nothing leaves length 0.
        if (resultCode == RESULT_OK && target.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra("file", target.getAbsolutePath()));
        } else {
            setResult(RESULT_CANCELED);
        }
        // Every result ends the picker, because it has no screen of its own to fall back to.
        finish();
    }
}
