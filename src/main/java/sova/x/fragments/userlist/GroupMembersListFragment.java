/*
 * Lists a group's members in pages of 50 and adds a search mode. Two segmenters hold the data:
 * listSegmenter for the plain list and searchSegmenter for search, and getSegmenter chooses
 * between them by the searching flag. Each member page is added to listSegmenter, and all members
 * loaded so far become the source of local search. searchSegmenter also asks UsersSearch for
 * further pages. search() switches modes and updates swipe refresh, item decoration and the list
 * in one step.
 */
package sova.x.fragments.userlist;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tonicartos.superslim.GridSLM;
import com.vk.profile.base.BaseProfileFragment;

import sova.x.R;
import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.UserListCallback;
import sova.api.groups.GetMembers;
import sova.api.users.UsersSearch;
import sova.x.callbacks.ItemClickListener;
import sova.x.data.VKList;
import sova.x.fragments.base.SegmenterFragment;
import sova.x.fragments.friends.TransliteratedSearchIndex;
import sova.ui.holder.BaseHolder;
import sova.ui.holder.UserHolder;
import sova.x.ui.recyclerview.FastScroller;
import sova.x.ui.recyclerview.SpanLayoutManager;
import sova.x.ui.util.PaginatedSegmenter;
import sova.x.ui.util.SectionedList;
import sova.x.ui.util.Segmenter;

public class GroupMembersListFragment extends SegmenterFragment<UserProfile> {
   /**
    * Chooses the segmenter, turns swipe refresh on or off and stops member paging while true.
    */
   private boolean searching;
   private PaginatedSegmenter<UserProfile> searchSegmenter;
   private final SectionedList listSegmenter = new SectionedList();
   private FastScroller fastScroller;

   private final ItemClickListener<UserProfile> profileClickListener = new ItemClickListener<UserProfile>() {
      @Override
      public void onItemClick(UserProfile user) {
         (new BaseProfileFragment.ProfileArgs(user.uid)).startNow(GroupMembersListFragment.this.getActivity());
      }
   };

   public GroupMembersListFragment() {
      super(50);
      this.setContentLayout(R.layout.friends_list);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setSwipeRefreshEnabled(true);
      // Final so the page requester below can capture gid and fromList.
      final int gid = this.getArguments().getInt("gid", 0);
      final String fromList = this.getArguments().getString("from_list");
      this.searchSegmenter = new PaginatedSegmenter<UserProfile>(new TransliteratedSearchIndex.KeyMatcherBase<UserProfile>() {
         @Override
         public boolean matches(String query, UserProfile user) {
            // Names are lowercased but the query is not, so a match needs the query to arrive
            // lowercase. For example, "ann" matches "Anna Petrova" through fullName or firstName.
            return user.fullName.toLowerCase().startsWith(query) || user.firstName.toLowerCase().startsWith(query) || user.lastName.toLowerCase().startsWith(query);
         }

         @Override
         public char[] indexKeys(UserProfile user) {
            // 32 is the space character, so a member with an empty first name is indexed under '
            // '.
            char firstLetter = TextUtils.isEmpty(user.firstName) ? 32 : Character.toLowerCase(user.firstName.charAt(0));
            char lastLetter = !TextUtils.isEmpty(user.lastName) ? Character.toLowerCase(user.lastName.charAt(0)) : 32;
            // Two keys let a member be found by the first letter of either name, so "Anna Petrova"
            // gives {'a', 'p'}.
            return new char[]{firstLetter, lastLetter};
         }
      }, new PaginatedSegmenter.PageRequester<UserProfile>() {
         @Override
         public ApiRequest2<? extends VKList<? extends UserProfile>> requestPage(String query, int offset, int count) {
            // Server search pages are limited to the group id and the from_list value from the
            // arguments.
            return new UsersSearch.UsersSearchRequest(query, fromList, gid, offset, count);
         }
      }, 50);
      this.searchSegmenter.setFooterText(this.getContext().getString(R.string.search_results));
   }

   @Override
   protected SpanLayoutManager createItemDecoration() {
      SpanLayoutManager div = new SpanLayoutManager(null, !this.isTablet);
      int pad = me.brasavel.appkit.utils.Dimens.dp(8.0F);
      // The list gets the horizontal padding plus item spacing on both sides, 8dp on top and the
      // spacing at the bottom. The decoration gets the same spacing.
      this.list.setPadding(this.horizontalPadding + this.itemSpacing, pad, this.horizontalPadding + this.itemSpacing, this.itemSpacing);
      div.setPadding(this.itemSpacing, pad, this.itemSpacing, this.itemSpacing);
      return div;
   }

   @Override
   public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateContentView(inflater, container, savedInstanceState);
      // Spacing steps with screen width: 600 or more gives 12dp, 480 to 599 gives 8dp, and
      // anything narrower gives 0.
      if(this.screenWidth >= 600) {
         this.itemSpacing = me.brasavel.appkit.utils.Dimens.dp(12.0F);
      } else if(this.screenWidth >= 480) {
         this.itemSpacing = me.brasavel.appkit.utils.Dimens.dp(8.0F);
      } else {
         this.itemSpacing = 0;
      }

