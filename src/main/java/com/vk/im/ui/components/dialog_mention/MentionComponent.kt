/*
 * Shows mention suggestions for a dialog's members. search() first asks the engine for cached
 * suggestions, and if the cached members or profiles are stale it sends a second request for
 * actual data; both results arrive on the main thread. Each result is stored in the shared
 * MentionState, pushed to the MentionView if one is attached, and reported to the MentionListener.
 * A member picked in the view is turned into a user through the profiles of the last loaded
 * suggestion. A changed peer, missing credentials, a zero peer, a null query or onDestroy resets
 * the state and cancels pending requests.
 */
package com.vk.im.ui.components.dialog_mention

import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.GetMentionSuggestCmd
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.Suggestion
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.log.LogManager
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.components.dialog_mention.adapter.MemberSelectListener
import com.vk.im.ui.components.dialog_mention.adapter.MentionView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Компонент для отображения подсказок упоминаний участников диалога
 *
 */
@UiThread
class MentionComponent(private val imEngine: ImEngine) : LifecycleComponent() {
    companion object {
        private const val TAG = "a"
        private val logger = LogManager.getLogger(MentionComponent::class.java)
    }

    /** Внутреннее состояние */
    private var state = MentionState()
    /**
     * Holds both the cache request and the follow-up request, so a new search or a reset cancels
     * them together.
     */
    private var disposables = CompositeDisposable()

    private var mentionView: MentionView? = null

    var listener: MentionListener? = null

    fun search(peerId: Int, query: String?) {
        if (!imEngine.hasUserCredentials() || peerId == 0 || query == null) {
            // сбрасываем показ, если нет доступных на текущий момент данных
            resetState()
            return
        }

        // если ИД диалога изменился, то сбрасываем
        if (state.peerId != peerId) {
            resetState()
        }

        // отменяем старый запрос за саджестами
        disposables.clear()

        // устанавливаем нужные параметры
        state.peerId = peerId
        state.query = query

        // The cache is always read first; data is requested from the actual source only in
        // onRequestByCacheSuccess, and only when the cached data is stale.
        val cmd = GetMentionSuggestCmd(state.peerId, state.query, Source.CACHE, false, TAG)
        val disposable = imEngine
                .submitRx(cmd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRequestByCacheSuccess, this::onRequestByCacheError)
        disposables.add(disposable)
    }

    override fun onCreateView(inflater: LayoutInflater, root: ViewGroup): View {
        mentionView = MentionView(inflater, root)
        mentionView?.selectionListener = MentionSelectionHandler()
        // Restores the last loaded suggestion, so a recreated view shows what was found before.
        mentionView?.setSuggestion(state.suggestion)
        return mentionView!!.view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        mentionView?.selectionListener = null
        mentionView = null
    }

    override fun onDestroy() {
        super.onDestroy()

        resetState()
    }

    private fun resetState() {
        // A disposed CompositeDisposable also disposes anything added to it later, so a new one
        // has to replace it right after.
        disposables.dispose()
        state = MentionState()
        disposables = CompositeDisposable()
        mentionView?.setSuggestion(Suggestion())
    }

    @UiThread
    private fun onRequestByCacheSuccess(suggestion: Suggestion) {
        state.suggestion = suggestion
        mentionView?.setSuggestion(suggestion)
        listener?.onSuggestionLoaded(suggestion)

        // If either part is stale, a second request follows, and its result replaces the cached
        // one through onRequestByActualSuccess.
        val membersStale = suggestion.members.isExpired()
        val profilesStale = suggestion.profiles.hasExpired()
        if (membersStale || profilesStale) {
            // делаем запрос свежих данных
            val cmd = GetMentionSuggestCmd(state.peerId, state.query, Source.ACTUAL, true, TAG)
            val disposable = imEngine
                    .submitRx(cmd)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onRequestByActualSuccess, this::onRequestByActualError)
            // Added to the same container, so a new search or a reset also cancels this follow-up
            // request.
            disposables.add(disposable)
        }
    }

    @UiThread
    private fun onRequestByCacheError(t: Throwable) {
        logger.error(t)
        // Errors are reported only while a view is attached; otherwise they are only logged.
        if (mentionView != null) {
            ErrorReporter.report(t)
        }
    }

    @UiThread
    private fun onRequestByActualSuccess(suggestion: Suggestion) {
        state.suggestion = suggestion
        mentionView?.setSuggestion(suggestion)
        listener?.onSuggestionLoaded(suggestion)
    }

    @UiThread
    private fun onRequestByActualError(t: Throwable) {
        logger.error(t)
        if (mentionView != null) {
            ErrorReporter.report(t)
        }
    }

    private inner class MentionSelectionHandler : MemberSelectListener {
        override fun onMemberSelected(member: Member) {
            if (member.hasType(MemberType.USER)) {
                // Looks the user up in the last loaded suggestion; non-user members and unknown
                // ids trigger no callback.
                val user = state.suggestion.profiles.users.getValue(member.id)
                if (user != null) {
                    listener?.onUserSelected(user)
                }
            }
        }
    }

}
