/*
 * Hosts the settings screen of one chat dialog and hands almost all work to a LivePresenter2. The
 * builder puts the dialog id into the arguments, and onCreate reads it and refuses a zero or
 * missing id. onCreateContentView creates the presenter, wires a listener to it and lets it build
 * the view, and every later lifecycle callback is forwarded to that presenter, so those callbacks
 * assume the presenter already exists. Listener callbacks either open pickers whose results come
 * back through onActivityResult into the presenter, or switch the toolbar between an empty menu
 * and a done item that commits the draft title.
 */
package sova.x.fragments.messages.chat_settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.dialogs.DialogMember;
import com.vk.im.engine.models.dialogs.DialogMembersList;
import com.vk.im.ui.bridge.ImBridgeHolder;
import com.vk.im.ui.components.chat_settings.ChatSettingsView;
import com.vk.im.ui.components.chat_settings.LivePresenter2;
import com.vk.navigation.ActivityHost;
import com.vk.navigation.FragmentHostFactory;
import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;
import java.util.List;

import sova.x.ImagePickerActivity;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.fragments.VKToolbarFragment;
import sova.im.ImManager;

/**
 * Экран настроек чата
 */
public class ChatSettingsFragment extends VKToolbarFragment {

    /**
     * Билдер для запуска фрагмента настроек чата
     */
    public static final class ChatSettingsBuilder extends FragmentLauncher {

        /**
         * Конструктор
         */
        public ChatSettingsBuilder() {
            // Only the fragment class is fixed here; the arguments are filled by setDialogId.
            super(ChatSettingsFragment.class);
        }

        /**
         * Writes under the same key onCreate reads; if this is not called, onCreate throws.
         */
        public final ChatSettingsBuilder setDialogId(final int dialogId) {
            args.putInt(SIS_KEY_DIALOG_ID, dialogId);
            return this;
        }
    }

    /**
     * Сылка на презентер
     */
    private LivePresenter2 chatSettingsPresenter;

    /**
     * На каком режиме находимся, редактирования si/или просто просмотра
     */
    private boolean editing = false;

    /**
     * Заголовок
     */
    private String draftTitle = "";

    // region ============================ Arguments ============================
    
    /**
     * ID диалога, переданный в аргументы при запуске фрагмента
     */
    private int dialogId;

    /**
     * Shared between the builder's arguments and onCreate.
     */
    private static final String SIS_KEY_DIALOG_ID = "dialog_id";

    // endregion
    
    // region ============================ Lifecycle ============================

    /**
     * Конструктор
     */
    public ChatSettingsFragment() {
        super(R.layout.appkit_toolbar_fragment_with_shadow);
    }

    @Override
    @CallSuper
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing key yields 0, so an absent id and an explicit 0 both fail the check below.
        dialogId = getArguments().getInt(SIS_KEY_DIALOG_ID, 0);

