/*
 * A dialog that builds its layout in code: a QR image of the user's profile link, an explanation,
 * and a camera preview. When the preview's TextureView gets a surface, it opens camera 0, points
 * the preview at that surface and attaches a QrScannerPreview, whose callback hands the first read
 * code to onQrScanned. The camera is released when the surface is destroyed or when setting it up
 * throws. A dismiss listener set by the caller is told after the dialog's own dismissal.
 */
package sova.x.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.common.links.LinkRouter;
import com.vk.core.util.Screen;
import com.vk.media.camera.CameraHolder;
import com.vk.media.camera.CameraManager;
import com.vk.media.camera.qrcode.QrScannerPreview;
import com.vk.media.camera.qrcode.QrUtils;
import com.vk.sharing.SharingHelper;

import sova.x.R;
import sova.x.auth.AuthSession;

/**
 * The QR dialog of the friends search: shows the user's own code (the link of their profile; a tap shares it) and
 * scans a friend's code with the camera; a scanned code is opened as a link (subclasses take it in onQrScanned).
 */
public class BarcodeShareFragment extends DialogFragment implements TextureView.SurfaceTextureListener {

    private DialogInterface.OnDismissListener dismissListener;
    private CameraManager.CameraProxy camera;
    private QrScannerPreview scanner;
    /**
     * Set on the first decoded code, so codes decoded before the dialog closes don't open the link
     * again.
     */
    private boolean scanned;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = Screen.dp(16);
        root.setPadding(pad, pad, pad, pad);
        ImageView code = new ImageView(getActivity());
        code.setId(R.id.my_barcode_view);
        // The same link is encoded into the QR bitmap and shared on a tap, so what is shown and
        // what is shared always match.
        String link = "https://vk.com/id" + AuthSession.get().getUserId();
        code.setImageBitmap(QrUtils.encodeQr(link));
        code.setOnClickListener(v -> SharingHelper.shareLink(getActivity(), link));
        root.addView(code, new LinearLayout.LayoutParams(Screen.dp(200), Screen.dp(200)));
        TextView explain = new TextView(getActivity());
        explain.setId(R.id.barcode_share_explain);
        explain.setText(R.string.barcode_share_explain_text);
        explain.setGravity(Gravity.CENTER);
        root.addView(explain, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextureView preview = new TextureView(getActivity());
        // The camera is opened only from this listener's callback, once the TextureView has a
        // surface to draw into.
        preview.setSurfaceTextureListener(this);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(240)));
        return root;
    }

    /** A code was read: opens it as a link and closes the dialog. */
    public void onQrScanned(String data) {
        LinkRouter.openLink(getActivity(), data);
        dismiss();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog's own handling runs first; the caller's listener is told afterwards, and only
        // if one was set.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Any exception from opening, configuring or starting the camera lands in the catch,
            // which releases whatever was already set up.
            camera = CameraHolder.getInstance().open(0);
            QrUtils.configureCamera(camera.getCamera());
            camera.setPreviewTexture(surface);
            // the scanner decodes the preview's frames and hands a read code over on the main thread
            scanner = new QrScannerPreview(camera, text -> {
                // isAdded skips a code decoded after the fragment left its activity, when
                // getActivity would return null.
                if (!scanned && isAdded()) {
                    scanned = true;
                    onQrScanned(text);
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            releaseCamera();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        // Returning true tells the TextureView it may free the surface now, since the camera has
        // stopped drawing into it.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void releaseCamera() {
        if (scanner != null) {
            scanner.waitUntilStarted();
            scanner = null;
        }
        if (camera != null) {
            // Clears the frame callback, stops the preview and hands the camera back to
            // CameraHolder; nulling both fields makes a second call, such as after a failed open,
            // do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            CameraHolder.getInstance().release();
            camera = null;
        }
    }
}
