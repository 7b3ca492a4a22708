/*
 * Shows a gift catalog as a vertical list in which each category fills two rows, a header with its
 * title and an action button and a horizontal strip of gifts, with an optional server notification
 * first and a footer last. loadPage requests the catalog for the single recipient in userId,
 * stores the balance and notification, and passes the categories to onDataLoaded, which also
 * refreshes the balance text. getSpanCount runs on layout and computes itemWidth and rowHeight,
 * which the category strips read when they bind. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, updates a sent gift's state and refreshes the strip adapter that each
 * category holds through setValue. Tapping a gift opens GiftSendFragment or shows a toast, and a
 * header's action opens GiftCategoryFragment.
 */
package sova.x.fragments.gifts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.attachpicker.AttachActivity;
import com.vk.attachpicker.ToolbarProvider;
import com.vk.common.view.UserNotificationView;
import com.vk.core.ui.Font;
import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.Density;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.UserProfile;
import sova.x.api.models.CatalogedGift;
import sova.x.api.models.GiftCategory;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.api.gifts.GiftsGetCatalog;
import sova.x.callbacks.ItemClickListener;
import sova.x.data.UserNotification;
import sova.x.fragments.base.GridFragment;
import sova.x.ui.recyclerview.PaddingItemDecoration;
import sova.x.ui.recyclerview.RecyclerDecoration;
import sova.x.ui.recyclerview.SpanLayoutManager;
import sova.ui.holder.BaseHolder;

/**
 * Reports a span count of one, so the grid is a single column; the measured width is used only to
 * size gifts inside the strips.
 */
public class GiftsCatalogFragment extends GridFragment<GiftCategory> implements ToolbarProvider
{
  /**
   * View type 2, always the last row; the layout is static, so bind ignores its item.
   */
  private final class FooterHolder extends BaseHolder
  {
    public FooterHolder(@NonNull ViewGroup viewGroup)
    {
      super(R.layout.gifts_catalog_footer, viewGroup);
    }

    @Override
    public final void bind(Object obj)
    {
    }
  }

  /**
   * View type 3, shown at position 0 only while the adapter has a notification.
   */
  private final class NotificationHolder extends BaseHolder
  {
    @Override
    public final void bind(Object obj)
    {
      ((UserNotificationView)itemView).setNotification((UserNotification)obj);
    }

    public NotificationHolder(final GiftAdapter adapter, @NonNull ViewGroup viewGroup)
    {
      super(new UserNotificationView(viewGroup.getContext()));
      // Drops the view's own background so the list's background shows behind it.
      itemView.setBackground(null);
      ((UserNotificationView)itemView).setOnHideCallback(new Function1(){
        @Override
        public final Object invoke(Object p0)
        {
          // Clearing the notification makes setNotification remove row 0.
          adapter.setNotification(null);
          return Unit.INSTANCE;
        }
      });
    }
  }

  /**
   * Row layout example: with a notification and two categories there are 6 rows (0 notification, 1
   * header, 2 strip, 3 header, 4 strip, 5 footer); without it there are 5 (0 header, 1 strip, 2
   * header, 3 strip, 4 footer).
   */
  private final class GiftAdapter extends GridFragment<GiftCategory>.ItemAdapter<BaseHolder> implements RecyclerDecoration.FullWidthChecker
  {
    private UserNotification notification;
    /**
     * Saved horizontal scroll state of each strip, keyed by adapter position, so a recycled strip
     * can be restored when that position is bound again.
     */
    private SparseArray<Parcelable> scrollStates;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
    {
      bindItem((BaseHolder)viewHolder, i);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewholder)
    {
      BaseHolder baseholder = (BaseHolder)viewholder;
      // Only strip rows (type 0) have a RecyclerView as their item view, so only they have a
      // layout manager to save.
      if(baseholder.getItemViewType() == 0)
        scrollStates.put(baseholder.getAdapterPosition(), ((RecyclerView)baseholder.itemView).getLayoutManager().onSaveInstanceState());
    }

    public final void setNotification(UserNotification usernotification)
    {
      boolean flag;
      if(notification != null)
        flag = true;
      else
        flag = false;
      // Compares the old and new presence before notifying, so only row 0 changes: replaced,
      // removed or inserted. Null to null notifies nothing.
      notification = usernotification;
      if(flag && notification != null)
        notifyItemChanged(0);
      else
      if(flag && notification == null)
        notifyItemRemoved(0);
      else
      if(!flag && notification != null)
        notifyItemInserted(0);
    }

