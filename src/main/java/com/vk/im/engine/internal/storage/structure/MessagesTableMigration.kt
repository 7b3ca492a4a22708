/*
 * Rebuilds the messages table during a database migration. Its 26 listed columns are copied into
 * messages_backup, messages is dropped and created again with the same columns, the rows are
 * copied back, and the eight indexes are recreated. Any stored column beyond these 26 is not
 * carried over. As in the dialogs migration, statements run one by one on args.db, the method
 * returns false on success, and DbMigration.resetDatabase handles any exception.
 */
package com.vk.im.engine.internal.storage.structure

import com.vk.im.engine.internal.storage.sql.SqlCommentStripper

object MessagesTableMigration {

    fun migrate(args: DbMigration.Args): Boolean {
        try {
            // DROP TABLE messages also removes its indexes, so they are created again at the end
            // under the same names DatabaseSchema uses. Because they are created after the bulk
            // INSERT, each index is built once from the complete data. Unlike dialogs_backup,
            // messages_backup is an ordinary table in the main schema, so an exception after DROP
            // TABLE messages leaves the rows only there when resetDatabase is called. INSERT INTO
            // messages SELECT * relies on both tables listing their columns in the same order.
            SqlCommentStripper.stripComments("""

        CREATE TABLE messages_backup (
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

        INSERT INTO messages_backup(
            local_id, vk_id, dialog_id, cnv_msg_id, random_id, time, weight, from_member_type, from_member_id,
            is_incoming, is_important, is_hidden, is_edited, sync_state, phase_id,
            type, title, avatar, member_type, member_id, body, payload, attach, fwd, ref, ref_source
            )
        SELECT
            local_id, vk_id, dialog_id, cnv_msg_id, random_id, time, weight, from_member_type, from_member_id,
            is_incoming, is_important, is_hidden, is_edited, sync_state, phase_id,
            type, title, avatar, member_type, member_id, body, payload, attach, fwd, ref, ref_source
        FROM messages;

        DROP TABLE messages;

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

        INSERT INTO messages SELECT * FROM messages_backup;

        DROP TABLE messages_backup;

        CREATE INDEX idx_messages_vk_id ON messages(vk_id);
        CREATE INDEX idx_messages_dialog_id ON messages(dialog_id);
        CREATE INDEX idx_messages_cnv_msg_id ON messages(cnv_msg_id);
        CREATE INDEX idx_messages_random_id ON messages(random_id);
        CREATE INDEX idx_messages_from ON messages(from_member_type,from_member_id);
        CREATE INDEX idx_messages_incoming_count ON messages(dialog_id,is_incoming,vk_id);
        CREATE INDEX idx_messages_sync_state_count ON messages(sync_state,dialog_id);
        CREATE INDEX idx_messages_weight ON messages(dialog_id,weight);

            """)
                .split(';')
                .filterNot(String::isBlank)
                .forEach { args.db.execSQL(it) }
            return false
        } catch (e: Exception) {
            return DbMigration.resetDatabase(args)
        }
    }
}
