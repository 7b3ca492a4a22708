/*
 * A four-page music intro shown in a ViewPager with a page indicator and a single button. The
 * button advances one page. On the last page it finishes the activity and records that the intro
 * was shown, both in the local session and through an account flag request; isChecked records it
 * the same way. The pages come from a fixed adapter field that outlives the views, and
 * MusicPromoScreen ties the fragment class to a launcher.
 */
package com.vk.music.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.music.view.MusicPromoImage;
import com.vk.navigation.NavigationHandle;
import com.vk.navigation.FragmentLauncher;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.api.account.AccountFlagsRequest;
import sova.x.auth.AuthSession;
import sova.x.fragments.Checkable2;
import sova.ui.widget.PageIndicator;

public class MusicPromoFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, NavigationHandle, Checkable2 {
  /**
   * Built once per fragment instance, so the same adapter is reattached whenever the view is
   * recreated.
   */
  private PromoPagerAdapter adapter = new PromoPagerAdapter(
      new PromoPage[]{
          new PromoPage(R.string.music_promo_title_1, R.string.music_promo_text_1, R.string.music_promo_button_1, R.drawable.music_promo_music),
          new PromoPage(R.string.music_promo_title_2, R.string.music_promo_text_2, R.string.music_promo_button_2, R.drawable.music_promo_playlist),
          new PromoPage(R.string.music_promo_title_3, R.string.music_promo_text_3, R.string.music_promo_button_3, R.drawable.music_promo_recommended),
          new PromoPage(R.string.music_promo_title_4, R.string.music_promo_text_4, R.string.music_promo_button_4, R.drawable.music_promo_offline)
      }
  );
  private ViewPager pager;
  private PageIndicator pageIndicator;
  private TextView button;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.music_promo_fragment, container, false);
    pager = (ViewPager) view.findViewById(R.id.pager);
    pager.setAdapter(adapter);
    pager.addOnPageChangeListener(this);
    pageIndicator = (PageIndicator) view.findViewById(R.id.page_indicator);
    pageIndicator.setCountOfPages(adapter.getCount());
    button = (TextView) view.findViewById(R.id.button);
    button.setOnClickListener(this);
    return view;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Setting the adapter again makes the pager drop and re-instantiate its pages, so they inflate
    // with resources for the new configuration.
    if (pager != null) {
      pager.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onDestroyView() {
    // Requires onCreateView to have run; nulling the views keeps the fragment from holding a
    // destroyed view hierarchy.
    pager.removeOnPageChangeListener(this);
    pager = null;
    pageIndicator = null;
    button = null;
    super.onDestroyView();
  }

  private static void sendIntroStat() {
    // The local flag is committed first, then the music_intro account flag is sent with value 1.
    AuthSession.edit().setMusicIntroShown(true).commit();
    AccountFlagsRequest r = new AccountFlagsRequest();
    r.param("name", "music_intro");
    r.param("value", "1");
    r.exec();
  }

  @Override
  public final boolean isChecked() {
    sendIntroStat();
    return false;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.button) {
      // Index 3 is the last of the four pages and must change if pages are added; from page 1 the
      // button smooth-scrolls to page 2.
      if (pager.getCurrentItem() == 3) {
        getActivity().finish();
        sendIntroStat();
      } else {
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
      }
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

  @Override
  public void onPageSelected(int position) {
    // Keeps the indicator and the button label in step with the selected page's buttonRes.
    pageIndicator.setCurrentPage(position, true);
    ViewUtils.setText(button, adapter.pages[position].buttonRes);
  }

  @Override
  public void onPageScrollStateChanged(int state) {}

  static final class PromoPagerAdapter extends PagerAdapter {
    final PromoPage[] pages;

    public PromoPagerAdapter(PromoPage[] pages) {
      this.pages = pages;
    }

    @Override
    public final int getCount() {
      return pages.length;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
      // Each page's key object is its own root view, so an identity comparison matches them.
      return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      // Inflated detached and added by hand, since the pager expects instantiateItem to add the
      // view to the container itself.
      View view = LayoutInflater.from(container.getContext()).inflate(R.layout.music_promo_item, container, false);
      ViewUtils.setText((TextView) view.findViewById(R.id.title), pages[position].titleRes);
      ViewUtils.setText((TextView) view.findViewById(R.id.text), pages[position].textRes);
      MusicPromoImage image = (MusicPromoImage) view.findViewById(R.id.image);
      image.loadImages(R.drawable.music_promo_phone, pages[position].imageRes, R.drawable.music_promo_scrim_bottom);
      container.addView(view);
      return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the root view that instantiateItem returned as the key.
      container.removeView((View) object);
    }
  }

  private static final class PromoPage {
    @DrawableRes
    final int imageRes;
    @StringRes
    final int titleRes;
    @StringRes
    final int textRes;
    @StringRes
    final int buttonRes;

    /**
     * Arguments come in title, text, button, image order, unlike the field order above.
     */
    public PromoPage(@StringRes int titleRes, @StringRes int textRes, @StringRes int buttonRes, @DrawableRes int imageRes) {
      this.titleRes = titleRes;
      this.textRes = textRes;
      this.buttonRes = buttonRes;
      this.imageRes = imageRes;
    }
  }

  public static final class MusicPromoScreen extends FragmentLauncher {

    public MusicPromoScreen() {
      super(MusicPromoFragment.class);
    }
  }
}
