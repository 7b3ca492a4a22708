/*
 * Alert screens configured by a parcelable Builder. show4 puts the Builder into the arguments
 * under "Builder" and starts the given fragment class in FragmentDialogActivity as a centred
 * dialog 312dp wide. onViewCreated is final and hands off to setupContent. The base version shows
 * an AlertDialog over an empty FrameLayout, while subclasses replace setupContent and closeAlert.
 * In the base class, every way out finishes the host activity.
 */
package sova.x.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vk.navigation.FragmentLauncher;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.AppKitFragment;

import sova.x.FragmentDialogActivity;
import sova.x.R;
import sova.x.TabletDialogActivity;

public class VKAlertFragment extends AppKitFragment {

	public static class Builder implements Parcelable {

		@DrawableRes
		int iconRes;

		String message;
		String positiveButtonTitle;
		String title;

		String url;

		public Builder() { }

		/**
		 * Must read the fields in the same order writeToParcel writes them: iconRes, title,
		 * message, positiveButtonTitle, url. Changing the order on one side only would put values
		 * into the wrong fields.
		 */
		public Builder(Parcel in) {
			iconRes = in.readInt();
			title = in.readString();
			message = in.readString();
			positiveButtonTitle = in.readString();
			url = in.readString();
		}

		// the argument is ignored, the emoji icon is always used
		public final Builder setIcon(@DrawableRes int iconRes) {
			this.iconRes = R.drawable.emoji;
			return this;
		}

		public final Builder setTitle3(String title) {
			this.title = title;
			return this;
		}

		public final Builder setMessage2(String message) {
			this.message = message;
			return this;
		}

		public final Builder setPositiveButton2(String positiveButtonTitle) {
			this.positiveButtonTitle = positiveButtonTitle;
			return this;
		}

		public final Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		/**
		 * The key "Builder" is the one setupContent and VKAlertBannerFragment.populate read back;
		 * the theme is passed on to the dialog arguments.
		 */
		public final void show4(Context context, Class<? extends Fragment> fragmentClass, @StyleRes int theme) {
			Bundle args = new Bundle();
			args.putParcelable("Builder", this);

			new FragmentLauncher(fragmentClass, new TabletDialogActivity.DialogArgs(FragmentDialogActivity.class)
					.setWidth(Dimens.dp(312.0F))
					.setMargin(Dimens.dp(32.0F))
					.setGravity(Gravity.CENTER)
					.setBackgroundResource(R.drawable.white_rect_with_2dp_corners)
					.withTheme(theme), args).startNow(context);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(iconRes);
			dest.writeString(title);
			dest.writeString(message);
			dest.writeString(positiveButtonTitle);
			dest.writeString(url);
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild the Builder when getParcelable reads it
		 * from the arguments.
		 */
		public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
			@Override
			public Builder[] newArray(int size) {
				return new Builder[size];
			}

			@Override
			public Builder createFromParcel(Parcel in) {
				return new Builder(in);
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// The view is left empty because the content appears in a separate AlertDialog.
		return new FrameLayout(getContext());
	}

	@Override
	public final void onViewCreated(View container, Bundle savedInstanceState) {
		super.onViewCreated(container, savedInstanceState);
		setupContent(container);
	}

	protected void setupContent(View container) {
		Bundle args = getArguments();

		Builder builder = null;
		if (args != null) {
			builder = (Builder) args.getParcelable("Builder");
		}
		if (builder == null) {
			getActivity().finish();
			return;
		}

		new AlertDialog.Builder(getContext())
				.setTitle(builder.title)
				.setMessage(builder.message)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissing the dialog by any route also finishes the activity, so the
						// empty host is never left on screen.
						getActivity().finish();
					}
				})
				.setPositiveButton(builder.positiveButtonTitle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeAlert();
					}
				})
				.show();
	}

	protected void closeAlert() {
		getActivity().finish();
	}

}
