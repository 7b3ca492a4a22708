/*
 * Gives this package one static place to read Android resource ids. Each nested class gathers
 * fields of one resource kind, and each field is assigned straight from the generated R class, so
 * it holds the same value as that R entry. Callers read, for example,
 * ResourceIds.LayoutIds.vkim_dialogs_list where they would otherwise read
 * R.layout.vkim_dialogs_list. Several R entries appear in more than one nested class, so
 * repointing one field leaves its twins unchanged. There is no state beyond these constants, and
 * no call order matters.
 */
package com.vk.im.ui;

/**
 * Resource ids of this package, grouped as the screens name them; each holds the value of R.
 */
public final class ResourceIds {

    /**
     * The private constructor allows no instances; only the static nested classes are used.
     */
    private ResourceIds() {
    }

    /**
     * Holds R.array ids. Both entries are array resources, read with the array getters of
     * Resources instead of getString.
     */
    public static final class ArrayIds {
        public static final int vkim_months_full_dep = R.array.vkim_months_full_dep;
        public static final int vkim_months_short = R.array.vkim_months_short;
    }

    /**
     * Holds R.color values. Its one field holds the same R.color.vkim_msg_part_placeholder as the
     * lowercase color class, so either path gives the same id.
     */
    public static final class Color {
        public static final int vkim_msg_part_placeholder = R.color.vkim_msg_part_placeholder;
    }

    /**
     * Holds color resource ids only, not resolved ARGB values. A caller still needs Resources or
     * ContextCompat to turn an id into a color.
     */
    public static final class ColorRes {
        public static final int background_blue = R.color.background_blue;
        public static final int caption_gray = R.color.caption_gray;
    }

    /**
     * Holds the same two R.dimen values as the lowercase dimen class, under the same names.
     */
    public static final class DimenRes2 {
        public static final int vkim_msg_part_corner_radius_big = R.dimen.vkim_msg_part_corner_radius_big;
        public static final int vkim_msg_part_corner_radius_small = R.dimen.vkim_msg_part_corner_radius_small;
    }

    /**
     * Holds drawable resource ids. Each is an id to pass to a drawable lookup, not a Drawable
     * object.
     */
    public static final class DrawableRes2 {
        public static final int ic_chats_error_16 = R.drawable.ic_chats_error_16;
        public static final int ic_chats_sending_16 = R.drawable.ic_chats_sending_16;
        public static final int ic_online_overlay_for_48dp = R.drawable.ic_online_overlay_for_48dp;
        public static final int ic_online_overlay_mobile_for_48dp = R.drawable.ic_online_overlay_mobile_for_48dp;
        public static final int vkim_ic_scroll_to_bottom_48dp = R.drawable.vkim_ic_scroll_to_bottom_48dp;
        public static final int vkim_msg_list_scroll_to_bottom_bg = R.drawable.vkim_msg_list_scroll_to_bottom_bg;
        public static final int vkim_msg_status_unread_dot = R.drawable.vkim_msg_status_unread_dot;
        public static final int vkim_scroll_to_bottom_highlight = R.drawable.vkim_scroll_to_bottom_highlight;
        public static final int vkim_section_shadow = R.drawable.vkim_section_shadow;
    }

    /**
     * Holds view ids from R.id, looked up with findViewById in the inflated layout that contains
     * them.
     */
    public static final class IdRes {
        public static final int dialogs_empty = R.id.dialogs_empty;
        public static final int dialogs_list = R.id.dialogs_list;
        public static final int progress_view = R.id.progress_view;
    }