    @Override
    public final void bindItem(BaseHolder baseholder, int i)
    {
      int j = getItemViewType(i);
      if(j == 3)
        baseholder.setItem(notification);
      if(j != 2 && j != 3)
      {
        // Each category takes two rows: a header and a horizontal gift list
        int k;
        // Skips the notification row, then halves, because a header and its strip share one
        // category. With a notification, rows 3 and 4 give (3-1)>>1 = (4-1)>>1 = 1; without one,
        // rows 2 and 3 give 1.
        if(hasNotification())
          k = i - 1;
        else
          k = i;
        k >>= 1;
        baseholder.setItem(GiftsCatalogFragment.this.data.get(k));
      }
      // Restores the scroll offset saved in onViewRecycled for this position, if there is one.
      if(j == 0)
      {
        Parcelable parcelable = scrollStates.get(i);
        if(parcelable != null)
          ((RecyclerView)baseholder.itemView).getLayoutManager().onRestoreInstanceState(parcelable);
      }
    }

    @Override
    public final int getItemViewType(int i)
    {
      // The footer is checked first, so with no categories it still wins. With no data and no
      // notification, row 0 is the footer.
      if(i == getItemCount() - 1)
        return 2;
      if(i == 0 && hasNotification())
        return 3;
      // A notification shifts all rows by one, which flips the parity that tells headers (type 1)
      // from strips (type 0).
      if(hasNotification())
      {
        if(i % 2 == 1)
          return 1;
        else
          return 0;
      }
      return i % 2 != 0 ? 0 : 1;
    }

    @Override
    public final int getItemCount()
    {
      int i;
      if(hasNotification())
        i = 1;
      else
        i = 0;
      // One row for the notification if present, two per category and one for the footer. Two
      // categories with a notification give 1 + 4 + 1 = 6.
      return (i + (GiftsCatalogFragment.this.data.size() << 1)) + 1;
    }

    @Override
    public final int getItemFlags(int i)
    {
      return 0;
    }

    @Override
    public final boolean isFullWidthItem(int i)
    {
      // Passed to dividerDecoration as its FullWidthChecker. Strips and the notification count as
      // full width; headers and the footer do not.
      int j = getItemViewType(i);
      return j == 0 || j == 3;
    }

    private boolean hasNotification()
    {
      return notification != null;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i)
    {
      // Maps view types 0–3 to their holders; any other type gets null.
      switch(i)
      {
      case 0:
        return new CategoryHolder(viewgroup);
      case 1:
        return new HeaderHolder(viewgroup);
      case 2:
        return new FooterHolder(viewgroup);
      case 3:
        return new NotificationHolder(this, viewgroup);
      default:
        return null;
      }
    }

    private GiftAdapter()
    {
      super();
      scrollStates = new SparseArray<>();
    }
  }

  /**
   * One horizontal strip of a category's gifts, sized from the fragment's itemWidth, minGiftSize
   * and rowHeight.
   */
  private final class CategoryHolder extends BaseHolder
  {
    private final class CategoryAdapter extends UsableRecyclerView.Adapter
    {
      @Override
      public final void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i)
      {
        ((CatalogGiftHolder)viewholder).setFixedSize(GiftsCatalogFragment.this.itemWidth).setItem(CategoryHolder.this.items.get(i));
      }

      @Override
      public final int getItemCount()
      {
        // items stays null until the first bind, so an unbound strip shows no gifts.
        if(CategoryHolder.this.items == null)
          return 0;
        else
          return CategoryHolder.this.items.size();
      }

      @Override
      public final String getImageURL(int i, int j)
      {
        // The image size is chosen from minGiftSize, not the possibly larger itemWidth; there is
        // one image per gift, so j is not used.
        return CategoryHolder.this.items.get(i).gift.getImageUrl(GiftsCatalogFragment.this.minGiftSize);
      }

      @Override
      public final int getImageCountForItem(int i)
      {
        return 1;
      }

      @Override
      public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i)
      {
        return (new CatalogGiftHolder(viewgroup)).setClickListener(GiftsCatalogFragment.this.giftClickListener).setFixedSize(GiftsCatalogFragment.this.itemWidth);
      }