      if(this.screenWidth >= 924) {
         // Centers the content on wide screens. Width 1024 gives (1024 − 840 − 84) / 2 = 50 and so
         // dp(50). Width 924 gives 0, which is raised to the minimum of 16.
         this.horizontalPadding = me.brasavel.appkit.utils.Dimens.dp((float)Math.max(16, (this.screenWidth - 840 - 84) / 2));
      } else {
         this.horizontalPadding = 0;
      }

      return view;
   }

   @Override
   protected Segmenter getSegmenter() {
      return this.searching?this.searchSegmenter:this.listSegmenter;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.fastScroller = (FastScroller)view.findViewById(R.id.fast_scroller);
      this.fastScroller.attach(this.list, (TextView)view.findViewById(R.id.section_title_popup));
      this.searchSegmenter.setRecyclerView(this.list);
      updateList();
      if(this.loaded) {
         startLoading();
      }

      this.hideFastScroller(false);
   }

   private void hideFastScroller(boolean animated) {
      if(this.fastScroller != null) {
         // The fast scroller is always hidden here, and the regular scrollbar is
         // enabled in its place.
         this.fastScroller.setVisibility(View.GONE);
      }

      if(this.list != null) {
         this.list.setVerticalScrollBarEnabled(true);
      }

   }

   @Override
   protected void loadPage(int offset, int count) {
      if(this.searching) {
         // While searching, member paging stops, and results come only from searchSegmenter.
         this.hasMore = false;
      } else {
         int gid = this.getArguments().getInt("gid", 0);
         String filter = this.getArguments().getString("filter");
         GetMembers members = new GetMembers(gid, offset, count, filter);
         UserListCallback<UserProfile> callback = new UserListCallback<UserProfile>(this) {
            @Override
            public void onResult(VKList<UserProfile> users) {
               super.onResult(users);
               // The whole loaded data list is passed each time, and the same list becomes the
               // search source, so local search covers every member loaded so far.
               GroupMembersListFragment.this.listSegmenter.addItems(GroupMembersListFragment.this.data, true);
               GroupMembersListFragment.this.searchSegmenter.setSourceItems(GroupMembersListFragment.this.data);
               GroupMembersListFragment.this.getAdapter().notifyDataSetChanged();
            }
         };
         ApiRequest2<VKList<UserProfile>> request = members.setCallback(callback);
         this.getActivity();
         currentRequest = request.execute();
      }
   }

   private class SectionAdapter extends SegmenterFragment<UserProfile>.SegmenterAdapter<UserProfile, BaseHolder<UserProfile>> {
      @Override
      public BaseHolder<UserProfile> createItemHolder(ViewGroup parent) {
         return UserHolder.createDefault(parent).setItemClickListener(GroupMembersListFragment.this.profileClickListener);
      }

      @Override
      public String getSectionLabel(int sectionStartPos, int totalSectionItems) {
         // The section label is the uppercased first character of fullName, or a space if the name
         // is empty.
         UserProfile user = getItem(sectionStartPos);
         return TextUtils.isEmpty(user.fullName) ? " " : String.valueOf(Character.toUpperCase(user.fullName.charAt(0)));
      }

      @Override
      public void bindItem(BaseHolder<UserProfile> holder, GridSLM.LayoutParams lp, int position) {
         super.bindItem(holder, lp, position);
         this.applyColumnLayout(lp);
      }

      @Override
      public RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent) {
         // Headers are plain empty views with a no-op bind, and bindHeader does nothing too.
         return new BaseHolder<UserProfile>(new View(parent.getContext())) {
            @Override
            public void bind(UserProfile item) {
            }
         };
      }

      @Override
      public void bindHeader(RecyclerView.ViewHolder holder, GridSLM.LayoutParams lp, int position) {
      }

      @Override
      public int getExtraCount() {
         return 0;
      }
   }

   @Override
   protected SegmenterAdapter<UserProfile, ?> createAdapter() {
      return new SectionAdapter();
   }

   @Override
   protected int getColumnCount() {
      // On screens 600 or wider, the content width is divided by a 160dp column. For example,
      // 1000px with dp(160) = 320px gives 3 columns. Narrower screens divide the width by itself,
      // which gives one column.
      int width = this.list.getWidth() - this.list.getPaddingLeft() - this.list.getPaddingRight();
      return width / (this.screenWidth >= 600 ? me.brasavel.appkit.utils.Dimens.dp(160.0F) : width);
   }

   public final void search(String query) {
      // An empty query returns to the member list only if search is active, so repeated empty
      // queries do nothing.
      if (TextUtils.isEmpty(query)) {
         if (this.searching) {
            this.searching = false;
            this.setSwipeRefreshEnabled(true);
            this.updateItemDecoration();
            updateList();
            this.hideFastScroller(false);
         }
      } else {
         if (!this.searching) {
            // The flag is set before updateItemDecoration and updateList, which read getSegmenter,
            // so they already see the search segmenter.
            this.searching = true;
            this.setSwipeRefreshEnabled(false);
            this.updateItemDecoration();
            updateList();
            this.hideFastScroller(false);
         }

         // Runs on every non-empty query, including when search mode was already active.
         this.searchSegmenter.search(query, true);
      }
   }
}
