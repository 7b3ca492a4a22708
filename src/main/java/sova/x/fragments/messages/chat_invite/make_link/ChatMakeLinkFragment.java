/*
 * Shows a chat's invite link and lets the user copy, share or replace it. doLoadData calls
 * load(false), which submits ChatLoadInviteLinkCmd to the IM engine and observes the result on the
 * main thread. The result's link text is stored for onCopy and onShare and bound to the view.
 * onInvalidate runs load(true) once the view's confirm is accepted. A single Disposable tracks the
 * running command and is disposed before each new load and in onDestroy. The view is nulled when
 * it is destroyed, so results that arrive later are kept without being bound.
 */
package sova.x.fragments.messages.chat_invite.make_link;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.im.engine.commands.chats.ChatLoadInviteLinkCmd;
import com.vk.im.ui.components.chat_invite.make_link.MakeLinkView;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.navigation.FragmentLauncher;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import me.brasavel.appkit.fragments.LoaderFragment;
import sova.im.ImManager;
import sova.x.R;

/**
 * The invitation link of a chat ("peer_id") on MakeLinkView, loaded through ChatLoadInviteLinkCmd: the link can be
 * copied, shared, or replaced after a confirm by a new link (the old one stops working).
 */
public class ChatMakeLinkFragment extends LoaderFragment implements MakeLinkView.Listener {

    private MakeLinkView view;
    private Disposable request;
    /**
     * Holds the link text from the last successful load and stays null until one arrives; onCopy
     * and onShare pass it on unchanged.
     */
    private String link;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.chat_invite_link);
        startLoading();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new MakeLinkView(inflater, container);
        view.setListener(this);
        return view.getRootView();
    }

    @Override
    protected void doLoadData() {
        load(false);
    }

    /**
     * The invalidate flag is handed to the command and also decides whether the view shows
     * progress; the command's other two arguments are always true and null.
     */
    private void load(boolean invalidate) {
        // A load that is still running is disposed, so only the newest answer reaches the view and
        // the link field.
        if (request != null) {
            request.dispose();
        }
        // Only a reload started from onInvalidate puts the view into progress; the first load goes
        // through startLoading.
        if (view != null && invalidate) {
            view.showProgress();
        }
        request = ImManager.getEngine().submitRx(new ChatLoadInviteLinkCmd(getArguments().getInt("peer_id"), invalidate, true, null))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(link -> {
                    request = null;
                    this.link = link.getLink();
                    // The view may have been destroyed while the command ran; in that case the
                    // link is still stored and dataLoaded still runs.
                    if (view != null) {
                        view.bindLink(link);
                    }
                    dataLoaded();
                }, e -> {
                    request = null;
                    ErrorReporter.log(e);
                    // The error is written to ErrorReporter's log and also turned into text for
                    // the loader's error state.
                    onError(ErrorReporter.getErrorText(e));
                });
    }

    @Override
    public void onCopy() {
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, link));
        view.showToast();
    }

    @Override
    public void onShare() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    @Override
    public void onInvalidate() {
        view.showInvalidateConfirm(() -> {
            load(true);
            // The confirm callback is a Kotlin function returning Unit, so the lambda has to
            // return Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
    }

    @Override
    public void onDestroyView() {
        // Closes any popup the view has open, such as the invalidate confirm, before the view
        // reference is dropped.
        view.dismissPopup();
        view = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (request != null) {
            request.dispose();
        }
        super.onDestroy();
    }

    /** Opens the link screen of a chat: new Builder().setPeerId(id).startNow(context). */
    public static class Builder extends FragmentLauncher {
        /**
         * If setPeerId is never called, getInt("peer_id") reads 0.
         */
        public Builder() {
            super(ChatMakeLinkFragment.class);
        }

        public Builder setPeerId(int peerId) {
            args.putInt("peer_id", peerId);
            return this;
        }
    }
}
