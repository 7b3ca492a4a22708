/*
 * Defines the contract between the live page presenter and its root view. The presenter gets
 * lifecycle calls, tap and button events, and queries about the video. The view exposes show
 * methods that create each overlay panel and return that panel's own contract, so the presenter
 * can wire sub-presenters to them. Presenter methods with default bodies do nothing unless an
 * implementation overrides them.
 */
package sova.x.live.views.live;

import android.content.Context;

import sova.x.api.models.VideoOwner;
import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;
import sova.x.live.views.addbutton.AddButtonContract;
import sova.x.live.views.chat.ChatContract;
import sova.x.live.views.da.DaContract;
import sova.x.live.views.donation.DonationContracts;
import sova.x.live.views.endscreen.EndScreenContract;
import sova.x.live.views.error.ErrorActions;
import sova.x.live.views.likes.LikeContract;
import sova.x.live.views.actions.LiveVideoActions;
import sova.x.live.views.loading.LoadingContract;
import sova.x.live.views.spectators.SpectatorsContract;
import sova.x.live.views.write.WriteContract;
import sova.live.views.gifts.GiftContract;

public interface LiveContract {

  /**
   * Methods with default bodies are optional hooks. Each one of them is a no-op unless a presenter
   * overrides it.
   */
  interface Presenter extends BasePresenter{

      default void setBackImageUrl(String u) {
      }

      void setVideoOwner(VideoOwner owner);

      default void setWriteVisible(boolean b) {
      }

      default void setTitle(String title) {
      }

      default void onTap() {
      }

      void navigateBack();

      default void onGiftsClicked() {
      }

      default void onChatClicked() {
      }

      default void onAddClicked() {
      }

      default void onDonationClicked() {
      }

      /**
       * The video dimensions are compared with the view's own size to choose how the background
       * image is scaled.
       */
      int getVideoWidth();

      int getVideoHeight();

      /**
       * A true value makes the view delay showing its progress bar.
       */
      boolean isLive();

      VideoOwner getVideoOwner();

      default void onInnerCoverChanged() {
      }

      default void onUserLeft() {
      }

      /** Loads the owner's video and builds the page for its state. */
      void load();

      void reload();

      /**
       * onResume and onPause mirror the view's resume and pause, which forward to them.
       */
      void onResume();

      void onPause();

      void onAttach();

      void onVisible();

      /**
       * Called from the view's release, before the view releases its child panels.
       */
      void onDestroy();

      void onLivePaused();

      boolean isFullscreen();

      void setFullscreen(boolean fullscreen);

      void setReferrer(String referrer);

      /** Reports the close of the page without closing it. */
      void trackNavigateBack();

      void showError(String text);

      void showProgress();

      void hideProgress();
  }

  /**
   * Each show method builds a new panel, attaches it, and returns it typed as that panel's
   * contract. Calling a show method twice creates a second panel.
   */
  interface View2 extends BaseView<Presenter>{

      Presenter getPresenter();

      void setBackImage(String url);

      void resetViews();

      WriteContract.WriteView showWriteView(boolean animate);

      LoadingContract.LoadingView showMainPanel(boolean animate);

      AddButtonContract.AddButtonView showAddButton(boolean animate);

      ChatContract.ChatView showChatPanel(boolean animate);

      LikeContract.LikeView showBottomPanel(boolean animate);

      /**
       * buttonText may be null.
       */
      void showError(String text, String buttonText, ErrorActions.ErrorPresenter actions);

      void hideError();

      void showProgress();

      void hideProgress();

      /**
       * Shows donation alerts in a popup and returns its contract. hideDonationAlerts closes it.
       */
      DaContract.DonationAlertsContract showDonationAlerts();

      void hideDonationAlerts();

      SpectatorsContract.SpectatorsView showTopButton(boolean animate);

      LiveVideoActions.HighlightButtonContract showHighlightButton(boolean animate);

      GiftContract.GiftsListener showGiftsPanel(boolean animate);

      DonationContracts.DonationContainer showTopPanel(boolean animate);

      EndScreenContract.EndScreenView showBackPanel(boolean animate);

      @Override
      Context getContext();
  }
}
