/*
 * Shows up to four thumbnails as one image with rounded corners. One thumb fills the view, two sit
 * side by side, three put one on the left and two stacked on the right, and four form a two-by-two
 * grid. setThumbs stores the list and, once the view has a size, layoutThumbs picks a width for
 * each image, sets each holder's drawable bounds and starts loading; otherwise onSizeChanged does
 * the layout later. onDraw paints the placeholder and thumbnails into an offscreen bitmap made in
 * onSizeChanged, then draws that bitmap through a shader shaped as a rounded rectangle or a path
 * with a separate radius per corner.
 */
package com.vk.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.core.util.CollectionUtils;
import com.vk.dto.music.Thumb;
import com.vk.imageloader.view.VKMultiImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sova.x.R;
import sova.x.ViewUtils;

public final class ThumbsImageView extends VKMultiImageView {
  private List<Thumb> thumbs;

  private Paint paint;
  private Canvas canvas;
  private RectF bounds;
  private int radiusTopLeft;
  private int radiusTopRight;
  private int radiusBottomLeft;
  private int radiusBottomRight;
  private Path clipPath = null;
  private Drawable currentPlaceholder;
  private Drawable loadingDrawable;
  private Drawable emptyDrawable;
  /**
   * Requested image URL per grid slot; at most four are used.
   */
  private String[] urls = new String[4];
  private int thumbCount = 0;
  /**
   * Pixel width requested from each thumb when choosing its URL, filled by calculateImageDimens.
   */
  private int[] widths = new int[4];

  public ThumbsImageView(Context context) {
    super(context);
  }

  public ThumbsImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ThumbsImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void init(@NonNull Context context, @Nullable AttributeSet attrs) {
    super.init(context, attrs);
    if(attrs != null) {
      // Reads the corner radius and the loading and empty drawables from the drawee hierarchy
      // attributes; the radius defaults to 0 when absent.
      TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.GenericDraweeHierarchy);
      setCornerRadius(attributesArray.getDimensionPixelSize(24, 0));
      loadingDrawable = attributesArray.getDrawable(1);
      emptyDrawable = attributesArray.getDrawable(6);
      attributesArray.recycle();
    } else {
      setCornerRadius(0);
    }
    if(emptyDrawable != null) {
      setPlaceholderDrawable(emptyDrawable);
    }

    bounds = new RectF();
    updateClipPath();

    paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    // One holder per grid slot, so layoutThumbs can index holders 0 to 3 for any count.
    for(int i = 0; i < 4; i++) {
      addHolder();
    }