    /**
     * Holds more R.id view ids. image and time here hold the same values as image and time in the
     * lowercase id class, since both read the same R.id entries.
     */
    public static final class IdRes2 {
        public static final int avatar = R.id.avatar;
        public static final int bar_container = R.id.bar_container;
        public static final int bar_content = R.id.bar_content;
        public static final int empty_icon = R.id.empty_icon;
        public static final int empty_info = R.id.empty_info;
        public static final int grid = R.id.grid;
        public static final int image = R.id.image;
        public static final int label_default = R.id.label_default;
        public static final int label_play = R.id.label_play;
        public static final int msg_list_sticky_date = R.id.msg_list_sticky_date;
        public static final int pinned_msg_container = R.id.pinned_msg_container;
        public static final int pinned_msg_content = R.id.pinned_msg_content;
        public static final int text = R.id.text;
        public static final int time = R.id.time;
        public static final int title_text = R.id.title_text;
        public static final int toolbar = R.id.toolbar;
        public static final int upload = R.id.upload;
        public static final int vkim_empty = R.id.vkim_empty;
        public static final int vkim_progress = R.id.vkim_progress;
        public static final int vkim_recycler_view = R.id.vkim_recycler_view;
    }

    /**
     * Holds R.layout ids to pass to a LayoutInflater. Each field matches the R.layout entry of the
     * same name.
     */
    public static final class LayoutIds {
        public static final int vkim_alert_item_simple = R.layout.vkim_alert_item_simple;
        public static final int vkim_chat_settings = R.layout.vkim_chat_settings;
        public static final int vkim_chat_settings_vh_add_members = R.layout.vkim_chat_settings_vh_add_members;
        public static final int vkim_chat_settings_vh_invite = R.layout.vkim_chat_settings_vh_invite;
        public static final int vkim_chat_settings_vh_leave_chat = R.layout.vkim_chat_settings_vh_leave_chat;
        public static final int vkim_chat_settings_vh_members_count = R.layout.vkim_chat_settings_vh_members_count;
        public static final int vkim_chat_settings_vh_members_header = R.layout.vkim_chat_settings_vh_members_header;
        public static final int vkim_dialog_actions_vc_by_popup = R.layout.vkim_dialog_actions_vc_by_popup;
        public static final int vkim_dialog_bar_button_primary = R.layout.vkim_dialog_bar_button_primary;
        public static final int vkim_dialog_bar_button_secondary = R.layout.vkim_dialog_bar_button_secondary;
        public static final int vkim_dialogs_header = R.layout.vkim_dialogs_header;
        public static final int vkim_dialogs_list = R.layout.vkim_dialogs_list;
        public static final int vkim_dialogs_list_item_load = R.layout.vkim_dialogs_list_item_load;
        public static final int vkim_empty_view_for_list_include = R.layout.vkim_empty_view_for_list_include;
        public static final int vkim_msg_part_box_doc = R.layout.vkim_msg_part_box_doc;
        public static final int vkim_msg_part_box_doc_item = R.layout.vkim_msg_part_box_doc_item;
        public static final int vkim_msg_part_market_large = R.layout.vkim_msg_part_market_large;
        public static final int vkim_msg_part_market_small = R.layout.vkim_msg_part_market_small;
        public static final int vkim_msg_part_money_transfer = R.layout.vkim_msg_part_money_transfer;
        public static final int vkim_msg_part_photo = R.layout.vkim_msg_part_photo;
        public static final int vkim_pinned_msg_header = R.layout.vkim_pinned_msg_header;
    }

    /**
     * Holds R.plurals ids. They must be resolved with a quantity, as in getQuantityString, so the
     * wording follows the count passed in.
     */
    public static final class Plurals {
        public static final int vkim_popup_msg_delete_submit_desc = R.plurals.vkim_popup_msg_delete_submit_desc;
        public static final int vkim_popup_msg_spam_submit_desc = R.plurals.vkim_popup_msg_spam_submit_desc;
    }

