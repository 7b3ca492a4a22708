/*
 * Shows a poll's results in a paginated list and lets the user narrow them by voter criteria. The
 * poll arrives as a parcelable argument set by PollResultsBuilder. onCreate reads it and
 * subscribes to filter events from the event bus, and onCreateView wires the list to a paginator
 * whose loads all call loadExtraWithCriteria with the current filterParams. Filter events from the
 * dialog or from the bottom panel's cancel button go through applyFilters, which reloads the
 * results, hands them to the adapter and animates the bottom panel through progress, success or
 * failure. filterParams is the shared state read by pagination, the dialog and the voters list.
 */
package com.vk.poll.fragments

import android.animation.Animator
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.vk.api.poll.GetExtraWithCriteria
import com.vk.rxbinding.EventBus
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.ToastUtils
import com.vk.discover.DiscoverLayoutParams
import com.vk.extensions.setGuardedClick
import com.vk.extensions.showError
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.DefaultErrorView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.FragmentLauncher
import com.vk.poll.adapters.PollResultsAdapter
import com.vk.poll.entities.PollAnswer2
import com.vk.poll.entities.PollResult
import com.vk.poll.entities.PollFilterParams
import com.vk.poll.views.PollFilterBottomView
import com.vk.poll.views.PollFilterDialog
import com.vk.search.FadeDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.ViewUtils
import sova.x.analytics.FragmentAnalytics
import sova.api.APIException
import sova.x.attachments.PollAttachment
import sova.x.fragments.userlist.PollVotersListFragment
import sova.x.ui.Interpolators
import sova.app.utils.L

class PollResultsFragment: BaseFragment() {

	//region Data
	private lateinit var poll: PollAttachment
	/**
	 * Holds the latest PollResult, whose votersCriteria decides whether filtering is offered at
	 * all.
	 */
	private lateinit var adapter: PollResultsAdapter
	//endregion

	//region Views
	private var toolbar: Toolbar? = null
	private var resultsView: RecyclerPaginatedView? = null
	private var bottomView: PollFilterBottomView? = null
	//endregion

	//region Paginator
	private var paginator: Paginator? = null
	/**
	 * The active filter, where an empty instance means no filtering; the bottom panel is shown
	 * only while it is non-empty.
	 */
	private var filterParams: PollFilterParams = PollFilterParams()

	/**
	 * Requests results for every answer option at once with the given criteria; no offset is
	 * passed, so each call returns the whole result set.
	 */
	private fun loadExtraWithCriteria(params: PollFilterParams): Observable<PollResult> {
		return GetExtraWithCriteria(
			poll.ownerId, poll.id,
			poll.isBoard, poll.answerOptions.map { it.id }, params
		).toObservable()
	}

	/**
	 * Both loads ignore the offset and fetch the full result with the current filterParams, so
	 * each page load is in effect a reload.
	 */
	private val paginationCallbacks = object : Paginator.PageLoader<PollResult> {
		override fun loadNext(offset: Int, paginator: Paginator?): Observable<PollResult> {
			return loadExtraWithCriteria(filterParams)
		}
		override fun loadFirstPage(paginator: Paginator?, isReload: Boolean): Observable<PollResult> {
			return loadExtraWithCriteria(filterParams)
		}
		override fun onNewData(observable: Observable<PollResult>?, isReload: Boolean, paginator: Paginator?) {
			// The offset is reset because each response is the complete result rather than one
			// page.
			paginator?.offset = 0
			// Failures go to ErrorReporter, and the subscription is disposed together with the
			// fragment.
			observable?.subscribe(Consumer<PollResult>(::setupExtraWithCriteria), ErrorReporter)?.disposeOnDestroy()
		}
	}