    setScaleType(ScalingUtils.ScaleType.CENTER_CROP);
  }

  public void setCornerRadius(int radius){
    setCornerRadii(radius,radius,radius,radius);
  }

  public void setCornerRadii(int topLeft,int topRight,int bottomLeft,int bottomRight){
    this.radiusTopLeft = topLeft;
    this.radiusTopRight = topRight;
    this.radiusBottomLeft = bottomLeft;
    this.radiusBottomRight = bottomRight;
    updateClipPath();
  }

  public void setPlaceholderImage(@DrawableRes int resId){
    // Only replaces the drawable used for empty lists; the placeholder on screen changes at the
    // next setThumbs with no thumbs.
    emptyDrawable = ViewUtils.getDrawable(getContext(), resId);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if(currentPlaceholder != null){
      currentPlaceholder.setBounds(0, 0, w, h);
    }

    final int left = getPaddingLeft();
    final int right = getPaddingRight();
    final int top = getPaddingTop();
    final int bottom = getPaddingBottom();

    bounds.set(left, top, w - right, h - bottom);
    updateClipPath();

    // The bitmap and canvas are recreated on every size change because onDraw renders into them
    // and the shader samples them at view coordinates. Its size is width minus right padding by
    // height minus bottom padding, which covers the content box that starts at the left and top
    // padding.
    Bitmap output = Bitmap.createBitmap(w - right, h - bottom, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(output);
    paint.setAntiAlias(true);
    paint.setShader(new BitmapShader(output, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

    // Lays out thumbs that were set while the view had no size; layoutThumbs clears the list
    // afterwards, so a later resize does not reload them.
    if(thumbs != null) {
      layoutThumbs();
    }
  }

  private void layoutThumbs() {
    // Clears URLs left by an earlier layout so slots beyond the new count hold null.
    Arrays.fill(urls, null);
    final int thumbsCount = CollectionUtils.sizeOf(thumbs);
    // Counts above four are capped, so only the first four thumbs are shown.
    this.thumbCount = thumbsCount > 4 ? 4 : thumbsCount;

    if (thumbCount > 0 && thumbCount <= 4) {
      widths = calculateImageDimens(this.widths, getWidth(), thumbCount);
      for (int i = 0; i < thumbCount; i++) {
        urls[i] = thumbs.get(i).getUrl(widths[i]);
      }
    } else {
      clearImages();
    }

    // The bounds below are in view coordinates, offset by padding. Example: a 200 by 100 content
    // box with four thumbs gives each holder a 100 by 50 cell.
    final int paddingLeft = getPaddingLeft();
    final int paddingTop = getPaddingTop();
    final int contentWidth = getWidth() - paddingLeft - getPaddingRight();
    final int contentHeight = getHeight() - paddingTop - getPaddingBottom();

    switch (thumbCount) {
      case 1:
        draweeHolders.get(0).getTopLevelDrawable().setBounds(
          paddingLeft,
          paddingTop,
          contentWidth + paddingLeft,
          contentHeight + paddingTop);
        break;
      case 2: {
        final int twoThumbWidth = contentWidth / 2;

        draweeHolders.get(0).getTopLevelDrawable().setBounds(
          paddingLeft,
          paddingTop,
          twoThumbWidth + paddingLeft + 0,
          contentHeight + paddingTop);

        draweeHolders.get(1).getTopLevelDrawable().setBounds(
          twoThumbWidth + paddingLeft + 0,
          paddingTop,
          contentWidth + paddingLeft,
          contentHeight + paddingTop);
        break;
      }
      // Slot 0 takes the full-height left half; slots 1 and 2 split the right half into top and
      // bottom.
      case 3: {
        final int twoThumbWidth = contentWidth / 2;
        final int twoThumbHeight = contentHeight / 2;

        draweeHolders.get(0).getTopLevelDrawable().setBounds(
          paddingLeft,
          paddingTop,
          twoThumbWidth + paddingLeft + 0,
          contentHeight + paddingTop);

        draweeHolders.get(1).getTopLevelDrawable().setBounds(
          twoThumbWidth + paddingLeft + 0,
          paddingTop,
          contentWidth + paddingLeft,
          twoThumbHeight + paddingTop + 0);

        draweeHolders.get(2).getTopLevelDrawable().setBounds(
          twoThumbWidth + paddingLeft + 0,
          twoThumbHeight + paddingTop + 0,
          paddingLeft + contentWidth,
          contentHeight + paddingTop);
        break;
      }
      // Slots run column by column: 0 top left, 1 bottom left, 2 top right, 3 bottom right.
      case 4: {
        final int twoThumbWidth = contentWidth / 2;
        final int twoThumbHeight = contentHeight / 2;

        draweeHolders.get(0).getTopLevelDrawable().setBounds(
          paddingLeft,
          paddingTop,
          twoThumbWidth + paddingLeft + 0,
          twoThumbHeight + paddingTop + 0);

        draweeHolders.get(1).getTopLevelDrawable().setBounds(
          paddingLeft,
          twoThumbHeight + paddingTop + 0,
          twoThumbWidth + paddingLeft + 0,
          contentHeight + paddingTop);

        draweeHolders.get(2).getTopLevelDrawable().setBounds(
          twoThumbWidth + paddingLeft + 0,
          paddingTop,
          paddingLeft + contentWidth,
          twoThumbHeight + paddingTop + 0);

        draweeHolders.get(3).getTopLevelDrawable().setBounds(
          twoThumbWidth + paddingLeft + 0,
          twoThumbHeight + paddingTop + 0,
          paddingLeft + contentWidth,
          contentHeight + paddingTop);
        break;
      }
      default:
        break;
    }

    for (int i = 0; i < thumbCount; i++) {
      loadImage(i, urls[i]);
    }
    // Dropping the list marks the layout as done; onSizeChanged only lays out again once setThumbs
    // has supplied a new list.
    thumbs = null;
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Drawables are rendered into an offscreen bitmap that the paint's shader then draws with rounded corners.
    this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    if(currentPlaceholder != null) {
      currentPlaceholder.draw(this.canvas);
    }
    for (int i = 0; i < thumbCount; i++) {
      Drawable drawable = draweeHolders.get(i).getTopLevelDrawable();
      if(drawable != null) {
        drawable.draw(this.canvas);
      }
    }
    // With equal radii updateClipPath leaves clipPath null and one rounded rectangle is enough;
    // otherwise the path with a radius per corner is filled with the bitmap shader.
    if (clipPath == null) {
      canvas.drawRoundRect(bounds, radiusTopLeft, radiusTopLeft, paint);
    } else {
      canvas.drawPath(clipPath, paint);
    }
  }

  private void updateClipPath(){
    // A path is built only when the radii differ and bounds exists, since init calls
    // setCornerRadius before bounds is created.
    if(bounds == null || (radiusTopRight == radiusBottomRight && radiusBottomRight == radiusBottomLeft && radiusBottomLeft == radiusTopLeft)) {
      clipPath = null;
    } else {
      clipPath = new Path();
      // Corners are traced clockwise from the top right as 90 degree arcs, and the first arc
      // starts a new contour.
      clipPath.arcTo(cornerRect(bounds.right, bounds.top, radiusTopRight, -1, 1), 270, 90, true);
      clipPath.arcTo(cornerRect(bounds.right, bounds.bottom, radiusBottomRight, -1, -1), 0, 90, false);
      clipPath.arcTo(cornerRect(bounds.left, bounds.bottom, radiusBottomLeft, 1, -1), 90, 90, false);
      clipPath.arcTo(cornerRect(bounds.left, bounds.top, radiusTopLeft, 1, 1), 180, 90, false);
      clipPath.close();
    }
  }

  /**
   * Returns the square around the corner circle of radius r, its center moved r inward from the
   * corner. Example: corner (100, 0), r 10 and directions -1 and 1 give center (90, 10) and rect
   * (80, 0, 100, 20).
   */
  private static RectF cornerRect(float x1, float y1, float r, int dirX, int dirY) {
    x1 += (dirX * r);
    y1 += (dirY * r);
    return new RectF(x1 - r, y1 - r, x1 + r, y1 + r);
  }

  /**
   * Widths requested for each thumb's URL; unused entries stay zero. Example: fullWidth 300 and
   * three thumbs give 300, 150, 150, 0, so the large left image asks for the full width.
   */
  private static int[] calculateImageDimens(int[] widths, int fullWidth, int thumbCount) {
    Arrays.fill(widths, 0);
    switch (thumbCount) {
      case 1:
        widths[0] = fullWidth;
        break;
      case 2:
        widths[0] = fullWidth;
        widths[1] = fullWidth;
        break;
      case 3: {
        final int width = fullWidth / 2;
        widths[0] = fullWidth;
        widths[1] = width;
        widths[2] = width;
        break;
      }
      case 4: {
        final int width = fullWidth / 2;
        for (int i = 0; i < thumbCount; i++) {
          widths[i] = width;
        }
        break;
      }
    }
    return widths;
  }

  public void setThumbs(@Nullable List<Thumb> thumbs) {
    this.thumbs = thumbs;
    // A null or empty list shows the empty placeholder and clears loaded images at once.
    if(CollectionUtils.isEmpty(thumbs)) {
      setPlaceholderDrawable(emptyDrawable);
      clearImages();
    } else {
      setPlaceholderDrawable(loadingDrawable);
      // Without a measured size the layout waits for onSizeChanged, and the loading placeholder
      // shows in the meantime.
      if (getWidth() > 0 && getHeight() > 0) {
        layoutThumbs();
      }
    }
  }

  public void setPlaceholderDrawable(Drawable drawable) {
    this.currentPlaceholder = drawable;
    if (this.currentPlaceholder != null) {
      // Covers the whole view, padding included, matching the bounds set in onSizeChanged.
      this.currentPlaceholder.setBounds(0, 0, getWidth(), getHeight());
    }
    invalidate();
  }

  public void setThumb(@Nullable Thumb thumb) {
    if(thumb != null) {
      // A null thumb is treated like an empty list.
      setThumbs(Collections.singletonList(thumb));
    } else {
      setThumbs(null);
    }
  }
}
