/*
 * Adds a circular crop to ImageLoader's bitmap loads for code that draws bitmaps itself; getBitmap
 * passes straight through, so a null URL ends the stream with an error.
 */
package com.vk.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/** Bitmaps by URL for places without an image view (notifications). */
public final class VKImageLoader {

    private VKImageLoader() {
    }

    public static Observable<Bitmap> getBitmap(String url) {
        return ImageLoader.loadBitmap(url);
    }

    /** The picture cut to a circle, as avatars show. */
    public static Observable<Bitmap> getCircleBitmap(String url) {
        return getBitmap(url).map(new Function<Bitmap, Bitmap>() {
            @Override
            public Bitmap apply(Bitmap source) {
                // The circle's diameter is the shorter side, so a 300×200 picture gives a 200×200
                // output.
                int size = Math.min(source.getWidth(), source.getHeight());
                // A new ARGB_8888 bitmap starts transparent, so the corners outside the circle
                // stay clear.
                Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                // Shifts the shader so the square is centred: for 300×200 the picture moves 50 px
                // left and 0 up, which cuts 50 px off each side.
                matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
                return out;
            }
        });
    }
}
