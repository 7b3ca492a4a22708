/*
 * Shows a dialog offering a music subscription and drives its purchase. Static show methods launch
 * it with a type code from 0 to 4, which picks the statistics event name logged on launch and on
 * buy clicks. Once the view exists, a StoreRequest loads the subscription; if billing is
 * supported, the price is then requested from PurchasesManager, and updateBuyButtons shows either
 * an enabled price button or an unavailable message. A buy click passes the loaded subscription to
 * subscriptionHolder, and onPurchased swaps in the success screen and closes the dialog's
 * activity.
 */
package sova.x.fragments.money;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;
import com.vk.music.stats.MusicStats;
import com.vk.navigation.FragmentLauncher;

import java.util.Collections;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.AppKitFragment;

import sova.x.FragmentDialogActivity;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.ViewUtils;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.store.StoreRequest;
import sova.x.data.PurchaseUpdate;
import sova.x.data.PurchasesManager;
import sova.x.data.Subscription;
import sova.x.functional.BackgroundTasks;
import sova.x.functions.ViewFactory;
import sova.app.utils.ActivityUtils;

public class BuyMusicSubscriptionFragment extends AppKitFragment implements View.OnClickListener, PurchasesManager.PurchaseListener {

	/**
	 * Открыт ли сейчас экран предложения покупки музыкальной подписки
	 */
	private static boolean active;

	/**
	 * Bound to the activity from onAttach to onDetach and used to start the purchase.
	 */
	private final ObservableValue<Subscription> subscriptionHolder = new ObservableValue<>();

	/**
	 * One flag shared by all instances: true from any onCreate until the next onDestroy.
	 */
	public static boolean isActive() {
		return active;
	}

	public static void showCachePurchase(Context context) {
		launch(context, 3);
	}

	public static void showBackgroundPurchase(Context context) {
		launch(context, 0);
	}

	public static void showAudioPurchase(Context context) {
		launch(context, 2);
	}

	public static void showRestrictedPurchase(Context context) {
		launch(context, 1);
	}

	public static void showLinkPurchase(Context context) {
		launch(context, 4);
	}

