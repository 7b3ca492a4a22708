package sova.x.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vk.common.links.LinkRouter;
import com.vk.core.util.Screen;

import sova.x.R;
import sova.x.auth.AuthSession;

/**
 * The QR dialog of the friends search: shows the user's own code (the account's invite link) and scans a friend's code
 * with the camera; a scanned code is opened as a link (subclasses take it in onQrScanned).
 */
public class BarcodeShareFragment extends DialogFragment implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QRCodeReader reader = new QRCodeReader();
    private DialogInterface.OnDismissListener dismissListener;
    private Camera camera;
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
        String link = AuthSession.get().getInviteLink();
        if (TextUtils.isEmpty(link)) {
            code.setVisibility(View.GONE);
        } else {
            code.setImageBitmap(encode(link, Screen.dp(200)));
        }
        root.addView(code, new LinearLayout.LayoutParams(Screen.dp(200), Screen.dp(200)));
        TextView explain = new TextView(getActivity());
        explain.setId(R.id.barcode_share_explain);
        explain.setText(R.string.barcode_share_explain_text);
        explain.setGravity(Gravity.CENTER);
        root.addView(explain, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextureView preview = new TextureView(getActivity());
        preview.setSurfaceTextureListener(this);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(240)));
        return root;
    }

    /** The QR code of text as a black-on-white bitmap of size x size; null when it can't be encoded. */
    static Bitmap encode(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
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
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            camera = Camera.open();
            camera.setPreviewTexture(surface);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            releaseCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (scanned) return;
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            scanned = true;
            String text = result.getText();
            mainHandler.post(() -> {
                if (isAdded()) onQrScanned(text);
            });
        } catch (Exception notFound) {
            reader.reset();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
