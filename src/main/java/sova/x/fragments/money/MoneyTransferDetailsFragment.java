package sova.x.fragments.money;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.dto.money.MoneyTransfer;
import com.vk.rxbinding.EventBus;
import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.FragmentLauncher;
import com.vk.notifications.NotificationsFragment;
import com.vk.profile.base.BaseProfileFragment;

import me.brasavel.appkit.fragments.AppKitFragment;

import sova.x.FragmentDialogActivity;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.api.money.GetTransfer;
import sova.x.api.money.CancelTransfer;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.data.Friends;
import sova.x.fragments.WebViewFragment;
import sova.x.TimeUtils;

public class MoneyTransferDetailsFragment extends AppKitFragment {
	private MoneyTransfer transfer;
	private TextView recipientView, dateView;
	private VKImageView photoView;
	private TextView signView;
	private TextView sumView;
	private TextView sumSymbolView;
	private TextView positiveButton;
	private TextView negativeButton;
	private ViewGroup posNegContainer;
	private ViewGroup commentStatusContainer;
	private TextView commentView;
	private TextView statusView;
	private TextView repeatButton;
	private TextView cancelButton;
	private View dividerView;

  /**
   * Opens the accept web view with request code 2, which onActivityResult treats as done. With no
   * acceptUrl on hand, the transfer is fetched first to obtain one.
   */
  public static void openDetails(MoneyTransfer moneyTransfer, Fragment fragment, ApiCallback2<MoneyTransfer> callback) {
		if (moneyTransfer.acceptUrl != null && !moneyTransfer.acceptUrl.isEmpty()) {
    	new WebViewFragment.WebViewBuilder(moneyTransfer.acceptUrl).useWebTitle().inApp().startFragmentForResult(fragment, 2);
    } else {
      ApiRequest2<MoneyTransfer> request = new GetTransfer(moneyTransfer.id, moneyTransfer.fromId, moneyTransfer.toId)
      .setCallback(new ApiCallback2() {
        @Override
        public final void onSuccess(Object o) {
          MoneyTransfer transfer = (MoneyTransfer) o;
          if (null != callback) {
            callback.onSuccess(transfer);
          }

          if (fragment.getActivity() != null) {
            new WebViewFragment.WebViewBuilder(transfer.acceptUrl).useWebTitle().inApp().startFragmentForResult(fragment, 2);
          }
        }
      }).wrapProgress(fragment.getActivity());

      fragment.getActivity();
      request.exec();
    }
  }

  /**
   * Same flow as openDetails, but started from an Activity instead of a Fragment.
   */
  public static void openDetailsFromActivity(MoneyTransfer moneyTransfer, Activity activity, ApiCallback2<MoneyTransfer> callback) {
    if (moneyTransfer.acceptUrl != null && !moneyTransfer.acceptUrl.isEmpty()) {
    	new WebViewFragment.WebViewBuilder(moneyTransfer.acceptUrl).useWebTitle().inApp().startForResult(activity, 2);
    } else {
      new GetTransfer(moneyTransfer.id, moneyTransfer.fromId, moneyTransfer.toId)
      .setCallback(new ApiCallback2() {
        @Override
        public final void onSuccess(Object o) {
          MoneyTransfer transfer = (MoneyTransfer) o;
          if (null != callback) {
            callback.onSuccess(transfer);
          }

          new WebViewFragment.WebViewBuilder(transfer.acceptUrl).useWebTitle().inApp().startForResult(activity, 2);
        }
      }).wrapProgress(activity).exec();
    }
  }

  /**
   * On success, listeners learn of the cancellation three ways, in this order: a broadcast, the
   * caller's callback, then an event-bus notification.
   */
  public static void cancelTransfer(MoneyTransfer moneyTransfer, Activity activity, ApiCallback2<Integer> callback) {
    new CancelTransfer(moneyTransfer.id).setCallback(new ApiCallback2() {
      @Override
      public final void onSuccess(Object o) {
        Integer number = (Integer) o;
        Intent intent = new Intent("com.vkontakte.android.ACTION_MONEY_TRANSFER_CANCELLED");
        intent.putExtra("transfer_id", moneyTransfer.id);
        // Only receivers holding this permission get the broadcast.
        activity.sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
        if (null != callback) {
          callback.onSuccess(number);
        }

        EventBus.Companion companion = EventBus.Companion;
        EventBus eventBus = EventBus.getInstance();
        NotificationsFragment.PaymentNotificationEvent.Companion codeCompanion = NotificationsFragment.PaymentNotificationEvent.Companion;
        int transferId = moneyTransfer.id;
        // Marks the notification for this transfer id as declined.
        eventBus.post(new NotificationsFragment.PaymentNotificationEvent(transferId, NotificationsFragment.PaymentNotificationEvent.getDeclinedCode(), (byte) 0));
      }
    }).wrapProgress(activity).exec();
  }