        if (dialogId == 0) {
            throw new IllegalArgumentException("dialog_id is not defined");
        }
    }

    @Override
    @NonNull
    public final View onCreateContentView(final @NonNull LayoutInflater inflater,
                                          final @Nullable ViewGroup container,
                                          final @Nullable Bundle savedInstanceState) {
        
        // освобождаем презентер предыдущей вьюшки
        if (chatSettingsPresenter != null) {
            // The listener is detached before destroy so that callbacks from the old presenter can
            // no longer reach this fragment once a new view is built.
            chatSettingsPresenter.setListener(null);
            chatSettingsPresenter.destroy();
        }
        // создаем презентер
        chatSettingsPresenter = new LivePresenter2(getActivity(), ImManager.getEngine(), ImBridgeHolder.getBridge());
        // задаем слушатель
        chatSettingsPresenter.setListener(new ChatSettingsListener());
        chatSettingsPresenter.setDialogId(Integer.valueOf(dialogId));
        // создаем внутри вьюшку
        final View contentView = chatSettingsPresenter.createView(container, savedInstanceState);
        // передаем текущую конфигурацию
        chatSettingsPresenter.onConfigurationChanged(getResources().getConfiguration());

        // The returned view is the one the presenter built, not the toolbar layout passed to the
        // super constructor.
        return contentView;
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // задаем заголовок
        getToolbar().setTitle(R.string.conversation);
    }

    @Override
    public void onConfigurationChanged(final @NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the presenter relayout for the new configuration, the same call made once at view
        // creation with the current one.
        chatSettingsPresenter.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public void onStart() {
        super.onStart();
        chatSettingsPresenter.start();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its own state into the fragment's bundle and reads it back in
        // onViewStateRestored.
        chatSettingsPresenter.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(// may be null
                                    final Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
        // savedInstanceState is null on a first start and is passed on unchanged.
        chatSettingsPresenter.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        chatSettingsPresenter.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chatSettingsPresenter.destroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        chatSettingsPresenter.setListener(null);
        chatSettingsPresenter.destroy();
        // Cleared so a later onCreateContentView treats the presenter as absent and does not
        // destroy it twice.
        chatSettingsPresenter = null;
    }
    
    // endregion

    // region ============================ Events Callbacks ============================

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // закрылись без результата
        if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled picker changes nothing, whatever the request code.
            return;
        }

        switch (requestCode) {
            case REQ_PICK_PHOTO: {
                if (resultCode == Activity.RESULT_OK) {
                    // The "file" extra is passed as a string to changeAvatar without checks.
                    final String preview = data.getStringExtra("file");
                    chatSettingsPresenter.changeAvatar(preview);
                }
            }
            break;

            case REQ_ADD_MEMBERS:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // The member picker returns its choice as UserProfile parcels under "result".
                final List<UserProfile> profiles = data.getParcelableArrayListExtra("result");

                if (profiles != null && !profiles.isEmpty()) {

                    // формируем список таких же по Id но только модели engine
                    List<Member> engineMembers = new ArrayList<>();
                    Member engineMember;

                    for (final UserProfile profile : profiles) {
                        // Profiles with uid 0 are skipped; for uids 5, 0 and 7, two USER members
                        // are sent to addMembers.
                        if (profile.uid != 0) {
                            engineMember = new Member(MemberType.USER, profile.uid);
                            engineMembers.add(engineMember);

                        }

                    }
                    // передаем их в презентер
                    chatSettingsPresenter.addMembers(engineMembers);
                }

                break;
        }
    }

    // endregion

    // region ============================ Control ============================

    /**
     * Изменяет режим кнопки
     *
     * @param isDoneMode да - переключит в режим галки, нет - очистит меню
     */
    public final void setDoneMode(final boolean isDoneMode, final @NonNull String draftTitle) {

        // Stored even when the mode does not change, so the done click always sends the newest
        // text.
        this.draftTitle = draftTitle;

        // если перешли в другой режим
        if (editing != isDoneMode) {

            // The new mode is recorded before the toolbar check, so if the toolbar is null the
            // mode counts as switched but the menu is left as it was.
            editing = isDoneMode;

            // получаем тулбар
            final Toolbar toolbar = getToolbar();

            // с ходу нельзя поменять режим
            if (toolbar == null) {
                return;
            }

            // надо показать галочку завершения редактирования
            if (isDoneMode) {

                // устанавливаем галочка
                toolbar.inflateMenu(R.menu.vkim_menu_done);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        // Reads the field at click time rather than the parameter, so later calls
                        // to setDoneMode update what gets committed.
                        chatSettingsPresenter.changeTitle(ChatSettingsFragment.this.draftTitle);
                        return true;

                    }
                });
            }

            // иначе, режим по умолчанию
            else {
                // очищаем тулбар
                toolbar.getMenu().clear();
            }
        }
    }
    // endregion

    // region ============================= ChatSettingsListener =============================

    /**
     * Слушатель событий из презентера
     */
    private final class ChatSettingsListener implements ChatSettingsView {

        /**
         * Opens the single-image picker in mode 0; the chosen file returns as REQ_PICK_PHOTO.
         */
        @Override
        public final void showError() {

            ImagePickerActivity.builder().setSingleMode(true).setMode(0)
                    .startForResult(ChatSettingsFragment.this, REQ_PICK_PHOTO);

        }

        @Override
        public final void showContent() {

            // Same picker and request code as showError, only in mode 1.
            ImagePickerActivity.builder().setSingleMode(true).setMode(1)
                    .startForResult(ChatSettingsFragment.this, REQ_PICK_PHOTO);

        }

        @Override
        public final void showTitle(final @NonNull String draftName) {

            // Entering title editing shows the done item and keeps the draft.
            setDoneMode(true, draftName);
        }

        @Override
        public final void close() {

            // Leaving editing clears the toolbar menu and resets the draft to empty.
            setDoneMode(false, "");
        }

        @Override
        public final void showMembers(final @NonNull DialogMembersList members) {

            // Collects only USER member ids; other member types are skipped and not passed to the
            // picker.
            final List<Integer> peers = new ArrayList<>(members.getSize());

            for (final DialogMember member : members) {
                switch (member.getType()) {
                    case USER:
                        final int uid = member.getId();
                        peers.add(uid);
                        break;
                }
            }

            // открываем выбор пользователей для добавления в беседу
            final ActivityHost activityHost = FragmentHostFactory.INSTANCE.create(ChatSettingsFragment.this);

            // The current user ids go to the member list; its selection comes back to
            // onActivityResult under REQ_ADD_MEMBERS.
            ImBridgeHolder.getBridge().getMemberActions().openMemberList(activityHost, peers, true,
                    REQ_ADD_MEMBERS);
        }
    }

    /**
     * Код запроса выбора фото
     */
    private static final int REQ_PICK_PHOTO = 38919;

    /**
     * Код запроса выбора пользователей
     */
    private static final int REQ_ADD_MEMBERS = 38920;
    // endregion
}