	/**
	 * The type is stored in the arguments so onClick can log the same event name later; the dialog
	 * is at most 312dp wide with 32dp margins.
	 */
	private static void launch(Context context, int type) {
		final Bundle args = new Bundle();
		args.putInt("type", type);
		MusicStats.showAllPopup(purchaseEventName(type));
		new FragmentLauncher(
				BuyMusicSubscriptionFragment.class,
				new TabletDialogActivity.DialogArgs(FragmentDialogActivity.class)
						.setMaxWidth(Dimens.dp(312.0F)).setMargin(Dimens.dp(32.0F)).setGravity(android.view.Gravity.CENTER)
						.setBackgroundResource(R.drawable.white_rect_with_2dp_corners), args
		).startNow(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		active = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		active = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		subscriptionHolder.attach(activity);
	}

	@Override
	public void onDetach() {
		// Detaches before super.onDetach so getActivity still returns the activity.
		subscriptionHolder.detach(getActivity());
		super.onDetach();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_buy_music_subscription, container, false);

		buyButton = view.findViewById(R.id.buy_button);
		buyButton.setOnClickListener(this);
		// Stays disabled until updateBuyButtons enables it with a price.
		buyButton.setEnabled(false);
		buyButtonDisable = view.findViewById(R.id.buy_button_disable);
		buyButtonDisableText = (TextView) view.findViewById(R.id.buy_button_disable_text);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		buttonTitle = (TextView) view.findViewById(R.id.button_title);
		buttonPrice = (TextView) view.findViewById(R.id.button_price);
		view.findViewById(R.id.close_btn).setOnClickListener(this);

		int closeImgIcon = R.drawable.ic_cancel;
		Drawable icon = ViewUtils.getDrawable(inflater.getContext(), closeImgIcon);
		int iconColor = inflater.getContext().getResources().getColor(R.color.gray);
		View closeImg = view.findViewById(R.id.close_btn_img);
		closeImg.setBackground(new TintedDrawable(icon, iconColor));

		TextView promoText = (TextView) view.findViewById(R.id.music_promo_cache_text);
		final String promo = String.valueOf(promoText.getText());
		SpannableStringBuilder ssb = new SpannableStringBuilder(promo);

		Drawable d = ViewUtils.getDrawable(getActivity(), R.drawable.ic_music_promo_boom_logo);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		// Requires the layout text to contain "boom"; those four characters are drawn as the logo,
		// so "Try boom" puts the span on indices 4 to 8.
		int boomIndex = promo.indexOf("boom");
		ssb.setSpan(span, boomIndex, boomIndex + 4, 0);

		promoText.setText(ssb);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A request still pending from an earlier view is reused; a finished one was cleared, so a
		// re-created view loads again.
		if (storeRequest == null) {
			storeRequest = new StoreRequest(1);
			storeRequest.setCallback(new ResultListener() {

				@Override
				public void onResult(final Object result) {
					final Subscription subscription = (Subscription) result;
					// Kept for onClick; a click before this point only logs the event.
					BuyMusicSubscriptionFragment.this.subscription = subscription;
					if (!subscription.available) {
						updateBuyButtons(BuyMusicSubscriptionFragment.this, null, false);
					} else {
						// Without billing the price is passed, but updateBuyButtons still shows
						// the device-unavailable message because it checks billing again.
						if (!PurchasesManager.isBillingSupported()) {
							updateBuyButtons(BuyMusicSubscriptionFragment.this, subscription.price, true);
						} else {
							// Converts the single subscription to a store item and asks
							// PurchasesManager for its store data.
							PurchasesManager.requestPurchaseItems(BackgroundTasks.map(Collections.singletonList(subscription), new ViewFactory() {
								@Override
								public Object create(Object item) {
									return ((Subscription) item).toStoreItem();
								}

							}), new PurchasesManager.PurchaseCallback() {
								@Override
								public void onLoaded(final PurchaseUpdate.PurchaseItem purchaseItem) {
									// Results go through the UI thread because they touch views.
									ViewUtils.runOnUiThread(new Runnable() {
										@Override
										public final void run() {
											// The store's item is cast back to Subscription, and
											// its price replaces the server's.
											Subscription subscription = (Subscription) purchaseItem;
											updateBuyButtons(BuyMusicSubscriptionFragment.this, subscription.price, true);
										}
									});
								}

							});
						}
					}
					// Cleared as soon as the server result is handled, before any store price
					// arrives.
					clearStoreRequest(BuyMusicSubscriptionFragment.this, null);
				}

				@Override
				public void onError(ApiRequest2.ApiError apiError) {
					// On error the button stays disabled with its spinner showing.
					clearStoreRequest(BuyMusicSubscriptionFragment.this, null);
				}

			});
			storeRequest.execute();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// updateBuyButtons checks these references, so results arriving after the view is gone
		// change nothing.
		progressBar = null;
		buttonPrice = null;
		buttonTitle = null;
		buyButton = null;
		buyButtonDisable = null;
	}

	ProgressBar progressBar;
	TextView buttonTitle;
	TextView buttonPrice;
	View buyButton;
	View buyButtonDisable;
	TextView buyButtonDisableText;
	StoreRequest storeRequest = null;
	Subscription subscription = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buy_button:
				Bundle args = getArguments();
				// Without arguments the type is 0, logged as "purchase_background".
				int type = args != null ? args.getInt("type", 0) : 0;
				MusicStats.tryPopup(purchaseEventName(type));
				if (subscription != null) {
					subscriptionHolder.buy(this, subscription, this);
				}
				break;
			case R.id.close_btn:
				// Closes the activity hosting the dialog.
				ActivityUtils.findActivity(v.getContext()).finish();
				break;
		}
	}

	@Override
	public void onPurchased(final Object destination) {
		Activity activity = getActivity();
		// A purchase reported after detaching shows nothing.
		if (activity != null) {
			MusicSubscriptionsWasBoughtFragment.show(activity);
			activity.finish();
		}
	}

	@Override
	public void onPurchaseFailed(Object payload) {
	}

	/**
	 * Frees the finished request so onViewCreated may start a new one; it always returns null.
	 */
	private static StoreRequest clearStoreRequest(final BuyMusicSubscriptionFragment fragment, final StoreRequest storeRequest) {
		fragment.storeRequest = null;
		return null;
	}

	private static void updateBuyButtons(@NonNull BuyMusicSubscriptionFragment fragment, final String price, boolean isGranted) {
		final boolean billingSupported = PurchasesManager.isBillingSupported();
		// With availability and billing the price shows; without billing the device message shows;
		// with billing but no availability the region message shows.
		final boolean canBuySubscription = isGranted && billingSupported;
		// Returns quietly if the view was destroyed before the result arrived.
		if (fragment.progressBar == null || fragment.buttonTitle == null || fragment.buttonPrice == null || fragment.buyButton == null || fragment.buyButtonDisable == null) {
			return;
		}
		if (canBuySubscription) {
			fragment.progressBar.setVisibility(View.GONE);
			fragment.buttonPrice.setVisibility(View.VISIBLE);
			fragment.buttonPrice.setText(fragment.buttonPrice.getContext().getString(R.string.music_subs_buy_price_2, price));
			fragment.buttonTitle.setVisibility(View.VISIBLE);
			fragment.buyButton.setEnabled(true);
		} else {
			fragment.buyButtonDisable.setVisibility(View.VISIBLE);
			if (billingSupported) {
				fragment.buyButtonDisableText.setText(R.string.music_subscription_unavailable_region);
			} else {
				fragment.buyButtonDisableText.setText(R.string.music_subscription_unavailable_device);
			}
			fragment.buyButton.setVisibility(View.GONE);
		}
	}

	private static String purchaseEventName(int type) {
		switch (type) {
			// Unknown type codes fall through to the background event.
			default:
			case 0:
				return "purchase_background";
			case 1:
				return "purchase_restricted";
			case 2:
				return "purchase_audio";
			case 3:
				return "purchase_cache";
			case 4:
				return "purchase_link";
		}
	}
}
