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

/**
 * Contract between the live screen presenter and its root view.
 */
public interface LiveContract {

  interface Presenter extends BasePresenter{

      void setBackImageUrl(String u);

      void setOwner(VideoOwner owner);

      void setWriteVisible(boolean b);

      void setTitle(String title);

      void onTap();

      void onCloseClicked();

      void onGiftsClicked();

      void onChatClicked();

      void onAddClicked();

      void onDonationClicked();

      /**
       * Used only to pick the back image scale; the view treats a missing presenter as 0x0.
       */
      int getVideoWidth();

      int getVideoHeight();

      boolean isLive();

      VideoOwner getOwner();

      void onInnerCoverChanged();

      void onUserLeft();
  }

  /**
   * Each show* call creates a new child panel, adds it to the screen, and returns its contract for
   * the caller to drive. resetViews removes them all again.
   */
  interface View2 extends BaseView<Presenter>{

      void setBackImage(String url);

      void resetViews();

      WriteContract.WriteView showWriteView(boolean animate);

      LoadingContract.LoadingView showMainPanel(boolean animate);

      AddButtonContract.AddButtonView showAddButton(boolean animate);

      ChatContract.ChatView showChatPanel(boolean animate);

      LikeContract.LikeView showBottomPanel(boolean animate);

      /**
       * The second argument may be null. ProgressErrorStateMashine passes its title and text as
       * the first two arguments.
       */
      void showError(String text, String buttonText, ErrorActions.ErrorPresenter actions);

      void hideError();

      void showProgress();

      void hideProgress();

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
