/*
 * Builds a video picker screen. It first loads how many of the user's videos fall into each
 * category, then creates one child list fragment, with a matching tab title, for each category
 * that has videos. The chosen tab's fragment is swapped into the holder. A separate search list
 * fragment sits in its own container and replaces the tab content while the search bar is
 * expanded, and each query change is forwarded to it. The tabs are handed to navigation both after
 * loading and on every view creation, while currentTab and needsReload decide whether selecting a
 * tab must re-add its fragment.
 */
package sova.x.fragments.attachmentspicker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.attachpicker.ToolbarProvider;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;

import sova.x.R;
import sova.x.ViewUtils;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.video.VideoTabsRequest;
import sova.x.auth.AuthSession;
import sova.x.fragments.Checkable2;
import sova.x.fragments.videos.AddedVideosFragment;
import sova.x.fragments.videos.SearchVideoListFragment;
import sova.x.fragments.videos.TaggedVideosFragment;
import sova.x.fragments.videos.UploadedVideosFragment;
import sova.x.fragments.videos.VideoAlbumsFragment;
import sova.x.ui.ExpandableBarController;

public class PickVKVideoFragment extends LoaderFragment implements ToolbarProvider, Checkable2 {
  ExpandableBarController searchBarHelper;
  /**
   * Kept parallel to tabTitles: the navigation position passed to onNavigationItemSelected indexes
   * this list directly, so both lists must be appended in the same order.
   */
  List<Fragment> fragments;
  List<String> tabTitles;
  /**
   * -1 means no tab has been selected yet, so restoreTabs leaves the navigation selection alone.
   */
  private int currentTab = -1;
  private AddedVideosFragment addedFragment;
  private UploadedVideosFragment uploadedFragment;
  private TaggedVideosFragment taggedFragment;
  private VideoAlbumsFragment albumsFragment;
  /**
   * Set when the view is destroyed so that reselecting the same tab re-adds its fragment instead
   * of returning early.
   */
  private boolean needsReload = false;