  /**
   * The fetched transfer goes back through showDetails, so the screen opens only once the transfer
   * carries its user.
   */
  public static void fetchAndOpenDetails(int transferId, int fromId, int toId, Context context) {
    new GetTransfer(transferId, fromId, toId)
    .setCallback(new ApiCallback2(context) {
      @Override
      public final void onSuccess(Object o) {
          showDetails((MoneyTransfer) o, context);
      }
    }).exec();
  }

 	/**
 	 * The details screen needs the user for the name, photo and profile link. A transfer without
 	 * one is fetched again first.
 	 */
 	public static void showDetails(MoneyTransfer transfer, Context context) {
    if (transfer.getUser() == null) {
    	fetchAndOpenDetails(transfer.id, transfer.fromId, transfer.toId, context);
    } else {
    	Bundle args = new Bundle();
      // Read back in onCreate under the same "data" key.
      args.putParcelable("data", transfer);
      new FragmentLauncher(MoneyTransferDetailsFragment.class,
          new TabletDialogActivity.DialogArgs(FragmentDialogActivity.class)
          .setWidth(me.brasavel.appkit.utils.Dimens.dp(360.0f))
          .setMargin(me.brasavel.appkit.utils.Dimens.dp(32.0f))
          .setGravity(Gravity.CENTER)
          .setWindowAnimations(R.style.StickerDialogAnim)
          .setBackgroundColor(android.R.color.white), args).startNow(context);
    }
  }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view references so the fragment does not keep the destroyed view hierarchy
		// alive.
		recipientView = dateView = null;
		photoView = null;
		signView = null;
		sumView = null;
		sumSymbolView = null;
		positiveButton = null;
		negativeButton = null;
		posNegContainer = null;
		commentStatusContainer = null;
		commentView = null;
		statusView = null;
		repeatButton = cancelButton = null;
		dividerView = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results leave the screen open.
		if (resultCode != Activity.RESULT_OK) return;
		switch (requestCode) {
		// the web view opened with request code 2 has finished
		case 2: {
      // Closes the host activity once the transfer has been accepted in the web view.
      Activity activity = this.getActivity();
			activity.finish();
			break;
		}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recipientView = (TextView) view.findViewById(R.id.tv_mt_to);
		dateView = (TextView) view.findViewById(R.id.tv_mt_date);
		photoView = (VKImageView) view.findViewById(R.id.photo);
		signView = (TextView) view.findViewById(R.id.tv_mt_sign);
		sumView = (TextView) view.findViewById(R.id.tv_mt_sum);
		sumSymbolView = (TextView) view.findViewById(R.id.tv_mt_sum_symb);
		positiveButton = (TextView) view.findViewById(R.id.positive);
		negativeButton = (TextView) view.findViewById(R.id.negative);
		posNegContainer = (ViewGroup) view.findViewById(R.id.ll_mt_pos_neg);
		commentStatusContainer = (ViewGroup) view.findViewById(R.id.ll_mt_comment_status_container);
		commentView = (TextView) view.findViewById(R.id.tv_mt_comment);
		statusView = (TextView) view.findViewById(R.id.tv_mt_status);
		repeatButton = (TextView) view.findViewById(R.id.tv_mt_repeat);
		cancelButton = (TextView) view.findViewById(R.id.tv_mt_cancel);
		dividerView = view.findViewById(R.id.divider);

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
        // After the accept flow, the fresh transfer replaces the shown one and the screen is
        // rebound.
        MoneyTransferDetailsFragment.openDetails(MoneyTransferDetailsFragment.this.transfer, MoneyTransferDetailsFragment.this, new ApiCallback2() {
          @Override
          public final void onSuccess(Object o) {
            MoneyTransfer transfer = (MoneyTransfer) o;
            MoneyTransferDetailsFragment.this.transfer = transfer;
            if (MoneyTransferDetailsFragment.this.getActivity() != null && MoneyTransferDetailsFragment.this.getView() != null) {
              MoneyTransferDetailsFragment.this.bindData();
            }
          }
        });
			}
		});

		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens a new transfer form prefilled with the same recipient, amount and comment,
				// then closes this screen.
				new CreateTransferFragment.TransferArgs(transfer.toId,
						transfer.amount, transfer.getFormattedAmount(),
						transfer.comment).openForm(getActivity());
		    Activity activity = getActivity();
        activity.finish();
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
        MoneyTransferDetailsFragment.cancelTransfer(MoneyTransferDetailsFragment.this.transfer, MoneyTransferDetailsFragment.this.getActivity(), new ApiCallback2() {
          @Override
          public final void onSuccess(Object o) {
            // The cancel request may complete after the fragment has detached, so finish only
            // while an activity is still attached.
            if (MoneyTransferDetailsFragment.this.getActivity() != null) {
              MoneyTransferDetailsFragment.this.getActivity().finish();
            }
          }
        });
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
        MoneyTransferDetailsFragment.cancelTransfer(MoneyTransferDetailsFragment.this.transfer, MoneyTransferDetailsFragment.this.getActivity(), new ApiCallback2() {
          @Override
          public final void onSuccess(Object o) {
            if (MoneyTransferDetailsFragment.this.getActivity() != null) {
              MoneyTransferDetailsFragment.this.getActivity().finish();
            }
          }
        });
			}
		});

		// The photo is loaded only here, not in bindData, so rebinding after accepting does not
		// reload it.
		if (transfer.getUser() != null) {
			photoView.load(transfer.getUser().photo);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// bindData needs both the views found in onViewCreated and the transfer read in onCreate.
		bindData();
	}

	private void bindData() {
		CharSequence comment = transfer.comment;
		boolean hasComment = !TextUtils.isEmpty(comment);
		// Normalises a null comment to an empty one before setText.
		if (!hasComment) comment = "";

		String user = transfer.isIncoming() ? getResources().getString(R.string.money_transfer_from,
				Friends.getUserName(transfer.getUser(), 1))
				: getResources().getString(R.string.money_transfer_to,
						Friends.getUserName(transfer.getUser(), 2));
		// U+2212 is the typographic minus sign, used here instead of a hyphen.
		String sign = transfer.isIncoming() ? "+" : "\u2212";

		// Tapping the date, name or photo opens the counterpart's profile, but only when a user is
		// attached.
		final View.OnClickListener profilePhotoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (transfer.getUser() != null) {
          new BaseProfileFragment.ProfileArgs(transfer.getUser().uid).open(getContext());
				}
			}
		};

		dateView.setOnClickListener(profilePhotoClickListener);
		recipientView.setOnClickListener(profilePhotoClickListener);
		photoView.setOnClickListener(profilePhotoClickListener);

		recipientView.setText(user);
		dateView.setText(TimeUtils.formatDate(transfer.date, false));
		signView.setText(sign);
		sumView.setText(transfer.getFormattedAmount());
		sumSymbolView.setText(transfer.getCurrencySymbol());
		// state: 0 = pending, 1 = completed, 2 = cancelled
		posNegContainer.setVisibility(transfer.isIncoming() && transfer.state == 0 ?
				View.VISIBLE : View.GONE);
		commentView.setVisibility(hasComment ? View.VISIBLE : View.GONE);
		commentView.setText(comment);
		// Outgoing transfers always show their status. Incoming ones show it only once completed
		// or cancelled, because while pending the accept and decline buttons are shown instead.
		statusView.setVisibility((transfer.isIncoming() && (transfer.state == 2 || transfer.state == 1))
				|| !transfer.isIncoming() ? View.VISIBLE : View.GONE);
		// Each state gets its own colour and icon.
		switch (transfer.state) {
		case 0: {
			statusView.setTextColor(0xff909499);
			statusView.setCompoundDrawablesWithIntrinsicBounds(this.getContext().getResources()
					.getDrawable(R.drawable.ic_waiting_20), null, null, null);
			break;
		}
		case 1: {
			statusView.setTextColor(0xff4bb34b);
			statusView.setCompoundDrawablesWithIntrinsicBounds(this.getContext().getResources()
					.getDrawable(R.drawable.ic_check_20), null, null, null);
			break;
		}
		case 2:
			statusView.setTextColor(0xffe64646);
			statusView.setCompoundDrawablesWithIntrinsicBounds(this.getContext().getResources()
					.getDrawable(R.drawable.ic_cancel_20), null, null, null);
			break;
		}
		statusView
				.setText(getResources().getString(transfer.state == 0 ?
						R.string.money_transfer_status_pending :
						(transfer.state == 2 ? R.string.money_transfer_status_cancelled :
								(transfer.state == 1 ? R.string.money_transfer_status_completed : 0))));
		// Must run after the comment and status visibilities are set. The container hides only
		// when both are hidden.
		commentStatusContainer
				.setVisibility(commentView.getVisibility() != View.VISIBLE && statusView.getVisibility() != View.VISIBLE ?
						View.GONE : View.VISIBLE);
		// Only the sender can cancel, and only while the transfer is pending. Repeat is offered to
		// the sender once it has finished either way.
		cancelButton.setVisibility(!transfer.isIncoming() && transfer.state == 0 ? View.VISIBLE
				: View.GONE);
		repeatButton.setVisibility(!transfer.isIncoming()	&& (transfer.state == 1 || transfer.state == 2) ?
				View.VISIBLE : View.GONE);
		// Depends on the two buttons above, so it must come after them.
		dividerView.setVisibility(cancelButton.getVisibility() != View.VISIBLE && repeatButton.getVisibility() != View.VISIBLE ?
				View.GONE : View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The transfer comes from the "data" argument that showDetails puts in.
		transfer = (MoneyTransfer) getArguments().getParcelable("data");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.money_transfer_details, container, false);
	}
}