    /**
     * Holds string-related ids, but not all of them are R.string.
     */
    public static final class StringIds {
        /**
         * This field holds an R.plurals id, not an R.string id, so it must be resolved as a plural
         * with a quantity.
         */
        public static final int vkim_chat_settings_members_count = R.plurals.vkim_chat_settings_members_count;
        /**
         * From here on the ids are R.string values, resolved with getString.
         */
        public static final int vkim_chat_settings_notifications_dnd_until_etc = R.string.vkim_chat_settings_notifications_dnd_until_etc;
        public static final int vkim_chat_settings_notifications_dnd_until_today = R.string.vkim_chat_settings_notifications_dnd_until_today;
        public static final int vkim_chat_settings_notifications_dnd_until_tomorrow = R.string.vkim_chat_settings_notifications_dnd_until_tomorrow;
    }

    /**
     * Holds R.string ids used by dialog, message and popup screens. Each field mirrors the
     * R.string entry of the same name.
     */
    public static final class StringRes {
        public static final int vkim_cancel = R.string.vkim_cancel;
        public static final int vkim_chat_make_link_invalidate_confirm_ok = R.string.vkim_chat_make_link_invalidate_confirm_ok;
        public static final int vkim_chat_make_link_invalidate_confrm = R.string.vkim_chat_make_link_invalidate_confrm;
        public static final int vkim_dialogs_list_clear_and_leave_progress_desc = R.string.vkim_dialogs_list_clear_and_leave_progress_desc;
        public static final int vkim_dialogs_list_clear_and_leave_submit_desc = R.string.vkim_dialogs_list_clear_and_leave_submit_desc;
        public static final int vkim_dialogs_list_clear_progress_desc = R.string.vkim_dialogs_list_clear_progress_desc;
        public static final int vkim_dialogs_list_confirm_title = R.string.vkim_dialogs_list_confirm_title;
        public static final int vkim_dialogs_list_option_clear = R.string.vkim_dialogs_list_option_clear;
        public static final int vkim_dialogs_list_option_clear_and_leave = R.string.vkim_dialogs_list_option_clear_and_leave;
        public static final int vkim_dialogs_list_option_create_shortcut = R.string.vkim_dialogs_list_option_create_shortcut;
        public static final int vkim_dialogs_list_option_msg_receive_disable = R.string.vkim_dialogs_list_option_msg_receive_disable;
        public static final int vkim_dialogs_list_option_msg_receive_enable = R.string.vkim_dialogs_list_option_msg_receive_enable;
        public static final int vkim_dialogs_list_option_notifications_off = R.string.vkim_dialogs_list_option_notifications_off;
        public static final int vkim_dialogs_list_option_notifications_on = R.string.vkim_dialogs_list_option_notifications_on;
        public static final int vkim_dialogs_list_option_return = R.string.vkim_dialogs_list_option_return;
        public static final int vkim_dialogs_list_return_progress_desc = R.string.vkim_dialogs_list_return_progress_desc;
        public static final int vkim_msg_action_copy = R.string.vkim_msg_action_copy;
        public static final int vkim_msg_action_delete = R.string.vkim_msg_action_delete;
        public static final int vkim_msg_action_edit = R.string.vkim_msg_action_edit;
        public static final int vkim_msg_action_forward = R.string.vkim_msg_action_forward;
        public static final int vkim_msg_action_pin = R.string.vkim_msg_action_pin;
        public static final int vkim_msg_action_reply = R.string.vkim_msg_action_reply;
        public static final int vkim_msg_action_retry = R.string.vkim_msg_action_retry;
        public static final int vkim_msg_action_spam = R.string.vkim_msg_action_spam;
        public static final int vkim_msg_action_unpin = R.string.vkim_msg_action_unpin;
        public static final int vkim_msg_delete_progress_many_desc = R.string.vkim_msg_delete_progress_many_desc;
        public static final int vkim_msg_header_clear_submit_desc = R.string.vkim_msg_header_clear_submit_desc;
        public static final int vkim_msg_header_leave_channel_progress_desc = R.string.vkim_msg_header_leave_channel_progress_desc;
        public static final int vkim_msg_header_leave_channel_submit_desc = R.string.vkim_msg_header_leave_channel_submit_desc;
        public static final int vkim_msg_header_menu_leave_channel = R.string.vkim_msg_header_menu_leave_channel;
        public static final int vkim_msg_header_menu_return_to_channel = R.string.vkim_msg_header_menu_return_to_channel;
        public static final int vkim_msg_header_return_to_channel_progress_desc = R.string.vkim_msg_header_return_to_channel_progress_desc;
        public static final int vkim_msg_header_spam_progress_desc = R.string.vkim_msg_header_spam_progress_desc;
        public static final int vkim_popup_cnv_bar_cb_progress_desc = R.string.vkim_popup_cnv_bar_cb_progress_desc;
        public static final int vkim_popup_cnv_bar_hide_progress_desc = R.string.vkim_popup_cnv_bar_hide_progress_desc;
        public static final int vkim_popup_msg_delete_submit_cancel = R.string.vkim_popup_msg_delete_submit_cancel;
        public static final int vkim_popup_msg_delete_submit_checkbox_for_all = R.string.vkim_popup_msg_delete_submit_checkbox_for_all;
        public static final int vkim_popup_msg_delete_submit_title_default_many = R.string.vkim_popup_msg_delete_submit_title_default_many;
        public static final int vkim_popup_msg_delete_submit_title_default_single = R.string.vkim_popup_msg_delete_submit_title_default_single;
        public static final int vkim_popup_msg_delete_submit_title_question_many = R.string.vkim_popup_msg_delete_submit_title_question_many;
        public static final int vkim_popup_msg_delete_submit_title_question_single = R.string.vkim_popup_msg_delete_submit_title_question_single;
        public static final int vkim_popup_msg_delete_submit_yes = R.string.vkim_popup_msg_delete_submit_yes;
        public static final int vkim_popup_msg_spam_submit_cancel = R.string.vkim_popup_msg_spam_submit_cancel;
        public static final int vkim_popup_msg_spam_submit_title = R.string.vkim_popup_msg_spam_submit_title;
        public static final int vkim_popup_msg_spam_submit_yes = R.string.vkim_popup_msg_spam_submit_yes;
    }

