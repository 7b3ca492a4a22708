/*
 * Shows one gift as a card in a gift grid: an image, a price or availability label, and a selector
 * overlay whose opacity marks selection. A caller must call setPresenter before the user can tap,
 * then call bind for each gift to show, which loads the image and picks the label text. A tap on
 * the image sends the bound gift to the presenter. The presenter is held through a weak reference,
 * so a presenter that has been collected makes taps do nothing. Selection state is cached in the
 * view, so the overlay only changes when the selection really changes.
 */
package sova.live.views.gifts.items;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.imageloader.view.VKImageView;

import java.lang.ref.WeakReference;

import sova.live.views.gifts.GiftContract;
import sova.x.Density;
import sova.x.R;
import sova.x.api.models.CatalogedGift;
import sova.x.ui.TextView;

/**
 * Each card is 102x118 dp, with 16 dp of right padding and 12 dp of bottom padding that act as
 * spacing in the grid.
 */
public final class GiftItemView extends FrameLayout {

  private final VKImageView image;
  private final TextView priceView;
  private final FrameLayout selectorView;

  /**
   * Pixel size of 86 dp, passed to the gift model so it can return an image URL for a card of that
   * size.
   */
  private final int cardSize;
  private boolean selected;
  private CatalogedGift gift;

  private WeakReference<GiftContract.GiftsPresenter> presenterRef;

  public GiftItemView(Context context)
  {
    this(context, null);
  }

  private GiftItemView(Context context, AttributeSet attrs)
  {
    this(context, null, 0);
  }

  private GiftItemView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, 0);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.live_gifts_gift, this, true);

    image = (VKImageView) findViewById(R.id.liveGiftImg);
    priceView = (TextView) findViewById(R.id.liveGiftPrice);
    selectorView = (FrameLayout) findViewById(R.id.liveGiftSelector);

    cardSize = Density.dp(86);
    selected = false;

    // Applies the unselected look (alpha 0) at once, so the overlay never shows on a fresh card.
    updateSelector(selected, false);

    image.setActualScaleType(new ScaleMatrixType());

    // Reads the presenter and the gift when the tap happens, not when the listener is built, so
    // rebinding a recycled card sends the current gift.
    image.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        // Requires setPresenter to have been called before the first tap.
        final GiftContract.GiftsPresenter p = presenterRef.get();

        if (p == null) return;
        p.selectGift(gift);
      }
    });

    setLayoutParams(new RecyclerView.LayoutParams(Density.dp(102), Density.dp(118)));
    setPadding(0, 0, Density.dp(16), Density.dp(12));
  }

  /**
   * Skips the work when the value has not changed, so rebinding a card that is already selected
   * does not restart its fade.
   */
  public final void setSelected(boolean nSelected, boolean animate)
  {
    if (selected != nSelected)
    {
      selected = nSelected;
      updateSelector(selected, animate);
    }
  }

  private void updateSelector(boolean selected, boolean animate)
  {
    float alpha = 0;

    if (animate)
    {
      // Fades the overlay to 0.76 when selected or to 0 when not, over 200 ms.
      selectorView.animate().alpha(selected ? 0.76f : alpha).setDuration(200).start();
    }
    else
    {
      selectorView.setAlpha(selected ? 0.76f : alpha);
    }
  }

  public final void bind(CatalogedGift g, boolean selected)
  {
    gift = g;

    // Passes animate=false so a recycled card takes its new selection state at once instead of
    // fading into it.
    setSelected(selected, false);

    image.load(gift.gift.getImageUrl(cardSize));

    // The remaining-count label applies only to a gift that is limited, enabled, and has a
    // positive remaining count. For example, disabled gives the "unavailable" text, limited with 3
    // left gives the remains plural for 3, and any other case gives the price plural.
    boolean limited = gift.isLimited() && !gift.disabled && gift.remaining != null && gift.remaining > 0;
    priceView.setText
            (gift.disabled ?
                    getContext().getString(R.string.unavailable) :
                    (limited ? getContext().getResources().getQuantityString(R.plurals.gifts_remains, gift.remaining, gift.remaining) :
                            getContext().getResources().getQuantityString(R.plurals.balance_votes, gift.price, gift.price)));
  }

  public final void setPresenter(GiftContract.GiftsPresenter presenter)
  {
    presenterRef = new WeakReference<>(presenter);
  }

  // Centers the image, scaled slightly below the fit-inside scale.
  public final class ScaleMatrixType implements ScalingUtils.ScaleType
  {
      @Override
      public final Matrix getTransform(Matrix outTransform, Rect parentRect, int imageWidth, int imageHeight, float focusX, float focusY)
      {
          // For example, a 200x200 parent and a 100x50 image give scX=2, scY=4 and scale
          // 2-0.2=1.8. That gives dx=0.5*(200-180)=10 and dy=0.5*(200-90)=55.
          float scX = (float)parentRect.width() / imageWidth;
          float scY = (float)parentRect.height() / imageHeight;
          // The 0.2 is subtracted from the scale factor itself, not taken as a percentage, so the
          // margin it leaves grows with the image size.
          float scale = Math.min(scX, scY) - 0.2f;

          float dx = parentRect.left + 0.5f * (parentRect.width() - imageWidth * scale);
          float dy = parentRect.top + 0.5f * (parentRect.height() - imageHeight * scale);
          outTransform.setScale(scale, scale);
          // Adding 0.5 before the int cast rounds the offset to the nearest whole pixel when it is
          // positive.
          outTransform.postTranslate((int)(dx + 0.5f), (int)(dy + 0.5f));

          return outTransform;
      }
  }
}