  public PickVKVideoFragment() {
    super(R.layout.loader_fragment_with_search);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Only the first activity creation triggers the tab request; once loaded, the built lists are
    // reused by restoreTabs.
    if (!loaded)
      startLoading();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    spinnerItemLayout = R.layout.spinner_view_light;
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Null until onViewCreated has built the controller, so the menu may be created without search
    // items.
    if (searchBarHelper != null)
      searchBarHelper.createMenu(menu, inflater);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public ViewGroup getToolbar(final Context context) {
    // Ignores the given context and returns this fragment's own toolbar.
    return getToolbar();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    view.setBackgroundColor(0xffffffff);
    return view;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    getToolbar().setVisibility(View.GONE);

    SearchVideoListFragment listFragment;
    boolean newFrag, tabsAvailable;

    // Before the first load there are no titles yet, so a plain title is shown instead of tabs.
    tabsAvailable = restoreTabs();

    View contentWrap = v.findViewById(R.id.content_wrap);
    View searchWrap = v.findViewById(R.id.search_wrap);
    if (!tabsAvailable)
      setTitle(getString(R.string.videos));

    // After recreation the child manager still holds the search fragment under its tag; it is
    // reused here and only added by a transaction when newly made, which avoids a duplicate.
    listFragment = (SearchVideoListFragment) getChildFragmentManager().findFragmentByTag("searchFragment");
    if (listFragment == null) {
      listFragment = SearchVideoListFragment.newInstance(true);
      newFrag = true;
    } else {
      newFrag = false;
    }

    // A final copy is needed because the anonymous listeners below capture it.
    final SearchVideoListFragment listFragment1 = listFragment;
    searchBarHelper = new ExpandableBarController(getActivity(), new ExpandableBarController.SearchQueryListener() {
      @Override
      public void onQueryConfirmed(String query) {

      }

      @Override
      public void onQueryChanged(String query) {
        // A null or empty query clears the results rather than searching for an empty string.
        if (query != null && query.length() > 0) {
          listFragment1.search(query);
        } else {
          listFragment1.clearSearch();
        }
      }

      @Override
      public void onQuerySubmitted(String query) {
      }
    }, 400);
    searchBarHelper.setVisibilityListener(new ExpandableBarController.SearchVisibilityListener() {
      @Override
      public void onVisibilityChanged(boolean expanded) {
        // An expanded bar shows the search container and hides the tab content. Collapsing does
        // the reverse and also drops the last search results.
        ViewUtils.setVisibility(searchWrap, expanded ? View.VISIBLE : View.GONE);
        ViewUtils.setVisibility(contentWrap, !expanded ? View.VISIBLE : View.GONE);
        if (!expanded)
          listFragment1.clearSearch();
      }
    });
    listFragment.setController(searchBarHelper);

    if (newFrag) {
      getChildFragmentManager()
          .beginTransaction()
          .add(R.id.search_wrap, listFragment, "searchFragment")
          .commit();
    }
    setHasOptionsMenu(true);
  }

  @Override
  public boolean isTracked() {
    return false;
  }

  @Override
  public void onRefresh() {

  }

  @Override
  public boolean reportsViews() {
    return false;
  }

  @Override
  public boolean isChecked() {
    boolean checked = false;
    // The search fragment is found by its container id, not by its tag.
    SearchVideoListFragment listFragment = (SearchVideoListFragment) getChildFragmentManager().findFragmentById(R.id.search_wrap);
    if (listFragment != null)
      checked = listFragment.isChecked();
    // When the search bar is open, this call collapses it and reports true whatever the list
    // fragment answered.
    if (searchBarHelper.isExpanded()) {
      checked = true;
      searchBarHelper.setExpanded(false);
    }
    return checked;
  }

  @Override
  public View onCreateContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_holder, null);
  }

  @Override
  protected boolean onNavigationItemSelected(int position) {
    // Reselecting the visible tab does nothing unless onDestroyView has flagged a reload.
    if (position == currentTab && !needsReload)
      return true;
    Fragment f = fragments.get(position);
    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    // The tag lets onDestroyView find and remove whichever tab fragment is currently shown.
    ft.replace(R.id.fragment_holder, f, "INNER_VIDEO_FRAGMENT");
    ft.commit();
    currentTab = position;
    needsReload = false;
    return true;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The inner tab fragment is removed with the view; needsReload makes the next onNavigationItemSelected call for the
    // same tab re-add it.
    Fragment f = getChildFragmentManager().findFragmentByTag("INNER_VIDEO_FRAGMENT");
    if (f != null) {
      // No transaction runs while the activity is finishing. Otherwise the removal is committed
      // even if state has already been saved.
      if (!getActivity().isFinishing()) {
        getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
      }
    }
    needsReload = true;
  }

  @Override
  protected void doLoadData() {
    // The request asks for the current user's category counts; the callback turns them into tabs.
    ApiRequest2<VideoTabsRequest.VideoTabs> request = new VideoTabsRequest(AuthSession.getInstance().getUserId())
        .setCallback(new ApiCallback2(this) {
          @Override
          public void onResult(Object o) {
            VideoTabsRequest.VideoTabs result = (VideoTabsRequest.VideoTabs) o;
            // Every successful result replaces both lists and all child fragments with new ones.
            fragments = new ArrayList<>();
            tabTitles = new ArrayList<>();
            // The added-videos tab is always first; the other tabs appear only when their count is
            // above zero. Example: uploaded 0, userVideos 3, albums 2 gives added, tagged, albums
            // at positions 0, 1, 2.
            addedFragment = AddedVideosFragment.newInstance(AuthSession.getInstance().getUserId(), true);
            addedFragment.reload();
            // every child fragment is flagged as being shown inside a tab
            Bundle args = addedFragment.getArguments();
            if (args == null)
              args = new Bundle();
            args.putBoolean("__is_tab", true);
            addedFragment.setArguments(args);
            fragments.add(addedFragment);
            tabTitles.add(PickVKVideoFragment.this.getString(R.string.video_album_added));
            if (result.uploaded > 0) {
              tabTitles.add(PickVKVideoFragment.this.getString(R.string.video_album_uploaded));
              uploadedFragment = UploadedVideosFragment.newInstance(AuthSession.getInstance().getUserId(), true);
              uploadedFragment.clearSearch();
              args = uploadedFragment.getArguments();
              if (args == null)
                args = new Bundle();
              args.putBoolean("__is_tab", true);
              uploadedFragment.setArguments(args);
              fragments.add(uploadedFragment);
            }
            if (result.userVideos > 0) {
              taggedFragment = TaggedVideosFragment.newInstance(AuthSession.getInstance().getUserId(), true);
              taggedFragment.clearSearch();
              // The fragment is added before its title here, but both happen in the same branch,
              // so the indexes still match.
              fragments.add(taggedFragment);
              args = taggedFragment.getArguments();
              if (args == null)
                args = new Bundle();
              args.putBoolean("__is_tab", true);
              taggedFragment.setArguments(args);
              tabTitles.add(PickVKVideoFragment.this.getString(R.string.videos_of_me));
            }
            if (result.albums > 0) {
              albumsFragment = VideoAlbumsFragment.newInstance(AuthSession.getInstance().getUserId(), true);
              albumsFragment.loadAlbums();
              fragments.add(albumsFragment);
              tabTitles.add(PickVKVideoFragment.this.getString(R.string.video_albums));
              args = albumsFragment.getArguments();
              if (args == null)
                args = new Bundle();
              args.putBoolean("__is_tab", true);
              albumsFragment.setArguments(args);
            }
            // Pushes the new titles to navigation and reselects a previous tab, if there is one,
            // before the loader is marked done.
            restoreTabs();
            PickVKVideoFragment.this.dataLoaded();
          }
        });
    getActivity();
    request.exec();
  }

  private boolean restoreTabs() {
    // tabTitles stays null until the first load succeeds, so callers use the false result to fall
    // back to a plain title.
    if (tabTitles != null) {
      setNavigationItems(tabTitles);
      if (currentTab >= 0)
        selectNavigationItem(currentTab);
      return true;
    }
    return false;
  }
}
