/*
 * Shows a WidgetDonation: text, money collected against the goal, backer count, a progress bar and
 * an optional link button. onWidgetClick stores the donation and refreshes every view. The bar
 * turns green once collected reaches the goal, and its filters are cleared otherwise. Amounts
 * carry the currency symbol before them for "en" and after a space for other languages, both in
 * medium font.
 */
package sova.ui.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.core.ui.Font;
import com.vk.dto.money.MoneyTransfer;

import sova.x.Density;
import sova.x.LangUtils;
import sova.x.R;
import sova.x.api.widget.Widget;
import sova.x.api.widget.WidgetDonation;
import sova.app.utils.LinkOpener;

public final class WidgetDonationView extends TitledWidgetView
{
	private final TextView titleView;
	private final TextView linkButton;
	private final TextView moneyView;
	private final TextView backersView;
	private final ProgressBar progressBar;

	/**
	 * Set by onWidgetClick; the link button's listener reads it.
	 */
	private WidgetDonation donation;

	public WidgetDonationView(Context context)
	{
		this(context, null);
	}

	private WidgetDonationView(Context context, @Nullable AttributeSet attrs)
	{
		this(context, null, 0);
	}

	private WidgetDonationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, 0);

		final View view = inflate(context, R.layout.profile_widget_donation, this);

		titleView = view.findViewById(R.id.text);
		linkButton = view.findViewById(R.id.button);
		linkButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LinkOpener.open(v.getContext(), donation.getButtonLink(), donation.getButtonLinkTarget(), null);
			}
		});

		moneyView = view.findViewById(R.id.text_money);
		backersView = view.findViewById(R.id.text_backers);

		progressBar = view.findViewById(R.id.progress);
	}

	@Override
	public final void onWidgetClick(Widget w)
	{
		super.onWidgetClick(w);

		if (w instanceof WidgetDonation)
		{
			this.donation = (WidgetDonation) w;

			titleView.setText(donation.getText());

			moneyView.setText(getMoneyText());
			backersView.setText(getBackersText());

			progressBar.setMax(donation.getGoal());
			progressBar.setProgress(donation.getCollected());

			// Clearing the filters below keeps a reused view from staying green after binding a
			// donation under its goal.
			if (donation.getCollected() >= donation.getGoal())
			{
				if (progressBar.getBackground() != null)
					progressBar.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);

				progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
			}
			else
			{
				if (progressBar.getBackground() != null)
					progressBar.getBackground().clearColorFilter();

				progressBar.getProgressDrawable().clearColorFilter();
			}

			setTextOrHide(linkButton, donation.getButtonText());
		}
	}

	private static void setTextOrHide(TextView view, CharSequence text)
	{
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	/**
	 * With formatted amounts N and M and symbol C, "en" gives CN and CM, other languages "N C" and
	 * "M C"; both are placed in money_transfer_collected and set in medium font.
	 */
	private SpannableStringBuilder getMoneyText()
	{
		String currency = MoneyTransfer.getCurrencySymbol(donation.getCurrency());

		// An empty symbol for the donation's currency falls back to the default symbol.
		if (TextUtils.isEmpty(currency))
			currency = MoneyTransfer.getDefaultCurrencySymbol();

		String collected = Density.formatNumber(donation.getCollected());
		if (LangUtils.getLanguage().equals("en"))
			collected = currency + collected;
		else
			collected = collected + " " + currency;
		String max = Density.formatNumber(donation.getGoal());
		if (LangUtils.getLanguage().equals("en"))
			max = currency + max;
		else
			max = max + " " + currency;

		final String format = getResources().getString(R.string.money_transfer_collected, collected, max);
		// lastIndexOf finds the later copy when both amounts read the same. The first span covers
		// the first collected.length() characters, so it relies on the string starting with the
		// collected amount.
		int maxPosition = format.lastIndexOf(max);

		final SpannableStringBuilder ssb = new SpannableStringBuilder().append(format);

		ssb.setSpan(new Font.TypefaceSpan(Font.Medium), 0, collected.length(), 0);
		ssb.setSpan(new Font.TypefaceSpan(Font.Medium), maxPosition, maxPosition + max.length(), 0);

		return ssb;
	}

	/**
	 * A positive count uses the plural string with the formatted count, its first backers.length()
	 * characters in medium font; zero or less uses the zero-backers string without a span.
	 */
	private SpannableStringBuilder getBackersText()
	{
		final String backers = Density.formatNumber(donation.getBackersCount());

		final SpannableStringBuilder ssb = new SpannableStringBuilder();

		if (donation.getBackersCount() > 0)
		{
			ssb.append(getResources().getQuantityString(R.plurals.money_transfer_backers, donation.getBackersCount(), backers));
			ssb.setSpan(new Font.TypefaceSpan(Font.Medium), 0, backers.length(), 0);
		}
		else
		{
			ssb.append(getResources().getString(R.string.money_transfer_zero_backers));
		}

		return ssb;
	}
}
