/*
 * Rebuilds the dialogs table in place during a database migration. Each existing row is copied
 * through a temporary table into a newly created dialogs table whose columns end with seven
 * keyboard columns and then phase_id. Only the non-keyboard columns are read from the existing
 * table, and every copied row gets keyboard_exists = 0 and NULL in the other keyboard columns. The
 * script runs statement by statement on args.db. If any step throws, the migration falls back to
 * DbMigration.resetDatabase.
 */
package com.vk.im.engine.internal.storage.structure

import com.vk.im.engine.internal.storage.sql.SqlCommentStripper

object DialogsTableMigration {

    /**
     * Returns false once every statement has run, or the result of DbMigration.resetDatabase(args)
     * when any of them throws. For example, a stored row with id 5 and phase_id 3 comes out of the
     * rebuild with id 5, phase_id 3 and all other shared columns unchanged. It also gets
     * keyboard_exists 0, and keyboard_author_type, keyboard_author_id, keyboard_one_time,
     * keyboard_column_count, keyboard_buttons and keyboard_visible are all NULL.
     */
    fun migrate(args: DbMigration.Args): Boolean {
        try {
            // The steps must run in this order, because the rows are saved into dialogs_backup
            // before DROP TABLE dialogs. The final INSERT INTO dialogs SELECT * matches columns by
            // position, so dialogs_backup and the new dialogs must declare the same columns in the
            // same order. Changing one without the other shifts values into the wrong columns or
            // fails on the column count. The backup is a TEMPORARY table, so it lives only in this
            // connection's temp schema, and it is still dropped explicitly once its rows are
            // copied back.
            SqlCommentStripper.stripComments("""

        CREATE TEMPORARY TABLE dialogs_backup (
            id INT NOT NULL PRIMARY KEY,
            peer_type INT NOT NULL,
            peer_id INT NOT NULL,
            read_till_in_msg_vk_id INT NOT NULL,
            read_till_out_msg_vk_id INT NOT NULL,
            count_unread INT NOT NULL,
            push_server_is_use_sound INT NOT NULL,
            push_server_disabled_until INT NOT NULL,
            push_local_is_use_sound INT,
            push_local_disabled_until INT,
            write_permission INT NULL,
            can_send_money INT NOT NULL,
            can_receive_money INT NOT NULL,
            pinned_msg BLOB,
            pinned_msg_visible INT NOT NULL,
            pinned_msg_cnv_msg_id INT,
            bar_exists INT NOT NULL,
            bar_name TEXT,
            bar_text TEXT,
            bar_icon TEXT,
            bar_buttons BLOB,
            chat_settings_exists INT NOT NULL,
            chat_settings_title TEXT,
            chat_settings_avatar BLOB,
            chat_settings_owner INT,
            chat_settings_members_count INT,
            chat_settings_members_active BLOB,
            chat_settings_is_channel INT,
            chat_settings_is_kicked INT,
            chat_settings_is_left INT,
            chat_settings_can_invite INT,
            chat_settings_can_change_info INT,
            chat_settings_can_change_pinned_msg INT,
            chat_settings_can_promote_users INT,
            keyboard_exists INT NOT NULL,
            keyboard_author_type INT,
            keyboard_author_id INT,
            keyboard_one_time INT,
            keyboard_column_count INT,
            keyboard_buttons BLOB,
            keyboard_visible INT,
            phase_id INT NOT NULL
        );

        INSERT INTO dialogs_backup(
            id, peer_type, peer_id, read_till_in_msg_vk_id, read_till_out_msg_vk_id, count_unread,
            push_server_is_use_sound, push_server_disabled_until, push_local_is_use_sound, push_local_disabled_until,
            write_permission, can_send_money, can_receive_money,
            pinned_msg, pinned_msg_visible, pinned_msg_cnv_msg_id,
            bar_exists, bar_name, bar_text, bar_icon, bar_buttons,
            chat_settings_exists, chat_settings_title, chat_settings_avatar, chat_settings_owner,
            chat_settings_members_count, chat_settings_members_active,
            chat_settings_is_channel, chat_settings_is_kicked, chat_settings_is_left,
            chat_settings_can_invite, chat_settings_can_change_info, chat_settings_can_change_pinned_msg, chat_settings_can_promote_users,
            keyboard_exists, keyboard_author_type, keyboard_author_id, keyboard_one_time, keyboard_column_count, keyboard_buttons, keyboard_visible,
            phase_id
            )
        SELECT
            id, peer_type, peer_id, read_till_in_msg_vk_id, read_till_out_msg_vk_id, count_unread,
            push_server_is_use_sound, push_server_disabled_until, push_local_is_use_sound, push_local_disabled_until,
            write_permission, can_send_money, can_receive_money,
            pinned_msg, pinned_msg_visible, pinned_msg_cnv_msg_id,
            bar_exists, bar_name, bar_text, bar_icon, bar_buttons,
            chat_settings_exists, chat_settings_title, chat_settings_avatar, chat_settings_owner,
            chat_settings_members_count, chat_settings_members_active,
            chat_settings_is_channel, chat_settings_is_kicked, chat_settings_is_left,
            chat_settings_can_invite, chat_settings_can_change_info, chat_settings_can_change_pinned_msg, chat_settings_can_promote_users,
            0, NULL, NULL, NULL, NULL, NULL, NULL,
            phase_id
        FROM dialogs;

        DROP TABLE dialogs;

        CREATE TABLE dialogs (
            id INT NOT NULL PRIMARY KEY,
            peer_type INT NOT NULL,
            peer_id INT NOT NULL,
            read_till_in_msg_vk_id INT NOT NULL,
            read_till_out_msg_vk_id INT NOT NULL,
            count_unread INT NOT NULL,
            push_server_is_use_sound INT NOT NULL,
            push_server_disabled_until INT NOT NULL,
            push_local_is_use_sound INT,
            push_local_disabled_until INT,
            write_permission INT NULL,
            can_send_money INT NOT NULL,
            can_receive_money INT NOT NULL,
            pinned_msg BLOB,
            pinned_msg_visible INT NOT NULL,
            pinned_msg_cnv_msg_id INT,
            bar_exists INT NOT NULL,
            bar_name TEXT,
            bar_text TEXT,
            bar_icon TEXT,
            bar_buttons BLOB,
            chat_settings_exists INT NOT NULL,
            chat_settings_title TEXT,
            chat_settings_avatar BLOB,
            chat_settings_owner INT,
            chat_settings_members_count INT,
            chat_settings_members_active BLOB,
            chat_settings_is_channel INT,
            chat_settings_is_kicked INT,
            chat_settings_is_left INT,
            chat_settings_can_invite INT,
            chat_settings_can_change_info INT,
            chat_settings_can_change_pinned_msg INT,
            chat_settings_can_promote_users INT,
            keyboard_exists INT NOT NULL,
            keyboard_author_type INT,
            keyboard_author_id INT,
            keyboard_one_time INT,
            keyboard_column_count INT,
            keyboard_buttons BLOB,
            keyboard_visible INT,
            phase_id INT NOT NULL
        );

        INSERT INTO dialogs SELECT * FROM dialogs_backup;

        DROP TABLE dialogs_backup;

            """)
                .split(';')
                .filterNot(String::isBlank)
                .forEach { args.db.execSQL(it) }

            return false
        } catch (e: Exception) {
            // Catches any Exception, including an SQLException from execSQL. If the failure comes
            // after DROP TABLE dialogs, the rows exist only in dialogs_backup at the moment
            // resetDatabase is called, and the returned value comes from that call.
            return DbMigration.resetDatabase(args)
        }
    }
}
