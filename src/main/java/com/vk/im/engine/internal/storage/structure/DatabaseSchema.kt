/*
 * Builds the complete local storage schema of the messaging engine on a fresh SQLiteDatabase. It
 * creates plain tables for users, groups, dialogs and their members, messages with their
 * attachments and history, and bookkeeping for key-value pairs, id generation, background tasks,
 * pending read marks and resumable uploads. It also creates FTS4 virtual tables for full-text
 * search over users, groups, peers and message bodies. All of it is one SQL script inside
 * createSchema, which passes through SqlCommentStripper, is cut into statements at each semicolon
 * and runs one statement at a time. Statements run in script order, so every CREATE INDEX comes
 * after the CREATE TABLE it refers to.
 */
package com.vk.im.engine.internal.storage.structure

import android.database.sqlite.SQLiteDatabase
import com.vk.im.engine.internal.storage.sql.SqlCommentStripper

/**
 * Описание всех таблиц базы данных
 */
object DatabaseSchema {

    /**
     * Runs every statement of the schema script against database in the order written. The CREATE
     * statements have no IF NOT EXISTS, so calling this on a database that already has these
     * tables throws SQLException at the first CREATE TABLE. Nothing is caught here: an exception
     * from any statement reaches the caller after the earlier statements have already run. Columns
     * declared INT PRIMARY KEY are not rowid aliases in SQLite. integer_generator.id is different:
     * INTEGER PRIMARY KEY AUTOINCREMENT makes it the rowid, and SQLite does not reuse its values.
     */
    @JvmStatic
    fun createSchema(database: SQLiteDatabase) {
        // Android's execSQL runs a single statement, so the script is split by hand at every ';'.
        // No ';' may appear anywhere else in the text that reaches split, such as inside a string
        // literal. The piece after the final ';' holds only whitespace and is dropped by
        // filterNot(String::isBlank). For example, "CREATE TABLE a(x); " splits into "CREATE TABLE
        // a(x)" and " ", and only the first runs. Within the script, messages_history_latest
        // repeats the columns of messages_history but makes dialog_id its primary key, so it holds
        // at most one row per dialog.
        SqlCommentStripper.stripComments(
            """

        CREATE TABLE users (
            id INT NOT NULL PRIMARY KEY,
            domain_id TEXT NOT NULL,
            domain_name TEXT NOT NULL,
            sex INT NOT NULL,
            avatars BLOB NOT NULL,
            blocked INT NOT NULL,
            deactivated INT NOT NULL,
            verified INT NOT NULL,
            online INT NOT NULL,
            last_seen INT NOT NULL,
            first_name_nom TEXT NOT NULL,
            last_name_nom TEXT NOT NULL,
            first_name_acc TEXT NOT NULL,
            last_name_acc TEXT NOT NULL,
            can_call INT NOT NULL,
            is_service INT NOT NULL,
            sync_time INT NOT NULL
        );
        CREATE INDEX idx_users_sync_time ON users(sync_time);

        CREATE TABLE users_search_domain (
            id INT NOT NULL PRIMARY KEY,
            domain_id TEXT NOT NULL,
            domain_name TEXT NOT NULL
        );
        CREATE INDEX idx_users_search_domain_domain_id ON users_search_domain(domain_id);
        CREATE INDEX idx_users_search_domain_domain_name ON users_search_domain(domain_name);

        CREATE VIRTUAL TABLE users_search_name USING fts4 (
            id,
            first_name,
            last_name
        );


        CREATE TABLE emails(
            id INT NOT NULL PRIMARY KEY,
            email TEXT NOT NULL,
            email_search TEXT NOT NULL
        );


        CREATE TABLE groups (
            id INT PRIMARY KEY,
            sync_time NOT NULL DEFAULT 0,
            data BLOB NOT NULL
        );
        CREATE VIRTUAL TABLE groups_search USING fts4 (id,title);
        CREATE INDEX idx_groups_sync_time ON groups(sync_time);

        CREATE TABLE groups_msg_receive_pending (
            group_id INT NOT NULL,
            is_msg_receive_enabled INT NOT NULL,
            version INT NOT NULL
        );

        CREATE VIRTUAL TABLE peers_search USING fts4 (id,local_id,peer_type,text);

        CREATE TABLE dialogs (
            id INT NOT NULL PRIMARY KEY,
            peer_type INT NOT NULL,
            peer_id INT NOT NULL,
            read_till_in_msg_vk_id INT NOT NULL,
            read_till_out_msg_vk_id INT NOT NULL,
            last_msg_vk_id INT NOT NULL,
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
            pinned_msg_cnv_msg_id INT,          -- Generated automatically in Storage for performance issues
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

        CREATE TABLE dialog_pinned_msg_attaches (
            dialog_id INT NOT NULL PRIMARY KEY,
            attach_local_id INT NOT NULL,
            content_type INT NOT NULL,
            content_id INT NOT NULL,
            content_owner_id INT NOT NULL
        );
        CREATE INDEX idx_dialog_pinned_msg_attaches_find_by_content ON dialog_pinned_msg_attaches(content_type,content_id,content_owner_id);

        CREATE TABLE dialog_members(
            dialog_id INT NOT NULL,
            member_type INT NOT NULL,
            member_id INT NOT NULL,
            invited_by_type INT NOT NULL,
            invited_by_id INT NOT NULL,
            join_date INT NOT NULL,
            is_admin INT NOT NULL,
            can_kick INT NOT NULL,
            PRIMARY KEY (dialog_id, member_type, member_id)
        );

        CREATE TABLE dialog_members_meta(
            dialog_id INT NOT NULL PRIMARY KEY,
            phase_id INT NOT NULL
        );


        CREATE TABLE messages (
            local_id INT NOT NULL PRIMARY KEY,
            vk_id INT NOT NULL,
            dialog_id INT NOT NULL,
            cnv_msg_id INT NOT NULL,
            random_id INT NOT NULL,
            time INT NOT NULL,
            weight INT NOT NULL,
            from_member_type INT NOT NULL,
            from_member_id INT NOT NULL,
            is_incoming INT NOT NULL,
            is_important INT,
            is_hidden INT,
            is_edited INT,
            sync_state INT NOT NULL,
            phase_id INT NOT NULL,
            type INT NOT NULL,
            title TEXT,
            avatar BLOB,
            member_type INT,
            member_id INT,
            body TEXT,
            payload TEXT,
            attach BLOB,
            fwd BLOB,
            ref TEXT,
            ref_source TEXT
        );
        CREATE INDEX idx_messages_vk_id ON messages(vk_id);
        CREATE INDEX idx_messages_dialog_id ON messages(dialog_id);
        CREATE INDEX idx_messages_cnv_msg_id ON messages(cnv_msg_id);
        CREATE INDEX idx_messages_random_id ON messages(random_id);
        CREATE INDEX idx_messages_from ON messages(from_member_type,from_member_id);
        CREATE INDEX idx_messages_incoming_count ON messages(dialog_id,is_incoming,vk_id);
        CREATE INDEX idx_messages_sync_state_count ON messages(sync_state,dialog_id);
        CREATE INDEX idx_messages_weight ON messages(dialog_id,weight);

        CREATE VIRTUAL TABLE messages_search USING fts4 (local_id, body);

        CREATE TABLE message_attaches (
            msg_local_id INT NOT NULL,
            attach_local_id INT NOT NULL,
            content_type INT NOT NULL,
            content_id INT NOT NULL,
            content_owner_id INT NOT NULL
        );
        CREATE INDEX idx_message_attaches_msg_local_id ON message_attaches(msg_local_id);
        CREATE INDEX idx_message_attaches_attach_local_id ON message_attaches(attach_local_id);
        CREATE INDEX idx_message_attaches_find_by_content ON message_attaches(content_type,content_id,content_owner_id);

        CREATE TABLE messages_history (
            dialog_id INT NOT NULL,
            local_id INT NOT NULL,
            vk_id INT NOT NULL,
            cnv_msg_id INT NOT NULL,
            time INT NOT NULL,
            is_hidden INT NOT NULL,
            weight INT NOT NULL,
            has_space_before INT NOT NULL,
            has_space_after INT NOT NULL,
            phase_id INT NOT NULL
        );
        CREATE INDEX idx_messages_history_local_id ON messages_history(local_id);
        CREATE INDEX idx_messages_history_vk_id ON messages_history(vk_id);
        CREATE INDEX idx_messages_history_cnv_msg_id ON messages_history(cnv_msg_id);
        CREATE INDEX idx_messages_history_weight ON messages_history(dialog_id, weight);
        CREATE INDEX idx_messages_history_latest ON messages_history(dialog_id, is_hidden, weight DESC);

        -- Utility table for holding latest messages in dialog
        -- (structure is equals to messages_history).
        -- It is used in optimization purposes only
        CREATE TABLE messages_history_latest (
            dialog_id INT NOT NULL PRIMARY KEY,
            local_id INT NOT NULL,
            vk_id INT NOT NULL,
            cnv_msg_id INT NOT NULL,
            time INT NOT NULL,
            is_hidden INT NOT NULL,
            weight INT NOT NULL,
            has_space_before INT NOT NULL,
            has_space_after INT NOT NULL,
            phase_id INT NOT NULL
        );
        CREATE INDEX idx_messages_history_latest_weight ON messages_history_latest(weight);

        CREATE TABLE messages_history_meta (
            dialog_id INT NOT NULL PRIMARY KEY,
            server_is_empty_value INT,
            server_is_empty_phase INT
        );


        CREATE TABLE key_value (
            key TEXT NOT NULL PRIMARY KEY,
            value TEXT
        );

        CREATE TABLE integer_generator (
            id INTEGER PRIMARY KEY AUTOINCREMENT
        );

        CREATE TABLE bg_tasks (
            id INT NOT NULL PRIMARY KEY,
            type TEXT NOT NULL,
            time INT NOT NULL,
            info TEXT NOT NULL
        );

        CREATE TABLE pending_mark_as_read (
            task_id INT NOT NULL PRIMARY KEY,
            dialog_id INT NOT NULL,
            till_msg_vk_id INT NOT NULL
        );

        CREATE TABLE resumable_upload (
            attach_local_id INT NOT NULL,
            target_file TEXT NOT NULL,
            target_file_removable INT NOT NULL,
            is_prepared INT NOT NULL,
            content_filename TEXT NOT NULL,
            content_type TEXT NOT NULL,
            session_id TEXT NOT NULL,
            bytes_uploaded INT NOT NULL,
            bytes_total INT NOT NULL
        );

        """
        ).split(';').filterNot(String::isBlank).forEach { database.execSQL(it) }
    }
}
