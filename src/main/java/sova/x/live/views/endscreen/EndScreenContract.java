/*
 * Defines how the end-screen presenter and its view talk: the view exposes two add-button views, a
 * recommended-videos view and an owner-info setter, and the presenter wires them up and opens the
 * owner's profile.
 */
package sova.x.live.views.endscreen;

import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;
import sova.x.live.views.addbutton.AddButtonContract;
import sova.x.live.views.recommended.PresenterHost;
import sova.x.live.views.recommended.RecommendedContract;

public interface EndScreenContract {
	interface EndScreenPresenter  extends BasePresenter {
		/**
		 * Gives a host the recommended presenter that start creates, so it must be called before
		 * start.
		 */
		void setRecommendedCallback(PresenterHost presenterHost);

		void openProfile();
	}

	public interface EndScreenView extends BaseView<EndScreenPresenter> {
		AddButtonContract.AddButtonView getAddButton();

		AddButtonContract.AddButtonView getImgAddButton();

		RecommendedContract.RecommendedView getRecommendedView();

		void setOwnerInfo(String ownerName, String photoUrl, String videoTitle);
	}
}