    /**
     * Holds a further set of R.string ids. fontRobotoMedium is an R.string entry like the rest
     * here, so it resolves to text through getString.
     */
    public static final class StringRes2 {
        public static final int fontRobotoMedium = R.string.fontRobotoMedium;
        public static final int vkim_dialogs_header_title = R.string.vkim_dialogs_header_title;
        public static final int vkim_msg_link_single = R.string.vkim_msg_link_single;
        public static final int vkim_msg_list_link_option_call = R.string.vkim_msg_list_link_option_call;
        public static final int vkim_msg_list_link_option_copy = R.string.vkim_msg_list_link_option_copy;
        public static final int vkim_msg_list_link_option_open = R.string.vkim_msg_list_link_option_open;
        public static final int vkim_msg_list_link_option_write = R.string.vkim_msg_list_link_option_write;
        public static final int vkim_msg_list_market_desc = R.string.vkim_msg_list_market_desc;
        public static final int vkim_msg_list_money_transfer_about = R.string.vkim_msg_list_money_transfer_about;
        public static final int vkim_msg_list_money_transfer_open = R.string.vkim_msg_list_money_transfer_open;
        public static final int vkim_popup_pinned_msg_attach_progress_desc = R.string.vkim_popup_pinned_msg_attach_progress_desc;
        public static final int vkim_popup_pinned_msg_attach_submit_desc = R.string.vkim_popup_pinned_msg_attach_submit_desc;
        public static final int vkim_popup_pinned_msg_attach_submit_no = R.string.vkim_popup_pinned_msg_attach_submit_no;
        public static final int vkim_popup_pinned_msg_attach_submit_title = R.string.vkim_popup_pinned_msg_attach_submit_title;
        public static final int vkim_popup_pinned_msg_attach_submit_yes = R.string.vkim_popup_pinned_msg_attach_submit_yes;
        public static final int vkim_popup_pinned_msg_detach_progress_desc = R.string.vkim_popup_pinned_msg_detach_progress_desc;
        public static final int vkim_popup_pinned_msg_detach_sumit_cancel = R.string.vkim_popup_pinned_msg_detach_sumit_cancel;
        public static final int vkim_popup_pinned_msg_detach_sumit_desc = R.string.vkim_popup_pinned_msg_detach_sumit_desc;
        public static final int vkim_popup_pinned_msg_detach_sumit_title = R.string.vkim_popup_pinned_msg_detach_sumit_title;
        public static final int vkim_popup_pinned_msg_detach_sumit_yes = R.string.vkim_popup_pinned_msg_detach_sumit_yes;
        public static final int vkim_search_tab_title_dialogs = R.string.vkim_search_tab_title_dialogs;
        public static final int vkim_search_tab_title_messages = R.string.vkim_search_tab_title_messages;
        public static final int vkim_sync_state_connecting_dots = R.string.vkim_sync_state_connecting_dots;
        public static final int vkim_sync_state_refreshing_dots = R.string.vkim_sync_state_refreshing_dots;
        public static final int vkim_sync_state_wait_for_network_dots = R.string.vkim_sync_state_wait_for_network_dots;
    }