	private val uiStateCallbacks = object : AbstractPaginatedView.UiStateCallbacks {
		override fun onError(e: Throwable?) {
			val errorView = resultsView?.errorView
			// Only the default error view is customised; any other error view keeps its own
			// message.
			if (errorView is DefaultErrorView) {
				// 253: results are hidden until the user has voted
				val accessDenied = e is APIException && e.code == 253
				errorView.setMessage(getString(if (accessDenied) R.string.error_access_denied_not_vote_result else R.string.liblists_err_text))
				// The retry button is hidden for 253, since a reload cannot succeed while the user
				// has not voted.
				errorView.errorButton.visibility = if (accessDenied) View.GONE else View.VISIBLE
			}
		}
	}
	//endregion


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val params = arguments
		// Without a poll argument the fragment cannot work, so it finishes the host activity and
		// returns before poll and adapter are set.
		if (params?.containsKey(BUNDLE_KEY_POLL) != true) {
			ToastUtils.showToast(R.string.error)
			activity?.finish()
			L.e("You can't see pollAttachment result without attach")
			return
		}
		poll = params.getParcelable(BUNDLE_KEY_POLL)
		adapter = PollResultsAdapter(poll, ::showVoters)
		// Events from both the dialog and the bottom panel's cancel button arrive here on the main
		// thread, and PollEventFilter makes the cast below safe.
		EventBus.instance.observe()
				.filter(PollEventFilter)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(Consumer<Any> { event ->
					val filterEvent = event as PollFilterDialog.FilterEvent
					applyFilters(filterEvent.params)
				})
				.disposeOnDestroy()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.poll_results_fragment, container, false)
		toolbar = view.findViewById(R.id.toolbar)
		resultsView = view.findViewById(R.id.poll_result_list)
		bottomView = view.findViewById(R.id.poll_filter_bottom_view)

		toolbar?.let { toolbar ->
			ViewUtils.setNavigationIcon(toolbar, R.drawable.ic_back_24)
			toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
			FragmentAnalytics.onToolbarAttached(this, toolbar)
			toolbar.setTitle(R.string.poll_result_title)
			ViewUtils.applyToolbarStyle(this, toolbar)
			// Only the filters item is handled; passing on showFiltersDialog's result reports
			// false while no criteria have been loaded.
			toolbar.setOnMenuItemClickListener {
				when (it.itemId) {
					R.id.filters -> return@setOnMenuItemClickListener showFiltersDialog()
					else -> return@setOnMenuItemClickListener false
				}
			}
		}

		resultsView?.let { resultList ->
			resultList.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR)
					.setSpanWidth(DiscoverLayoutParams.DEFAULT_SPAN_WIDTH)
					.setColumnCount(1)
					.build()
			resultList.setUiStateCallbacks(uiStateCallbacks)
			// With clipToPadding off, rows can scroll through the bottom padding that is reserved
			// for the filter panel.
			resultList.recyclerView.clipToPadding = false
			resultList.adapter = adapter
			paginator = Paginator.builder(paginationCallbacks)
					.setOffset(0)
					.buildAndBind(resultList)
		}

		bottomView?.let { bottomView ->
			bottomView.setGuardedClick { showFiltersDialog() }
			// Cancel posts an empty filter through the bus, so it takes the same path as dialog
			// events and ends in applyFilters.
			bottomView.setCancelClickListener { EventBus.instance.post(PollFilterDialog.FilterEvent(PollFilterParams(), true)) }
			bottomView.setReplayClickListener { reloadResults() }
		}
		return view
	}

	/**
	 * The view references are dropped so that the destroyed view hierarchy is not held.
	 */
	override fun onDestroyView() {
		toolbar = null
		resultsView = null
		super.onDestroyView()
	}

	private fun updateVisibilityBottomPanel(status: PollFilterBottomView.Status) {
		// handle recycler size
		val shouldShow = !filterParams.isEmpty()
		// While a filter is active, bottom padding the size of the panel's icon keeps the last row
		// clear of the panel.
		resultsView?.let { resultsView ->
			resultsView.recyclerView.setPaddingRelative(
				resultsView.recyclerView.paddingStart, resultsView.recyclerView.paddingTop,
				resultsView.recyclerView.paddingEnd, if (shouldShow) PollFilterBottomView.iconSize else 0
			)
		}
		// handle bottom panel visibility
		val isBottomPanelVisible = (bottomView?.visibility ?: -1) == View.VISIBLE
		// slides the panel in from below, or out and hides it afterwards
		val animateBottomPanel = { panel: View, show: Boolean ->
			if (show) {
				// Starting from the hidden offset before becoming visible makes the panel slide up
				// rather than appear at its final position.
				panel.translationY = PollFilterBottomView.hiddenTranslation
				panel.visibility = View.VISIBLE
			}
			panel.animate()
					.translationY(if (show) 0f else PollFilterBottomView.hiddenTranslation)
					.setStartDelay(if (show) 500L else 0L)
					.setInterpolator(Interpolators.STANDARD)
					.setDuration(225L)
					.setListener(object : Animator.AnimatorListener {
						// After sliding out, the panel is set to GONE and its translation is reset
						// to 0.
						override fun onAnimationEnd(animator: Animator) {
							if (!show) {
								panel.visibility = View.GONE
								panel.translationY = 0f
							}
						}

						override fun onAnimationCancel(animator: Animator) {}

						override fun onAnimationRepeat(animator: Animator) {}

						override fun onAnimationStart(animator: Animator) {}
					})
					.start()
		}
		// The panel animates only when its state changes; with a filter active and the panel
		// already visible, only the status update below runs.
		if (shouldShow != isBottomPanelVisible) {
			if (shouldShow && !isBottomPanelVisible) {
				bottomView?.let {
					animateBottomPanel(it, true)
				}
			} else if (!shouldShow && isBottomPanelVisible) {
				bottomView?.let {
					animateBottomPanel(it, false)
				}
			}
		}
		// Status and summary are refreshed on every call, whether or not the panel animates.
		bottomView?.updateStatus(status, filterParams.buildSummary())
	}

	private fun applyFilters(params: PollFilterParams) {
		// A non-empty filter is stored at once so the panel appears during progress. An empty one
		// from cancel is stored only on success, so the panel stays visible with progress until
		// the reload ends and then slides out.
		if (!params.isEmpty()) filterParams = params.copy()
		updateVisibilityBottomPanel(PollFilterBottomView.Status.PROGRESS)
		loadExtraWithCriteria(params)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(Consumer<PollResult> { result ->
					filterParams = params.copy()
					setupExtraWithCriteria(result)
					updateVisibilityBottomPanel(PollFilterBottomView.Status.SUCCESS)
				}, Consumer<Throwable> {
					it.showError()
					// FAIL status exposes the replay button, which calls reloadResults with the
					// stored filterParams.
					updateVisibilityBottomPanel(PollFilterBottomView.Status.FAIL)
				})
				.disposeOnDestroy()
	}

	override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
		inflater?.inflate(R.menu.poll_results, menu)
		val menuItem = menu?.findItem(R.id.filters)
		if (menuItem != null) {
			val results = adapter.getResults()
			// Filtering is offered only when the poll has votes and the loaded result includes
			// voter criteria.
			menuItem.isVisible = poll.votes > 0 && results?.votersCriteria != null
		}
	}

	private fun showFiltersDialog(): Boolean {
		val criteria = adapter.getResults()?.votersCriteria ?: return false
		// The dialog gets a copy, so edits inside it cannot change filterParams directly; new
		// filters come back only through applyFilters.
		FadeDialog(activity, PollFilterDialog(criteria, filterParams.copy(), activity))
				.show()
		return true
	}

	private fun reloadResults() = applyFilters(filterParams)

	private fun setupExtraWithCriteria(result: PollResult) {
		adapter.setResults(result)
		ViewUtils.applyToolbarStyle(this, toolbar)
	}

	private fun showVoters(answer: PollAnswer2) {
		// The voters list opens only for answers with votes in non-anonymous polls, and it gets
		// the active filter so its list matches the counts shown.
		if (answer.votes != 0 && !poll.isAnonymous) {
			PollVotersListFragment.Builder(poll.id, answer.id, poll.ownerId, answer.text)
					.setVotersCount(answer.votes)
					.setFilterParams(filterParams)
					.go(activity)
		}
	}

	/**
	 * Stores the poll under the key that onCreate checks; without withPoll, the fragment finishes
	 * its activity on creation.
	 */
	class PollResultsBuilder : FragmentLauncher(PollResultsFragment::class.java) {
		fun withPoll(poll: PollAttachment): PollResultsBuilder {
			args.putParcelable(BUNDLE_KEY_POLL, poll)
			return this
		}
	}

	companion object {
		private const val BUNDLE_KEY_POLL = "poll"
	}
}