      private CategoryAdapter()
      {
      }

    }


    private final UsableRecyclerView recyclerView;
    private final RecyclerView.Adapter adapter;
    private List<CatalogedGift> items;
    /**
     * Caches the last height applied, so setMinimumHeight runs only when rowHeight has changed.
     */
    private int lastMinHeight;
    int lastBoundPosition;

    @Override
    public final void bind(Object obj)
    {
      GiftCategory category = (GiftCategory)obj;
      items = category.gifts;
      // Records this strip's adapter on the category, so giftSentReceiver can refresh the strip
      // after a send.
      category.setValue(adapter);
      adapter.notifyDataSetChanged();
      if(lastMinHeight != GiftsCatalogFragment.this.rowHeight)
      {
        lastMinHeight = GiftsCatalogFragment.this.rowHeight;
        recyclerView.setMinimumHeight(GiftsCatalogFragment.this.rowHeight);
      }
    }

    public CategoryHolder(ViewGroup viewgroup)
    {
      super(new UsableRecyclerView(viewgroup.getContext()));
      lastBoundPosition = -1;
      recyclerView = (UsableRecyclerView)itemView;
      // Keeps the inner horizontal list out of nested scrolling with the outer vertical list.
      recyclerView.setNestedScrollingEnabled(false);
      // With padding not clipped, the first gift starts at sidePadding but gifts can still scroll
      // through the padded edges.
      recyclerView.setClipToPadding(false);
      recyclerView.setPadding(GiftsCatalogFragment.this.sidePadding, 0, GiftsCatalogFragment.this.sidePadding, 0);
      recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
      adapter = new CategoryAdapter();
      recyclerView.setAdapter(adapter);
      // spacingDecoration is one static instance shared by all strips; removing it first keeps it
      // from being added twice to this view.
      recyclerView.removeItemDecoration(spacingDecoration);
      recyclerView.addItemDecoration(spacingDecoration);
    }
  }

  /**
   * Header row (type 1): shows the category title and opens the full category from the action
   * view.
   */
  private final class HeaderHolder extends BaseHolder
      implements android.view.View.OnClickListener
  {

    private final TextView titleView;
    private final TextView actionView;

    @Override
    public final void bind(Object obj)
    {
      GiftCategory giftcategory = (GiftCategory)obj;
      titleView.setText(giftcategory.title);
    }

    @Override
    public final void onClick(View view)
    {
      // getItem returns the category set in bindItem, which uses the same index as the strip below
      // it.
      openCategory((GiftCategory)getItem());
    }

    public HeaderHolder(ViewGroup viewgroup)
    {
      super(R.layout.gifts_section_header, viewgroup);
      titleView = (TextView)findView(R.id.title);
      actionView = (TextView)findView(R.id.action);
      actionView.setOnClickListener(this);
    }
  }


  private final ItemClickListener<CatalogedGift> giftClickListener = new ItemClickListener<CatalogedGift>() {

      @Override
      public final void onItemClick(CatalogedGift catalogedgift)
      {
        onGiftClicked(catalogedgift);
      }

  };
  private static final PaddingItemDecoration spacingDecoration;
  private static final int itemSpacing;
  private final Rect contentPadding = new Rect();
  /**
   * The line thickness is dp(0.5) but never below one pixel. The cast holds because createAdapter
   * returns a GiftAdapter.
   */
  private final RecyclerDecoration dividerDecoration = new RecyclerDecoration((RecyclerDecoration.FullWidthChecker)getAdapter(), Math.max(me.brasavel.appkit.utils.Dimens.dp(0.5F), 1), -2631463, me.brasavel.appkit.utils.Dimens.dp(8F));
  private final BroadcastReceiver giftSentReceiver = new BroadcastReceiver() {

      @Override
      public final void onReceive(Context context, Intent intent)
      {
        // Reads the sent gift and its recipient ids from the broadcast.
        CatalogedGift sentGift = (CatalogedGift)intent.getParcelableExtra("gift");
        int[] sentUserIds = intent.getIntArrayExtra("user_ids");
        if(data != null)
        {
          // Stops at the first category that contains the gift id; other categories holding the
          // same gift are not updated.
          for(GiftCategory category : data)
          {
            if(category.giftsById != null)
            {
              CatalogedGift gift = category.giftsById.get(sentGift.gift.id);
              if(gift != null)
              {
                boolean changed = false;
                // Sticker gifts can be sent to a user only once
                if(gift.gift.stickersProductId != null && Arrays.binarySearch(sentUserIds, userId) >= 0)
                {
                  gift.disabled = true;
                  changed = true;
                }
                if(gift.remaining != null)
                {
                  // Subtracts one per recipient; 5 remaining sent to 2 users leaves 3. A sold-out
                  // gift is removed from the strip's list but stays in giftsById.
                  gift.remaining = gift.remaining.intValue() - sentUserIds.length;
                  if(gift.isSoldOut())
                    category.gifts.remove(gift);
                  changed = true;
                }
                // Refreshes only when something changed and a strip has recorded its adapter on
                // this category.
                if(changed && category.getValue() != null)
                {
                  ((RecyclerView.Adapter)category.getValue()).notifyDataSetChanged();
                  return;
                }
                return;
              }
            }
          }
          return;
        }
      }

  };
  private ArrayList<Integer> userIds;
  /**
   * The single recipient's id, or 0 when there are none or several; it is also sent with the
   * catalog request.
   */
  private int userId;
  private int balance;
  private TextView balanceView;
  /**
   * rowHeight and itemWidth are computed in getSpanCount and read by CategoryHolder when it binds.
   */
  private int rowHeight;
  private int sidePadding;
  private int minGiftSize;
  private int itemWidth;

  public GiftsCatalogFragment()
  {
    super(30);
    setWindowLayout(R.layout.window_content_layout);
    setContentLayout(R.layout.gifts_catalog_content);
  }

  /**
   * A null user gives an empty recipient list; ref is passed on to the send and category screens.
   */
  public static void open(@NonNull Context context, @Nullable UserProfile user, String s)
  {
    ArrayList<Integer> arraylist = new ArrayList<>();
    if(user != null)
      arraylist.add(Integer.valueOf(user.uid));
    Bundle bundle = new Bundle();
    bundle.putIntegerArrayList("users", arraylist);
    bundle.putString("ref", s);
    new FragmentLauncher(GiftsCatalogFragment.class, (new TabletDialogActivity.DialogArgs()).setBackgroundColor(R.color.gifts_dialog_bg), bundle).startNow(context);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Derives the strip inset from the gifts padding dimension, minus the content's left padding
    // and 4dp.
    sidePadding = getResources().getDimensionPixelSize(R.dimen.gifts_padding) - contentPadding.left - me.brasavel.appkit.utils.Dimens.dp(4F);
    minGiftSize = getResources().getDimensionPixelSize(R.dimen.gift_min_size);
    // Inside the attach picker, gifts use a fixed 96dp minimum size instead of the dimension
    // resource.
    if(getActivity() instanceof AttachActivity)
      minGiftSize = Density.dp(96F);
    userIds = getArguments().getIntegerArrayList("users");
    if(userIds != null && userIds.size() == 1)
      userId = userIds.get(0).intValue();
    updateSpanCountOnLayout(false);
    setTitle(R.string.select_gift);
    // Registered with a permission, so only broadcasters holding it reach the receiver; onDestroy
    // unregisters it.
    getActivity().registerReceiver(giftSentReceiver, new IntentFilter("sova.x.ACTION_GIFT_SENT"), "sova.x.permission.ACCESS_DATA", null);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    getActivity().unregisterReceiver(giftSentReceiver);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle)
  {
    super.onViewCreated(view, bundle);
    balanceView = (TextView)view.findViewById(R.id.balance);
    getActivity();
    // In the attach picker, the view takes the dialog background and the list container is hidden.
    if(getActivity() instanceof AttachActivity)
    {
      view.setBackgroundColor(getResources().getColor(R.color.gifts_dialog_bg));
      getContainer().setVisibility(View.GONE);
    }
  }

  @Override
  public void onActivityCreated(Bundle bundle)
  {
    super.onActivityCreated(bundle);
    // When data is already loaded, as after a recreation, only the balance text is rebuilt;
    // otherwise the first load starts.
    if(loaded)
    {
      updateBalance();
      return;
    } else
    {
      startLoading();
      return;
    }
  }

  private void updateBalance()
  {
    // For a balance of 5, the text is the your_balance string, then "5" in medium weight, then the
    // plural suffix for 5; the span covers exactly the appended digits.
    String s = Integer.toString(balance);
    SpannableStringBuilder spannablestringbuilder = new SpannableStringBuilder(getString(R.string.your_balance));
    spannablestringbuilder.append(s);
    spannablestringbuilder.setSpan(new Font.TypefaceSpan(Font.Medium), spannablestringbuilder.length() - s.length(), spannablestringbuilder.length(), 0);
    spannablestringbuilder.append(getResources().getQuantityString(R.plurals.balance_votes_simple, balance));
    balanceView.setText(spannablestringbuilder);
  }

  @Override
  public final void loadPage(int i, int j)
  {
    // The page arguments are not used; the whole catalog comes back in one request for userId.
    ApiRequest2<GiftsGetCatalog.Result> request = new GiftsGetCatalog(getActivity(), userId)
    .setCallback(new ApiCallback2(){
      @Override
      public final void success(Object obj)
      {
        GiftsGetCatalog.Result result = (GiftsGetCatalog.Result)obj;
        GiftsCatalogFragment.this.balance = result.balance;
        // Only the first notification is shown, and an empty or missing list clears any current
        // one. The notification is set before onDataLoaded updates the rows.
        if(result.notifications != null && result.notifications.size() > 0)
          ((GiftAdapter)GiftsCatalogFragment.this.getAdapter()).setNotification(result.notifications.get(0));
        else
          ((GiftAdapter)GiftsCatalogFragment.this.getAdapter()).setNotification(null);
        GiftsCatalogFragment.this.onDataLoaded(result.items);
      }

      @Override
      public final void onError(ApiRequest2.ApiError apierror)
      {
        GiftsCatalogFragment.this.onError(apierror);
      }

    });
    getActivity();
    currentRequest = request.exec();
  }

  @Override
  public final ViewGroup getListContainer(Context context)
  {
    return getContainer();
  }

  @Override
  public final void onDataLoaded(List<GiftCategory> list)
  {
    super.onDataLoaded(list);
    updateBalance();
  }

  /**
   * Example with room i = 840, spacing 16 and j = 200: f = 856 / 216 ≈ 3.96, fraction 0.96 > 0.75,
   * so f2 = (int)3.46 + 0.75 = 3.75 and itemWidth = 856 / 3.75 − 16 ≈ 212. With i = 700, f ≈ 3.31,
   * and its fraction falls within (0.25, 0.75], so minGiftSize is kept.
   */
  @Override
  protected final int getSpanCount()
  {
    int i = list.getWidth() - sidePadding;
    int j = minGiftSize + contentPadding.left + contentPadding.right;
    float f = (float)(i + itemSpacing) / ((float)j + (float)itemSpacing);
    float f1 = f - (float)(int)f;
    itemWidth = minGiftSize;
    // Resize items so that the last visible one is cut off at three quarters
    if(f1 <= 0.25F || f1 > 0.75F)
    {
      float f2 = (float)(int)(f - 0.5F) + 0.75F;
      itemWidth = (int)((float)(i + itemSpacing) / f2 - (float)itemSpacing);
    }
    // Row height is the top padding, the gift width and 40dp below it, and it becomes each strip's
    // minimum height.
    rowHeight = contentPadding.top + itemWidth + me.brasavel.appkit.utils.Dimens.dp(40F);
    // Rebinds all rows so strips pick up the new itemWidth and rowHeight.
    getAdapter().notifyDataSetChanged();
    return 1;
  }

  @Override
  protected final SpanLayoutManager createItemDecoration()
  {
    // Removing first keeps the divider from being added twice when this runs again; it is inset by
    // sidePadding on tablets and by 16dp otherwise.
    list.removeItemDecoration(dividerDecoration);
    list.addItemDecoration(dividerDecoration.setPaddings(isTablet ? sidePadding : me.brasavel.appkit.utils.Dimens.dp(16F), 0));
    return null;
  }

  @Override
  protected final GridFragment<GiftCategory>.ItemAdapter<BaseHolder> createAdapter()
  {
    return new GiftAdapter();
  }

  @Override
  public final boolean isLoadMoreEnabled()
  {
    // The attach picker turns off load-more, and below it pull-to-refresh.
    if(getActivity() instanceof AttachActivity)
      return false;
    else
      return super.isLoadMoreEnabled();
  }

  @Override
  public final boolean isPullToRefreshEnabled()
  {
    if(getActivity() instanceof AttachActivity)
      return false;
    else
      return super.isPullToRefreshEnabled();
  }

  final void onGiftClicked(CatalogedGift catalogedgift)
  {
      // Enabled gifts open the send screen with the same recipients, balance and ref. Disabled
      // ones show a toast, with a separate message for sticker gifts, which the receiver disables
      // after they are sent.
      if(!catalogedgift.disabled)
      {
          GiftSendFragment.open(getActivity(), userIds, catalogedgift, balance, getArguments().getString("ref"));
          return;
      } else
      {
          int message;
          if(catalogedgift.gift.stickersProductId == null)
              message = R.string.gift_disabled_error;
          else
              message = R.string.gift_sticker_disabled_error;
          Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
          return;
      }
  }

  /**
   * Opens the category screen with the same recipients, current balance and ref.
   */
  final void openCategory(GiftCategory giftcategory)
  {
    android.app.Activity activity = getActivity();
    ArrayList<Integer> arraylist = userIds;
    int i = balance;
    String s = getArguments().getString("ref");
    GiftCategoryFragment.open(activity, arraylist, giftcategory, i, s);
  }

  static 
  {
    // The 8dp gap goes to the right of every gift in a strip and is also used as the gap in the
    // width math in getSpanCount.
    itemSpacing = me.brasavel.appkit.utils.Dimens.dp(8F);
    spacingDecoration = new PaddingItemDecoration(0, 0, itemSpacing, 0);
  }
}