    /**
     * Holds the same R.style.VkIm_Dialog_Submit value that StyleIds and StyleRes also carry.
     */
    public static final class Style {
        public static final int VkIm_Dialog_Submit = R.style.VkIm_Dialog_Submit;
    }

    /**
     * Holds style ids. VkIm_Dialog_Submit equals the field of that name in Style and in StyleRes.
     */
    public static final class StyleIds {
        public static final int VkIm_Dialog_Progress = R.style.VkIm_Dialog_Progress;
        public static final int VkIm_Dialog_Submit = R.style.VkIm_Dialog_Submit;
    }

    /**
     * Holds a third copy of the R.style.VkIm_Dialog_Submit id, under the same name.
     */
    public static final class StyleRes {
        public static final int VkIm_Dialog_Submit = R.style.VkIm_Dialog_Submit;
    }

    /**
     * Holds R.styleable entries. Each int[] is an attribute set to pass to obtainStyledAttributes,
     * and each int is an index into the TypedArray that call returns for the array named by its
     * prefix.
     */
    public static final class Styleable {
        /**
         * The attribute array to pass to obtainStyledAttributes.
         */
        public static final int[] ColorProgressBar = R.styleable.ColorProgressBar;
        /**
         * Valid only as an index into the TypedArray obtained with the ColorProgressBar array just
         * above.
         */
        public static final int ColorProgressBar_android_color = R.styleable.ColorProgressBar_android_color;
        public static final int[] ConversationBarButtonsView = R.styleable.ConversationBarButtonsView;
        /**
         * ConversationBarButtonsView and ImageGridLayout both declare maxHeight, maxWidth and
         * vkim_divider_size. Each index must still be used with its own array.
         */
        public static final int ConversationBarButtonsView_android_maxHeight = R.styleable.ConversationBarButtonsView_android_maxHeight;
        public static final int ConversationBarButtonsView_android_maxWidth = R.styleable.ConversationBarButtonsView_android_maxWidth;
        public static final int ConversationBarButtonsView_vkim_divider_size = R.styleable.ConversationBarButtonsView_vkim_divider_size;
        public static final int[] EmptyViewForList = R.styleable.EmptyViewForList;
        /**
         * The five EmptyViewForList indexes point into the TypedArray obtained with the
         * EmptyViewForList array.
         */
        public static final int EmptyViewForList_icon = R.styleable.EmptyViewForList_icon;
        public static final int EmptyViewForList_icon_size = R.styleable.EmptyViewForList_icon_size;
        public static final int EmptyViewForList_text = R.styleable.EmptyViewForList_text;
        public static final int EmptyViewForList_text_color = R.styleable.EmptyViewForList_text_color;
        public static final int EmptyViewForList_text_size = R.styleable.EmptyViewForList_text_size;
        public static final int[] ImageGridLayout = R.styleable.ImageGridLayout;
        public static final int ImageGridLayout_android_maxHeight = R.styleable.ImageGridLayout_android_maxHeight;
        public static final int ImageGridLayout_android_maxWidth = R.styleable.ImageGridLayout_android_maxWidth;
        /**
         * For example, with a TypedArray obtained from ImageGridLayout, this index reads that
         * view's vkim_divider_size attribute.
         */
        public static final int ImageGridLayout_vkim_divider_size = R.styleable.ImageGridLayout_vkim_divider_size;
    }

