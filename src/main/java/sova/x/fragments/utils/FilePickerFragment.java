/*
 * Works as a windowless step between a caller and the system chooser. onCreate opens the chooser
 * once. onActivityResult collects the returned content URIs, asks the provider for each one's
 * display name and size, and drops any that are over the limit. It then finishes the host
 * activity, whose result is the one the caller receives, so each path ends in setResult and
 * finish.
 */
package sova.x.fragments.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;

import sova.x.R;
import sova.x.attachments.PendingDocumentAttachment;
import sova.x.upload.UploadManager;

/**
 * Picks files to upload: opens the system's file chooser (several files at once) and returns the chosen
 * ones as PendingDocumentAttachments under "files" (RESULT_OK). A file larger than the builder's
 * setMaxFileSize is left out with a message. Start it with new Builder().setMaxFileSize(bytes)
 * .startForResult(fragment, requestCode).
 */
public class FilePickerFragment extends Fragment {

    /**
     * Request code of the chooser; onActivityResult ignores results with any other code.
     */
    private static final int PICK_FILES = 1;

    public static class Builder extends FragmentLauncher {

        public Builder() {
            super(FilePickerFragment.class);
        }

        /** Files larger than this many bytes are not taken (0: no limit). */
        public Builder setMaxFileSize(long bytes) {
            // Read back in onActivityResult under the same key; when the builder never sets it,
            // the lookup yields 0, which turns the size check off.
            args.putLong("max_file_size", bytes);
            return this;
        }

        /** Opens the picker; its result comes to the fragment's onActivityResult with this request code. */
        public void startForResult(Fragment fragment, int requestCode) {
            startFragmentForResult(fragment, requestCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the chooser is already open and its result still comes back here, so
        // opening it again would stack a second chooser.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, null), PICK_FILES);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        // With no attached activity there is nowhere to deliver the result.
        if (requestCode != PICK_FILES || activity == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // Several picks arrive as ClipData items, while a single pick may arrive only as the
        // intent's data, so both forms are read.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        long maxSize = getArguments() != null ? getArguments().getLong("max_file_size", 0) : 0;
        ArrayList<PendingDocumentAttachment> files = new ArrayList<>();
        for (Uri uri : uris) {
            String name = uri.getLastPathSegment();
            // The size stays 0 when the provider returns no row or no SIZE column, and a size of 0
            // always passes the limit check below.
            long size = 0;
            Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int nameColumn = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeColumn = c.getColumnIndex(OpenableColumns.SIZE);
                        if (nameColumn >= 0 && c.getString(nameColumn) != null) {
                            name = c.getString(nameColumn);
                        }
                        if (sizeColumn >= 0) {
                            size = c.getLong(sizeColumn);
                        }
                    }
                } finally {
                    c.close();
                }
            }
            // Example: with a limit of 10485760 bytes, a 12000000-byte file shows the message and
            // is skipped while the other files go on.
            if (maxSize > 0 && size > maxSize) {
                Toast.makeText(activity, getString(R.string.file_too_large, name), Toast.LENGTH_SHORT).show();
                continue;
            }
            // The extension is the text after the last dot, so "report.pdf" gives "pdf"; a name
            // without a dot gives the whole name, and a null name gives null.
            int dot = name != null ? name.lastIndexOf('.') : -1;
            String ext = dot >= 0 ? name.substring(dot + 1) : name;
            // The same form DocumentsViewFragment builds for picked gallery files.
            files.add(new PendingDocumentAttachment(name, uri.toString(), (int) size, uri.toString(), 0, UploadManager.nextId(), ext));
        }
        // The result is cancelled when every file was dropped, though the empty list is still
        // attached under "files".
        activity.setResult(files.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("files", files));
        activity.finish();
    }
}