    /**
     * Holds further R.id view ids, found with findViewById inside the layouts that contain them.
     */
    public static final class ViewIds {
        public static final int count = R.id.count;
        public static final int dialog_actions_list_content = R.id.dialog_actions_list_content;
        public static final int error_container = R.id.error_container;
        public static final int error_retry = R.id.error_retry;
        public static final int error_text = R.id.error_text;
        public static final int invite = R.id.invite;
        public static final int list = R.id.list;
        public static final int progress = R.id.progress;
    }

    /**
     * Named after R.color, so ResourceIds.color.x reads like R.color.x. vkim_msg_part_placeholder
     * here equals Color.vkim_msg_part_placeholder.
     */
    public static final class color {
        public static final int muted_black = R.color.muted_black;
        public static final int vkim_msg_error_ic = R.color.vkim_msg_error_ic;
        public static final int vkim_msg_part_filler_gift = R.color.vkim_msg_part_filler_gift;
        public static final int vkim_msg_part_longread_mask = R.color.vkim_msg_part_longread_mask;
        public static final int vkim_msg_part_placeholder = R.color.vkim_msg_part_placeholder;
        public static final int vkim_msg_part_selection_mask = R.color.vkim_msg_part_selection_mask;
        public static final int vkim_msg_sending_ic = R.color.vkim_msg_sending_ic;
        public static final int white = R.color.white;
    }

    /**
     * Named after R.dimen. It holds the same two values as DimenRes2.
     */
    public static final class dimen {
        public static final int vkim_msg_part_corner_radius_big = R.dimen.vkim_msg_part_corner_radius_big;
        public static final int vkim_msg_part_corner_radius_small = R.dimen.vkim_msg_part_corner_radius_small;
    }

    /**
     * Named after R.drawable. It holds two drawable ids.
     */
    public static final class drawable {
        public static final int ic_article_blocked_72 = R.drawable.ic_article_blocked_72;
        public static final int ic_article_protected_72 = R.drawable.ic_article_protected_72;
    }

    /**
     * Named after R.id. image and time repeat the values of IdRes2.image and IdRes2.time.
     */
    public static final class id {
        public static final int blocked_layout = R.id.blocked_layout;
        public static final int blocked_title = R.id.blocked_title;
        public static final int button = R.id.button;
        public static final int content = R.id.content;
        public static final int deleted_layout = R.id.deleted_layout;
        public static final int deleted_title = R.id.deleted_title;
        public static final int ic_blocked_view = R.id.ic_blocked_view;
        public static final int image = R.id.image;
        public static final int publisher = R.id.publisher;
        public static final int time = R.id.time;
        public static final int title = R.id.title;
    }

    /**
     * Named after R.layout. It holds one layout id for a LayoutInflater.
     */
    public static final class layout {
        public static final int vkim_msg_part_text = R.layout.vkim_msg_part_text;
    }

    /**
     * Named after R.string. It holds two string ids, resolved with getString.
     */
    public static final class string {
        public static final int vkim_article_banned = R.string.vkim_article_banned;
        public static final int vkim_article_protected = R.string.vkim_article_protected;
    }
}
